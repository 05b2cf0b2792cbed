/*
 * Lists hotspot rates read once in onCreate from RateDBUtil.getAllRates. The list is handed to
 * SsidAdapter, which binds one RateBean to each row, reusing row views through a ViewHolder. The
 * back button only finishes the screen.
 */
package com.lx.triptogether;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import renmerix.RateBean;
import renmerix.RateDBUtil;

/**
 * 合作热点列表：SSID、国家、价格和计费说明（rate.db）
 */
public class SsidActivity extends AppCompatActivity implements View.OnClickListener {

    TextView title_tv;
    Button back_btn;
    ListView lv;
    List<RateBean> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ssid);
        // Loaded once on the main thread in onCreate; the list is not reloaded while the screen
        // stays open.
        list = RateDBUtil.getAllRates(this);

        title_tv = (TextView) findViewById(R.id.title_tv);
        back_btn = (Button) findViewById(R.id.titleback_btn);
        lv = (ListView) findViewById(R.id.ssid_lv);
        title_tv.setText("合作热点");
        back_btn.setOnClickListener(this);
        lv.setAdapter(new SsidAdapter(this, list));
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    /**
     * Plain list adapter; getItemId returns the position, because the rows are identified only by
     * their index in list.
     */
    private class SsidAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<RateBean> list;

        public SsidAdapter(Context c, List<RateBean> list) {
            inflater = LayoutInflater.from(c);
            this.list = list;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its four TextViews are looked up once and stored in a
            // ViewHolder kept as the row's tag; a recycled convertView reuses that holder, so
            // findViewById runs only for new rows.
            if (convertView == null) {
                // With a null parent, the root layout params in ssid_item are not applied when the
                // view is inflated.
                convertView = inflater.inflate(R.layout.ssid_item, null);
                holder = new ViewHolder();
                holder.ssid_tv = (TextView) convertView.findViewById(R.id.ssid_tv);
                holder.country_tv = (TextView) convertView.findViewById(R.id.country_tv);
                holder.price_tv = (TextView) convertView.findViewById(R.id.price_tv);
                holder.remark_tv = (TextView) convertView.findViewById(R.id.remark_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            RateBean bean = list.get(position);
            // Every field is set on each call, because a recycled row still shows the previous
            // bean's text.
            holder.ssid_tv.setText(bean.getSsid());
            // 中文国家名为空时用英文名
            holder.country_tv.setText(TextUtils.isEmpty(bean.getName_zh()) ? bean.getName_en() : bean.getName_zh());
            // The price is shown exactly as the bean returns it, after a fixed label, with no unit
            // or formatting added.
            holder.price_tv.setText("价格：" + bean.getPrice());
            holder.remark_tv.setText(bean.getRemark());
            return convertView;
        }

        /**
         * Holds one row's views; the adapter stores it as the row view's tag.
         */
        private class ViewHolder {
            TextView ssid_tv;
            TextView country_tv;
            TextView price_tv;
            TextView remark_tv;
        }
    }
}
