/*
 * Signs a user in, either with an account and password or through a QQ or WeChat authorization,
 * then brings the push and messaging services in line with the same user code before leaving the
 * screen. onClick routes every tap. The password button posts a signed form through Volley. The
 * two social buttons call authorize, whose listener posts the outcome to mHandler, and mHandler
 * hands success to other_login, which posts a second signed request through xUtils. Both success
 * paths store the user JSON and a password in SharedPreferences, set a JPush alias, and register
 * and log in to JMessage. The tag field, read once in onCreate, decides whether MainActivity is
 * opened before finish.
 */
package com.lx.triptogether;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bean.OtherLoginBean;
import bean.UserBean;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Constants;
import utils.Methodstatic;
import utils.SecretBase64;
import utils.SecretUtil;
import utils.SharedPreferencesUtils;

/**
 * The activity is its own click listener, so every control wired in initUI lands in the single
 * onClick switch and is told apart by view id.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * email_tv and password_tv are the account and password inputs; they are only read through
     * getText when the login button is tapped.
     */
    private TextView forget_tv,register_btn,tiaoguo_tv,email_tv,password_tv;
    /**
     * delet_btn clears the account input, and the two platform buttons start the QQ or WeChat
     * authorization flow.
     */
    private Button delet_btn,login_btn,wochatlogin_btn,qqlogin_btn;
    private CheckBox  chb_psd;
    /**
     * Message codes that the platform listener in authorize sends to mHandler; they only need to
     * differ from one another.
     */
    private static final int AUT_SUCCESS = 1;
    private static final int AUT_CANCEL = 2;
    private static final int AUT_ERROR = 3;
    /**
     * Made visible when a platform button is tapped; mHandler hides it again on cancel or error.
     */
    private ProgressBar progressBar;
    /**
     * Copied from the "tag" intent extra, defaulting to 0. Zero makes skip and both success paths
     * start MainActivity before finishing; any other value just finishes back to whatever screen
     * launched this one.
     */
    int tag=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // A caller that omits the extra gets 0, so it is sent on to MainActivity.
        this.tag=getIntent().getIntExtra("tag",0);
        initUI();
    }


    /**
     * Must run after setContentView, because findViewById searches the layout inflated there;
     * every later handler relies on these fields being set.
     */
    public void initUI()
    {
        forget_tv=(TextView)findViewById(R.id.forgetpwd);
        register_btn=(TextView)findViewById(R.id.btn_register);
        login_btn=(Button)findViewById(R.id.btn_login);
        tiaoguo_tv=(TextView)findViewById(R.id.tiaoguo_tv);
        email_tv=(TextView)findViewById(R.id.name_editText);
        password_tv=(TextView)findViewById(R.id.password_editText);
        delet_btn=(Button)findViewById(R.id.btn_deletemail);
        chb_psd=(CheckBox)findViewById(R.id.btn_seepad);
        wochatlogin_btn=(Button)findViewById(R.id.wochatlogin_btn);
        qqlogin_btn=(Button)findViewById(R.id.qqlogin_btn);
        // The two text views are made clickable explicitly so their taps reach onClick like the
        // buttons do.
        register_btn.setClickable(true);
        tiaoguo_tv.setClickable(true);
        tiaoguo_tv.setOnClickListener(this);
        login_btn.setOnClickListener(this);
        register_btn.setOnClickListener(this);
        forget_tv.setOnClickListener(this);
        forget_tv.setFocusable(true);
        // setFlags replaces the paint's whole flag set rather than adding one flag, which clears
        // anti-aliasing; the next line turns it back on.
        forget_tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        forget_tv.getPaint().setAntiAlias(true);
        delet_btn.setOnClickListener(this);
        chb_psd.setOnClickListener(this);
        wochatlogin_btn.setOnClickListener(this);
        qqlogin_btn.setOnClickListener(this);
        // The progress bar is only used by the third-party login cases and by mHandler.
        progressBar=(ProgressBar)findViewById(R.id.progressBar6);
    }


    /**
     * Inflates the login menu into the action bar and returns true so it is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();


        // The settings item is reported as handled but does nothing else; every other item falls
        // through to the default handling.
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Each case matches a view id wired in initUI; ids with no case are ignored.
        switch(v.getId())
        {
            case R.id.tiaoguo_tv:
                // Skip opens MainActivity only when no tag was passed, but finishes this screen in
                // either case.
                if(tag==0)
                {
                    Intent i = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(i);

                }
                finish();
                break;
            // Only the account field is cleared; the password is left as typed.
            case R.id.btn_deletemail:
                email_tv.setText("");
                break;
            case R.id.btn_seepad:
                // The checkbox state after the tap decides the mode. Checked switches to the
                // visible-password variation. Unchecked restores text-class password input so the
                // characters are masked again.
                if (chb_psd.isChecked()) {

                    password_tv.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);//显示密码
                } else {
                    password_tv.setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);//隐藏密码
                }
                break;
            case R.id.btn_register:
                Intent intent=new Intent(LoginActivity.this,RegisterActivity.class);
                startActivity(intent);
                break;
            case R.id.forgetpwd:
                Intent intent1=new Intent(LoginActivity.this,ForgetPwdActivity.class);
                startActivity(intent1);
                break;
            case R.id.btn_login:
                // Both values are captured as finals because getParams and the response callbacks
                // read them later, after onClick has returned.
                final String email=email_tv.getText().toString();
                final String password=password_tv.getText().toString();
                // The app version code goes into both the signed string and the form body.
                final int appVersion=Methodstatic.getVersionCode(this);
                // A fresh request queue is created on every tap of the login button.
                RequestQueue requestQueue= Volley.newRequestQueue(this);
                StringRequest stringRequest=new StringRequest(
                        Request.Method.POST,
                        "http://travel-api.example:8080/yms/userapi.i?m=login", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The raw server reply is logged at error level.
                        Log.e("login----->",response);
                        try {
                            final JSONObject json=new JSONObject(response);
                           final Gson gson=new Gson();
                            // Only MsgCode "000000" takes the success branch; any other code shows
                            // MsgText. A missing key makes getString throw JSONException, which is
                            // only printed, so the screen stays open.
                            if(json.getString("MsgCode").equals("000000")) {
                                JSONObject dataJson = json.getJSONObject("MsgData");
                                // When MsgData has no "user" key nothing is stored or registered,
                                // yet the code further down still navigates and finishes.
                                if(dataJson.has("user")){
                                    // The raw user JSON and the typed password are saved before
                                    // the user is parsed, so they are stored even if the Gson
                                    // parse below fails.
                                    SharedPreferencesUtils.setUser(LoginActivity.this, dataJson.getString("user"));
                                    SharedPreferencesUtils.setPassWord(LoginActivity.this,password);
                                    // The parsed user supplies the user code, nickname and head
                                    // image path for the push and messaging calls below.
                                    final UserBean user=gson.fromJson(dataJson.getString("user"),UserBean.class);

                                    // The JPush alias is set to the user code, and the result is
                                    // only logged.
                                    JPushInterface.setAlias(LoginActivity.this, user.getUserCode(), new TagAliasCallback() {
                                        @Override
                                        public void gotResult(int i, String s, Set<String> set) {
                                            Log.e("jpushSetAlias","===普通登陆==="+s);
                                        }
                                    });

                                    // The user code is used as both the JMessage user name and
                                    // password. register, login, nickname update and avatar upload
                                    // run as nested callbacks, each starting only after the
                                    // previous one reports.
                                    JMessageClient.register(user.getUserCode(), user.getUserCode(), new BasicCallback() {
                                        @Override
                                        public void gotResult(int i, String s) {
                                            Log.e("Register","JMessageClient.register , responseCode = " + i + " ; registerDesc = " + s);

                                            // Result 0 shows a toast and logs in. This branch
                                            // updates the nickname but does not download an
                                            // avatar.
                                            if(i==0)
                                            {
                                                Toast.makeText(LoginActivity.this,"注册成功",Toast.LENGTH_SHORT).show();

                                                // The login uses the same user code and password
                                                // pair that was just registered.
                                                JMessageClient.login(user.getUserCode(), user.getUserCode(), new BasicCallback() {
                                                    @Override
                                                    public void gotResult(int i, String s) {
                                                        Log.e("login","JMessageClient.login , responseCode = " + i + " ; registerDesc = " + s);
                                                        if(i==0) {
                                                            Toast.makeText(LoginActivity.this,"登陆成功",Toast.LENGTH_SHORT).show();
                                                            // getMyInfo can return null, and the nickname update
                                                            // is attempted only when it does not.
                                                            UserInfo info = JMessageClient.getMyInfo();
                                                            if (info != null) {
                                                                info.setNickname(user.getNickName());
                                                                // Only the nickname field is pushed; both outcomes
                                                                // are just logged, with identical text.
                                                                JMessageClient.updateMyInfo(UserInfo.Field.nickname,info,new BasicCallback() {
                                                                    @Override
                                                                    public void gotResult(int i, String s) {
                                                                        if (i == 0) {
                                                                            Log.e("Updatenickname","updateNickName, responseCode = " + i + "; desc = " + s);
                                                                        }
                                                                        else
                                                                        {
                                                                            Log.e("Updatenickname","updateNickName, responseCode = " + i + "; desc = " + s);
                                                                        }
                                                                    }
                                                                });

                                                            }
                                                        }
                                                        else
                                                        {
                                                            // A failed JMessage login shows the SDK's
                                                            // description string as the toast.
                                                            Toast.makeText(LoginActivity.this, s, Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            }
                                            else if(i==898001)
                                            {
                                                // Result code 898001 skips the registration toast
                                                // and goes straight to login. This branch also
                                                // fetches the avatar after updating the nickname.
                                                JMessageClient.login(user.getUserCode(), user.getUserCode(), new BasicCallback() {
                                                    @Override
                                                    public void gotResult(int i, String s) {
                                                        Log.e("login","JMessageClient.login , responseCode = " + i + " ; registerDesc = " + s);
                                                        if(i==0) {
                                                            Toast.makeText(LoginActivity.this,"登陆成功",Toast.LENGTH_SHORT).show();
                                                            UserInfo info = JMessageClient.getMyInfo();
                                                            if (info != null) {
                                                                info.setNickname(user.getNickName());
                                                                JMessageClient.updateMyInfo(UserInfo.Field.nickname,info,new BasicCallback() {
                                                                    @Override
                                                                    public void gotResult(int i, String s) {
                                                                        if (i == 0) {
                                                                            Log.e("Updatenickname","updateNickName, responseCode = " + i + "; desc = " + s);
                                                                        }
                                                                        else
                                                                        {
                                                                            Log.e("Updatenickname","updateNickName, responseCode = " + i + "; desc = " + s);
                                                                        }
                                                                    }
                                                                });
                                                                // The avatar is only fetched when the user record
                                                                // carries a head image path.
                                                                if(user.getHeadImg()!=null) {
                                                                    // The same local file is reused and overwritten on
                                                                    // every login.
                                                                    final File file = new File(Constants.getPicPath() + File.separator + "head.jpg");
                                                                    final ImageLoader imageLoader= Methodstatic.getImageLoader();
                                                                    // The relative head image path from the user record
                                                                    // is appended to the image base URL, which has no
                                                                    // port, unlike the API URLs that use 8080.
                                                                    imageLoader.loadImage("http://travel-api.example/yms/"+user.getHeadImg(), new SimpleImageLoadingListener() {
                                                                        @Override
                                                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                                            super.onLoadingComplete(imageUri, view, loadedImage);
                                                                            try {
                                                                                FileOutputStream out = new FileOutputStream(file);
                                                                                // The PNG format is lossless, so Bitmap.compress
                                                                                // ignores the quality value of 90.
                                                                                loadedImage.compress(Bitmap.CompressFormat.PNG, 90, out);
                                                                                out.flush();
                                                                                out.close();
                                                                                // The upload starts only after the stream is flushed
                                                                                // and closed, so JMessage reads a complete file.
                                                                                JMessageClient.updateUserAvatar(file, new BasicCallback() {
                                                                                    @Override
                                                                                    public void gotResult(int i, String s) {
                                                                                        if (i == 0) {
                                                                                            Log.e("Updateicon","Updateicon, responseCode = " + i + "; desc = " + s);
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                            Log.e("Updateicon","Updateicon, responseCode = " + i + "; desc = " + s);
                                                                                        }
                                                                                    }
                                                                                });

                                                                            } catch (IOException e) {
                                                                                // A write failure is only printed, and the avatar
                                                                                // upload is then skipped.
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        }
                                                        else
                                                        {
                                                            Toast.makeText(LoginActivity.this, s, Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });

                                            }
                                            else
                                            {
                                                // Any other registration code shows the SDK's
                                                // description, and no login is attempted.
                                                Toast.makeText(LoginActivity.this, s, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                      // The account is printed to standard output; this line runs
                                      // right after register is issued, before any callback.
                                      System.out.println(user.getAccount());
                                }

                                // This runs as soon as the JMessage calls are issued, without
                                // waiting for them. The callback chain above therefore finishes
                                // after this activity has already called finish.
                                if(tag==0)
                                {
                                    Intent i = new Intent(LoginActivity.this, MainActivity.class);
                                    startActivity(i);

                                }

                                finish();

                            }
                            else
                            {

                                  // The server's MsgText is shown for any non-success code, and
                                  // the user stays on the login screen.
                                  Toast.makeText(LoginActivity.this, json.getString("MsgText"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // Malformed JSON is only printed; the user gets no message and the
                            // screen stays as it is.
                            e.printStackTrace();
                        }
                    }
                },new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley failure, such as a timeout or an HTTP error status, produces
                        // the same generic network error toast.
                        Toast.makeText(LoginActivity.this, "访问网络错误", Toast.LENGTH_SHORT).show();
                    }
                }

                )


                {
                           // Volley calls this when it builds the request body. It returns the
                           // four plain fields plus a signature computed from them.
                           @Override
                           protected Map<String, String> getParams() throws AuthFailureError {
                               Map<String, String> map=new HashMap<String, String>();
                               // The TreeMap keeps the keys sorted (account, appVersion,
                               // clientType, password), so generateParamStr always sees the same
                               // order. The HashMap below only carries the form fields, and its
                               // order does not matter.
                               TreeMap<String,Object> treeMap=new TreeMap<String, Object>();
                               treeMap.put("account",email);
                               treeMap.put("appVersion",appVersion);
                               treeMap.put("clientType","android");
                               treeMap.put("password",password);

                               String str= Methodstatic.generateParamStr(treeMap);
                               // These are the same four values, with appVersion turned to a
                               // string as form fields require.
                               map.put("account",email);
                               map.put("appVersion",String.valueOf(appVersion));
                               map.put("clientType","android");
                               map.put("password",password);

                               // getHmacSHA signs the sorted parameter string with the fixed key
                               // string. The signature field itself is not part of the signed
                               // input.
                               map.put("signature",Methodstatic.getHmacSHA(str,"CLIENT_SECRET_PLACEHOLDER"));
                               return map;
                           }
                       }

                        ;
                // Volley sends the request off the main thread and delivers onResponse or
                // onErrorResponse back on the main thread, where the Toast and view calls are
                // made.
                requestQueue.add(stringRequest);

                break;
            case R.id.wochatlogin_btn:


                // The spinner stays visible until mHandler receives an error or cancel, or until a
                // successful login finishes the screen.
                progressBar.setVisibility(View.VISIBLE);
                // The platform object comes from ShareSDK by name; authorize then drives the whole
                // flow.
                final Platform wechat = ShareSDK.getPlatform(this, Wechat.NAME);
                authorize(wechat);


                break;
            case R.id.qqlogin_btn:
                progressBar.setVisibility(View.VISIBLE);
                final Platform QQpf = ShareSDK.getPlatform(this, QQ.NAME);
                authorize(QQpf);
                break;
        }
    }

    /**
     * Starts a fresh authorization on the given platform. The listener does no UI work itself:
     * each outcome is posted to mHandler, and the UI is updated in handleMessage.
     */
    private void authorize(final Platform platform) {

        // Any authorization already stored for this platform is dropped first, so a stored token
        // is not reused.
        if (platform.isValid()) {
            platform.removeAccount();
        }
        // A new listener replaces any earlier one on every call, so only the latest tap's
        // callbacks are delivered.
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Log.e("PlatformActionListener" ,"-------------onError-----------------------");
                // Errors carry no details to the handler; mHandler cannot tell which platform
                // failed.
                mHandler.sendEmptyMessage(AUT_ERROR);
            }

            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                Log.e("PlatformActionListener" ,"-------------onComplete-----------------------");
                final OtherLoginBean bean = new OtherLoginBean();
                String type = platform.getName();
                // The platform name is mapped to the source registration code sent to the server.
                // A name matching neither leaves the type unset.
                if(type.equals("QQ"))
                    bean.setType("100201");
                else if (type.equals("Wechat"))
                    bean.setType("100401");

                // The user id and access token come from the platform's local store, which is
                // filled in when authorization completes.
                bean.setUid(platform.getDb().getUserId());
                bean.setToken(platform.getDb().getToken());

                // The bean rides in msg.obj, and mHandler casts it back to OtherLoginBean.
                Message msg = new Message();
                msg.what = AUT_SUCCESS;
                msg.obj = bean;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Log.e("PlatformActionListener" , "-------------onCancel-----------------------");
                mHandler.sendEmptyMessage(AUT_CANCEL);

            }
        });
        // Authorization is asynchronous; the result arrives later through one of the three
        // listener methods.
        platform.authorize();
    }
    /**
     * Built without a Looper argument, so it binds to the thread that creates the activity. Its
     * handleMessage therefore runs where views may be touched.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case AUT_SUCCESS:
                    // On success the spinner stays up, and other_login sends the token to the
                    // server.
                    other_login((OtherLoginBean) msg.obj);
                    break;
                case AUT_CANCEL:
                    progressBar.setVisibility(View.GONE);
                    // A cancelled authorization hides the spinner and shows a short closed-login
                    // toast.
                    Toast.makeText(LoginActivity.this, "登陆关闭", Toast.LENGTH_SHORT).show();
                    break;
                case AUT_ERROR:
                    progressBar.setVisibility(View.GONE);
                    // The WeChat client is checked after any failure, even one from QQ. When it is
                    // missing, two toasts queue up; otherwise only the generic error toast
                    // appears.
                    final Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                    if (wechat.isClientValid() == false)
                        Toast.makeText(LoginActivity.this, "还没有安装微信，不能使用微信登陆", Toast.LENGTH_SHORT).show();
                    Toast.makeText(LoginActivity.this, "登陆出错", Toast.LENGTH_SHORT).show();
                    break;

            }
        }

    };

    /**
     * Exchanges the third-party uid and token for an account on the server. On success it runs the
     * same push and messaging sequence as the password login, plus decrypting the password the
     * server returns.
     */
    public void other_login(final OtherLoginBean bean) {
        HttpUtils httpUtils = new HttpUtils();
        // An expiry of 0 keeps xUtils from answering with a cached response for the same request.
        httpUtils.configCurrentHttpCacheExpiry(0);

        // The keys are sorted (access_token, clientType, openid, sourceRegType, sourceType), which
        // gives the signature string a fixed order.
        TreeMap<String, Object> map = new TreeMap<String, Object>();
        map.put("access_token", bean.getToken());
        map.put("openid", bean.getUid());
        // sourceType is always "1", while sourceRegType comes from the platform mapping in
        // authorize and may be null.
        map.put("sourceType", "1");
        map.put("sourceRegType",bean.getType());
        map.put("clientType", "android");

        String param_base = Methodstatic.generateParamStr(map);
        // generateBodyParams builds the POST body from the same map plus the signature computed
        // over its sorted string.
        RequestParams param = Methodstatic.generateBodyParams(map, Methodstatic.getHmacSHA(param_base, "CLIENT_SECRET_PLACEHOLDER"));
        String url = "http://travel-api.example:8080/yms/userapi.i?m=thirdPartyLogin";
        // xUtils delivers onSuccess and onFailure back on the main thread, so the UI calls inside
        // them are made there.
        httpUtils.send(HttpRequest.HttpMethod.POST, url, param, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // The response carries the account password, so only its arrival is logged
                Log.e("otherlogin--->","response received");
                // The third-party bean is saved under "otherbean" before the reply is examined, so
                // it is stored even when the server rejects the login.
                SharedPreferencesUtils.setBean(LoginActivity.this,bean,"otherbean");
                try {
                    final JSONObject json=new JSONObject(responseInfo.result);
                    final Gson gson=new Gson();
                    // The same "000000" success test is used as in the password login.
                    if(json.getString("MsgCode").equals("000000")) {
                        JSONObject dataJson = json.getJSONObject("MsgData");
                        // Unlike the password path, navigation and finish happen only inside this
                        // check. A success code without a user leaves the screen open with the
                        // spinner still showing.
                        if(dataJson.has("user")){
                            // The user JSON is saved before the password is read, so it stays
                            // stored even if decoding fails below.
                            SharedPreferencesUtils.setUser(LoginActivity.this, dataJson.getString("user"));
                            // The server's password is Base64-decoded, then decrypted by
                            // SecretUtil with the fixed key string. A missing field throws
                            // JSONException, and a decryption failure lands in the generic catch.
                            String password = dataJson.getString("password");
                            byte[] b = SecretUtil.decryptMode(SecretBase64.decode(password), "DECRYPT_KEY_PLACEHOLDER");
                            // new String(bytes) uses the platform's default charset to turn the
                            // decrypted bytes into the stored password.
                            String password1 = new String(b);
                            SharedPreferencesUtils.setPassWord(LoginActivity.this,password1);
                            final UserBean user=gson.fromJson(dataJson.getString("user"), UserBean.class);
                            // The alias is set the same way as in the password login, and only the
                            // log tag text differs.
                            JPushInterface.setAlias(LoginActivity.this, user.getUserCode(), new TagAliasCallback() {
                                @Override
                                public void gotResult(int i, String s, Set<String> set) {
                                    Log.e("jpushSetAlias","===第三方登陆==="+s);
                                }
                            });
                            // The user code again serves as both JMessage user name and password,
                            // so a later password login with the same account maps to the same
                            // JMessage user.
                            JMessageClient.register(user.getUserCode(), user.getUserCode(), new BasicCallback() {
                                @Override
                                public void gotResult(int i, String s) {
                                    Log.e("Register","JMessageClient.register , responseCode = " + i + " ; registerDesc = " + s);

                                    // Here a fresh registration logs in and updates the nickname
                                    // with no toast and no avatar download.
                                    if(i==0)
                                    {
                                        JMessageClient.login(user.getUserCode(), user.getUserCode(), new BasicCallback() {
                                            @Override
                                            public void gotResult(int i, String s) {
                                                Log.e("login","JMessageClient.login , responseCode = " + i + " ; registerDesc = " + s);
                                                if(i==0) {
                                                    UserInfo info = JMessageClient.getMyInfo();
                                                    if (info != null) {
                                                        info.setNickname(user.getNickName());
                                                        JMessageClient.updateMyInfo(UserInfo.Field.nickname,info,new BasicCallback() {
                                                            @Override
                                                            public void gotResult(int i, String s) {
                                                                if (i == 0) {
                                                                    Log.e("Updatenickname","updateNickName, responseCode = " + i + "; desc = " + s);
                                                                }
                                                                else
                                                                {
                                                                    Log.e("Updatenickname","updateNickName, responseCode = " + i + "; desc = " + s);
                                                                }
                                                            }
                                                        });

                                                    }
                                                }
                                                else
                                                {
                                                    // A failed JMessage login shows the SDK's
                                                    // description string.
                                                    Toast.makeText(LoginActivity.this, s, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                    else if(i==898001)
                                    {
                                        // Code 898001 goes straight to login, and after a
                                        // successful login it shows a toast, updates the nickname
                                        // and uploads the avatar.
                                        JMessageClient.login(user.getUserCode(), user.getUserCode(), new BasicCallback() {
                                            @Override
                                            public void gotResult(int i, String s) {
                                                Log.e("login","JMessageClient.login , responseCode = " + i + " ; registerDesc = " + s);
                                                if(i==0) {
                                                    Toast.makeText(LoginActivity.this,"登陆成功",Toast.LENGTH_SHORT).show();
                                                    UserInfo info = JMessageClient.getMyInfo();
                                                    if (info != null) {
                                                        info.setNickname(user.getNickName());
                                                        JMessageClient.updateMyInfo(UserInfo.Field.nickname,info,new BasicCallback() {
                                                            @Override
                                                            public void gotResult(int i, String s) {
                                                                if (i == 0) {
                                                                    Log.e("Updatenickname","updateNickName, responseCode = " + i + "; desc = " + s);
                                                                }
                                                                else
                                                                {
                                                                    Log.e("Updatenickname","updateNickName, responseCode = " + i + "; desc = " + s);
                                                                }
                                                            }
                                                        });

                                                        if(user.getHeadImg()!=null) {
                                                            // This is the same fixed file as the password path,
                                                            // so either login overwrites it.
                                                            final File file = new File(Constants.getPicPath() + File.separator + "head.jpg");
                                                            final ImageLoader imageLoader= Methodstatic.getImageLoader();
                                                            // The head image is loaded from the image base URL
                                                            // plus the relative path in the user record.
                                                            imageLoader.loadImage("http://travel-api.example/yms/"+user.getHeadImg(), new SimpleImageLoadingListener() {
                                                                @Override
                                                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                                                    try {
                                                                        FileOutputStream out = new FileOutputStream(file);
                                                                        // The bitmap is written as PNG; the quality argument
                                                                        // has no effect for a lossless format.
                                                                        loadedImage.compress(Bitmap.CompressFormat.PNG, 90, out);
                                                                        out.flush();
                                                                        out.close();
                                                                        // The upload runs only after the file is fully
                                                                        // written and closed.
                                                                        JMessageClient.updateUserAvatar(file, new BasicCallback() {
                                                                            @Override
                                                                            public void gotResult(int i, String s) {
                                                                                if (i == 0) {
                                                                                    Log.e("Updateicon","Updateicon, responseCode = " + i + "; desc = " + s);
                                                                                }
                                                                                else
                                                                                {
                                                                                    Log.e("Updateicon","Updateicon, responseCode = " + i + "; desc = " + s);
                                                                                }
                                                                            }
                                                                        });

                                                                    } catch (IOException e) {
                                                                        // A write failure is only printed, and no upload
                                                                        // happens.
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                                else
                                                {
                                                    Toast.makeText(LoginActivity.this, s, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });

                                    }
                                    else
                                    {
                                        // Any other registration code shows the SDK description,
                                        // and login is never attempted.
                                        Toast.makeText(LoginActivity.this, s, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });


                            // The account is printed before any JMessage callback has arrived.
                            System.out.println(user.getAccount());
                            // Navigation does not wait for the JMessage chain, which keeps running
                            // after finish.
                            if(tag==0)
                            {
                                Intent i = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(i);

                            }
                            finish();
                        }

                    }
                    else
                    {

                        // Non-success replies show MsgText, and the bean saved above stays in
                        // preferences.
                        Toast.makeText(LoginActivity.this, json.getString("MsgText"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // A JSON problem is only printed; the user sees nothing and the spinner stays
                    // visible.
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    // Other failures, such as a Base64 or decryption error, are also only printed,
                    // with the user JSON already saved.
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(HttpException e, String s) {
                // Transport failures show the generic network error toast; the spinner is not
                // hidden here.
                Toast.makeText(LoginActivity.this, "访问网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }


}
