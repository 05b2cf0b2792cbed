/*
 * Shows up to three Hotel items as recommendation cards in the command_item layout. Each card's
 * image is sized to the full screen width and half that height. The image is the cover loaded from
 * a fixed base URL, or a bundled drawable when there is no cover. A checkbox mirrors the item's
 * favourite flag, and the rating, review count and description are each shown, reset or hidden per
 * item. Rows are recycled through a ViewHolder kept in the view tag, so every field is set on
 * every bind.
 */
package adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import bean.Hotel;

import com.lx.triptogether.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import utils.Methodstatic;

public class HotLvAdapter extends BaseAdapter{
	Context context;
	List<Hotel> list;
	ImageLoader loader;
	DisplayImageOptions options;
	LayoutInflater inflater;
	public HotLvAdapter(Context context, List<Hotel> list) {
		this.context = context;
		this.list = list;
		loader=Methodstatic.getImageLoader();
		options=Methodstatic.getOptions(0);
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// A null or empty list gives zero; otherwise the count is the list size capped at three.
		// For example, 7 hotels give 3 cards.
		return (list==null ||list.size()==0) ? 0 : (list.size()>3? 3:list.size());
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	  ViewHolder holder;
	  if(convertView==null){
		  holder = new ViewHolder();
		  convertView = inflater.inflate(R.layout.command_item, null);
			 holder.iv = (ImageView) convertView.findViewById(R.id.item_img);
			 holder.checkBox = (CheckBox) convertView.findViewById(R.id.collect);
			 holder.name_tv = (TextView) convertView.findViewById(R.id.name_textview);
			 holder.ratingBar = (RatingBar) convertView.findViewById(R.id.item_ratingbar1);
			 holder.elv_tv = (TextView) convertView.findViewById(R.id.item_numtalk);
			 holder.description_tv = (TextView) convertView.findViewById(R.id.content_item);
			 holder.country_tv = (TextView) convertView.findViewById(R.id.textView1);
			 holder.city_tv = (TextView) convertView.findViewById(R.id.textView2);
			 convertView.setTag(holder);
	  }else{
		  holder = (ViewHolder) convertView.getTag();
	  }
	  Hotel curr = list.get(position);
	  // The height is half the screen width and the width is the full screen width. For example, a
	  // 1080-pixel screen gives a 1080 by 540 image.
	  ViewGroup.LayoutParams para=holder.iv.getLayoutParams();
	  para.height=Methodstatic.getScreenWidth(context)/2;
	  para.width=Methodstatic.getScreenWidth(context);
	  holder.iv.setLayoutParams(para);
	  if(!TextUtils.isEmpty(curr.getCoverPic())){
        loader.displayImage("http://img.tripsite.example/covers/"+curr.getCoverPic(), holder.iv, options);
	  }else{
		  holder.iv.setImageResource(R.mipmap.mr1);
	  }
	    // Any non-zero flag checks the box. Both states are set explicitly because the row may be
	    // recycled from a different hotel.
	    if(curr.getIsFav() == 0){
		   holder.checkBox.setChecked(false);
	    }else{
		   holder.checkBox.setChecked(true);
	    }
		holder.name_tv.setText(curr.getName());
		// An empty star level sets the rating to 0 instead of parsing, which also clears a rating
		// left by a recycled row.
		if(!TextUtils.isEmpty(curr.getStarLevel())){
		     holder.ratingBar.setRating(Float.parseFloat(curr.getStarLevel()));
		}else{
			holder.ratingBar.setRating(0);
		}
		String evl_num = curr.getEvaluateTotal();
		// The review count is hidden when it is null or exactly "0". For example, "12" is shown as
		// 12 followed by the review suffix.
		if(evl_num==null || evl_num.equals("0")){
			holder.elv_tv.setVisibility(View.GONE);
		}else {
			holder.elv_tv.setVisibility(View.VISIBLE);
			holder.elv_tv.setText(evl_num+"条点评");
		}
		String descrip = curr.getDescription();
		// A null or empty description hides its view. Otherwise the view is made visible again and
		// filled.
		if(TextUtils.isEmpty(descrip)){
			holder.description_tv.setVisibility(View.GONE);
		}else{
			holder.description_tv.setVisibility(View.VISIBLE);
			holder.description_tv.setText(descrip);
		}
		// City and country are set unconditionally, so a null name simply shows nothing.
		holder.city_tv.setText(curr.getCityName());
		holder.country_tv.setText(curr.getCountryName());
	  return convertView;
	}
	
	public class ViewHolder{
		TextView name_tv,elv_tv,description_tv,country_tv,city_tv;
		ImageView iv;
		RatingBar ratingBar;
		CheckBox checkBox;
	}
	

}
