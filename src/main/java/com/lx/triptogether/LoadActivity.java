/*
 * Displays the name and address from the launch Intent under the title 问路, loading no other data.
 * The back button, the back text and the back layout all close the screen through onClick.
 */
package com.lx.triptogether;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LoadActivity extends AppCompatActivity implements View.OnClickListener{
    TextView title_tv,name_tv,address_tv,back_tv;
    Button back_btn;
    RelativeLayout back_layout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);
        String name=getIntent().getStringExtra("name");
        String address=getIntent().getStringExtra("address");
        name_tv=(TextView)findViewById(R.id.name);
        address_tv=(TextView)findViewById(R.id.address);
        title_tv=(TextView)findViewById(R.id.title_tv);
        back_tv=(TextView)findViewById(R.id.back_tv);
        back_btn=(Button)findViewById(R.id.titleback_btn);
        back_btn.setOnClickListener(this);
        back_tv.setClickable(true);
        back_tv.setOnClickListener(this);
        name_tv.setText(name);
        address_tv.setText(address);
        title_tv.setText("问路");
        back_layout=(RelativeLayout)findViewById(R.id.back_layout);
        back_layout.setClickable(true);
        back_layout.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The three back controls share one case and simply finish; clicks on any other view are
        // ignored.
        switch (v.getId()){
            case R.id.titleback_btn:
            case R.id.back_layout:
            case R.id.back_tv:
                finish();
                break;
            default:
                break;
        }
    }



}
