/*
 * Lists merchant reviews in pinglun_lv_item rows, showing the title, content, rating, date, author
 * name and avatar. The type flag picks between two modes: a preview that shows at most two
 * reviews, and a full list. Avatars load from a base URL with their own display options, or fall
 * back to a bundled icon. Rows are recycled through a ViewHolder stored as the view's tag.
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

import bean.MerchantEvaluate;

import com.lx.triptogether.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import utils.Methodstatic;

public class PinglunAdapter extends BaseAdapter{
	int type=0;//0首页多余两条不显示  1详细信息全部显示
	Context context;
	List<MerchantEvaluate> list;
	LayoutInflater inflater;
	ImageLoader loader;
	DisplayImageOptions options;
	
	public PinglunAdapter(Context context, List<MerchantEvaluate> list,int type) {
		this.context = context;
		this.list = list;
		this.type = type;
		inflater = LayoutInflater.from(context);
		loader = Methodstatic.getImageLoader();
		// These display options differ from the other adapters' options, so avatar loading can be
		// configured separately from the cover images.
		options = Methodstatic.getOptions(47);
	}
	
	@Override
	public int getCount() {
		// A null list gives zero rows. In type 0 the count is capped at two, so 5 reviews give 2
		// rows and 1 review gives 1. Any other type shows every review.
		return list==null? 0: ((type==0? (list.size()<2?list.size(): 2): list.size()));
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
		ViewHolder holder;
		if(convertView==null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.pinglun_lv_item, null);
			holder.nameicon = (TextView) convertView.findViewById(R.id.nameicon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.item_ratingbar1 = (RatingBar) convertView.findViewById(R.id.item_ratingbar1);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		MerchantEvaluate curr = list.get(position);
		holder.title.setText(curr.getTitle());
		holder.content.setText(curr.getContent());
		
		// The level arrives as a string and is parsed to a float for the rating bar.
		holder.item_ratingbar1.setRating(Float.parseFloat(curr.getLevel()));
		
		// Only the first ten characters of the creation time are shown, so the value must be at
		// least ten characters long.
		holder.time.setText(curr.getCreateTime().substring(0, 10));
		
		// The nickname is preferred and the user code is used when there is none. When both are
		// empty the name text is not set, so a recycled row keeps its earlier name.
		if (!TextUtils.isEmpty(curr.getNickName())) {
			holder.nameicon.setText(curr.getNickName());
		} else if (!TextUtils.isEmpty(curr.getUserCode())) {
			holder.nameicon.setText(curr.getUserCode());

		}		
		//设置头像
		if(!TextUtils.isEmpty(curr.getHeaderImg())){
			// The avatar path is appended to the file server's base URL and loaded with the avatar
			// display options.
			loader.displayImage("http://res.tripsite.example/files/"+curr.getHeaderImg(),holder.icon, options);
		}else{
			// Without a header image path, the bundled large user icon is shown instead.
			holder.icon.setImageResource(R.mipmap.bigusericon);
		}
		return convertView;
	}
	
	class ViewHolder {
		TextView nameicon,content,title;
		RatingBar item_ratingbar1;
		TextView time;   
		ImageView icon;
	}
	

}
