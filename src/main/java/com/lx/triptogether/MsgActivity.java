/*
 * Lists the user's messages. These come from the local database plus any pending batch stored as
 * JSON in shared preferences, which initData writes into the database and then clears. A row can
 * be swiped to delete that one message from both the database and the list, and the delete button
 * opens a bottom popup that confirms deleting all messages. MsgAdapter shows an icon per message
 * type and opens a related screen on tap. The adapter wraps the same lists object the activity
 * edits, so each change followed by notifyDataSetChanged refreshes the rows.
 */
package com.lx.triptogether;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bean.Message;

import com.google.gson.Gson;

import dbUtils.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import swipemenulistview.SwipeMenu;
import swipemenulistview.SwipeMenuCreator;
import swipemenulistview.SwipeMenuItem;
import swipemenulistview.SwipeMenuListView;

import utils.Methodstatic;
import utils.SharedPreferencesUtils;

/**
 * 消息
 */
public class MsgActivity extends AppCompatActivity implements View.OnClickListener {
    ProgressBar progressbar;
    SwipeMenuListView listview;
    List<Message> lists = new ArrayList<>();
    List<Message> lists1 = new ArrayList<>();
    List<Message> lists2 = new ArrayList<>();

    MsgAdapter adapter;
    DBUtil dbUtil;
    Button back_layout;
    Button btn_delete;
    PopupWindow popupWindow;
    TreeSet<Integer> treeSet = new TreeSet<>();
    /**
     * Icons by message type: index 0 is for type 1, index 1 for type 3, and index 2 for type 2.
     */
    int[] imgs = {R.mipmap.msg_fs, R.mipmap.msg_pl, R.mipmap.msg_yj};
    /**
     * Becomes 1 after the first type 1 message of this activity instance, so at most one type 1
     * message from the pending batch is shown and stored; later type 1 entries are skipped.
     */
    int fs = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg);
        dbUtil = new DBUtil(TripTogetherApplication.getInstance());
        initUi();
        // initUi must run first, because the swipe menu listener it installs uses adapter and
        // lists, which are filled here and assigned just below.
        initData();
        initPop();
        adapter = new MsgAdapter(this, lists);
        listview.setAdapter(adapter);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The database is read before the pending batch is inserted, so mlist holds only older
        // messages and the new ones are not listed twice.
        List<Message> mlist = dbUtil.queryAllMessage();
        if (!TextUtils.isEmpty(SharedPreferencesUtils.getMsgInfo(this))) {
            String json = SharedPreferencesUtils.getMsgInfo(MsgActivity.this);
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray jsonArray = jsonObject.getJSONArray("MsgData");
                Gson gson = new Gson();
                for (int i = 0; i < jsonArray.length(); i++) {
                    Message message = gson.fromJson(jsonArray.getString(i), Message.class);
                    // Message types other than 1, 2 and 3 are neither shown nor stored.
                    if (message.getMsgType() == 1 && fs == 0) {
                        lists.add(message);
                        fs = 1;
                        dbUtil.insertMessage(message);
                    } else if (message.getMsgType() == 2) {
                        lists.add(message);
                        dbUtil.insertMessage(message);
                    } else if (message.getMsgType() == 3) {
                        lists.add(message);
                        dbUtil.insertMessage(message);
                    }
                }
                // The pending JSON is cleared once it has been processed, so the same batch is not
                // inserted again next time.
                SharedPreferencesUtils.setMsgInfo(MsgActivity.this, null);
                // New messages from the batch come first, followed by the messages already in the
                // database.
                lists.addAll(mlist);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            lists.addAll(mlist);
        }
    }

    private void initUi() {
        back_layout = (Button) findViewById(R.id.titleback_btn);
        btn_delete = (Button) findViewById(R.id.delete_btn);
        listview = (SwipeMenuListView) findViewById(R.id.listview);
        progressbar = (ProgressBar) findViewById(R.id.progressBar8);
        back_layout.setOnClickListener(this);
        btn_delete.setOnClickListener(this);
        // Each row gets a single swipe item, a red "删除" button 90 dp wide, which is why the click
        // handler only checks index 0.
        SwipeMenuCreator creater = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        MsgActivity.this);
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(Methodstatic
                        .dip2px(MsgActivity.this, 90));
                // set item title
                deleteItem.setTitle("删除");
                // set item title fontsize
                deleteItem.setTitleSize(18);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        listview.setMenuCreator(creater);

        listview.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu,
                                           int index) {
                switch (index) {
                    case 0:
                        // delete
                        dbUtil.deleteMessage(lists.get(position).getId());
                        lists.remove(position);
                        adapter.notifyDataSetChanged();
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });

    }

    public void initPop() {
        popupWindow = new PopupWindow(this);
        View view = LayoutInflater.from(this).inflate(R.layout.pop_gz_layout, null);
        Button sure_btn = (Button) view.findViewById(R.id.sure_btn);
        Button del_btn = (Button) view.findViewById(R.id.del_btn);
        TextView sure_tv = (TextView) view.findViewById(R.id.sure_tv);
        sure_tv.setText("确定删除全部消息吗？");
        popupWindow.setContentView(view);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        ColorDrawable dr = new ColorDrawable(getResources().getColor(R.color.white));
        popupWindow.setBackgroundDrawable(dr);
        // Together with the background drawable, being focusable and outside-touchable lets a
        // touch outside the popup dismiss it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        sure_btn.setOnClickListener(this);
        del_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titleback_btn:
                finish();
                break;
            case R.id.delete_btn:
                // The confirmation popup is anchored to the bottom centre of the activity's root
                // view.
                popupWindow.showAtLocation((View) findViewById(R.id.activity_msg), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.del_btn:
                popupWindow.dismiss();
                break;
            case R.id.sure_btn:
                // Confirming deletes every message in the database and empties the list, then
                // closes the popup.
                dbUtil.deleteMsgAll();
                lists.clear();
                adapter.notifyDataSetChanged();
                popupWindow.dismiss();
                break;
        }
    }

    /**
     * Adapts a list of Message objects to rows using msg_item; getItemId returns the position
     * rather than a message id.
     */
    public class MsgAdapter extends BaseAdapter {
        LayoutInflater inflater;
        Context context;

        public MsgAdapter(Context context, List<Message> list) {
            this.context = context;
            this.list = list;
            inflater = LayoutInflater.from(context);
        }

        List<Message> list;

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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // New rows are inflated once and their views cached in a ViewHolder tag; recycled rows
            // reuse that holder.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.msg_item, null);
                viewHolder.click_relative = (RelativeLayout) convertView.findViewById(R.id.click_layout);
                viewHolder.iv = (ImageView) convertView.findViewById(R.id.img);
                viewHolder.tv1 = (TextView) convertView.findViewById(R.id.textView1);
                viewHolder.tv2 = (TextView) convertView.findViewById(R.id.textView2);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final Message message = list.get(position);
            viewHolder.tv1.setText(message.getDescription());
            viewHolder.tv2.setText(message.getCreateTime());
            //1-分享攻略 2-驿记评论 3-游记评论
            int tag = message.getMsgType();
            // The icon and click listener are set again on every bind because rows are recycled
            // between messages.
            if (tag == 1) {
                viewHolder.iv.setBackgroundResource(imgs[0]);
                viewHolder.click_relative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MsgActivity.this, FsgzActivity.class);
                        startActivity(i);
                    }
                });
            } else if (tag == 3) {
                viewHolder.iv.setBackgroundResource(imgs[1]);
                viewHolder.click_relative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MsgActivity.this, ReadDetailActivity.class);
                        // The travel note id is passed as a string by concatenating it with an
                        // empty string.
                        i.putExtra("travelId", message.getTravelNoteId() + "");
                        startActivity(i);
                    }
                });
            } else if (tag == 2) {
                viewHolder.iv.setBackgroundResource(imgs[2]);
                viewHolder.click_relative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MsgActivity.this, ReadDetailActivity.class);
                        i.putExtra("travelId", message.getTravelNoteId() + "");
                        startActivity(i);
                    }
                });
            }
            return convertView;
        }

        public class ViewHolder {
            ImageView iv;
            TextView tv1, tv2;
            RelativeLayout click_relative;
        }
    }
}
