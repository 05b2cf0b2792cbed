/*
 * Lists the cities of one country and opens the hotel list for the tapped city. onCreate takes the
 * country code from the "cityCode" extra and scans every city from AllCityDBUtil. It keeps those
 * whose code starts with that country code, adding each to citys and names together. A tap starts
 * HotelListActivity with that city's name and code, and this screen stays open underneath.
 */
package com.lx.triptogether;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import bean.CityModel;

import java.util.ArrayList;
import java.util.List;

import dbUtils.AllCityDBUtil;

/**
 * 国家下的城市列表：cityCode 为两位国家代码，点击城市打开酒店列表
 */
public class CountryPlaceActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    TextView title_tv;
    TextView empty_tv;
    Button back_btn;
    ListView lv;
    /**
     * Filled only in onCreate, in step with names, so a list position indexes both lists.
     */
    List<CityModel> citys = new ArrayList<CityModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_place);
        String countryCode = getIntent().getStringExtra("cityCode");

        List<String> names = new ArrayList<String>();
        for (CityModel city : AllCityDBUtil.getList(this)) {
            // Prefix match on the city code: with countryCode "JP", a city coded "JP010" is kept.
            if (city.getCityCode().startsWith(countryCode)) {
                citys.add(city);
                names.add(city.getCityName());
            }
        }

        title_tv = (TextView) findViewById(R.id.title_tv);
        back_btn = (Button) findViewById(R.id.titleback_btn);
        empty_tv = (TextView) findViewById(R.id.empty_tv);
        lv = (ListView) findViewById(R.id.country_lv);
        title_tv.setText("选择城市");
        back_btn.setOnClickListener(this);
        // When no city matches, names is empty and the ListView shows empty_tv in place of rows.
        lv.setEmptyView(empty_tv);
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CityModel city = citys.get(position);
        Intent intent = new Intent().setClass(this, HotelListActivity.class);
        // type is fixed at 0 here, while PlaceActivity passes on the type it was given.
        intent.putExtra("type", 0);
        intent.putExtra("flag", "酒店");
        intent.putExtra("city", city.getCityName());
        intent.putExtra("cityCode", city.getCityCode());
        startActivity(intent);
    }
}
