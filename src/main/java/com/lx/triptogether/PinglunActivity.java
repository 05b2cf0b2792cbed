/*
 * Lists merchant evaluations handed over by the launching intent, using PinglunAdapter. The back
 * button and the whole back_layout region share one click handler, and tapping either one finishes
 * the activity.
 */
package com.lx.triptogether;

import adapter.PinglunAdapter;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bean.MerchantEvaluate;

import java.util.List;

public class PinglunActivity extends AppCompatActivity implements View.OnClickListener {
    TextView title_tv;
    Button back_btn;
    RelativeLayout back_layout;
    List<MerchantEvaluate> list;
    ListView listview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_pinglun);
        // The caller must put a serializable List<MerchantEvaluate> under the "list" extra. If the
        // extra is absent, list stays null and is passed to the adapter as is.
        list = (List<MerchantEvaluate>) getIntent().getSerializableExtra("list");
        initUi();
    }

    private void initUi() {
        title_tv = (TextView) findViewById(R.id.title_tv);
        title_tv.setText("查看评论");
        back_btn = (Button) findViewById(R.id.titleback_btn);
        back_btn.setOnClickListener(this);
        listview = (ListView) findViewById(R.id.pinglun_listview);
        // The adapter gets the list read in onCreate, along with a mode value of 1.
        listview.setAdapter(new PinglunAdapter(this, list, 1));
        back_layout = (RelativeLayout) findViewById(R.id.back_layout);
        // Making back_layout clickable lets taps anywhere on it reach onClick, which is how the
        // whole page acts as a back action.
        back_layout.setClickable(true);
        back_layout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The switch only handles these two ids, so clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.titleback_btn:
                this.finish();
                break;
            //对整个页面设置返回上一个页面事件
            case R.id.back_layout:
                this.finish();
                break;
        }
    }
}
