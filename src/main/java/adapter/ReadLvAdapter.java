/*
 * Lists travel records as cards with a cover picture, city and author name, and opens
 * ReadDetailActivity for the tapped record. getView stores each row's position in the tags of its
 * clickable views, and the OnClick listener reads that tag back to find the record, so recycled
 * views resolve to the position they were last bound to. The cover is resized on each bind to the
 * full screen width at a 4:3 ratio.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import bean.Record;

import com.lx.triptogether.R;
import com.lx.triptogether.ReadDetailActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import utils.Methodstatic;

public class ReadLvAdapter extends BaseAdapter {
    Context context;
    /**
     * Backing list; when it is null getCount reports no rows.
     */
    List<Record> lists;
    LayoutInflater inflater;
    ImageLoader loader;
    DisplayImageOptions options;

    public ReadLvAdapter(Context context, List<Record> lists) {
        this.context = context;
        this.lists = lists;
        loader = Methodstatic.getImageLoader();
        options = Methodstatic.getOptions(0);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {

        return lists == null ? 0 : lists.size();
    }

    @Override
    public Object getItem(int i) {

        return lists.get(i);
    }

    @Override
    public long getItemId(int i) {

        // The position itself serves as the row id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.readfragmentitem, null);
            holder.iv = (ImageView) view.findViewById(R.id.iv);
            holder.name = (TextView) view.findViewById(R.id.name_tv);
            holder.location = (TextView) view.findViewById(R.id.city_tv);
            holder.usericon = (ImageView) view.findViewById(R.id.usericon);
            holder.del_btn = (Button) view.findViewById(R.id.delet_btn);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Record item = lists.get(i);
        // Positions go into the tags because one OnClick class serves every row and must learn
        // which record was tapped.
        holder.iv.setTag(i);
        holder.location.setTag(i);
        holder.name.setTag(i);
        holder.del_btn.setTag(i);
        holder.location.setOnClickListener(new OnClick());
        holder.name.setOnClickListener(new OnClick());
        holder.iv.setOnClickListener(new OnClick());
        // Height is width divided by 4 in integer math, then times 3: a 1080 px screen gives
        // 1080/4 = 270, times 3 = 810 px, and 1081 px gives the same 810.
        ViewGroup.LayoutParams para = holder.iv.getLayoutParams();
        int width = Methodstatic.getScreenWidth(context);
        int height = width / 4 * 3;
        para.height = height;
        para.width = width;
        holder.iv.setLayoutParams(para);
        // Cover loads with the display options fetched in the constructor.
        loader.displayImage("http://app-server.example/yms/"
                + item.getCoverPic(), holder.iv, options);
        holder.location.setText(item.getTravelCity());
        // The name is cleared when absent so a recycled row does not show the previous author.
        if (!TextUtils.isEmpty(item.getRealName()))
            holder.name.setText("by " + item.getRealName());
        else
            holder.name.setText("");
        return view;
    }

    public class ViewHolder {
        ImageView iv, usericon;
        TextView location, name;
        Button del_btn;
    }

    class OnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, ReadDetailActivity.class);
            // Tag holds the row position set in getView; headImg is added whichever view was
            // tapped.
            int position = (Integer) v.getTag();
            intent.putExtra("headImg", lists.get(position).getHeaderImg());
            // All three views open the same screen with the same travelId and record extras; the
            // switch only limits which view ids react.
            switch (v.getId()) {
                case R.id.iv:
                    intent.putExtra("travelId", lists.get(position).getId());
                    intent.putExtra("record", lists.get(position));
                    context.startActivity(intent);
                    break;
                case R.id.city_tv:
                    intent.putExtra("travelId", lists.get(position).getId());
                    intent.putExtra("record", lists.get(position));
                    context.startActivity(intent);
                    break;
                case R.id.name_tv:
                    intent.putExtra("travelId", lists.get(position).getId());
                    intent.putExtra("record", lists.get(position));
                    context.startActivity(intent);
                    break;
            }

        }
    }
}
