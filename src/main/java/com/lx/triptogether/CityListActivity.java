/*
 * Lets the user pick one city from a list the caller hands in, and sends the pick back as the
 * activity result. onCreate reads the "citylist" extra into citys and builds the names list from
 * it in the same order, so a row position indexes both lists. onItemClick returns the city at that
 * position under "city" with RESULT_OK. The back button finishes without setting any result.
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

/**
 * 定位点落在多个城市内时选择其一，所选城市以 "city" 返回
 */
public class CityListActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    TextView title_tv;
    Button back_btn;
    ListView lv;
    List<CityModel> citys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_list);
        // Precondition: the caller passes a serializable list of CityModel under "citylist",
        // because the loop below reads it directly.
        citys = (List<CityModel>) getIntent().getSerializableExtra("citylist");

        List<String> names = new ArrayList<String>();
        for (CityModel city : citys) {
            names.add(city.getCityName());
        }

        title_tv = (TextView) findViewById(R.id.title_tv);
        back_btn = (Button) findViewById(R.id.titleback_btn);
        lv = (ListView) findViewById(R.id.city_lv);
        title_tv.setText("选择城市");
        back_btn.setOnClickListener(this);
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // The position maps straight into citys because names was filled from citys in the same
        // order.
        intent.putExtra("city", citys.get(position));
        setResult(RESULT_OK, intent);
        finish();
    }
}
