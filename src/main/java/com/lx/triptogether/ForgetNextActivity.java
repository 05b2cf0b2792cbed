/*
 * Handles the second step of a password reset. The account email arrives from the previous screen,
 * which has already requested a verification code, so a 120-second resend countdown starts as soon
 * as the screen is created. The countdown text view doubles as the resend button: it stays
 * disabled while counting, and a successful resend restarts the count. Submitting checks that both
 * password fields match, then posts the code and new password with a signature. On success the new
 * password is stored locally and MainActivity is opened; every network outcome is reported by
 * toast.
 */
package com.lx.triptogether;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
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
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Methodstatic;
import utils.SharedPreferencesUtils;

public class ForgetNextActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView time_tv;
    private EditText code_et, newpassword_et, repassword_et;
    private RelativeLayout back_layout;
    private TextView title;
    private Button finish_btn, back_btn;
    private TextView back_tv;
    /**
     * Account the code was sent to, read from the "email" extra in initUI; both requests send it
     * as "account".
     */
    String email;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_next);
        initUI();
        // Runs after initUI because the handler writes to time_tv; message 1 starts the countdown.
        handler.sendEmptyMessage(1);
    }

    public void initUI() {
        email = getIntent().getStringExtra("email");
        back_layout = (RelativeLayout) findViewById(R.id.back_layout);
        back_layout.setClickable(true);
        back_layout.setOnClickListener(this);
        title = (TextView) findViewById(R.id.title_tv);
        finish_btn = (Button) findViewById(R.id.finish_btn);
        back_btn = (Button) findViewById(R.id.titleback_btn);
        back_tv = (TextView) findViewById(R.id.back_tv);
        time_tv= (TextView) findViewById(R.id.time_tv);
        code_et= (EditText) findViewById(R.id.code_edittext);
        newpassword_et= (EditText) findViewById(R.id.newpwd_editText);
        repassword_et= (EditText) findViewById(R.id.repwd_editText);
        time_tv.setOnClickListener(this);
        finish_btn.setOnClickListener(this);
        back_btn.setOnClickListener(this);
        back_tv.setOnClickListener(this);
        title.setText(R.string.forgetpwd);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_forget_next, menu);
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
            // Reachable only after the countdown has finished, since time_tv is disabled while
            // counting and a disabled view does not deliver clicks.
            case R.id.time_tv://获取验证码
                forgetpwd_first(this,email);
                break;
            case R.id.finish_btn:
                String code=code_et.getText().toString();
                String newPwd=newpassword_et.getText().toString();
                String rePwd=repassword_et.getText().toString();
                // Only equality is checked here; an empty code, or two empty but matching
                // passwords, are still sent, leaving rejection to the server's MsgCode reply.
                if(!newPwd.equals(rePwd)){
                    Toast.makeText(this,"请保持两次密码一致",Toast.LENGTH_SHORT).show();
                    return;
                }
                forgetpwd_second(this,email,code,newPwd);
                break;
            case R.id.back_tv:
            case R.id.titleback_btn:
            case R.id.back_layout:
                finish();
                break;
        }
    }

    private void login(){
        // With CLEAR_TOP, when MainActivity is already in the task, the activities above it, this
        // one included, are closed and it is brought forward.
        Intent intent=new Intent(this,MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    private void showDialog() {
        View layout = LayoutInflater.from(this).inflate(R.layout.pop_dialog_layout, null);
        PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);

    }
    public void forgetpwd_first(final Context context, final String email) {
        // A new request queue is created for every call.
        RequestQueue mQueue = Volley.newRequestQueue(context);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://app.tripsite.example:8080/yms/userapi.i?m=forgotPWD", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.i("forgotPWD----->", s);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                    // "000000" in MsgCode is treated as success and restarts the countdown; any
                    // other code shows the server's MsgText, and a reply that is not JSON or lacks
                    // these keys is only logged.
                    if (jsonObject.getString("MsgCode").equals("000000")) {
                        handler.sendEmptyMessage(1);
                    }else {
                        Toast.makeText(context,jsonObject.getString("MsgText"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(context, "访问错误", Toast.LENGTH_SHORT).show();
            }
        }) {
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("account", email);
                // Signs "account=" plus the email with the app key, the same string
                // ForgetPwdActivity signs for this request.
                map.put("signature", Methodstatic.getHmacSHA("account=" + email, "APP_SECRET_PLACEHOLDER"));
                return map;
            }
        };
        mQueue.add(stringRequest);
    }

    public void forgetpwd_second(final Context context, final String email, final String code, final String newPassword) {
        RequestQueue mQueue = Volley.newRequestQueue(context);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://app.tripsite.example:8080/yms/userapi.i?m=forgotPWDSetNew", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.i("forgotPWDSetNew----->", s);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                    if (jsonObject.getString("MsgCode").equals("000000")) {
                        // Reached only after the server confirms the change, so the stored
                        // password is never replaced for a rejected code.
                        SharedPreferencesUtils.setPassWord(ForgetNextActivity.this,newPassword);
                        login();
                        Toast.makeText(context, "密码修改成功", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(context,jsonObject.getString("MsgText"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(context, "访问错误", Toast.LENGTH_SHORT).show();
            }
        }) {
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                // The TreeMap orders keys alphabetically (account, code, newPassword), so the
                // signed string is built in a fixed order regardless of insertion; the plain map
                // carries the same three values plus the signature.
                TreeMap<String, Object> treeMap = new TreeMap<String, Object>();
                treeMap.put("account", email);
                treeMap.put("code", code);
                treeMap.put("newPassword", newPassword);
                String paramStr = Methodstatic.generateParamStr(treeMap);
                map.put("account", email);
                map.put("code", code);
                map.put("newPassword", newPassword);
                map.put("signature", Methodstatic.getHmacSHA(paramStr, "APP_SECRET_PLACEHOLDER"));
                return map;
            }
        };
        mQueue.add(stringRequest);
    }
    /**
     * Seconds left on the resend countdown; only the handler's messages change it.
     */
    int time=0;
    /**
     * Created on the main thread during construction, so countdown messages run on the UI thread
     * and may touch time_tv directly.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                        // Each tick decrements before checking, so starting from 120 the text
                        // shows 119, 118 and so on; the 120th tick, about two minutes in, reaches
                        // 0, re-enables the view and stops scheduling.
                        time--;
                        if(time>0){
                            ForgetNextActivity.this.time_tv.setText(time+"秒");
                            Message message1=handler.obtainMessage(0);
                            handler.sendMessageDelayed(message1,1000);
                        }else{
                            ForgetNextActivity.this.time_tv.setText("重新获取验证码");
                            ForgetNextActivity.this.time_tv.setEnabled(true);
                        }
                    break;
                case 1:
                    // Resets to 120 and disables resend. Only one chain of delayed messages is
                    // pending at a time, because message 1 is sent at creation and otherwise only
                    // after a resend, which needs the previous chain to have ended.
                    time=120;
                    ForgetNextActivity.this.time_tv.setText(time+"秒");
                    ForgetNextActivity.this.time_tv.setEnabled(false);
                    Message message1=handler.obtainMessage(0);
                    handler.sendMessageDelayed(message1,1000);
                    break;
            }
        }
    };
}
