/*
 * Shows one of two fixed lists in a ListView, either per-country weight units or per-country
 * currencies, chosen by the integer "sort" extra. onCreate must run initUI first, because the
 * title view it finds is then set according to that extra. The screen reports back to its caller
 * through its result: the back key returns the incoming "text" extra unchanged with RESULT_OK.
 */
package com.lx.triptogether;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class Danwei_MoneyActivity extends AppCompatActivity implements View.OnClickListener {


    ListView              listView;
    TextView              tv_back, tv_title, tv_close;
    Button                btn_back;
    RadioButton           inch_rb, mei_rb, meter_rb, ou_rb, renminbi_rb;
    RadioGroup            radiogroup, radioGroup_money;
    ArrayAdapter          arrayAdapter;
    String text;
    String backText;
    int sort;

    /**
     * The two arrays list the same thirteen countries in the same order, one line per country with
     * its unit or currency.
     */
    String[] danwei_str = {
            "中国  公斤（kg）",
            "澳大利亚  公斤（kg）",
            "加拿大  磅（lb）",
            "日本  公斤（kg）",
            "香港  公斤（kg）",
            "印度  公斤（kg）",
            "菲律宾  公斤（kg）",
            "马来西亚  公斤（kg）",
            "新加坡  公斤（kg）",
            "泰国  公斤（kg）",
            "印度尼西亚  公斤（kg）",
            "韩国  磅（lb）",
            "新西兰  公斤（kg）"};
    String[] money_str = {
            "中国 人民币（¥）",
            "澳大利亚 澳币（AU$）",
            "加拿大 加元（CA$）",
            "日本 日元（￥）",
            "香港 港币（HK$）",
            "印度 卢比（Rs）",
            "菲律宾 比索（Ph.Pes）",
            "马来西亚 马元（M$）",
            "新加坡 新加坡元（S$）",
            "泰国 泰铢（BT）",
            "印度尼西亚 盾（Rps）",
            "韩国 韩元（₩）",
            "新西兰 新西兰元（＄NZ）"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_danwei__money);
        initUI();
        Intent intent = getIntent();
        // A missing "sort" extra defaults to 1, the weight list; any other value shows currencies.
        sort = intent.getIntExtra("sort", 1);
        text = intent.getStringExtra("text");
        if (sort == 1) {
            tv_title.setText("各国重量单位");
            arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, danwei_str);
            listView.setAdapter(arrayAdapter);
        } else {
            tv_title.setText("货币");

            arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, money_str);
            listView.setAdapter(arrayAdapter);
        }

    }

    /**
     * Searches money_str in order for an exact match of text and returns the first matching index.
     * It returns 0 when nothing matches, which is also the index of the first entry.
     */
    private int getrgmoneyCheckId(String text) {
        int id = 0;
        for (int i = 0; i < money_str.length; i++) {
            if (money_str[i].equals(text)) {
                id = i;
                break;
            }
        }
        return id;
    }

    private void initUI() {

        listView = (ListView) findViewById(R.id.listview);

        tv_back = (TextView) findViewById(R.id.back_tv);
        tv_title = (TextView) findViewById(R.id.title_tv);
        btn_back = (Button) findViewById(R.id.titleback_btn);
        btn_back.setVisibility(View.GONE);
        tv_back.setVisibility(View.GONE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without action; other items go to the superclass.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_tv:
                Intent closeIntent = new Intent();
                // Returns backText as the result, and RESULT_OK is set before finish so that the
                // caller receives it.
                closeIntent.putExtra("text", backText);
                setResult(RESULT_OK, closeIntent);
                finish();

                break;


        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent closeIntent = new Intent();
                // The back key returns the original "text" extra, so the caller gets back exactly
                // what it passed in.
                closeIntent.putExtra("text", text);
                setResult(RESULT_OK, closeIntent);
                finish();
                break;

        }
        // For the back key the screen has already finished. False is returned for every key, and
        // super.onKeyDown is not called.
        return false;
    }

}
