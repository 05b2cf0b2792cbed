/*
 * Builds one TextView row per CityModel, showing its name, and reuses recycled rows through a
 * holder kept in each row's tag.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bean.CityModel;

import com.lx.triptogether.R;

import java.util.List;

/**
 * One row per city name of the browsing history. The caller's list instance is kept, so callers
 * refill it and call notifyDataSetChanged.
 */
public class HistoryLvAdapter extends BaseAdapter {
    Context context;
    List<CityModel> list;
    LayoutInflater inflater;

    public HistoryLvAdapter(Context context, List<CityModel> list) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever the list is refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated once, its TextView is found once, and the holder goes into the tag
        // for later reuse.
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating with a null parent drops the layout params of the item root.
            convertView = inflater.inflate(R.layout.history_lv_item, null);
            holder.city_tv = (TextView) convertView.findViewById(R.id.history_city_tv);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder set when it was first inflated.
            holder = (ViewHolder) convertView.getTag();
        }
        // A null city name shows as an empty row rather than failing.
        holder.city_tv.setText(list.get(position).getCityName());
        return convertView;
    }

    class ViewHolder {
        TextView city_tv;
    }
}
