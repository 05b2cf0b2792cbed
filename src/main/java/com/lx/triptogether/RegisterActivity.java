/*
 * Collects an e-mail account, a password typed twice, a nickname and a city picked in
 * PlaceActivity, checks them locally, then posts a signed registration request with Volley.
 * onClick handles the finish, back and location views. The location view starts PlaceActivity for
 * a result, and onActivityResult stores the chosen city name and code in fields that the request
 * reads later. getParams builds the same values twice: once into a sorted map that is signed with
 * an HMAC, and once into the map that is sent. A success code shows a full-screen popup whose
 * button closes this screen.
 */
package com.lx.triptogether;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.CityModel;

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

import org.json.JSONObject;

import utils.Methodstatic;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText mailname_et;
    private EditText passward_et;
    private CheckBox showpwd;
    private TextView location_tv;
    private Button btn_finish;

    /**
     * Request code passed to startActivityForResult for the city picker; onActivityResult only
     * reacts to this value.
     */
    private static final int PLACE_SELECT = 1;
    private Button back_btn;
    private TextView back_tv;

    // 密码二次输入
    private EditText password_second;

    // 昵称
    private EditText nick_et;

    // 所选地点的City_code
    private String cityCode;
    /**
     * Stays null until a city is picked, and onClick refuses to register while it is empty.
     */
    private String city;


    /**
     * Replaced by every initPop call, so it always refers to the most recently built popup.
     */
    private PopupWindow popupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initUI();
    }

    /**
     * Looks up the views and registers this activity as the click listener for the finish,
     * location and back views. It then wires the password checkbox and builds the success popup.
     */
    private void initUI() {
        mailname_et = (EditText) findViewById(R.id.name_editText);
        passward_et = (EditText) findViewById(R.id.password_editText);
        showpwd = (CheckBox) findViewById(R.id.checkBox);
        location_tv = (TextView) findViewById(R.id.location_btn);
        btn_finish = (Button) findViewById(R.id.finish_btn);
        back_btn = (Button) findViewById(R.id.titleback_btn);
        back_tv = (TextView) findViewById(R.id.back_tv);
        password_second = (EditText) findViewById(R.id.password_second);

        // 昵称
        nick_et = (EditText) findViewById(R.id.nick_editText);

        back_tv.setText("登录");

        back_btn.setOnClickListener(this);
        btn_finish.setOnClickListener(this);
        location_tv.setOnClickListener(this);
        back_tv.setOnClickListener(this);


        // Declared at the end of the class and made clickable here so that taps anywhere on the
        // back area finish the activity.
        back_layout = (RelativeLayout) findViewById(R.id.back_layout);
        back_layout.setClickable(true);
        back_layout.setOnClickListener(this);

        //checkBox是否显示密码的功能
        showpwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked shows the password as plain text; unchecked masks it again.
                if (b) {
                    passward_et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passward_et.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        //加载popwindow布局
        initPop();

    }

    /**
     * Inflates the success layout into a popup that fills the screen, backed by the translucent
     * colour resource as a shade. Its only button both dismisses the popup and finishes the
     * activity, so a successful registration leaves this screen.
     */
    public void initPop() {
        popupWindow = new PopupWindow(this);
        View view = LayoutInflater.from(this).inflate(R.layout.pop_register_success, null);
        popupWindow.setContentView(view);
        Button ok_button = (Button) view.findViewById(R.id.ok_button);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        //设置阴影
        ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.aphal_black));
        popupWindow.setBackgroundDrawable(cd);
        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses only when the popup is actually showing before finish() is called.
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                finish();
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Closes a visible popup before the default back handling, so it is not left attached
        // while the activity finishes.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finish_btn:
                // Read once and held in final locals so the anonymous listener and getParams can
                // capture them.
                final String email = mailname_et.getText().toString();
                final String password = passward_et.getText().toString();
                final String nickname = nick_et.getText().toString();
                final String passwordSencond = password_second.getText().toString();

                //popwindow提示框界面
                initPop();
                // initPop has just rebuilt the popup. The city is then checked before any other
                // field, so a missing city shows a toast and sends nothing.
                if (TextUtils.isEmpty(city)) {
                    Toast.makeText(this, "城市不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }

                // checkpwd shows its own toast on failure, so this branch only has to run on
                // success.
                if (checkpwd(email, password, nickname, passwordSencond)) {

                    //Volly数据请求
                    RequestQueue requestQueue = Volley.newRequestQueue(this);

                    // Volley delivers both listeners on the main thread, which is why they can
                    // show toasts and the popup directly.
                    final StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://tour.example:8080/yms/userapi.i?m=register",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String s) {
                                    Log.i("register----->", s);
                                    try {

                                        // getString throws if MsgCode or MsgText is missing, and
                                        // the catch below then drops the response without telling
                                        // the user.
                                        JSONObject json_main = new JSONObject(s);
                                        String MsgCode = json_main.getString("MsgCode");
                                        String MsjText = json_main.getString("MsgText");

                                        // Only the exact code "000000" counts as success; any
                                        // other code shows the server's MsgText.
                                        if (MsgCode.equals("000000")) {
                                            if (popupWindow != null) {
                                                // Anchored to the root view. Because the popup
                                                // matches the parent in both directions, it covers
                                                // the screen.
                                                popupWindow.showAtLocation((View) findViewById(R.id.register_root), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                                            }
                                        } else {
                                            Toast.makeText(RegisterActivity.this, MsjText, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        // 无法解析的响应被忽略
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Any network or HTTP failure gets the same generic toast.
                            Toast.makeText(RegisterActivity.this, "访问出现错误", Toast.LENGTH_SHORT).show();
                        }
                    }) {
                        // Volley calls this when it builds the POST body, so city and cityCode are
                        // read at send time.
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            // 签名验证
                            Map<String, String> params = new HashMap<>();
                            //添加验证要求的参数
                            TreeMap<String, Object> map = new TreeMap<>();
                            // The TreeMap keeps its keys sorted, so the signed string sees them in
                            // a fixed order: account, clientType, nickName, nowCity, nowCityCode,
                            // password, sourceRegType, sourceType.
                            map.put("account", email);
                            map.put("clientType", "android");
                            map.put("nowCity", city);
                            map.put("nowCityCode", cityCode);
                            map.put("password", password);
                            map.put("nickName", nickname);
                            // 登陆源标识
                            map.put("sourceRegType", "100000");
                            map.put("sourceType","1");

                            // The string built from the sorted map is what gets signed. The sent
                            // map must carry the same keys and values, or the signature describes
                            // different data than the request sends.
                            String str = Methodstatic.generateParamStr(map);

                            //添加直接传递的参数
                            params.put("account", email);
                            params.put("clientType", "android");
                            params.put("nowCity", city);
                            params.put("nowCityCode", cityCode);
                            params.put("password", password);
                            params.put("nickName", nickname);
                            //当前登录的源
                            params.put("sourceRegType", "100000");
                            params.put("sourceType","1");
                            // post请求添加signature
                            params.put("signature", Methodstatic.getHmacSHA(str, "YOUR_PARTNER_KEY"));
                            // The signature is added only to the sent map, so it is never part of
                            // the signed string.
                            return params;
                        }
                    };
                    // A new request queue is created on every valid click, and the request is
                    // queued on it.
                    requestQueue.add(stringRequest);
                }
                break;

            // These three back views share one branch through fall-through and just close the
            // screen.
            case R.id.titleback_btn:
            case R.id.back_layout:
            case R.id.back_tv:
                finish();

                break;
            case R.id.location_btn:
                // The tag and tip extras go to PlaceActivity, and its answer comes back to
                // onActivityResult under PLACE_SELECT.
                Intent in = new Intent().setClass(RegisterActivity.this, PlaceActivity.class);
                in.putExtra("tag", 1);
                in.putExtra("tip", 3);
                startActivityForResult(in, PLACE_SELECT);
                break;
        }
    }

    /**
     * Checks run in a fixed order, and the first failure shows its toast and returns false. For
     * example, a password of three spaces passes the empty check but fails the all-spaces check.
     * Only plain spaces are removed, so a tab-only nickname still passes.
     */
    private boolean checkpwd(String email, String password, String nickname, String passwordSencond) {
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password) ||
                TextUtils.isEmpty(nickname)) {
            Toast.makeText(this, "邮箱，密码,昵称不能为空", Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(passwordSencond)) {
            Toast.makeText(this, "重复密码不能为空", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!Methodstatic.checkEmail(email)) {
            Toast.makeText(this, "邮箱的格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(password.replace(" ", ""))) {
            Toast.makeText(this, "密码不能全部为空格", Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(nickname.replace(" ", ""))) {
            Toast.makeText(this, "昵称不能全部为空格", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!password.equals(passwordSencond)) {
            Toast.makeText(this, "请保持两次密码一致", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }


    /**
     * Only the city picker's result is handled; cancelled picks leave the previous city unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PLACE_SELECT:
                if (resultCode == RESULT_OK) {
                    // Expects the picker to return a Serializable CityModel under the "cityModel"
                    // key.
                    CityModel cityModel = (CityModel) data.getSerializableExtra("cityModel");
                    city = cityModel.getCityName();
                    // Beijing gets the fixed code here instead of the model's own code; every
                    // other city keeps the model's code.
                    if (city.equals("北京"))
                        cityCode = "CN010";
                    else
                        cityCode = cityModel.getCityCode();
                    // Shows the chosen name on the location view, replacing its prompt.
                    location_tv.setText(city);
                }
                break;
        }
    }


    /**
     * Assigned in initUI and used only to register the back click.
     */
    RelativeLayout back_layout;
}
