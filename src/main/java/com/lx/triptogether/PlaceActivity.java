/*
 * City picker whose action on a tap depends on the "tag" extra. initData loads all cities from
 * AllCityDBUtil, derives each city's letter and country from its code, and sorts the list by
 * letter. initUI shows that list with SearchActivity's adapter, so the order of citys is the row
 * order and onItemClick indexes it directly. The search text opens SearchActivity with the same
 * list. For tags other than 2 and 3, SearchActivity is started for a result, and onActivityResult
 * passes the chosen "cityModel" back to this screen's caller.
 */
package com.lx.triptogether;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import bean.CityModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import dbUtils.AllCityDBUtil;

/**
 * 城市选择界面
 * tag 1、4：返回所选城市（"cityModel"）；tag 2：带 flag 打开酒店列表；tag 3：打开该城市的游记搜索
 */
public class PlaceActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    TextView title_tv;
    Button back_btn;
    TextView search_tv;
    ListView lv;
    ArrayList<CityModel> citys = new ArrayList<CityModel>();

    /**
     * Overwritten in initData from the intent, which falls back to these same values when an extra
     * is missing.
     */
    int tag = 1;
    int type = 0;
    String flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place);
        initData();
        initUI();
    }

    private void initData() {
        tag = getIntent().getIntExtra("tag", 1);
        type = getIntent().getIntExtra("type", 0);
        flag = getIntent().getStringExtra("flag");

        // Replaces the empty list created at the field; the returned list is then changed in place
        // by the loop and the sort below.
        citys = AllCityDBUtil.getList(this);
        // 数据库里没有首字母和国家：首字母取城市代码的第一个字母，国家取代码前两位（如 JP010 → J，日本）
        for (CityModel city : citys) {
            String code = city.getCityCode();
            // Each city code needs at least two characters, since substring(0, 2) below throws
            // StringIndexOutOfBoundsException on a shorter code.
            city.setCityLetter(code.substring(0, 1).toUpperCase());
            // For a two-letter region code that Locale does not know, getDisplayCountry returns
            // the code itself.
            city.setCityProvince(new Locale("", code.substring(0, 2)).getDisplayCountry(Locale.CHINA));
        }
        // 按首字母分组，同一字母内保持原顺序
        Collections.sort(citys, new Comparator<CityModel>() {
            @Override
            public int compare(CityModel lhs, CityModel rhs) {
                // One-letter strings compare by char value, so "B" sorts before "J"; the
                // upper-casing above keeps a lowercase code from starting a separate group.
                return lhs.getCityLetter().compareTo(rhs.getCityLetter());
            }
        });
    }

    private void initUI() {
        title_tv = (TextView) findViewById(R.id.title_tv);
        back_btn = (Button) findViewById(R.id.titleback_btn);
        search_tv = (TextView) findViewById(R.id.place_search_tv);
        lv = (ListView) findViewById(R.id.place_lv);
        title_tv.setText("选择城市");
        back_btn.setOnClickListener(this);
        search_tv.setOnClickListener(this);
        lv.setAdapter(new SearchActivity.ListAdapter(this, citys));
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleback_btn:
                finish();
                break;
            case R.id.place_search_tv: // 城市搜索
                Intent intent = new Intent(this, SearchActivity.class);
                // tag 不为 2 时 SearchActivity 搜索的是城市
                intent.putExtra("tag", 1);
                intent.putExtra("data", citys);
                if (tag == 2) {
                    // tip carries this screen's mode to SearchActivity: 1 goes with tag 2 together
                    // with flag, 2 with tag 3, and 3 with every other tag.
                    intent.putExtra("tip", 1);
                    intent.putExtra("flag", flag);
                    startActivity(intent);
                } else if (tag == 3) {
                    intent.putExtra("tip", 2);
                    startActivity(intent);
                } else {
                    intent.putExtra("tip", 3);
                    // Only the returning mode waits for a result; it uses request code 1, which
                    // onActivityResult checks.
                    startActivityForResult(intent, 1);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CityModel cityModel = citys.get(position);
        if (tag == 2) { // 酒店列表
            Intent intent = new Intent().setClass(this, HotelListActivity.class);
            // type and flag are passed on unchanged from this screen's own intent.
            intent.putExtra("type", type);
            intent.putExtra("flag", flag);
            intent.putExtra("city", cityModel.getCityName());
            intent.putExtra("cityCode", cityModel.getCityCode());
            startActivity(intent);
        } else if (tag == 3) { // 游记搜索
            // The whole CityModel goes under "city", with the letter and country already filled in
            // by initData.
            startActivity(new Intent(this, RecordSearchActivity.class).putExtra("city", cityModel));
        } else { // 返回所选城市
            Intent intent = new Intent();
            intent.putExtra("cityModel", cityModel);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 搜索界面选中的城市直接返回给调用者
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // Reached only for request code 1 with RESULT_OK and data; a cancelled search leaves
            // this screen open so the user can still pick from the list.
            Intent intent = new Intent();
            intent.putExtra("cityModel", data.getSerializableExtra("cityModel"));
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
