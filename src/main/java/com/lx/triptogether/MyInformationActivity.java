/*
 * Lets the signed-in user edit nickname, age, sex, current city, two travel survey answers and an
 * avatar, then posts them as a signed multipart form and caches the server's reply. onCreate loads
 * the cached user and survey string through SharedPreferencesUtils, and initUi fills the form from
 * them, downloading the current avatar into the shared head.jpg file. The radio listener turns
 * checks into sexid and entries in questions, and the city picker, camera, album and crop screens
 * report back through onActivityResult. CLIP_PIC names the image file the next step reads, so the
 * photo steps must run in order. saveInfo merges form fields with cached values and calls
 * updateUser, which also pushes nickname and avatar to the chat client and posts only when the
 * avatar file exists.
 */
package com.lx.triptogether;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.CityModel;
import bean.UserBean;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Constants;
import utils.Methodstatic;
import utils.SharedPreferencesUtils;

/**
 * The activity is its own click and radio listener, so onClick and onCheckedChanged switch on view
 * ids to tell each control apart.
 */
public class MyInformationActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    RadioGroup sex_radiogroup, travellike_radiogroup, travelplan_radiogroup;
    RadioButton boy_rb, girl_rb;
    RadioButton onceyear_rb, nowgo_rb;
    RadioButton had_rb, have_rb, never_rb;
    Button address_btn,save_btn;
    String sex = "";
    String travellike, travelplan;
    String city = "";
    String cityCode = "";
    /**
     * Survey answers collected from radio checks, each a map with qId (1 travel habit, 2 trip
     * plan) and itemFlag (the option's position). Every check appends a new map and nothing
     * removes one, so the list holds every selection made in this screen's lifetime and is
     * serialised whole by saveInfo.
     */
    List<Map<String, Integer>> questions = new ArrayList<Map<String, Integer>>();
    /**
     * Stays -1 until a sex radio is checked; 1 and 0 match the "1" and "0" codes read back from
     * the cached user in initUi.
     */
    int sexid = -1;
    EditText age_et;
    RelativeLayout back_layout;
    TextView save_tv, title_tv, back_tv;
    UserBean userBean;
    ImageView icon;
    EditText name_et;
    Button back_btn;
    private static final int SELECT_CITY = 1;
    //头像上传  拍照的request
    private static final int PHOTO_REQUEST_TAKEPHOTO = 2;
    //相册的request
    private static final int PHOTO_REQUEST_GALLERY = 3;
        //拍照后裁剪获取头像的文件
    private File PIC_FILE = null;
    /**
     * Path of the image the current photo step works on: the cropped avatar head.jpg, a camera
     * file, or a picked album file before cropping. updateUser uploads whatever this path points
     * to.
     */
    private String CLIP_PIC = null;
    //拍照后裁剪获取头像的request
    private static final int PHOTO_REQUEST_CUT = 4;

    ImageLoader imageLoader;
    DisplayImageOptions options;

    /**
     * Built once in initUi and dismissed from onPause and onBackPressed.
     */
    PhotoPoPWindow popWindow;
    /**
     * Raw JSON array of survey answers cached by an earlier save; an empty value means no profile
     * has been stored, and initUi then leaves the form blank.
     */
    private String userInfoString;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_information);
        // Both values are read before initUi, which depends on them to prefill the form.
        userBean=SharedPreferencesUtils.getUser(this);
        userInfoString=SharedPreferencesUtils.getUserString(this);

        imageLoader=Methodstatic.getImageLoader();
        // The display options get 47 dp converted to pixels for this device.
        options=Methodstatic.getOptions(Methodstatic.dip2px(MyInformationActivity.this,47));
        initUi();
    }

    private void initUi() {
        icon=(ImageView)findViewById(R.id.icon);
        title_tv=(TextView)findViewById(R.id.title_tv);
        name_et=(EditText)findViewById(R.id.name_et);
        age_et=(EditText)findViewById(R.id.age_et);
        back_tv=(TextView)findViewById(R.id.back_tv);
        back_layout=(RelativeLayout)findViewById(R.id.back_layout);
        back_layout.setClickable(true);
        back_layout.setOnClickListener(this);
        sex_radiogroup = (RadioGroup) findViewById(R.id.sex_radiogroup);
        travellike_radiogroup = (RadioGroup) findViewById(R.id.travellike_radiogroup);
        travelplan_radiogroup = (RadioGroup) findViewById(R.id.travelplan_radiogroup);
        address_btn=(Button)findViewById(R.id.address_et);
        save_btn = (Button) findViewById(R.id.save);
        back_btn = (Button) findViewById(R.id.titleback_btn);

        boy_rb = (RadioButton) findViewById(R.id.boy);
        girl_rb = (RadioButton) findViewById(R.id.girl);
        onceyear_rb = (RadioButton) findViewById(R.id.onceyear);
        nowgo_rb = (RadioButton) findViewById(R.id.nowgo);
        had_rb = (RadioButton) findViewById(R.id.had_rb);
        have_rb = (RadioButton) findViewById(R.id.have_rb);
        never_rb = (RadioButton) findViewById(R.id.never);

        // The popup must exist before any click on the icon, since onClick shows it without a null
        // check.
        popWindow=new PhotoPoPWindow(this);

        icon.setOnClickListener(this);
        // Listeners are attached before the saved values are restored below, so each setChecked
        // there fires onCheckedChanged and fills sexid and questions from the stored profile, not
        // only from new taps.
        sex_radiogroup.setOnCheckedChangeListener(this);
        travellike_radiogroup.setOnCheckedChangeListener(this);
        travelplan_radiogroup.setOnCheckedChangeListener(this);
        address_btn.setOnClickListener(this);
        save_btn.setOnClickListener(this);
        back_btn.setOnClickListener(this);

        back_tv.setOnClickListener(this);

        title_tv.setText("完善个人信息");

        save_tv = (TextView) findViewById(R.id.close_tv);
        save_tv.setText("保存");
        save_tv.setVisibility(View.VISIBLE);
        save_tv.setClickable(true);
        save_tv.setOnClickListener(this);

        // Any head.jpg left from an earlier visit is deleted, so the file exists afterwards only
        // if the current avatar finishes downloading or the user crops a new one; updateUser
        // relies on this to decide whether an avatar is present.
        CLIP_PIC=Constants.getPicPath()+File.separator+"head.jpg";
        final File f = new File(CLIP_PIC);
        if (f.exists()) {
            f.delete();
        }
        // The whole prefill block runs only when a survey string is cached, even for fields such
        // as name and age that come from userBean.
        if (!TextUtils.isEmpty(userInfoString)){

            name_et.setText(userBean.getNickName());
            age_et.setText(userBean.getAge());
            Log.e("userbean-->", userBean.getSex() + "");
            if (!TextUtils.isEmpty(userBean.getSex())){
                if (userBean.getSex().equals("0"))
                {
                    girl_rb.setChecked(true);
                }else if (userBean.getSex().equals("1")){
                    boy_rb.setChecked(true);
                }
            }
            if (!TextUtils.isEmpty(userBean.getNowCity())){
                address_btn.setText(userBean.getNowCity());
            }
            if (!TextUtils.isEmpty(userBean.getNowCityCode())){
                // Only cityCode is restored here; the city field stays empty and saveInfo fills it
                // from the cached user at save time.
                cityCode = userBean.getNowCityCode();
            }

            // The stored avatar path is relative, so it is appended to the server base before
            // loading.
            if (!TextUtils.isEmpty(userBean.getHeadImg())){

                imageLoader.displayImage("http://app.example/yms/"+userBean.getHeadImg(), icon,options,new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        try {
                            // Writes the downloaded avatar into head.jpg as PNG, where the quality
                            // value 90 has no effect, so a save without picking a new picture
                            // still uploads the current avatar.
                            FileOutputStream out = new FileOutputStream(f);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                            out.flush();
                            out.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            }

            // Each element is matched by its surveyContent title; userSel "1" and "2" for the
            // travel habit question, and "1" to "3" for the trip plan question, select the radio
            // with the same itemFlag that onCheckedChanged would record. Other values leave the
            // group unchecked.
            try {
                JSONArray jsonArray=new JSONArray(userInfoString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject=jsonArray.getJSONObject(i);
                    if (jsonObject.getString("surveyContent").equals("旅行习惯调查")) {
                        switch (jsonObject.getString("userSel")) {
                            case "1":
                                onceyear_rb.setChecked(true);
                                break;
                            case "2":
                                nowgo_rb.setChecked(true);
                                break;
                        }
                    }

                    if (jsonObject.getString("surveyContent").equals("出国旅行的计划")) {
                        switch (jsonObject.getString("userSel")) {
                            case "1":
                                had_rb.setChecked(true);
                                break;
                            case "2":
                                have_rb.setChecked(true);
                                break;
                            case "3":
                                never_rb.setChecked(true);
                                break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * Records the checked button in fields read by saveInfo; sex keeps the button label and sexid
     * the numeric code, while the survey buttons also append a qId and itemFlag map to questions.
     * Example: tapping the third trip plan button adds a map with qId 2 and itemFlag 3.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        switch (i) {
            case R.id.boy:
                sex = boy_rb.getText().toString();
                sexid = 1;
                break;
            case R.id.girl:
                sex = girl_rb.getText().toString();
                sexid = 0;
                break;
            case R.id.onceyear:
                travellike = onceyear_rb.getText().toString();
                map.put("qId", 1);
                map.put("itemFlag", 1);
                questions.add(map);
                break;
            case R.id.nowgo:
                travellike = nowgo_rb.getText().toString();
                map.put("qId", 1);
                map.put("itemFlag", 2);
                questions.add(map);
                break;
            case R.id.had_rb:
                travelplan = had_rb.getText().toString();
                map.put("qId", 2);
                map.put("itemFlag", 1);
                questions.add(map);
                break;
            case R.id.have_rb:
                travelplan = have_rb.getText().toString();
                map.put("qId", 2);
                map.put("itemFlag", 2);
                questions.add(map);
                break;
            case R.id.never:
                travelplan = never_rb.getText().toString();
                map.put("qId", 2);
                map.put("itemFlag", 3);
                questions.add(map);
                break;
        }
    }
    /**
     * Back controls return to MainActivity and finish this screen; both the save button and the
     * title bar text save the form.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.icon:
                // For whichever text field has focus, the keyboard is forced up and then hidden
                // from this window so it cannot cover the photo popup.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (name_et.hasFocus()) {
                    imm.showSoftInput(name_et, InputMethodManager.SHOW_FORCED);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                if (age_et.hasFocus()) {
                    imm.showSoftInput(age_et, InputMethodManager.SHOW_FORCED);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // The popup is anchored to the photo_pop_main view at the bottom centre; its
                // full-screen size makes the offsets irrelevant.
                popWindow.showAtLocation((View) findViewById(R.id.photo_pop_main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.titleback_btn:
                 Intent i = new Intent(MyInformationActivity.this, MainActivity.class);
                 startActivity(i);
                 finish();
                 break;
            case R.id.address_et:
                Intent in = new Intent().setClass(MyInformationActivity.this, PlaceActivity.class);
                // The extras are passed to PlaceActivity unchanged; its chosen CityModel comes
                // back under SELECT_CITY in onActivityResult.
                in.putExtra("tag", 1);
                in.putExtra("tip",3);
                startActivityForResult(in, SELECT_CITY);
                break;
            case R.id.save:
            	saveInfo();
                break;
            case R.id.back_tv:
                Intent intent= new Intent(MyInformationActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.close_tv:
            	saveInfo();
                break;
        }
    }
    /**
     * Reloads the cached user each time so fallbacks use the latest stored values, then resolves
     * each field from the form first and the cache second before handing everything to updateUser.
     */
    private void saveInfo(){
        Gson gson = new Gson();
        String question = "";
        String name = "";
        String age = "";
        userBean=SharedPreferencesUtils.getUser(this);
        if (questions != null) {
        // An empty questions list serialises to an empty JSON array, so the server always receives
        // a questions value.
        question = gson.toJson(questions);
        }
        
        // An empty field falls back to the cached value, and when both are empty the empty string
        // is sent.
        if(!TextUtils.isEmpty(name_et.getText().toString())){
            name = name_et.getText().toString();
        }else if (!TextUtils.isEmpty(userBean.getNickName())) {
            name = userBean.getNickName();
        }
        
        if(!TextUtils.isEmpty(age_et.getText().toString())){
            age = age_et.getText().toString();
        }else if (!TextUtils.isEmpty(userBean.getAge())){
            age = userBean.getAge();
        }

        // city is set only by the city picker, so without a new pick the cached city is sent; a
        // null cached value leaves the empty string.
        if (city.equals("")) {
            if (userBean.getNowCity() != null){
                city = userBean.getNowCity();
            }
        }

        if (cityCode.equals("")) {
            if (userBean.getNowCityCode() != null){
                cityCode = userBean.getNowCityCode();
            }
        }

        // sexid is sent as is, so -1 reaches the server when no sex radio was checked.
        updateUser(MyInformationActivity.this, userBean.getAccount(), name, age, sexid, cityCode, city, question);
    }
    /**
     * Builds the signed form and posts it; the chat nickname update runs first regardless, while
     * the avatar update and the HTTP post run only when the CLIP_PIC file exists, otherwise a
     * toast asks for an avatar.
     */
    public void updateUser(Context context, String account, String realName,
                           String age, int sex, String nowCityCode, String nowCity, String question) {
        // A TreeMap iterates its keys in sorted order (account, age, nickName, nowCity,
        // nowCityCode, questions, sex), so the string built for signing has a fixed order
        // independent of insertion.
        TreeMap<String, Object> treeMap = new TreeMap<String, Object>();
        treeMap.put("account", account);
        treeMap.put("nickName", realName);
        treeMap.put("age", age);
        treeMap.put("sex", sex);
        treeMap.put("nowCityCode", nowCityCode);
        treeMap.put("nowCity", nowCity);
        treeMap.put("questions", question);
        String str = Methodstatic.generateParamStr(treeMap);

        final String url = "http://app.example:8080/yms/userapi.i?m=updateUser";

        HttpUtils httpUtils = new HttpUtils();

        // The request parameters are built with the ISO8859-1 charset; nickName and nowCity are
        // passed through Methodstatic.utf8 below before being added.
        RequestParams param=new RequestParams("ISO8859-1");

        // getMyInfo can return null, in which case the chat nickname is not touched; both callback
        // branches only log the result code and description.
        UserInfo myInfo = JMessageClient.getMyInfo();
        if (myInfo != null) {
            myInfo.setNickname(realName);
            JMessageClient.updateMyInfo(UserInfo.Field.nickname, myInfo,new BasicCallback(){

                @Override
                public void gotResult(int i, String s) {
                    if (i == 0) {
                        Log.e("Updatenickname","updateNickName, responseCode = " + i + "; desc = " + s);

                    } else {
                        Log.e("Updatenickname","updateNickName, responseCode = " + i + "; desc = " + s);

                    }
                }
            });

            // 这里使用的是极光聊天的BasicCallback接口

        }
        // Attaching the file makes the request multipart, and the same file is also sent to the
        // chat client as the avatar.
        File file = new File(CLIP_PIC);
        if (file.exists()) {
            param.addBodyParameter("icon",file );
            JMessageClient.updateUserAvatar(file, new BasicCallback() {
                @Override
                public void gotResult(int i, String s) {
                    Log.e("jmessage_icon", "updateicon-->" + i);
                }
            });

            // These shadow the method parameters; if Methodstatic.utf8 throws, the exception is
            // printed and null is sent for that field.
            String name=null;
            String city=null;
            try {
                name=Methodstatic.utf8(realName);
                city=Methodstatic.utf8(nowCity);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            param.addBodyParameter("account", account);
            param.addBodyParameter("nickName", name);
            param.addBodyParameter("age", age);
            param.addBodyParameter("sex", sex + "");
            param.addBodyParameter("nowCityCode", nowCityCode);
            param.addBodyParameter("nowCity", city);
            param.addBodyParameter("questions", question);
            // The signature is computed over str, which was built from the unencoded values in the
            // TreeMap, not over the form fields.
            param.addBodyParameter("signature",Methodstatic.getHmacSHA(str, "YOUR_HMAC_KEY"));


            // Callbacks of this send arrive on the main thread, so the toasts and finish calls
            // inside are made there.
            httpUtils.send(HttpRequest.HttpMethod.POST, url, param, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        Log.e("myinfo", responseInfo.result);
                        JSONObject jsonObject=new JSONObject(responseInfo.result);
                        // Only MsgCode "000000" counts as success; the user object and, when
                        // present, the questions string then replace the cached copies so the next
                        // visit prefills with the saved data.
                        if (jsonObject.getString("MsgCode").equals("000000")){
                            JSONObject jMsgData=jsonObject.getJSONObject("MsgData");
                            JSONObject jsonobj=jMsgData.getJSONObject("user");
                            SharedPreferencesUtils.setUser(MyInformationActivity.this, jsonobj.toString());
                            if (jMsgData.has("questions")){
                                SharedPreferencesUtils.setUserInfoString(TripTogetherApplication.getInstance(),
                                        jMsgData.getString("questions"));
                            }

                            // finish is called before the toast; the toast uses the activity
                            // context, which is still valid at that point.
                            finish();
                            Toast.makeText(MyInformationActivity.this, "您的信息已完善", Toast.LENGTH_SHORT).show();
                        }else{
                            // Any other MsgCode shows the server's MsgText to the user; a reply
                            // that is not valid JSON is only printed.
                            Toast.makeText(MyInformationActivity.this, jsonObject.getString("MsgText"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    }

                @Override
                public void onFailure(HttpException e, String s) {
                    // Network failures are logged only; the screen stays open and the user can
                    // save again.
                    Log.i("--info--",s);
                }
            });
        }else
        {
            Toast.makeText(this,"请选择头像",Toast.LENGTH_SHORT).show();
        }



    }
    /**
     * Dismisses the popup when the activity leaves the foreground, for example while the camera or
     * picker screen runs.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (popWindow!=null&&popWindow.isShowing()){
            popWindow.dismiss();
        }
    }



    /**
     * Handles each started activity by its request code: the city picker, the camera, the album
     * and the crop step. Camera and album both lead into startPhotoZoom, and the crop result is
     * compressed, written back to CLIP_PIC and shown in the icon.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SELECT_CITY:
                if (resultCode == Activity.RESULT_OK) {
                    CityModel cityModel = (CityModel) data.getSerializableExtra("cityModel");
                    city = cityModel.getCityName();
                    // A pick of this city always sends the fixed code CN010 instead of the model's
                    // code; every other city uses getCityCode.
                    if (city.equals("北京")){
                       cityCode="CN010";
                    }else {
                     cityCode = cityModel.getCityCode();
                    }
                    address_btn.setText(city);
                }
                break;
                //相机
            case PHOTO_REQUEST_TAKEPHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    // PIC_FILE was set just before the camera started, either from the popup or
                    // from the permission result.
                    startPhotoZoom(Uri.fromFile(PIC_FILE));
                }
                break;
                //修改相册头像
            case PHOTO_REQUEST_GALLERY:
                // The album result is checked by its data alone, so a cancelled pick that returns
                // no data does nothing.
                if (data != null&&data.getData()!=null){
                    Uri uri=data.getData();
                    // CLIP_PIC briefly points at the picked file; the toast showing its path
                    // appears only when that file exists.
                    CLIP_PIC=Methodstatic.getPath(this, uri);
                    if (new File(CLIP_PIC).exists()) {
                        Toast.makeText(this, CLIP_PIC, Toast.LENGTH_SHORT).show();
                    }
                    // startPhotoZoom points CLIP_PIC back at head.jpg, so only the crop output is
                    // uploaded later.
                    startPhotoZoom(Uri.fromFile(new File(CLIP_PIC)));
                }

                break;
                case PHOTO_REQUEST_CUT:
                if (resultCode==RESULT_OK){
                    // The crop screen wrote its output to the head.jpg path passed as
                    // EXTRA_OUTPUT, which CLIP_PIC still names here.
                    Uri uritempFile = Uri.fromFile(new File(CLIP_PIC));
                    Bitmap bitmap = null;
                    try {
                        bitmap = BitmapFactory.decodeStream(getContentResolver()
                                .openInputStream(uritempFile));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // An unreadable or missing crop result leaves the icon and the file unchanged.
                    if (bitmap == null) {
                        break;
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int options = 80;
                    bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos); // 质量压缩方法，把压缩后的数据存放到baos中
                    // The integer division counts whole kilobytes, so the loop continues while the
                    // JPEG is 103424 bytes or more. Example: 150000 bytes at quality 80 gives 146,
                    // so it retries at 70, then 60, until the size drops under that bound.
                    while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
                        baos.reset();// 重置baos即清空baos
                        options -= 10;// 每次都减少10
                        bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
                    }
                    try {
                        // The compressed bytes replace the crop output on disk, so the upload
                        // sends the smaller file.
                        FileOutputStream fos = new FileOutputStream(new File(CLIP_PIC));
                        fos.write(baos.toByteArray());
                        fos.flush();
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // Half the bitmap height is passed to toRoundCorner; the shown image is this
                    // result while the file holds the square crop.
                    Bitmap output = Methodstatic.toRoundCorner(this, 0, bitmap.getHeight() / 2,bitmap);
                    icon.setImageBitmap(output);
                }

                break;
        }
    }
    /**
     * Starts the system crop screen on the given image with a 1:1 aspect and a 100 by 100 output,
     * written to head.jpg rather than returned in the intent. It resets CLIP_PIC to that path
     * first, so the later crop result and the upload read the same file.
     */
    private void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        CLIP_PIC=Constants.getPicPath()+File.separator+"head.jpg";
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");// 可裁剪
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 100);
        intent.putExtra("outputY", 100);
        // With return-data false the cropped image comes back only through the EXTRA_OUTPUT file,
        // not as a bitmap extra.
        intent.putExtra("return-data", false);
        //裁剪去除脸部识别功能
        intent.putExtra("noFaceDetection",true);
        Uri outUrl=Uri.fromFile(new File(CLIP_PIC));
        intent.putExtra(MediaStore.EXTRA_OUTPUT,outUrl);

        System.out.println("22================");
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }
    /**
     * Decodes the file at the given path into a Bitmap, returning null when the file is not found
     * or cannot be decoded.
     */
    public Bitmap getBitmap(String url) {
        FileInputStream fis;
        Bitmap bitmap = null;
        try {
            fis = new FileInputStream(url);
            bitmap = BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    /**
     * Request code 1 comes from the popup's camera permission request and 4 from its storage
     * request; on a grant each repeats the launch the popup would have made, otherwise a toast
     * reports the denial and the method returns early.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 1:
                if (grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    PIC_FILE = Methodstatic.getPhotoFile();
                    CLIP_PIC=Methodstatic.getPhotoFile().getPath();
                    cameraIntent.putExtra("orientation", 0);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(PIC_FILE));
                    startActivityForResult(cameraIntent, PHOTO_REQUEST_TAKEPHOTO);
                }else{
                    Toast.makeText(this,"未给相机授权",Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            case 4:
                if (grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    Intent albumintent;
                    // From KitKat on, the document picker with CATEGORY_OPENABLE is used; older
                    // versions fall back to GET_CONTENT. Both results arrive under
                    // PHOTO_REQUEST_GALLERY.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        albumintent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        albumintent.addCategory(Intent.CATEGORY_OPENABLE);
                    }else{
                        albumintent =new Intent(Intent.ACTION_GET_CONTENT);

                    }
                    albumintent.setType("image/*");
                    startActivityForResult(albumintent,PHOTO_REQUEST_GALLERY);
                }else{
                    Toast.makeText(this,"相册未授权",Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * A back press first closes an open photo popup and only leaves the screen when no popup is
     * showing.
     */
    @Override
    public void onBackPressed() {
        if (popWindow!=null&&popWindow.isShowing()){
            popWindow.dismiss();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Inner class, so its clicks can start activities and set PIC_FILE and CLIP_PIC on the
     * enclosing activity. It fills the screen with a translucent backdrop above the
     * photo_pop_linearlayout panel of camera, album and cancel choices.
     */
    public class PhotoPoPWindow extends PopupWindow implements View.OnClickListener {

        LayoutInflater inflater;
        View view;
        TextView camera;
        TextView ablum_pic;
        TextView cancel;
        Context mContext;
        public PhotoPoPWindow(Context context){
            super(context);
            this.mContext=context;
            inflater =LayoutInflater.from(mContext);
            view= inflater.inflate(R.layout.photopop_layout,null);
            camera=(TextView)view.findViewById(R.id.photo_pop_camera);
            ablum_pic=(TextView)view.findViewById(R.id.photo_pop_album);
            cancel=(TextView)view.findViewById(R.id.photo_pop_cancel);

            setContentView(view);
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // Focusable lets the popup take touches and back presses while it is shown.
            setFocusable(true);
            ColorDrawable dw = new ColorDrawable(0xb0000000);
            setBackgroundDrawable(dw);

            camera.setOnClickListener(this);
            ablum_pic.setOnClickListener(this);
            cancel.setOnClickListener(this);

            // Returning true consumes every touch on the popup; a finger lifted above the top edge
            // of the choice panel closes it, while touches inside the panel area do nothing here.
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    int height =view.findViewById(R.id.photo_pop_linearlayout).getTop();
                    int y=(int) event.getY();
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        if(y<height){
                            dismiss();
                        }
                    }
                    return true;
                }
            });
        }

        /**
         * Camera and album first check their permission; when it is missing, a toast appears if
         * the system says to show a rationale, otherwise a request goes out with code 1 or 4,
         * answered in onRequestPermissionsResult.
         */
        @Override
        public void onClick(View v) {

            switch (v.getId()){
                case R.id.photo_pop_camera:
                    // The camera launch is wrapped in a try, so any exception while preparing the
                    // photo file or starting the camera shows a toast asking for camera
                    // permission.
                    if (ContextCompat.checkSelfPermission(TripTogetherApplication.getInstance(),
                            Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED){
                        try {
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            PIC_FILE = Methodstatic.getPhotoFile();
                            CLIP_PIC=Methodstatic.getPhotoFile().getPath();
                            cameraIntent.putExtra("orientation", 0);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(PIC_FILE));
                            startActivityForResult(cameraIntent, PHOTO_REQUEST_TAKEPHOTO);

                        }
                        catch (Exception e){
                            Toast.makeText(mContext, "请给应用设置相机权限", Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        if (ActivityCompat.shouldShowRequestPermissionRationale(MyInformationActivity.this,
                                Manifest.permission.CAMERA))
                            Toast.makeText(MyInformationActivity.this,"请给应用授予相机权限",Toast.LENGTH_LONG).show();
                        else
                            ActivityCompat.requestPermissions(MyInformationActivity.this,new String[]
                                    {Manifest.permission.CAMERA}, 1);
                    }
                    break;
                case R.id.photo_pop_album:
                    // Album access needs READ_EXTERNAL_STORAGE; the picker intent is built the
                    // same way as in onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(MyInformationActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED){
                        Intent albumintent;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                            albumintent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            albumintent.addCategory(Intent.CATEGORY_OPENABLE);
                        }else{
                            albumintent =new Intent(Intent.ACTION_GET_CONTENT);

                        }
                        albumintent.setType("image/*");
                        startActivityForResult(albumintent,PHOTO_REQUEST_GALLERY);
                    }else{
                        if (ActivityCompat.shouldShowRequestPermissionRationale(MyInformationActivity.this,
                                Manifest.permission.READ_EXTERNAL_STORAGE))
                            Toast.makeText(MyInformationActivity.this,"相册未授权，无法打开相册",Toast.LENGTH_SHORT).show();
                        else
                            ActivityCompat.requestPermissions(MyInformationActivity.this,new String[]
                                    {Manifest.permission.READ_EXTERNAL_STORAGE},4);
                    }

                    break;
                // Cancel only closes the popup and leaves CLIP_PIC and PIC_FILE unchanged.
                case R.id.photo_pop_cancel:
                    dismiss();
                    break;
            }
        }
    }
}
