/*
 * Shows the cities stored in the local browsing history, read once through DBUtil when the screen
 * is created. Tapping a city opens HistoryMerchantActivity with that city's code, and the back
 * layout, back text and title button all close the screen. findView must run before the adapter
 * and listeners are set, because they use the views it looks up.
 */
package com.lx.triptogether;

import adapter.HistoryLvAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bean.CityModel;

import dbUtils.DBUtil;

import java.util.ArrayList;
import java.util.List;

public class HistoryCity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private ListView listView ;
    private List<CityModel> cityList = new ArrayList<>();
    HistoryLvAdapter historyAdapter;
    private TextView title_tv;
    RelativeLayout back_layout;
    private TextView back_tv;
    private Button titleback_btn;
    private DBUtil dbUtil;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_city);
        findView();
        historyAdapter = new HistoryLvAdapter(this,cityList);
        listView.setAdapter(historyAdapter);
        listView.setOnItemClickListener(this);
        title_tv.setText("浏览历史");
        titleback_btn.setOnClickListener(this);
        back_tv.setOnClickListener(this);
        // back_layout is looked up here and not in findView. It is made clickable so taps on the
        // whole layout reach onClick.
        back_layout = (RelativeLayout)findViewById(R.id.back_layout);
        back_layout.setClickable(true);
        back_layout.setOnClickListener(this);
        getData();
    }

    /**
     * Appends the history cities to the list shared with the adapter without clearing it first, so
     * calling this again would repeat every city.
     */
    public void getData(){
        dbUtil = new DBUtil(TripTogetherApplication.getInstance());
        List<CityModel> list = dbUtil.getCityFromHistory();
        cityList.addAll(list);
        historyAdapter.notifyDataSetChanged();
    }
    private void findView(){
        title_tv = (TextView)findViewById(R.id.title_tv);
        back_tv = (TextView)findViewById(R.id.back_tv);
        titleback_btn = (Button)findViewById(R.id.titleback_btn);
        listView = (ListView)findViewById(R.id.history_city_lv);
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes cityList directly because this plain ListView has no header rows.
        Intent intent = new Intent(this,HistoryMerchantActivity.class);
        intent.putExtra("cityCode",cityList.get(i).getCityCode());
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
