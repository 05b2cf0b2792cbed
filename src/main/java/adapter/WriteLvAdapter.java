/*
 * Binds a list of Record notes to list rows and handles taps on those rows. Each row shows a cover
 * image, title, praise and comment counts, and month-day and year split out of createTime. Each
 * row also has a right-hand layout whose width is set to mRightWidth. Taps on the praise icon or
 * count flip a per-position praise flag in map, update the visible row through the ListView given
 * to setListView, and write the new total to the local database. Taps on the title or cover go to
 * otherClick, and taps on the right-hand layout go to the caller's listener.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bean.Record;

import com.lx.triptogether.R;
import com.lx.triptogether.ReadDetailActivity;
import com.lx.triptogether.WritenotesActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import dbUtils.DBUtil;

import java.util.HashMap;
import java.util.List;

import utils.Methodstatic;
import utils.SharedPreferencesUtils;

public class WriteLvAdapter extends BaseAdapter implements View.OnClickListener {
    Context context;
    /**
     * 右侧按钮宽度
     */
    int mRightWidth;
    /**
     * Holds two entries per tapped position p: key "p" maps to a Boolean praised flag, and key "p"
     * + "zanNum" maps to the Integer praise total. Entries are only created on the first praise
     * tap for that position.
     */
    HashMap<String, Object> map = new HashMap<>();
    List<Record> list;
    LayoutInflater inflater;
    DBUtil dbUtil;
    String account;
    /**
     * 右侧按钮点击监听器
     */
    private IOnItemRightClickListener mListener = null;
    ImageLoader loader;
    ListView listView;

    /**
     * @param context
     * @param rightWidth 右侧按钮宽度
     * @param list
     * @param listener   监听器
     */
    public WriteLvAdapter(Context context, int rightWidth, List<Record> list, IOnItemRightClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.mRightWidth = rightWidth;
        this.list = list;
        this.mListener = listener;
        dbUtil = new DBUtil(context);
        // The loader is shared through Methodstatic, and getView uses it for every cover image.
        loader = Methodstatic.getImageLoader();
        // The account is read once here, "" when logged out. otherClick later queries records for
        // this account.
        account = SharedPreferencesUtils.getUser(context) == null ? "" : SharedPreferencesUtils.getUser(context).getAccount();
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
        return position;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.write_lv_item, null);
            holder.iv = (ImageView) view.findViewById(R.id.pic);
            holder.zhou = view.findViewById(R.id.zhou);
            holder.title_tv = (TextView) view.findViewById(R.id.title_tv);
            holder.pinglun_tv = (TextView) view.findViewById(R.id.numpinglun);
            holder.zan_tv = (TextView) view.findViewById(R.id.numzan);
            holder.write_note_zan_img = (ImageView) view.findViewById(R.id.write_note_zan_img);
            holder.delete_layout = (RelativeLayout) view.findViewById(R.id.delete_layout);
            holder.year_tv = (TextView) view.findViewById(R.id.year_tv);
            holder.date_tv = (TextView) view.findViewById(R.id.date_tv);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Each clickable view carries its row position as a tag, and onClick reads it back. It is
        // set on every bind because a recycled row would otherwise keep its previous position.
        holder.write_note_zan_img.setTag(i);
        holder.title_tv.setTag(i);
        holder.iv.setTag(i);
        holder.zan_tv.setTag(i);
        holder.delete_layout.setTag(i);

        if (list.get(i).getCoverPic() != null && list.get(i).getCoverPic().contains("storage")) {
            loader.displayImage("file://" + list.get(i).getCoverPic(), holder.iv);
        } else {
            loader.displayImage("http://img-host.example:8080/yms/" + list.get(i).getCoverPic(), holder.iv);
        }
        // Stretches zhou to the top and bottom edges of content_layout.
        RelativeLayout.LayoutParams zhouParams = (RelativeLayout.LayoutParams) holder.zhou.getLayoutParams();
        zhouParams.addRule(RelativeLayout.ALIGN_TOP, R.id.content_layout);
        zhouParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.content_layout);
        // The right-hand layout gets the width passed to the constructor on every bind, and fills
        // the row height.
        LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(mRightWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        holder.delete_layout.setLayoutParams(deleteParams);
        holder.title_tv.setText(list.get(i).getTitle());
        holder.zan_tv.setText("(" + list.get(i).getPraiseTotal() + ")");
        // Boolean.TRUE.equals treats a missing entry as not praised, so rows never tapped show the
        // unselected icon.
        holder.write_note_zan_img.setBackgroundResource(Boolean.TRUE.equals(map.get(String.valueOf(i))) ? R.mipmap.writezanselect : R.mipmap.writezan);
        // The comment count is only written when the record has one.
        if (list.get(i).getEvaluateTotal() != null) {
            holder.pinglun_tv.setText("(" + list.get(i).getEvaluateTotal() + ")");
        }
        holder.write_note_zan_img.setOnClickListener(this);
        holder.iv.setOnClickListener(this);
        holder.title_tv.setOnClickListener(this);
        holder.zan_tv.setOnClickListener(this);
        holder.delete_layout.setOnClickListener(this);
        // Expects createTime shaped like "yyyy-MM-dd HH:mm". The first split gives year, month and
        // "dd HH:mm", and the second split keeps only the day, so the row shows "MM-dd" and the
        // year separately.
        String[] timeStrings = list.get(i).getCreateTime().split("-");
        String[] daystrings = timeStrings[2].split(" ");
        holder.date_tv.setText(timeStrings[1] + "-" + daystrings[0]);
        holder.year_tv.setText(timeStrings[0]);
        // Status 0 hides zp_layout and labels the right-hand button as delete. Status 1 shows
        // zp_layout and labels it as recall.
        int state = list.get(i).getStatus();
        final TextView tv = (TextView) view.findViewById(R.id.del_re_tv);
        final View zp_layout = view.findViewById(R.id.zp_layout);
        if (state == 0) {
            zp_layout.setVisibility(View.GONE);
            tv.setText("删除");
        } else if (state == 1) {
            zp_layout.setVisibility(View.VISIBLE);
            tv.setText("撤回");
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // The switch is on the view id, and the tag set in getView tells which row was tapped.
        int position = (Integer) v.getTag();
        switch (i) {
            case R.id.write_note_zan_img:
                // The first praise tap on a row seeds the map with "not praised" and the record's
                // current total. updateItem needs both entries to be present.
                if (!map.containsKey(String.valueOf(position))) {
                    map.put(String.valueOf(position), false);
                    map.put(position + "zanNum", list.get(position).getPraiseTotal());
                }
                updateItem(position);
                break;
            case R.id.title_tv:
                otherClick(position);
                break;
            case R.id.pic:
                otherClick(position);
                break;
            case R.id.numzan:
                if (!map.containsKey(String.valueOf(position))) {
                    map.put(String.valueOf(position), false);
                    map.put(position + "zanNum", list.get(position).getPraiseTotal());
                }
                updateItem(position);
                break;
            // The right-hand tap goes to the listener only when one was passed in; otherwise it
            // does nothing.
            case R.id.delete_layout:
                if (mListener != null) {
                    mListener.onRightClick(v, position);
                }
                break;
        }

    }

    /**
     * Must be called before praise taps have any effect, because updateItem does nothing while
     * listView is null.
     */
    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void updateItem(int i) {
        if (listView != null) {
            int first = listView.getFirstVisiblePosition();
            // Child views are indexed from the first visible row. With first visible 3 and
            // position 5, the row is child 2.
            View view = listView.getChildAt(i - first);
            ImageView img = (ImageView) view.findViewById(R.id.write_note_zan_img);
            TextView zan_tv = (TextView) view.findViewById(R.id.numzan);
            HashMap<String, Integer> hashMap = new HashMap<>();
            int zanNum = (int) map.get(i + "zanNum");
            // Flips the flag and moves the total by one. For example, a total of 7 that is not
            // praised becomes 8 with the selected icon, and a second tap brings it back to 7.
            if ((boolean) map.get(String.valueOf(i))) {                   //已经点赞
                img.setBackgroundResource(R.mipmap.writezan);
                map.put(String.valueOf(i), false);
                zanNum--;
                hashMap.put("zanTotal", zanNum);
            } else {
                img.setBackgroundResource(R.mipmap.writezanselect);
                map.put(String.valueOf(i), true);
                zanNum++;
                hashMap.put("zanTotal", zanNum);
            }
            // The new total is kept in the map, in the Record and on screen, then saved as
            // zanTotal on the database row whose idFlag matches.
            map.put(i + "zanNum", zanNum);
            list.get(i).setPraiseTotal(zanNum);
            zan_tv.setText("(" + zanNum + ")");
            dbUtil.updateRecord(hashMap, "idFlag", String.valueOf(list.get(i).getIdFlag()));
        }
    }

    /**
     * For a status 0 record with a local row, raises its view count in the database and opens the
     * editor. Any other record opens the detail screen by record id.
     */
    public void otherClick(int position) {
        // Local records for the account read in the constructor are queried again on every tap.
        List<Record> localRecords = dbUtil.queryRecord(account);
        // The tapped record's local row, found by its idFlag. A recalled note may keep none.
        int pos = 0;
        while (pos < localRecords.size() && !localRecords.get(pos).getIdFlag().equals(list.get(position).getIdFlag())) pos++;
        if (list.get(position).getStatus() == 0 && pos < localRecords.size()) {
            // The count starts from the list item's viewTotal, not from the local row. It is saved
            // to the database by idFlag and copied onto the local Record passed as the "record"
            // extra.
            int viewTotal = list.get(position).getViewTotal();
            viewTotal++;
            HashMap<String, Integer> hashMap = new HashMap<>();
            hashMap.put("viewTotal", viewTotal);
            dbUtil.updateRecord(hashMap, "idFlag", String.valueOf(list.get(position).getIdFlag()));

            localRecords.get(pos).setViewTotal(viewTotal);
            Intent editIntent = new Intent(context, WritenotesActivity.class);
            editIntent.putExtra("recordID", localRecords.get(pos).getIdFlag());
            editIntent.putExtra("create_time", localRecords.get(pos).getCreateTime());
            editIntent.putExtra("destination", localRecords.get(pos).getTravelCity());
            editIntent.putExtra("note_title", localRecords.get(pos).getTitle());
            // isFirst false, along with the id, time, city and title extras, comes from the local
            // row rather than from the list item.
            editIntent.putExtra("isFirst", false);
            editIntent.putExtra("record", localRecords.get(pos));
            context.startActivity(editIntent);
        } else {
            Intent intent = new Intent(context, ReadDetailActivity.class);
            intent.putExtra("travelId", list.get(position).getId());   //这里是Record的Id
            context.startActivity(intent);
        }

    }

    /**
     * Implemented by the screen that owns the list. It receives the tapped right-hand layout and
     * its row position.
     */
    public interface IOnItemRightClickListener {
        void onRightClick(View v, int position);
    }

    /**
     * Caches the views found when a row is inflated; getView stores it in the row's tag so
     * recycled rows skip findViewById.
     */
    public class ViewHolder {
        TextView title_tv, pinglun_tv, zan_tv, year_tv, date_tv;
        ImageView iv, write_note_zan_img;
        RelativeLayout delete_layout;
        View zhou;
    }
}
