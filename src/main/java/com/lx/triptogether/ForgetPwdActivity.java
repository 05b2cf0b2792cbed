/*
 * Collects the account email for a password reset, validates it locally, and asks the server to
 * send a verification code. A successful reply opens ForgetNextActivity with the email and closes
 * this screen. A server rejection shows the server's message, and invalid input is stopped before
 * any request is made.
 */
package com.lx.triptogether;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Methodstatic;

public class ForgetPwdActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText email_et;
    private TextView title;
    private Button next_btn, back_btn;
    private RelativeLayout back_layout;
    private TextView back_tv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        initUI();
    }

    public void initUI() {
        title = (TextView) findViewById(R.id.title_tv);
        next_btn = (Button) findViewById(R.id.next_btn);
        back_btn = (Button) findViewById(R.id.titleback_btn);
        email_et = (EditText) findViewById(R.id.name_editText);
        back_tv=(TextView)findViewById(R.id.back_tv);
        back_layout=(RelativeLayout)findViewById(R.id.back_layout);
        back_layout.setClickable(true);
        back_layout.setOnClickListener(this);
        back_tv.setText("登录");
        next_btn.setOnClickListener(this);
        back_btn.setOnClickListener(this);
        back_tv.setOnClickListener(this);
        title.setText(R.string.forgetpwd);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_forget_pwd, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.next_btn:
                String email=email_et.getText().toString();
                // Empty input is rejected before the format check, so the two cases get different
                // messages.
                if(TextUtils.isEmpty(email)){
                    Toast.makeText(this,"账号不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Format rules live in Methodstatic.checkEmail; only addresses it accepts reach
                // the network.
                if(!Methodstatic.checkEmail(email)){
                    Toast.makeText(this,"邮箱格式不正确",Toast.LENGTH_SHORT).show();
                    return;
                }
                forgetpwd_first(this,email);
                break;
            case R.id.titleback_btn:
            case R.id.back_layout:
                finish();
                break;
            case R.id.back_tv:
                finish();
                break;
        }
    }
    public void forgetpwd_first(final Context context, final String email) {
        // Each tap builds its own request queue, so repeated taps before a reply send repeated
        // requests.
        RequestQueue mQueue = Volley.newRequestQueue(context);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://app.tripsite.example:8080/yms/userapi.i?m=forgotPWD", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.i("forgotPWD----->", s);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                    // "000000" counts as success; any other MsgCode shows the server's MsgText and
                    // keeps the user on this screen.
                    if (jsonObject.getString("MsgCode").equals("000000")) {
                        // The email is passed on as the "email" extra, which ForgetNextActivity
                        // uses as the account for its resend and reset requests.
                        Intent intent=new Intent().setClass(ForgetPwdActivity.this,ForgetNextActivity.class).putExtra("email",email);
                        startActivity(intent);
                        // Because this screen is finished, going back from the next step returns
                        // to whatever opened this one.
                        ForgetPwdActivity.this.finish();
                    }else {
                        Toast.makeText(context,jsonObject.getString("MsgText"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON or lacks MsgCode is only logged, leaving the screen
                    // unchanged.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network or HTTP errors reported by Volley show a generic message.
                Toast.makeText(context, "访问错误", Toast.LENGTH_SHORT).show();
            }
        }) {
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("account", email);
                // Signs "account=" plus the email with the app key; the resend in
                // ForgetNextActivity signs the same string, so both send identical parameters.
                map.put("signature", Methodstatic.getHmacSHA("account=" + email, "APP_SECRET_PLACEHOLDER"));
                return map;
            }
        };
        mQueue.add(stringRequest);
    }
}
