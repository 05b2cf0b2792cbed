/*
 * Lets the user write a star-rated review with a title and content, and posts it either for a
 * merchant or for a travel note depending on the "type" extra. onCreate reads the id, category and
 * type from the launching intent, and onClick checks the input and picks the request. Each
 * evaluate method builds a TreeMap of parameters, signs the string Methodstatic.generateParamStr
 * makes from it with an HMAC helper, and sends the request with HttpUtils. A reply whose MsgCode
 * is "000000" closes the screen; any other reply shows its MsgText.
 */
package com.lx.triptogether;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import bean.UserBean;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.util.TreeMap;

import org.json.JSONObject;

import utils.Methodstatic;
import utils.SharedPreferencesUtils;

public class WritePinglunActivity extends AppCompatActivity implements View.OnClickListener {
    TextView title_tv;
    TextView close_tv;
    TextView finish_tv;
    TextView back_tv;
    Button titleback_btn;
    EditText title_et;
    EditText content_et;
    RatingBar ratingBar;
    TextView bar_num;
    ProgressBar progressBar;
    String type;
    String id = "";
    String category;
    UserBean user;
    String TAG = "WritePinglunActivity";
    String account = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_write_pinglun);
        initUi();
        // The intent must supply type, because onClick calls type.equals on it; id and category go
        // straight into the request parameters.
        id = getIntent().getStringExtra("id");
        category = getIntent().getStringExtra("category");
        type = getIntent().getStringExtra("type");
    }

    private void initUi() {
        // The account comes from the user stored in SharedPreferencesUtils, and it is read before
        // any view is bound.
        user = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
        account = user.getAccount();
        title_tv = (TextView) findViewById(R.id.title_tv);
        title_tv.setText("写点评");
        close_tv = (TextView) findViewById(R.id.close_tv);
        finish_tv = (TextView) findViewById(R.id.finish_tv);
        back_tv = (TextView) findViewById(R.id.back_tv);
        titleback_btn = (Button) findViewById(R.id.titleback_btn);
        title_et = (EditText) findViewById(R.id.title_et);
        content_et = (EditText) findViewById(R.id.content_et);
        ratingBar = (RatingBar) findViewById(R.id.ratingbar);
        bar_num = (TextView) findViewById(R.id.bar_num);
        progressBar = (ProgressBar) findViewById(R.id.progressBar2);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // Shows only the whole-star part of the rating, so 3.5 stars is displayed as 3.
                bar_num.setText((int) ratingBar.getRating() + "星");
            }
        });
        close_tv.setVisibility(View.VISIBLE);
        close_tv.setText("发表");
        close_tv.setClickable(true);
        close_tv.setOnClickListener(this);
        finish_tv.setVisibility(View.VISIBLE);
        finish_tv.setText("取消");
        finish_tv.setClickable(true);
        finish_tv.setOnClickListener(this);
        titleback_btn.setVisibility(View.GONE);
        back_tv.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.finish_tv:
                finish();
                break;
            case R.id.close_tv:
                // The rating is truncated to whole stars before it is sent; 4.5 becomes 4.
                int starnum = (int) ratingBar.getRating();
                String title = title_et.getText().toString();
                String content = content_et.getText().toString();
                // The checks run in order: empty title, then empty content, then inner spaces.
                // Only the first one that fails shows its message.
                if (!TextUtils.isEmpty(title)) {
                    if (!TextUtils.isEmpty(content)) {
                        // Spaces are checked after trimming, so " ab " passes and is sent as "ab",
                        // while "a b" is rejected.
                        if (!title.trim().contains(" ") && !content.trim().contains(" ")) {
                            // A type of "0" sends a merchant review; any other value sends a
                            // travel-note review with the same id.
                            if (type.equals("0")) {//代表商家
                                // The progress bar stays visible until the server reply or the
                                // failure is handled.
                                progressBar.setVisibility(View.VISIBLE);
                                evaluateMerchant(account, String.valueOf(id), String.valueOf(starnum), title.trim(), content.trim(), category);

                            } else {//代表游记
                                progressBar.setVisibility(View.VISIBLE);
                                evaluateTravelNote(account, id, String.valueOf(starnum), title.trim(), content.trim());
                            }
                        } else {
                            Toast.makeText(TripTogetherApplication.getInstance(), "标题或内容不能存在空格", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(TripTogetherApplication.getInstance(), "内容不能为空", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(TripTogetherApplication.getInstance(), "标题不能为空", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    public void evaluateMerchant(String account, String merchantId, String level, String title, String content, String category) {
        // TreeMap keeps its keys in sorted order, so the signed string lists account, category,
        // content, level, merchantId and title alphabetically whatever order they were put in.
        TreeMap<String, Object> map = new TreeMap<String, Object>();
        map.put("account", account);
        map.put("category", category);
        map.put("content", content);
        map.put("level", level);
        map.put("merchantId", merchantId);
        map.put("title", title);
        String paramStr = Methodstatic.generateParamStr(map);

        String url = "http://api.example:8080/yms/merchantapi.i?m=evaluateMerchant";
        Log.i(TAG, "url=====" + url);
        HttpUtils httpUtils = new HttpUtils();
        // This charset is the one RequestParams uses to encode the body parameters.
        RequestParams params = new RequestParams("ISO8859-1");
        String encodedContent = null;
        String encodedTitle = null;
        try {
            // The signature is computed over the plain title and content in paramStr, while the
            // body carries these converted values. If the conversion throws, both stay null.
            encodedContent = Methodstatic.utf8(content);
            encodedTitle = Methodstatic.utf8(title);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The body repeats the signed keys one by one and adds the signature, but it carries the
        // converted title and content rather than the signed plain values.
        params.addBodyParameter("account", account);
        params.addBodyParameter("category", category);
        params.addBodyParameter("content", encodedContent);
        params.addBodyParameter("level", level);
        params.addBodyParameter("merchantId", merchantId);
        params.addBodyParameter("title", encodedTitle);
        // The merchant request is signed with getHmacSHA, while the travel-note request uses
        // getHmacSHA1 with a different key.
        params.addBodyParameter("signature", Methodstatic.getHmacSHA(paramStr, "MERCHANT_SIGNING_KEY"));
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i(TAG, "responseInfo=====" + responseInfo.result);
                JSONObject json = null;
                try {
                    json = new JSONObject(responseInfo.result);
                    // "000000" in MsgCode marks success; both branches hide the progress bar
                    // before showing their message.
                    if (json.getString("MsgCode").equals("000000")) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(TripTogetherApplication.getInstance(), "评论成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(TripTogetherApplication.getInstance(), json.getString("MsgText"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(TripTogetherApplication.getInstance(), "网络不可用", Toast.LENGTH_SHORT).show();
            }
        });

    }

    public void evaluateTravelNote(String account, String travelId, String level, String title, String content) {
        // Unlike the merchant request, nothing here uses a request body; all parameters travel in
        // a GET query string.
        TreeMap<String, Object> map = new TreeMap<String, Object>();
        map.put("account", account);
        map.put("content", content);
        map.put("level", level);
        map.put("title", title);
        map.put("travelNoteId", travelId);
        // The signature covers the plain title and content. The map is then overwritten with
        // percent-encoded versions for the URL, so "a&b" becomes "a%26b" and cannot split the
        // query.
        String paramStr = Methodstatic.generateParamStr(map);
        map.put("content", Uri.encode(content));
        map.put("title", Uri.encode(title));
        // The query is the encoded parameter string from the same TreeMap, followed by the
        // signature, which is appended without encoding.
        String url = "http://api.example:8080/yms/travelnoteapi.i?m=evaluateTravelNote&"
                + Methodstatic.generateParamStr(map) + "&signature="
                + Methodstatic.getHmacSHA1(paramStr, "TRAVEL_NOTE_SIGNING_KEY");
        Log.i(TAG, "url=====" + url);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i(TAG, "responseInfo=====" + responseInfo.result);
                JSONObject json = null;
                try {
                    json = new JSONObject(responseInfo.result);
                    // The success check matches the merchant request: MsgCode "000000" closes the
                    // screen, and anything else shows the server's MsgText.
                    if (json.getString("MsgCode").equals("000000")) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(TripTogetherApplication.getInstance(), "评论成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(TripTogetherApplication.getInstance(), json.getString("MsgText"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // Logs the failure message under the tag "sjf", then hides the progress bar and
                // shows the network-unavailable toast.
                Log.e("sjf", s);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(TripTogetherApplication.getInstance(), "网络不可用", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
