/*
 * Lists the hotels in the browsing history for one city, using the cityCode passed by the calling
 * screen to query DBUtil. Tapping a hotel opens DetailsActivity with its id and its first category
 * code in lower case. The three back controls each finish the activity.
 */
package com.lx.triptogether;

import adapter.HistoryMerchantAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bean.Hotel;

import dbUtils.DBUtil;

import java.util.ArrayList;
import java.util.List;

public class HistoryMerchantActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private TextView title_tv;
    RelativeLayout back_layout;
    private TextView back_tv;
    private Button titleback_btn;
    ListView listView;
    private List<Hotel> list = new ArrayList<>();
    HistoryMerchantAdapter adapter;
    DBUtil dbUtil;
    String cityCode ="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The collect layout is reused here; findView depends on it providing the listview, title
        // and back views.
        setContentView(R.layout.activity_collect);
        // The extra replaces the empty default, so a launch without cityCode leaves cityCode null
        // when it is passed to the query.
        cityCode = getIntent().getStringExtra("cityCode");
        dbUtil = new DBUtil(TripTogetherApplication.getInstance());
        findView();
        adapter = new HistoryMerchantAdapter(this,list);
        listView.setAdapter(adapter);
        title_tv.setText("浏览历史");
        listView.setOnItemClickListener(this);
        back_tv.setOnClickListener(this);
        titleback_btn.setOnClickListener(this);
        back_layout = (RelativeLayout)findViewById(R.id.back_layout);
        back_layout.setClickable(true);
        back_layout.setOnClickListener(this);
        getData();
    }
    public void getData(){
        // The result is appended to the list the adapter holds, so the rows appear after
        // notifyDataSetChanged.
        List<Hotel>histotyList = dbUtil.getHistotyList(cityCode);
        list.addAll(histotyList);
        adapter.notifyDataSetChanged();
    }
    private void findView(){
        listView = (ListView)findViewById(R.id.listview);
        title_tv = (TextView)findViewById(R.id.title_tv);
        back_tv = (TextView)findViewById(R.id.back_tv);
        titleback_btn = (Button)findViewById(R.id.titleback_btn);
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = new Intent(this, DetailsActivity.class);
        intent.putExtra("id", list.get(i).getId());
        // Each history hotel is expected to have a first category code, because it is lower-cased
        // here before being passed on.
        intent.putExtra("category",list.get(i).getFirstCategoryCode().toLowerCase());
        startActivity(intent);
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch(id){
            case R.id.back_layout:
                finish();
                break;
            case R.id.back_tv:
                finish();
                break;
            case R.id.titleback_btn:
                finish();
                break;
        }
    }
}
