/*
 * Feeds HotCity items into grid cells of the hotdestinationg_item layout. The constructor's type
 * picks between two modes: type 0 is capped at three cells, and any other type shows every city.
 * Each cell's image width is fixed to a third of the screen width, computed once in the
 * constructor. The image loads from a base URL plus the city's image path, or falls back to a
 * bundled drawable when the path is empty.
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

import bean.HotCity;

import com.lx.triptogether.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import utils.Methodstatic;

public class HotDesGvAdapter  extends BaseAdapter{
	List<HotCity> lists;
	Context context;
	int type;
	ImageLoader loader;
	DisplayImageOptions options;
	LayoutInflater inflater;
	/**
	 * This is one third of the screen width, using integer division. For example, a 1080-pixel
	 * screen gives 360.
	 */
	int width;
	public HotDesGvAdapter(Context context, List<HotCity> lists,int type) {
		this.context = context;
		this.lists = lists;
		this.type = type;
		loader=Methodstatic.getImageLoader();
		options=Methodstatic.getOptions(0);
		inflater = LayoutInflater.from(context);
		width = Methodstatic.getScreenWidth(context)/3;
		
	}
	@Override
	public int getCount() {
		// In type 0 the count is at most three: 5 cities give 3 cells and 2 cities give 2. Any
		// other type shows the whole list, which must not be null.
		return type==0? (lists.size()>3 ? 3 : lists.size()):lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			
			convertView = inflater.inflate(R.layout.hotdestinationg_item, null);
			holder = new ViewHolder();
			
			holder.textView = (TextView) convertView.findViewById(R.id.textView1);
			holder.imageView = (ImageView) convertView.findViewById(R.id.item_img);
			holder.ratingBar = (RatingBar) convertView
					.findViewById(R.id.item_ratingbar);
			holder.elv_textview = (TextView) convertView.findViewById(R.id.textView3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HotCity curr = lists.get(position);
		holder.textView.setText(curr.getcName());
		// Only a null description hides the text view. An empty string leaves the view visible
		// with no text.
		if(curr.getDescription() == null){
			holder.elv_textview.setVisibility(View.GONE);
		}else {
			holder.elv_textview.setVisibility(View.VISIBLE);
			holder.elv_textview.setText(curr.getDescription());
		}
		// The width is reapplied on every bind so that each cell, recycled or new, gets the same
		// third-of-screen width.
		ViewGroup.LayoutParams para=holder.imageView.getLayoutParams();
	    para.width=width;
	    holder.imageView.setLayoutParams(para);
		if(!TextUtils.isEmpty(curr.getImgPath())){
		     loader.displayImage("http://res.tripsite.example/files/"+curr.getImgPath(), holder.imageView, options);
		}else{
			// An empty or null image path shows the bundled default picture instead of issuing a
			// load.
			holder.imageView.setImageResource(R.mipmap.mr1);
		}
		return convertView;
	}

	public class ViewHolder {
		TextView textView;
		ImageView imageView;
		RatingBar  ratingBar;
		TextView elv_textview;
	}
}
