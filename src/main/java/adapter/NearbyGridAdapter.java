package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bean.NearbyBean;

import com.lx.triptogether.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import utils.Methodstatic;

public class NearbyGridAdapter extends BaseAdapter {

	Context context;
	List<NearbyBean> lists;
	LayoutInflater inflater;
	ImageLoader loader;
	DisplayImageOptions options;
	public NearbyGridAdapter(Context context, List<NearbyBean> lists) {
		this.context = context;
		this.lists = lists;
		inflater = LayoutInflater.from(context);
		loader = Methodstatic.getImageLoader();
		options = Methodstatic.getOptions(0);
	}

	@Override
	public int getCount() {
		// The list must not be null; there is no guard here.
		return lists.size();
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
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.neaby_griditem_img, null);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.nearby_grid_item_img);
			holder.textView = (TextView) convertView.findViewById(R.id.textView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.textView.setText(lists.get(position).getCategoryName());
		ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
		// For example, with a 1080-pixel screen and dip2px returning 6, the width is 1080 - 12 =
		// 1068. Integer division then makes each tile 356 by 356 pixels.
		int width=(Methodstatic.getScreenWidth(context) - Methodstatic.dip2px(context, 2) * 2);
		int img_width=width/3;
		layoutParams.width = img_width;
		layoutParams.height = img_width;
		holder.imageView.setLayoutParams(layoutParams);
		if(lists.get(position).getCategoryCode().equals("001")){
			loader.displayImage("drawable://" + R.mipmap.map_hotel1, holder.imageView,
					options);
		}else if(lists.get(position).getCategoryCode().equals("002")){
			loader.displayImage("drawable://" + R.mipmap.map_shopping1, holder.imageView,
					options);
		}else if(lists.get(position).getCategoryCode().equals("003")){
			loader.displayImage("drawable://" + R.mipmap.map_food1, holder.imageView,
					options);
		}else if(lists.get(position).getCategoryCode().equals("004")){
			loader.displayImage("drawable://" + R.mipmap.map_place1, holder.imageView,
					options);
		}else {
			// Codes other than the four known ones fall back to the item's own image path on the
			// remote file server.
			loader.displayImage("http://res.tripsite.example/files/" + lists.get(position).getImgPath(), holder.imageView,
					options);

		}
		return convertView;
	}

	public class ViewHolder {
		public ImageView imageView;
		public TextView textView;
	}

}
