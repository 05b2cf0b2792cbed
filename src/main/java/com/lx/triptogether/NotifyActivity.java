/*
 * Shows a notification settings screen with three checkboxes. After inflating the layout, it
 * reuses the shared title bar: it hides the back controls, sets the title, and shows the close
 * text as a "完成" (done) action that finishes the activity.
 */
package com.lx.triptogether;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class NotifyActivity extends AppCompatActivity implements View.OnClickListener {
    TextView tv_back;
    TextView tv_title;
    TextView tv_close;
    Button btn_back;
    CheckBox checkBox_dianping;
    CheckBox checkBox_youji;
    CheckBox checkBox_photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify);
        initUI();
    }
    private void initUI(){
    tv_back=(TextView)findViewById(R.id.back_tv);
    tv_close=(TextView)findViewById(R.id.close_tv);
    tv_title=(TextView)findViewById(R.id.title_tv);
    btn_back=(Button)findViewById(R.id.titleback_btn);
    // Both back controls are hidden, so the close text is the only way out of the screen from the
    // title bar.
    btn_back.setVisibility(View.GONE);
    tv_back.setVisibility(View.GONE);
    tv_title.setText("通知");
    tv_close.setText("完成");
    // The close text is the only view that registers this activity as its click listener, so
    // onClick does not need to check which view was tapped.
    tv_close.setOnClickListener(this);
    tv_close.setVisibility(View.VISIBLE);
    checkBox_dianping=(CheckBox)findViewById(R.id.after_dianping);
    checkBox_youji=(CheckBox)findViewById(R.id.after_youji);
    checkBox_photo=(CheckBox)findViewById(R.id.after_photo);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v) {
        // Any click routed here ends the activity and returns to the screen that launched it.
        this.finish();
    }
}
