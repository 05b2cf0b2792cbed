/*
 * Lets the user add entries to one travel note and then upload the whole note. Each entry combines
 * the text in content_et with at most one pending media file: a camera photo, an album image or a
 * recorded video, whose path is held in mediaUrl, plus a video frame in coverPic. Saving stores
 * the entry as a RecordItem through DBUtil and reloads the visible list from the database.
 * Finishing sends every stored entry and its files in a signed multipart POST; on success, server
 * ids and counters are written back into the local travelnote and travelnoteitem rows. The
 * database, not the list, holds the entries, and isSaved blocks finishing while typed text or
 * picked media has not been saved.
 */
package com.lx.triptogether;

import adapter.WriteNoteListAdapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bean.Record;
import bean.RecordItem;
import bean.UserBean;

import com.google.gson.Gson;
import com.cyroren.media.VideoRecordActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import dbUtils.DBUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Constants;
import utils.Methodstatic;
import utils.SharedPreferencesUtils;

import view.MyListview;

import renmerix.DialogUtils;

/**
 * Serves as the click listener for the title bar and the form buttons; the inner SelectPopWin
 * handles clicks in the media chooser and starts the activities whose results arrive in
 * onActivityResult.
 */
public class WritenotesActivity extends AppCompatActivity implements View.OnClickListener {
    TextView title_tv, btn_save, back_tv, close_tv, finish_tv, btn_giveup, takephoto_tv;
    Button back_btn;
    /*ImageView*/
    ImageView takephoto_img;
    /*EditText*/
    EditText content_et;
    /*ListView*/
    MyListview lv_notes;
    /*ProgressBar*/
    ProgressBar progressBar;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; they only need to
     * differ from each other.
     */
    private final static int WRITE_NOTE_PHOTO = 0x0001;
    private final static int WRITR_NOTE_VIDEO = 0x0002;
    private final static int WRITE_NOTE_ALBUM = 0x0003;
    /**
     * mediaUrl is the path of the pending media file, where null or empty means none. A path
     * ending in "mp4" is treated as a video by the save and cover logic; any other path is treated
     * as an image.
     */
    String content, destination, note_title, recordId, create_time, mediaUrl;
    SelectPopWin popWin;
    WriteNoteListAdapter adapter;
    DBUtil dbUtil;
    Record record;
    /**
     * Shared with the adapter, so it is always refilled in place with clear and addAll rather than
     * replaced, which keeps the adapter's reference valid.
     */
    List<RecordItem> list = new ArrayList<>();
    /*user*/
    UserBean user = null;
    /**
     * Starts true. It turns false when non-empty text is typed or media arrives, and turns true
     * again after a save or clearInfo.
     */
    boolean isSaved = true;
    boolean isFirst;
    /*属于游记封面*/
    String coverPic = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_writenotes);
        // initUi looks views up by id, so it must run after setContentView.
        initUi();
    }

    private void initUi() {
        title_tv = (TextView) findViewById(R.id.title_tv);
        back_btn = (Button) findViewById(R.id.titleback_btn);
        btn_giveup = (TextView) findViewById(R.id.btn_giveup);
        btn_save = (TextView) findViewById(R.id.btn_save);
        finish_tv = (TextView) findViewById(R.id.finish_tv);
        back_tv = (TextView) findViewById(R.id.back_tv);
        close_tv = (TextView) findViewById(R.id.close_tv);
        takephoto_tv = (TextView) findViewById(R.id.takephoto_tv);
        takephoto_img = (ImageView) findViewById(R.id.takephoto_img);
        content_et = (EditText) findViewById(R.id.content_et);
        lv_notes = (MyListview) findViewById(R.id.lv_notes);
        progressBar = (ProgressBar) findViewById(R.id.progressBar3);
        // The adapter starts over an empty list; onStart fills it from the database.
        adapter = new WriteNoteListAdapter(WritenotesActivity.this, list);
        dbUtil = new DBUtil(this);
        back_tv.setVisibility(View.GONE);
        lv_notes.setAdapter(adapter);
        close_tv.setVisibility(View.VISIBLE);
        finish_tv.setVisibility(View.VISIBLE);
        back_btn.setVisibility(View.GONE);
        /*click*/
        takephoto_tv.setOnClickListener(this);
        close_tv.setOnClickListener(this);
        btn_giveup.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        finish_tv.setOnClickListener(this);
        /*get value form intent*/
        create_time = getIntent().getStringExtra("create_time");
        destination = getIntent().getStringExtra("destination");
        note_title = getIntent().getStringExtra("note_title");
        // The note's local key, which is read with the extra name "recordID". Save passes it to
        // Integer.parseInt, so a missing or non-numeric value throws there.
        recordId = getIntent().getStringExtra("recordID");
        // Save and finish both dereference record, so the caller must pass it.
        record = (Record) getIntent().getSerializableExtra("record");
        isFirst = getIntent().getBooleanExtra("isFirst", true);
        title_tv.setText(note_title);
        // When no user is stored, the finish button does nothing.
        user = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
        content_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only a non-empty result marks the form unsaved; deleting the text back to empty
                // leaves isSaved false.
                if (!TextUtils.isEmpty(editable.toString())) {
                    isSaved = false;
                }
            }
        });
        lv_notes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps directly into list because the adapter shows exactly that list.
                final RecordItem recordItem = list.get(position);
                DialogUtils.show_twoButton_dialog(WritenotesActivity.this, "", "操作游记条目", "编辑", "删除", true, new DialogUtils.BtnClick_callback() {
                    @Override
                    public void onBtn1Click(String string) {
                        // After editing in XgNotesActivity, onStart reloads this screen's list
                        // from the database.
                        Intent intent = new Intent(WritenotesActivity.this, XgNotesActivity.class);
                        /*将游记信息通过RecordItem序列化传到下个页面*/
                        intent.putExtra("recordItem", recordItem);
                        startActivity(intent);
                    }

                    @Override
                    public void onBtn2Click() {
                        // Deletion is soft: the row stays with status -1 and is matched by idFlag
                        // when it has one, otherwise by id. The upload's success handler later
                        // removes rows with status -1.
                        if (TextUtils.isEmpty(recordItem.getIdFlag())) {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("status", -1);
                            dbUtil.updateData("travelnoteitem", map, "id", recordItem.getId());
                        } else {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("status", -1);
                            dbUtil.updateData("travelnoteitem", map, "idFlag", recordItem.getIdFlag());
                        }
                        // The list is rebuilt from the database so that it reflects the status
                        // change.
                        list.clear();
                        list.addAll(dbUtil.queryRecordItembystatus(String.valueOf(recordId)));
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The list reloads each time the screen becomes visible, which picks up changes made in
        // other screens.
        list.clear();
        list.addAll(dbUtil.queryRecordItembystatus(String.valueOf(recordId)));
        adapter.notifyDataSetChanged();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case sets isSaved false and stores the new media path in mediaUrl. The photo and
        // album cases clear coverPic, because an image entry needs no separate cover.
        switch (requestCode) {
            /*拍照*/
            case WRITE_NOTE_PHOTO:
                if (resultCode == RESULT_OK) {
                    isSaved = false;
                    coverPic = "";
                    try {
                        if (!TextUtils.isEmpty(mediaUrl)) {
                            // The extension is the second dot-separated part of the last path
                            // segment. For example, ".../IMG_1.jpg" gives "IMG_1.jpg" and then
                            // "jpg"; a name without a dot throws, and the catch leaves the preview
                            // unchanged.
                            String[] arr = mediaUrl.split("/");
                            String end = arr[arr.length - 1].split("\\.")[1];
                            // The int sum is computed before the string concatenation. If
                            // getRecordItemId() returns 7, the name is "8.jpg", and the returned
                            // path replaces mediaUrl before it is decoded.
                            mediaUrl = Methodstatic.optImage(mediaUrl, dbUtil.getRecordItemId() + 1 + "." + end);
                            Bitmap bitmap = BitmapFactory.decodeFile(mediaUrl);
                            takephoto_tv.setVisibility(View.GONE);
                            takephoto_img.setImageBitmap(bitmap);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(this, "未获取图片", Toast.LENGTH_SHORT).show();
                }
                break;
            /*录制视频*/
            case WRITR_NOTE_VIDEO:
                // This case checks only that data is present, not resultCode; VideoRecordActivity
                // returns the file path in the "mediaUrl" extra.
                if (data != null) {
                    isSaved = false;
                    mediaUrl = data.getStringExtra("mediaUrl");
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    /*得到视频路径*/
                    if (!TextUtils.isEmpty(mediaUrl)) {
                        retriever.setDataSource(mediaUrl);
                        /*得到视频封面图*/
                        Bitmap bitmap = retriever.getFrameAtTime(1000);
                        coverPic = Methodstatic.optImage(bitmap, dbUtil.getRecordItemId() + 1 + "_cover.jpg");
                        Log.i("coverPic", "coverPic---->" + coverPic);
                        takephoto_tv.setVisibility(View.GONE);
                        takephoto_img.setImageBitmap(bitmap);
                    }
                    Log.i("videoName", "mediaUrl---->" + mediaUrl);
                }
                break;
            /*相册*/
            case WRITE_NOTE_ALBUM:
                // A result is used only when it is RESULT_OK and carries a Uri; anything else
                // shows a toast and leaves the earlier media untouched.
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    isSaved = false;
                    coverPic = "";
                    Uri uri = data.getData();
                    try {
                        takephoto_tv.setVisibility(View.GONE);
                        // The picked Uri is turned into a file path, and then copied under the
                        // same next-id name as a camera photo.
                        mediaUrl = Methodstatic.getPath(this, uri);
                        if (!TextUtils.isEmpty(mediaUrl)) {
                            String[] arr = mediaUrl.split("/");
                            String end = arr[arr.length - 1].split("\\.")[1];
                            mediaUrl = Methodstatic.optImage(mediaUrl, dbUtil.getRecordItemId() + 1 + "." + end);
                            Bitmap bitmap = BitmapFactory.decodeFile(mediaUrl);
                            takephoto_img.setImageBitmap(bitmap);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(this, "未从相册获取图片", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_tv:
                finish();
                break;
            case R.id.takephoto_tv:
                /*隐藏键盘*/
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the popup opens so that it does not cover the
                // chooser.
                boolean isOpen = imm.isActive();
                if (isOpen) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // A new popup is built on each tap and kept in popWin so that onBackPressed can
                // close it.
                popWin = new SelectPopWin(WritenotesActivity.this);
                popWin.showAtLocation((View) findViewById(R.id.activity_write_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.btn_giveup:
                clearInfo();
                break;
            case R.id.btn_save:
                // An entry needs text or media; with neither, nothing is stored.
                if (TextUtils.isEmpty(mediaUrl) && TextUtils.isEmpty(content_et.getText().toString())) {
                    Toast.makeText(this, "请创建游记", Toast.LENGTH_LONG).show();
                } else {
                    RecordItem recordItem = new RecordItem();
                    if (!TextUtils.isEmpty(mediaUrl)) {
                        recordItem.setMediaUrl(mediaUrl);
                    }
                    if (!TextUtils.isEmpty(coverPic)) {
                        recordItem.setCoverPic(coverPic);
                    }
                    recordItem.setCreateTime(create_time);
                    recordItem.setNoteTime(Methodstatic.getFormatDate());
                    /*图片和文字*/
                    if (!TextUtils.isEmpty(mediaUrl) && !TextUtils.isEmpty(content_et.getText().toString()) && !mediaUrl.endsWith("mp4")) {
                        // The entry type depends on media presence, the "mp4" suffix and text
                        // presence: 0 image+text, 1 video+text, 2 text only, 3 image only, 4 video
                        // only. For example, ".../8.mp4" with an empty field gives 4.
                        recordItem.setcType(0);
                        /*视频和文字*/
                    } else if (!TextUtils.isEmpty(mediaUrl) && !TextUtils.isEmpty(content_et.getText().toString()) && mediaUrl.endsWith("mp4")) {
                        recordItem.setcType(1);
                        /*纯文字*/
                    } else if (TextUtils.isEmpty(mediaUrl) && !TextUtils.isEmpty(content_et.getText().toString())) {
                        recordItem.setcType(2);
                        /*纯图片*/
                    } else if (!TextUtils.isEmpty(mediaUrl) && !mediaUrl.endsWith("mp4") && TextUtils.isEmpty(content_et.getText().toString())) {
                        recordItem.setcType(3);
                        /*纯视频*/
                    } else if (!TextUtils.isEmpty(mediaUrl) && mediaUrl.endsWith("mp4") && TextUtils.isEmpty(content_et.getText().toString())) {
                        recordItem.setcType(4);
                    }
                    // Links the entry to its note through the numeric recordId; a non-numeric
                    // value throws here.
                    recordItem.setpIdFlag(Integer.parseInt(recordId));
                    recordItem.setContent(content_et.getText().toString());
                    // The first entry saved with media while the note has no cover supplies the
                    // cover. An image uses its own path and a video uses its extracted frame, and
                    // setTravelNoteCover marks the entry that supplied it.
                    if (TextUtils.isEmpty(record.getCoverPic()) && !TextUtils.isEmpty(mediaUrl)) {
                        HashMap map = new HashMap<>();
                        if (!mediaUrl.endsWith("mp4")) {
                            map.put("coverPic", mediaUrl);
                            record.setCoverPic(mediaUrl);
                        } else {
                            if (!TextUtils.isEmpty(coverPic)) {
                                map.put("coverPic", coverPic);
                                record.setCoverPic(coverPic);
                            }
                        }
                        dbUtil.updateRecord(map, "idFlag", String.valueOf(recordId));
                        recordItem.setTravelNoteCover(true);
                    } else {
                        recordItem.setTravelNoteCover(false);
                    }
                    // After the insert, the list is reloaded from the database so that the new row
                    // appears with its stored fields.
                    dbUtil.insertRecordItem(recordItem);
                    /*更新列表*/
                    list.clear();
                    list.addAll(dbUtil.queryRecordItembystatus(recordId));
                    adapter.notifyDataSetChanged();
                    /*清空信息和图片*/
                    clearInfo();
                    mediaUrl = "";
                    /*完成保存*/
                    isSaved = true;
                }
                break;
            /*完成游记*/
            case R.id.finish_tv:
                if (user != null) {
                    // Counts stored entries by record.getIdFlag(), whereas the list is loaded by
                    // recordId.
                    List<RecordItem> itemList = dbUtil.queryRecordItembystatus(String.valueOf(record.getIdFlag()));
                    // Finishing is refused while input is pending or when the note has no stored
                    // entries.
                    if (!isSaved || itemList == null || itemList.size() <= 0) {
                        Toast.makeText(this, "请创建或保存游记", Toast.LENGTH_LONG).show();
                    } else {
                        DialogUtils.show_twoButton_dialog(this, "提示", "确定完结游记并上传吗？", "确定", "取消", true, new DialogUtils.BtnClick_callback() {
                            @Override
                            public void onBtn1Click(String string) {
                                DialogUtils.dismiss_dialog();
                                progressBar.setVisibility(View.VISIBLE);
                                // The progress bar stays visible until one of the request
                                // callbacks hides it.
                                operateTravelNote(user.getAccount(), record);
                            }

                            @Override
                            public void onBtn2Click() {
                                DialogUtils.dismiss_dialog();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Builds one multipart request: a file part for each entry's media and cover, a JSON array of
     * all entries, the note fields, and an HMAC signature over the sorted note fields. The items
     * and the record passed in are changed in place, and the success callback relies on those
     * changes.
     */
    public void operateTravelNote(final String account, final Record record) {
        String url = "http://api.example:8080/yms/travelnoteapi.i?m=operateTravelNote";
        // Loads entries with queryRecordItem rather than the status-filtered query. The success
        // handler checks this same list for status -1 rows.
        final List<RecordItem> itemList = dbUtil.queryRecordItem(String.valueOf(record.getIdFlag()));
        HttpUtils httpUtils = new HttpUtils();
        /*不缓存*/
        httpUtils.configCurrentHttpCacheExpiry(0);
        // The body uses the ISO8859-1 charset; text fields that may hold non-ASCII text are passed
        // through Methodstatic.utf8 below.
        RequestParams param = new RequestParams("ISO8859-1");
        JSONArray jsonArray = new JSONArray();
        final Gson gson = new Gson();
        for (RecordItem item : itemList) {
            try {
                if (!TextUtils.isEmpty(item.getMediaUrl())) {
                    StringBuilder strEnd = new StringBuilder();
                    String[] arr = item.getMediaUrl().split("/");
                    // A file part is named after the entry's id, or its idFlag when no id is set,
                    // plus the extension. For example, idFlag "8" and ".../8.jpg" give the part
                    // "8.jpg"; the cover part would be "8_cover.jpg".
                    String end = "." + arr[arr.length - 1].split("\\.")[1];
                    Log.i("end--->", end);
                    if (TextUtils.isEmpty(item.getId())) {
                        strEnd.append(item.getIdFlag()).append(end);
                    } else {
                        strEnd.append(item.getId()).append(end);
                    }
                    /*把游记条目文件添加到请求提交*/
                    File file = new File(item.getMediaUrl());
                    // A missing file adds no part, but the entry's JSON is still sent.
                    if (file.exists()) {
                        param.addBodyParameter(strEnd.toString(), file);
                    }
                    Log.i("strEnd--->", strEnd.toString());
                }
                /*属于视频--->把视频封面传给服务端*/
                if (!TextUtils.isEmpty(item.getCoverPic())) {
                    StringBuilder strEnd = new StringBuilder();
                    String[] arr = item.getCoverPic().split("/");
                    String end = "." + arr[arr.length - 1].split("\\.")[1];
                    Log.i("coverend--->", end);
                    if (TextUtils.isEmpty(item.getId())) {
                        strEnd.append(item.getIdFlag()).append("_cover" + end);
                    } else {
                        strEnd.append(item.getId()).append("_cover" + end);
                    }
                    File file = new File(item.getCoverPic());
                    if (file.exists()) {
                        param.addBodyParameter(strEnd.toString(), file);
                    }
                    Log.i("coverStr--->", strEnd.toString());
                }
                // Afterwards at most one of id and idFlag is non-empty: an entry that has a server
                // id loses its idFlag. The success handler depends on this change to choose which
                // key to match.
                if (TextUtils.isEmpty(item.getId())) {
                    item.setId("");
                } else {
                    item.setIdFlag("");
                }
                if (TextUtils.isEmpty(item.getTravelNoteId())) {
                    item.setTravelNoteId("");
                }
                // A failure while handling one entry skips only that entry's JSON; file parts
                // already added for it stay in the request.
                JSONObject json = new JSONObject(gson.toJson(item));
                Log.i("json--->", gson.toJson(item));
                jsonArray.put(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /*游记id*/
        if (TextUtils.isEmpty(record.getId())) {
            record.setId("");
        } else {
            record.setIdFlag("");
        }
        /*sign*/
        TreeMap<String, Object> map = new TreeMap<>();
        map.put("account", account);
        map.put("idFlag", record.getIdFlag());
        map.put("paramArr", jsonArray.toString());
        map.put("status", "1");
        map.put("title", record.getTitle());
        map.put("travelCity", record.getTravelCity());
        map.put("travelCityCode", record.getTravelCityCode());
        map.put("travelNoteId", record.getId());
        map.put("travelStartTime", record.getTravelStartTime());
        String paramStr = Methodstatic.generateParamStr(map);
        Log.i("str--->", paramStr);
        Log.i("jsonArray--->", jsonArray.toString());
        try {
            // The "trip" part is an empty file that is created when it is absent, so the request
            // always carries this file part.
            File file = new File(Constants.PIC_FILE_NOSD, "text.txt");
            if (!file.exists()) {
                file.createNewFile();
            }
            param.addBodyParameter("trip", file);
            param.addBodyParameter("account", account);
            param.addBodyParameter("idFlag", record.getIdFlag());
            param.addBodyParameter("paramArr", Methodstatic.utf8(jsonArray.toString()));
            param.addBodyParameter("status", "1");
            param.addBodyParameter("title", Methodstatic.utf8(record.getTitle()));
            param.addBodyParameter("travelCity", Methodstatic.utf8(record.getTravelCity()));
            param.addBodyParameter("travelCityCode", record.getTravelCityCode());
            param.addBodyParameter("travelNoteId", record.getId());
            param.addBodyParameter("travelStartTime", record.getTravelStartTime());
            // The signature is computed from paramStr, so any field added to the body and meant to
            // be signed must also be put in the map above.
            param.addBodyParameter("signature", Methodstatic.getHmacSHA(paramStr, "YOUR_SIGNATURE_KEY"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        httpUtils.send(HttpRequest.HttpMethod.POST, url, param, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i("responseInfo--->", responseInfo.result);
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    // Local data is updated and the screen closes only on this code. Any other code
                    // shows MsgText and a reply that is not JSON shows 失败, as a failed request
                    // does; the screen stays with its local rows unchanged.
                    if (json.getString("MsgCode").equals("000000")) {
                        // finish() only schedules the screen to close; the database updates below
                        // still run in this callback.
                        finish();
                        JSONObject jsonObject = json.getJSONObject("MsgData");
                        JSONArray array = jsonObject.getJSONArray("items");
                        Record serverRecord = gson.fromJson(jsonObject.getString("travelNote"), Record.class);
                        /*更新游记信息*/
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("travelNoteId", serverRecord.getId());
                        map.put("user_id", serverRecord.getUserId());
                        map.put("userCode", serverRecord.getUserCode());
                        map.put("account", serverRecord.getAccount());
                        map.put("nickName", serverRecord.getNickName());
                        map.put("realName", serverRecord.getRealName());
                        map.put("travelStartTime", serverRecord.getTravelStartTime());
                        map.put("travelStopTime", serverRecord.getTravelStopTime());
                        map.put("viewTotal", serverRecord.getViewTotal());
                        map.put("favTotal", serverRecord.getFavTotal());
                        map.put("evaluateTotal", serverRecord.getEvaluateTotal());
                        map.put("shareTotal", serverRecord.getShareTotal());
                        map.put("isRanking", serverRecord.getIsRanking());
                        map.put("status", 1);
                        map.put("coverPic", serverRecord.getCoverPic());
                        // A note that had a server id had its idFlag blanked before upload, so it
                        // is matched by travelNoteId here.
                        if (TextUtils.isEmpty(record.getIdFlag())) {
                            dbUtil.updateData("travelnote", map, "travelNoteId", record.getId());
                        } else {
                            dbUtil.updateData("travelnote", map, "idFlag", record.getIdFlag());
                        }
                        /*遍历游记item，把status为-1的删除*/
                        List<RecordItem> remainingItems = new ArrayList<RecordItem>();
                        remainingItems.addAll(itemList);
                        // Each entry marked -1 is deleted locally by idFlag and dropped from the
                        // copy, so the copy holds the entries that are still live, in upload
                        // order.
                        for (int i = 0; i < itemList.size(); i++) {
                            RecordItem recordItem = itemList.get(i);
                            if (recordItem.getStatus() == -1) {
                                dbUtil.deleteRecordItem(recordItem.getIdFlag());
                                remainingItems.remove(recordItem);
                            }
                        }
                        Log.i("listss1.size", remainingItems.size() + "");
                        /*更新游记条目*/
                        for (int i = 0; i < array.length(); i++) {
                            RecordItem serverItem = gson.fromJson(array.getString(i), RecordItem.class);
                            HashMap<String, Object> itemMap = new HashMap<String, Object>();
                            itemMap.put("id", serverItem.getId());
                            itemMap.put("travelNoteId", serverItem.getTravelNoteId());
                            itemMap.put("mediaUrl", serverItem.getMediaUrl());
                            itemMap.put("praiseTotal", serverItem.getPraiseTotal());
                            itemMap.put("cType", serverItem.getcType());
                            itemMap.put("coverPic", serverItem.getCoverPic());
                            // Server item i is paired with remainingItems.get(i). The server must
                            // therefore return items in the order of the live entries sent, and no
                            // more of them, or get throws and the catch shows the failure toast.
                            RecordItem recordItem = remainingItems.get(i);
                            // Entries that had a server id lost their idFlag before upload, so
                            // they are matched by id; the others are matched by idFlag.
                            if (TextUtils.isEmpty(recordItem.getIdFlag())) {
                                dbUtil.updateData("travelnoteitem", itemMap, "id", recordItem.getId());
                            } else {
                                dbUtil.updateData("travelnoteitem", itemMap, "idFlag", recordItem.getIdFlag());
                            }
                        }
                        // The database is closed after the last update in the success path.
                        dbUtil.closeDB();
                    } else {
                        Toast.makeText(TripTogetherApplication.getInstance(), json.getString("MsgText"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.e("error", e.toString());
                    if (!isFinishing()) {
                        Toast.makeText(TripTogetherApplication.getInstance(), "失败", Toast.LENGTH_SHORT).show();
                    }
                }
                // Runs after every outcome of onSuccess, including MsgCode errors and parse
                // failures.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(HttpException e, String s) {
                e.printStackTrace();
                // A failed request leaves all local rows unchanged, and the user can tap finish
                // again.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(TripTogetherApplication.getInstance(), "失败", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /***
     * 清空 文字 图片
     */
    public void clearInfo() {
        // Resets the form to its empty state, with the placeholder background and the hint
        // showing.
        content_et.setText("");
        if (takephoto_img.getDrawable() != null) {
            // The cast holds because the image is only ever set with setImageBitmap. The view is
            // detached from the bitmap before recycle, so that it never draws a recycled bitmap.
            Bitmap bitmap = ((BitmapDrawable) takephoto_img.getDrawable()).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                takephoto_img.setImageBitmap(null);
                bitmap.recycle();
            }
        }
        // Puts the placeholder background back behind the now empty image.
        takephoto_img.setBackgroundResource(R.mipmap.photobackground);
        takephoto_tv.setVisibility(View.VISIBLE);
        // Also resets mediaUrl, coverPic and isSaved, so "give up" discards the pending entry.
        mediaUrl = "";
        coverPic = "";
        isSaved = true;

    }

    /***
     * 弹出照片选取界面
     */
    class SelectPopWin extends PopupWindow implements View.OnClickListener {
        /**
         * A full-screen popup with a tinted background whose bottom panel holds the three choices
         * and cancel; it is focusable so that it receives input while shown.
         */
        LayoutInflater inflater;
        View view;
        TextView pop_write_photo, pop_write_video, pop_write_album, pop_write_cancel;

        public SelectPopWin(Context context) {
            inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.pop_write_dialog_layout, null);
            pop_write_photo = (TextView) view.findViewById(R.id.pop_write_photo);
            pop_write_video = (TextView) view.findViewById(R.id.pop_write_video);
            pop_write_album = (TextView) view.findViewById(R.id.pop_write_album);
            pop_write_cancel = (TextView) view.findViewById(R.id.pop_write_cancel);
            setContentView(view);
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            ColorDrawable colorDrawable = new ColorDrawable(getResources()
                    .getColor(R.color.pop_bg));
            setBackgroundDrawable(colorDrawable);
            setFocusable(true);
            pop_write_cancel.setOnClickListener(this);
            pop_write_album.setOnClickListener(this);
            pop_write_photo.setOnClickListener(this);
            pop_write_video.setOnClickListener(this);
            // Touches are always consumed. A release above the panel's top edge closes the popup:
            // for example, with the panel top at 1200 px, a release at y 300 dismisses it and one
            // at 1300 does not.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int height = view.findViewById(R.id.pop_write_layout).getTop();
                    int y = (int) event.getY();
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (y < height) {
                            dismiss();
                        }
                    }
                    return true;
                }
            });
        }

        @Override
        public void onClick(View v) {
            // Each choice starts its activity and then closes the popup; the result is handled by
            // the outer activity's onActivityResult.
            switch (v.getId()) {
                /*取消按钮*/
                case R.id.pop_write_cancel:
                    dismiss();
                    break;
                /*拍照*/
                case R.id.pop_write_photo:
                    Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File file = Methodstatic.getPhotoFile();
                    // mediaUrl must hold the capture path before launching, because the camera
                    // result carries no path and the WRITE_NOTE_PHOTO case reads mediaUrl.
                    mediaUrl = Methodstatic.getPhotoFile().getPath();
                    photoIntent.putExtra(
                            MediaStore.Images.ImageColumns.ORIENTATION, 0);
                    photoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(file));
                    // The camera writes to the file given in EXTRA_OUTPUT; the result handler
                    // checks only resultCode and then uses mediaUrl.
                    startActivityForResult(photoIntent, WRITE_NOTE_PHOTO);
                    dismiss();
                    break;
                /*录制视频*/
                case R.id.pop_write_video:
                    Intent intent = new Intent(WritenotesActivity.this, VideoRecordActivity.class);
                    // The recorder is given the next item id plus one as the file name, e.g. 7
                    // gives "8", the same numbering as photo files.
                    intent.putExtra("videoName", String.valueOf(dbUtil.getRecordItemId() + 1));
                    startActivityForResult(intent, WRITR_NOTE_VIDEO);
                    dismiss();
                    break;
                /*从相册选择*/
                case R.id.pop_write_album:
                    // From KitKat on, the document picker is used. Its Uri is resolved to a path
                    // in the WRITE_NOTE_ALBUM case through Methodstatic.getPath.
                    boolean isKitKatO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
                    Intent albumIntent;
                    if (isKitKatO) {
                        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns a Uri that can be
                        // opened as a stream.
                        albumIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        albumIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        albumIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    } else {
                        albumIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    }
                    // setType clears the data Uri set above, so the picker filters by the image
                    // MIME type alone.
                    albumIntent.setType("image/*");
                    startActivityForResult(albumIntent, WRITE_NOTE_ALBUM);
                    dismiss();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open chooser first, and leaves the screen only when no chooser is
        // showing.
        if (popWin != null && popWin.isShowing()) {
            popWin.dismiss();
        } else {
            super.onBackPressed();
        }
    }
}
