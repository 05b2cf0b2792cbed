/*
 * Turns merchant service entries into grid cells that each show an icon and a label. The
 * constructor builds a fixed table from attribute codes to bundled icon resources. getView looks
 * up each entry's attribute name in that table and fills the cell only when the code is known.
 * Cells are recycled through a Holder kept in the view tag.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bean.MerchantServe;

import com.lx.triptogether.R;

import java.util.HashMap;
import java.util.List;

/**
 * 服务指南
 *
 */

public class MerchantServiceAdapter extends BaseAdapter {
    Context context;
    List<MerchantServe> list;
    LayoutInflater inflater;
    /**
     * Keys are attribute codes compared by exact, case-sensitive string match against
     * getAttributeName. Values are drawable resource ids.
     */
    HashMap<String,Integer> iconMap = new HashMap<>();

    public MerchantServiceAdapter(Context context, List<MerchantServe> list) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
        initMap();
    }

    /**
     * The constructor runs this method once. Calling it again only overwrites the same keys with
     * the same values. Two codes, RZTC and KGTC, deliberately map to the same parking icon.
     */
    public void initMap(){
        iconMap.put("CASH",R.mipmap.cash);
        iconMap.put("CT",R.mipmap.ct);
        iconMap.put("CZTD",R.mipmap.cztd);
        iconMap.put("DIANSHI",R.mipmap.dianshi);
        iconMap.put("DISCOVER",R.mipmap.discover);
        iconMap.put("DZFK",R.mipmap.dzfk);
        iconMap.put("ETZY",R.mipmap.etzy);
        iconMap.put("GJPJ",R.mipmap.gjpj);
        iconMap.put("HB",R.mipmap.hb);
        iconMap.put("HWYC",R.mipmap.hwyc);
        iconMap.put("JBDT",R.mipmap.jbdt);
        iconMap.put("JJYL",R.mipmap.jjyl);
        iconMap.put("JYJD",R.mipmap.jyjd);
        iconMap.put("KFSCFW",R.mipmap.kfscfw);
        iconMap.put("MASTER",R.mipmap.master);
        iconMap.put("MFJBTC",R.mipmap.mfjbtc);
        iconMap.put("MFJD",R.mipmap.mfjd);
        iconMap.put("MFTCC",R.mipmap.mftcc);
        iconMap.put("MFWIFI",R.mipmap.mfwifi);
        iconMap.put("MFZC",R.mipmap.mfzc);
        iconMap.put("MGYT",R.mipmap.mgyt);
        iconMap.put("SFJD",R.mipmap.sfjd);
        iconMap.put("SPA",R.mipmap.spa);
        iconMap.put("VISA",R.mipmap.visa);
        iconMap.put("WAISONG",R.mipmap.waisong);
        iconMap.put("WAOCAN",R.mipmap.waocan);
        iconMap.put("WUCAN",R.mipmap.wucan);
        iconMap.put("XIAOYE",R.mipmap.xiaoye);
        iconMap.put("YINLIAO",R.mipmap.yinliao);
        iconMap.put("YJSFDJSZX",R.mipmap.yjsfdjszx);
        iconMap.put("YUDING",R.mipmap.yuding);
        iconMap.put("YYC",R.mipmap.yyc);
        iconMap.put("ZAOCAN",R.mipmap.zaocan);
        iconMap.put("RZTC",R.mipmap.park);
        iconMap.put("KGTC",R.mipmap.park);
    }

    @Override
    public int getCount() {
        // A null list yields zero cells instead of an exception.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if(convertView == null){
            holder = new Holder();
            convertView = inflater.inflate(R.layout.merchant_service_gridadpter,null);
            holder.detail_sevice_icon = (ImageView) convertView.findViewById(R.id.detail_sevice_icon);
            holder.detail_sevice_text = (TextView) convertView.findViewById(R.id.detail_sevice_text);
            convertView.setTag(holder);
        }else{
            holder = (Holder) convertView.getTag();
        }
        // When the attribute code is not in the table, nothing is set. The cell then keeps
        // whatever it showed before this bind, which for a freshly inflated cell is the layout's
        // own content.
        if(iconMap.containsKey(list.get(position).getAttributeName())) {
            // The icon is applied as the view's background rather than its image source.
            holder.detail_sevice_icon.setBackgroundResource(iconMap.get(list.get(position).getAttributeName()));
            holder.detail_sevice_text.setText(list.get(position).getServeName());
        }
        return convertView;
    }

    class Holder{
        ImageView detail_sevice_icon;
        TextView detail_sevice_text;
    }
}
