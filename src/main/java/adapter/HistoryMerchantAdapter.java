/*
 * Binds a list of Hotel records to rows of the hotel_lv_item layout. Each row is inflated once and
 * then reused, with its child views cached in a ViewHolder stored as the row's tag. getView fills
 * in the rating, a cover image and the second category name. The cover comes from the shared
 * ImageLoader, or from a placeholder chosen by the first category name when the record has no
 * cover. It also fills in an optional price and the address.
 */
package adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import bean.Hotel;

import com.lx.triptogether.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import utils.Methodstatic;

public class HistoryMerchantAdapter extends BaseAdapter {

    private Context context;
    private List<Hotel> list;
    private LayoutInflater inflater;
    private ImageLoader loader;
    private DisplayImageOptions options;
    /**
     * catagorys and mrImgId are parallel arrays. The index of the category name that matches
     * selects the placeholder drawable at the same index, so both arrays must keep the same order
     * and length.
     */
    String[] catagorys = {"酒店","美食","景点","购物"};
    int[] mrImgId = {R.mipmap.mrhotel,R.mipmap.mrfood,R.mipmap.mrsign,R.mipmap.mrshop};

    public HistoryMerchantAdapter(Context context, List<Hotel> list){
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
        loader = Methodstatic.getImageLoader();
        options = Methodstatic.getOptions(0);
    }
    @Override
    public int getCount() {
        // A null list yields zero rows instead of an exception.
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
        ViewHolder viewHolder;
        // Children are looked up only when a row is first inflated. Recycled rows take their
        // holder back from the tag.
        if(convertView == null){
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.hotel_lv_item,null);
            viewHolder.location_tv = (TextView) convertView.findViewById(R.id.location);
            viewHolder.name_tv = (TextView) convertView.findViewById(R.id.hotelname_tv);
            viewHolder.pic = (ImageView) convertView.findViewById(R.id.pic);
            viewHolder.price_tv = (TextView) convertView.findViewById(R.id.pinglunnum_tv);
            viewHolder.star = (RatingBar) convertView.findViewById(R.id.item_ratingbar1);
            viewHolder.type_tv = (TextView) convertView.findViewById(R.id.type);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Hotel hotel = list.get(position);
        // The average level arrives as a string and is parsed to a float for the rating bar.
        viewHolder.star.setRating(Float.parseFloat(hotel.getAvgLevel()));
        if(TextUtils.isEmpty(hotel.getCoverPic())){
            // The image is cleared first so that a recycled row does not keep the previous
            // picture. If the first category matches none of the four names, the row shows no
            // picture at all.
            viewHolder.pic.setImageDrawable(null);
            for(int i = 0; i < catagorys.length; i++){
                if(catagorys[i].equals(hotel.getFirstCategoryName())){
                    viewHolder.pic.setImageResource(mrImgId[i]);
                }
            }
        }else {
            // The cover path is appended to a fixed base URL. Universal Image Loader then fetches
            // the image and sets it on the ImageView.
            loader.displayImage("http://img.tripsite.example/covers/" + hotel.getCoverPic(), viewHolder.pic, options);
        }
        viewHolder.type_tv.setText(hotel.getSecondCategoryName());
        // The price is hidden only when it is empty or exactly "0". For example, "120" shows as
        // "120" followed by the per-person suffix, while "0.0" would still be shown.
        if(TextUtils.isEmpty(hotel.getPrice()) || hotel.getPrice().equals("0")){
            viewHolder.price_tv.setVisibility(View.GONE);
        }else{
            // Visibility is set explicitly on both branches because a recycled row may have been
            // left GONE.
            viewHolder.price_tv.setVisibility(View.VISIBLE);
            viewHolder.price_tv.setText(hotel.getPrice()+"/人");
        }
        viewHolder.name_tv.setText(hotel.getName());
        if(!TextUtils.isEmpty(hotel.getAddress())){
            viewHolder.location_tv.setText(hotel.getAddress());
        }else{
            // The address is reset to empty so that a recycled row does not keep the previous
            // address.
            viewHolder.location_tv.setText("");
        }

        return convertView;
    }

    public class ViewHolder{
        TextView location_tv,price_tv,name_tv,type_tv;
        ImageView pic;
        RatingBar star;
    }
}
