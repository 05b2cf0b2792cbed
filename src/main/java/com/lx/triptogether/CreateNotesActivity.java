/*
 * Lets the user start a travel note from a typed title, a destination returned by PlaceActivity
 * and a start date from a year-month-day picker. The chosen city, city code and date are kept in
 * fields: the picker callback and onActivityResult overwrite them, and the create button reads
 * them. On create, a Record is inserted through DBUtil and given the id read back after the
 * insert. WritenotesActivity is then opened with that record, and this screen finishes.
 */
package com.lx.triptogether;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bean.CityModel;
import bean.Record;
import bean.UserBean;

import dbUtils.DBUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import utils.Methodstatic;
import utils.SharedPreferencesUtils;

import view.TimePickerView;

public class CreateNotesActivity extends AppCompatActivity implements View.OnClickListener {

    TextView tv_destination;
    EditText create_edit;
    Button   creat_btn, titleback_btn, btn_destination, btn_time;
    TextView title_tv, back_tv;
    UserBean user;
    TimePickerView pvTime;
    /**
     * The destination is kept in these two fields and written to the record. They keep these
     * defaults unless PlaceActivity returns a city with RESULT_OK.
     */
    String city = "北京";
    String cityCode = "CN010";

    String create_time;

    /**
     * Stays empty when no user is saved in preferences, and the record is then stored with an
     * empty account.
     */
    String account = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_notes);
        user = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
        if (user != null) {
            account = user.getAccount();
        }
        initUi();

    }

    private void initUi() {
        title_tv = (TextView) findViewById(R.id.title_tv);

        creat_btn = (Button) findViewById(R.id.create_btn);
        btn_destination = (Button) findViewById(R.id.btn_destination);
        btn_time = (Button) findViewById(R.id.btn_time);
        titleback_btn = (Button) findViewById(R.id.titleback_btn);
        back_tv = (TextView) findViewById(R.id.back_tv);
        tv_destination = (TextView) findViewById(R.id.tv_destination);
        create_edit = (EditText) findViewById(R.id.create_edit);
        creat_btn.setOnClickListener(this);
        btn_destination.setOnClickListener(this);
        titleback_btn.setOnClickListener(this);
        back_tv.setOnClickListener(this);

        //获取当前的时间
        // Today until a date is picked; this value is the one later sent as the "create_time"
        // extra.
        create_time = getTime(new Date());
        btn_time.setText(create_time);
        btn_time.setOnClickListener(this);

        title_tv.setText(R.string.write);

        //时间选择器
        pvTime = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
        // The picker opens on today, matching the initial create_time, and its wheels do not wrap
        // around at the ends of their ranges.
        pvTime.setTime(new Date());
        pvTime.setCyclic(false);
        pvTime.setCancelable(true);
        //时间选择后回调
        pvTime.setOnTimeSelectListener(new TimePickerView
                .OnTimeSelectListener() {

            @Override
            public void onTimeSelect(Date date) {
                create_time = getTime(date);
                btn_time.setText(create_time);
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_btn:
                Intent intent = new Intent(this, WritenotesActivity.class);

                // A blank title shows a toast and stores nothing, and the screen stays open.
                if (!TextUtils.isEmpty(create_edit.getText().toString())) {

                    DBUtil dbUtil = new DBUtil(this);
                    String title = create_edit.getText().toString();
                    // The record's creation time is the moment of saving, taken from Methodstatic,
                    // not the chosen date.
                    String date = Methodstatic.getFormatDate();
                    Record record = new Record();
                    record.setAccount(account);
                    record.setCreateTime(date);
                    record.setTitle(title);

                    record.setTravelCityCode(cityCode);
                    record.setTravelCity(city);
                    // Start time is the date shown on btn_time.
                    record.setTravelStartTime(create_time);

                    // A new note starts with zero praise, zero views and status 0.
                    record.setPraiseTotal(0);
                    record.setViewTotal(0);
                    record.setStatus(0);
                    dbUtil.insertRecord(record);

                    // The id is read from dbUtil only after insertRecord. The same getRecordId
                    // call is repeated below for the recordID extra, so the record and the extra
                    // carry one identifier.
                    record.setIdFlag(String.valueOf(dbUtil.getRecordId()));


                    intent.putExtra("create_time", create_time);
                    intent.putExtra("destination", city);
                    intent.putExtra("note_title", create_edit.getText().toString());
                    intent.putExtra("recordID", String.valueOf(dbUtil.getRecordId()));
                    intent.putExtra("isFirst", true);
                    intent.putExtra("record", record);
                    startActivity(intent);
                    // Finishing here removes this screen, so going back from WritenotesActivity
                    // does not return to it.
                    finish();
                } else {
                    Toast.makeText(this, "请填写主标题", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.titleback_btn:
                finish();
                break;
            case R.id.back_tv:
                finish();
                break;
            case R.id.btn_destination:
                Intent desIntent = new Intent(this, PlaceActivity.class);
                // Request code 2 is the one onActivityResult checks for the returned city.
                desIntent.putExtra("tag", 1);
                startActivityForResult(desIntent, 2);
                break;
            case R.id.btn_time:
                pvTime.show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
                // Only RESULT_OK changes the destination; a cancelled pick keeps the previous city
                // and code.
                if (resultCode == RESULT_OK) {
                    CityModel cityModel = (CityModel) data.getSerializableExtra("cityModel");
                    city = cityModel.getCityName();
                    cityCode = cityModel.getCityCode();
                    btn_destination.setText(city);
                }
                break;
        }
    }

    /**
     * Formats the date with a new SimpleDateFormat on each call, as a four-digit year, two-digit
     * month and two-digit day joined by hyphens. It is used both for the initial date and for
     * picker results.
     */
    public static String getTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }
}
