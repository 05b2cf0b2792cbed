/*
 * Builds a travel note from the record items stored through DBUtil and publishes it to a server.
 * onCreate loads those items, restores form fields from a Note saved in shared preferences, then
 * inserts a fresh Record whose generated id becomes its idFlag. The grid lists item thumbnails
 * plus a trailing add cell; tapping the add cell saves the form as a tag-1 note and opens the
 * gallery, while tapping an item deletes it. The finish button validates the form, saves or clears
 * a draft note and calls operateTravelNote, which processes the media files and sends a signed
 * multipart POST. Cancel, the back key and a successful upload each clear the stored rows.
 */
package com.lx.triptogether;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.CityModel;
import bean.LocalFile;
import bean.Note;
import bean.Record;
import bean.RecordItem;
import bean.UserBean;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import dbUtils.DBUtil;

import java.io.File;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Constants;
import utils.Methodstatic;
import utils.SharedPreferencesUtils;

import view.MyGridview;

public class CreateActivity extends AppCompatActivity implements View.OnClickListener{
    Button back_btn;
    MyGridview gridview;
    TextView quxiao_tv;
    RelativeLayout sel_layout;
    Button finish_btn;
    EditText day_et;
    EditText money_et;
    EditText view_et;
    MyGvAdapter adapter;
    TextView loc_tv;
    EditText title_et;
    EditText title_et1;
    String city;
    String cityCode;
    String travelsite;
    String traveltitle;
    String travelday;
    String travelmoney;
    UserBean userBean;
    DisplayImageOptions options;
    ImageLoader imageLoader;
    /**
     * Items loaded from the database; the adapter holds this same list instance, so a removal here
     * is what the grid shows after notifyDataSetChanged.
     */
    List<RecordItem> lists;
    List<LocalFile> localFiles;
    ProgressBar progressBar;
    int width;
    ImageView pz_iv;
    View video;
    LinearLayout pz_layout;
    /**
     * Row inserted in onCreate; its idFlag keys both the upload and the deleteRecord call after a
     * successful publish.
     */
    Record record;
    DBUtil dbUtil;
    /**
     * Intent extra "tag": 0 shows the editable grid, any other value shows one preview of the
     * first item, with 1 using its media file and 2 its cover plus the video overlay;
     * operateTravelNote also treats 2 differently.
     */
    int tag;
    Note note;
    /**
     * Stays true only while a restored note still applies; false when there is no note, no saved
     * time, or an expired draft. On submit, false together with a day count makes a new tag-2
     * draft get saved.
     */
    Boolean isTime=true;
    CityModel cityModel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create);
        userBean= SharedPreferencesUtils.getUser(this);
        width= Methodstatic.getScreenWidth(this);
        dbUtil=new DBUtil(this);
        localFiles= (List<LocalFile>) getIntent().getSerializableExtra("uri");
        // initData must run before initUi, because initUi reads lists for the preview and the
        // adapter.
        tag=getIntent().getIntExtra("tag",0);
        initData();
        imageLoader=Methodstatic.getImageLoader();
        options=Methodstatic.getOptions(0);
        initUi();

        // The Record is built after initUi so it picks up the city and city code that a restored
        // note may have set.
        record=new Record();
        record.setAccount(userBean.getAccount());
        record.setTravelCity(city);
        record.setTravelCityCode(cityCode);
        record.setTravelStartTime(Methodstatic.getFormatDate());
        dbUtil.insertRecord(record);
        // The id is read back only after insertRecord, so it refers to the row just written; it is
        // stored as a string idFlag.
        record.setIdFlag(String.valueOf(dbUtil.getRecordId()));
    }
    private void initData(){
        lists=dbUtil.queryAllRecordItem();
    }
    private void initUi(){
        pz_layout=(LinearLayout)findViewById(R.id.pz_layout);
        sel_layout=(RelativeLayout)findViewById(R.id.sel_layout);
        sel_layout.setOnClickListener(this);
        view_et=(EditText)findViewById(R.id.view_et);
        day_et=(EditText)findViewById(R.id.day_et);
        money_et=(EditText)findViewById(R.id.money_et);
        finish_btn=(Button)findViewById(R.id.next_tv);
        finish_btn.setOnClickListener(this);
        loc_tv=(TextView)findViewById(R.id.loc_tv);
        title_et=(EditText)findViewById(R.id.title_et);
        title_et1=(EditText)findViewById(R.id.title1_et);
        pz_iv=(ImageView)findViewById(R.id.pz_iv);
        gridview=(MyGridview)findViewById(R.id.gv);
        video=findViewById(R.id.video);
        progressBar=(ProgressBar)findViewById(R.id.progressBar7);
        note= SharedPreferencesUtils.getNote(this,"note");
        if(note!=null){
            // Tag 1 is the form saved just before jumping to the gallery; each non-empty field is
            // copied back, and the money field is restored even when empty.
            if(note.getTag()==1){
                if(!TextUtils.isEmpty(note.getTravelcity())){
                    city=note.getTravelcity();
                    loc_tv.setText(city);
                    cityCode=note.getTravelcitycode();
                }
                if(!TextUtils.isEmpty(note.getTravelview())){
                    view_et.setText(note.getTravelview());
                }
                if(!TextUtils.isEmpty(note.getTravelday())){
                    day_et.setText(note.getTravelday());
                }
                if(note.getTravelmoney()!=null){
                    money_et.setText(note.getTravelmoney());
                }
                if(!TextUtils.isEmpty(note.getContent())){
                    title_et.setText(note.getContent());
                }
            }else{
                long lastTime=SharedPreferencesUtils.getDate(this,"time");
                if(lastTime>0){
                    long curTime=System.currentTimeMillis();
                    // Whole days since the draft was saved, truncated: 36 hours gives 1. With a
                    // draft of 3 days, 1 - 3 < 0, so the draft is still restored.
                    int day= (int) ((curTime-lastTime)/1000/3600/24);
                    // Tag-2 drafts are only written when the day field was non-empty and matched
                    // digits only, which is why it can be parsed directly here.
                    int draftDays= Integer.parseInt(note.getTravelday());
                    if(day-draftDays<0){
                        city=note.getTravelcity();
                        loc_tv.setText(city);
                        cityCode=note.getTravelcitycode();
                        view_et.setText(note.getTravelview());
                        day_et.setText(note.getTravelday());
                        if(note.getTravelmoney()!=null){
                            money_et.setText(note.getTravelmoney());
                        }
                    }else{
                        // Once as many days have passed as the draft covered, the saved time and
                        // the note are both cleared, so the draft is not offered again.
                        isTime=false;
                        SharedPreferencesUtils.setDate(this,0,"time");
                        SharedPreferencesUtils.setNote(this,null,"note");
                    }

                }else{
                    isTime=false;
                }
            }
        }else{
            isTime=false;
        }
        if(tag!=0){
            pz_layout.setVisibility(View.VISIBLE);
            gridview.setVisibility(View.GONE);
            title_et.setVisibility(View.GONE);
            ViewGroup.LayoutParams params=pz_iv.getLayoutParams();
            // Side of a square thumbnail: screen width minus three 3dp gaps and two 12dp margins,
            // split four ways. If dip2px gives 9 and 36 on a 1080px screen, (1080 - 27 - 72) / 4 =
            // 245 by integer division.
            params.width=(width-Methodstatic.dip2px(this,3)*3-Methodstatic.dip2px(this,12)*2)/4;
            params.height=(width-Methodstatic.dip2px(this,3)*3-Methodstatic.dip2px(this,12)*2)/4;
            pz_iv.setLayoutParams(params);
            // Single-preview mode expects at least one stored item, since it reads lists.get(0).
            if(tag==1) {
                Bitmap bitmap = BitmapFactory.decodeFile(lists.get(0).getMediaUrl());
                pz_iv.setImageBitmap(bitmap);
            }else{
                Bitmap bitmap = BitmapFactory.decodeFile(lists.get(0).getCoverPic());
                pz_iv.setImageBitmap(bitmap);
                video.setVisibility(View.VISIBLE);
            }
        }
        adapter=new MyGvAdapter(this,lists);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter appends the add cell after the real items, so a position equal to
                // the size is that cell. For example, with 4 items it sits at position 4.
                if(position==lists.size()){
                    Toast.makeText(CreateActivity.this,"添加",Toast.LENGTH_SHORT).show();
                    Note galleryNote=new Note();
                    galleryNote.setTravelcity(city);
                    galleryNote.setTravelcitycode(cityCode);
                    galleryNote.setTravelday(day_et.getText().toString());
                    galleryNote.setTravelmoney(money_et.getText().toString());
                    galleryNote.setTravelview(view_et.getText().toString());
                    galleryNote.setContent(title_et.getText().toString());
                    // Tag 1 marks this note as a form to restore fully on return, unlike the
                    // time-limited tag-2 draft.
                    galleryNote.setTag(1);
                    SharedPreferencesUtils.setNote(CreateActivity.this,galleryNote,"note");
                    Intent intent=new Intent(CreateActivity.this,GalleryActivity.class);
                    startActivity(intent);
                    // Only the records are deleted, not the record items, so the chosen pictures
                    // survive, and the next visit inserts a new Record.
                    dbUtil.deleteRecordAll();
                    dbUtil.closeDB();
                    finish();
                }else{
                    Log.e("i-->",position+"");
                    // The database row is removed by its idFlag before the list entry, while the
                    // position still points at the same item.
                    dbUtil.deleteRecordItem(lists.get(position).getIdFlag());
                    lists.remove(position);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        back_btn=(Button)findViewById(R.id.back_btn);
        quxiao_tv=(TextView)findViewById(R.id.quxiao_tv);
        back_btn.setOnClickListener(this);
        quxiao_tv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
            case R.id.quxiao_tv:
                // Cancelling discards the record and every item, then closes the database.
                dbUtil.deleteRecordAll();
                dbUtil.deleteRecordItemAll();
                dbUtil.closeDB();
                // A gallery-trip note (tag 1) is dropped here, but a tag-2 draft is kept for
                // future visits.
                if(note!=null&&note.getTag()==1){
                    SharedPreferencesUtils.setNote(this,null,"note");
                }
                finish();
                break;

            case R.id.sel_layout:
                Intent placeIntent = new Intent(this, PlaceActivity.class);
                placeIntent.putExtra("tag",1);
                placeIntent.putExtra("tip",3);
                // Request code 4 is the one onActivityResult checks to read the chosen city.
                startActivityForResult(placeIntent, 4);
                break;
            case R.id.next_tv:
                // The button is disabled and the spinner shown for the whole submit; every early
                // return below undoes both so the user can retry.
                finish_btn.setClickable(false);
                progressBar.setVisibility(View.VISIBLE);
                travelsite=view_et.getText().toString();
                travelday=day_et.getText().toString();
                travelmoney=money_et.getText().toString();
                // In grid mode the title comes from title_et; in single-preview mode title_et is
                // hidden and title1_et is used.
                if(tag==0){
                    traveltitle=title_et.getText().toString();
                }else{
                    traveltitle=title_et1.getText().toString();
                }
                if(lists.size()<=0){
                    Toast.makeText(this,"添加完图片再上传吧",Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    finish_btn.setClickable(true);
                    return;
                }
                if(TextUtils.isEmpty(traveltitle)){
                    Toast.makeText(this,"此时心情不能为空",Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    finish_btn.setClickable(true);
                    return;
                }
                if(TextUtils.isEmpty(city)){
                    Toast.makeText(this,"旅游地点未选，请选择旅游地点",Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    finish_btn.setClickable(true);
                    return;
                }
                if(TextUtils.isEmpty(travelsite)){
                    Toast.makeText(this,"旅游景点未填，请填写旅游景点",Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    finish_btn.setClickable(true);
                    return;
                }
                // The day field is optional. "[0-9]*" accepts only digits, so "1.5" or "-2" is
                // rejected, and the value must then be 1 to 30. A long digit string parses as a
                // large double and fails the range check rather than overflowing.
                if(!TextUtils.isEmpty(travelday)) {
                    Pattern pattern = Pattern.compile("[0-9]*");
                    Matcher matcher = pattern.matcher(travelday);
                    if (!matcher.matches()) {//不是数字
                        Toast.makeText(this, "旅行天数只能是大于0小于30的整数", Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                        finish_btn.setClickable(true);
                        return;
                    } else {
                        double i = Double.parseDouble(travelday);
                        if (i <= 0 || i > 30) {
                            Toast.makeText(this, "旅行天数只能是大于0小于30的整数", Toast.LENGTH_SHORT).show();
                            progressBar.setVisibility(View.GONE);
                            finish_btn.setClickable(true);
                            return;
                        }
                    }
                }
                // Money is also optional, digits only, and must be above zero; it has no upper
                // bound.
                if(!TextUtils.isEmpty(travelmoney)) {
                    Pattern pattern = Pattern.compile("[0-9]*");
                    Matcher matcher = pattern.matcher(travelmoney);
                    if (!matcher.matches()) {//不是数字
                        Toast.makeText(this, "人均消费只能是大于0的整数", Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                        finish_btn.setClickable(true);
                        return;
                    } else {
                        double i = Double.parseDouble(travelmoney);
                        if (i <= 0) {
                            Toast.makeText(this, "人均消费只能是大于0的整数", Toast.LENGTH_SHORT).show();
                            progressBar.setVisibility(View.GONE);
                            finish_btn.setClickable(true);
                            return;
                        }
                    }
                }
                record.setTitle(traveltitle);
                // With no draft in force and a day count given, the place, days, money and sight
                // are saved as a tag-2 draft stamped with the current time, for initUi to restore
                // until that many days pass. Otherwise any saved note is cleared.
                if(!isTime&&!TextUtils.isEmpty(travelday)) {
                    Note draftNote = new Note();
                    draftNote.setTravelcity(city);
                    draftNote.setTravelcitycode(cityCode);
                    draftNote.setTravelday(travelday);
                    draftNote.setTravelmoney(travelmoney);
                    draftNote.setTravelview(travelsite);
                    draftNote.setTag(2);
                    SharedPreferencesUtils.setNote(CreateActivity.this, draftNote, "note");
                    SharedPreferencesUtils.setDate(CreateActivity.this, System.currentTimeMillis(), "time");
                }else{
                    SharedPreferencesUtils.setNote(CreateActivity.this, null, "note");
                }
                operateTravelNote(userBean.getAccount(),record);
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                // The returned intent must carry a CityModel under "cityModel", since it is cast
                // and read without a null check.
                cityModel= (CityModel) data.getSerializableExtra("cityModel");
                city=cityModel.getCityName();
                // This one city name gets a fixed code; every other city uses the code supplied by
                // the model.
                if(city.equals("北京")){
                    cityCode="CN010";
                }else{
                    cityCode=cityModel.getCityCode();
                }
                loc_tv.setText(city);
            }
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 监听返回键
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            dbUtil.deleteRecordAll();
            dbUtil.deleteRecordItemAll();
            dbUtil.closeDB();
            if(note!=null&&note.getTag()==1){
                SharedPreferencesUtils.setNote(this,null,"note");
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Grid adapter that draws a thumbnail for each record item and, while there is room, a
     * trailing add cell. Item clicks are handled through lists by position, not through getItem.
     */
    public class MyGvAdapter extends BaseAdapter {
        Context context;
        List<RecordItem>list;
        LayoutInflater inflater;
        public MyGvAdapter(Context context, List<RecordItem> list) {
            this.context = context;
            this.list = list;
            inflater=LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // At most six items are shown: with 6 the add cell disappears, otherwise one extra
            // cell is added, so 4 items give 5 cells.
            return lists.size()==6?lists.size():lists.size()+1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are recycled through ViewHolder, so every branch below sets all three
            // visibilities to avoid showing stale state.
            if(convertView==null){
                convertView=inflater.inflate(R.layout.gv_item,null );
                holder=new ViewHolder();
                holder.iv= (ImageView) convertView.findViewById(R.id.image);
                holder.del_iv=(ImageView)convertView.findViewById(R.id.del_iv);
                holder.add_layout=(RelativeLayout)convertView.findViewById(R.id.add_layout);
                convertView.setTag(holder);
            }else{
                holder=(ViewHolder) convertView.getTag();
            }
            // The same square size as the single preview is applied to both the image and the add
            // cell, sharing one params object.
            ViewGroup.LayoutParams params=holder.iv.getLayoutParams();
            params.width=(width-Methodstatic.dip2px(context,3)*3-Methodstatic.dip2px(context,12)*2)/4;
            params.height=(width-Methodstatic.dip2px(context,3)*3-Methodstatic.dip2px(context,12)*2)/4;
            holder.iv.setLayoutParams(params);
            holder.add_layout.setLayoutParams(params);
            if(position==list.size()){
                holder.add_layout.setVisibility(View.VISIBLE);
                holder.iv.setVisibility(View.GONE);
                holder.del_iv.setVisibility(View.GONE);

            }else{
                holder.add_layout.setVisibility(View.GONE);
                holder.iv.setVisibility(View.VISIBLE);
                holder.del_iv.setVisibility(View.VISIBLE);
                imageLoader.displayImage(list.get(position).getCoverPic(), holder.iv, options);
            }
            return convertView;
        }
        public class ViewHolder{
            ImageView iv;
            ImageView del_iv;
            RelativeLayout add_layout;
        }
}
    public void operateTravelNote(final String account, final Record record){
        String url="http://api.example:8080/yms/travelnoteapi.i?m=operateTravelNote";
        // Items are queried again from the database rather than taken from lists; grid deletions
        // keep both in step. The first item is flagged as the note cover, which relies on the
        // non-empty check made before this call.
        final List<RecordItem> itemList=dbUtil.queryAllRecordItem();
        itemList.get(0).setTravelNoteCover(true);
        HttpUtils httpUtils=new HttpUtils();
        // A cache expiry of 0 stops a cached response from being returned for this POST.
        httpUtils.configCurrentHttpCacheExpiry(0);
        // The body uses the ISO8859-1 charset, and text values below are passed through
        // Methodstatic.utf8 before being added.
        RequestParams param=new RequestParams("ISO8859-1");
        JSONArray jsonArray=new JSONArray();
        Gson gson=new Gson();
        for(RecordItem item:itemList) {
            try {
                // Except for videos (tag 2), the cover path is blanked so that only the media file
                // is processed and sent.
                if(tag!=2) {
                    item.setCoverPic("");
                }
                if(!TextUtils.isEmpty(item.getMediaUrl())){
                    StringBuilder strEnd=new StringBuilder();
                    // The target name is the idFlag plus the extension after the last dot of the
                    // file name. For example, "/x/a.b.jpg" with idFlag "17" gives "17.jpg" under
                    // Constants.getPicPath().
                    String[] arr=item.getMediaUrl().split("/");
                    String[] nameParts=arr[arr.length-1].split("\\.");
                    String end="."+nameParts[nameParts.length-1];
                    Log.i("end--->",end);
                    strEnd.append(item.getIdFlag()+end);
                    String desPath=Constants.getPicPath()+"/"+strEnd;
                    Log.i("desPath","desPath---->"+desPath);
                    // Photos go through Methodstatic.optImage with the target name; a video's file
                    // is renamed to the target path and marked with cType 1.
                    if(tag!=2){
                        Methodstatic.optImage(item.getMediaUrl(),strEnd.toString());
                    }else {
                        File destFile=new File(desPath);
                        File mediaFile=new File(item.getMediaUrl());
                        mediaFile.renameTo(destFile);
                        item.setcType(1);
                    }
                    item.setMediaUrl(desPath);
                    File file=new File(desPath);
                    // A file part named after the target file is attached only if something exists
                    // at that path; the item still records the new path either way.
                    if(file.exists()) {
                        param.addBodyParameter(strEnd.toString(), file);
                    }
                    Log.i("strEnd--->",strEnd.toString());
                }
                if(!TextUtils.isEmpty(item.getCoverPic())){
                    StringBuilder strEnd=new StringBuilder();
                    String[] arr=item.getCoverPic().split("/");
                    String[] nameParts=arr[arr.length-1].split("\\.");
                    // The cover extension is the part after the first dot, so "v.jpg" with idFlag
                    // "17" becomes "17_cover.jpg".
                    String end="."+nameParts[1];
                    strEnd.append(item.getIdFlag()+"_cover"+end);
                    String desPath=Constants.getPicPath()+"/"+strEnd;
                    // A failure in optImage for the cover is ignored, so the item still points at
                    // the target path and is sent without a file part if none was written.
                    try{
                        Methodstatic.optImage(item.getCoverPic(),strEnd.toString());
                    }catch (Exception e){

                    }
                    item.setCoverPic(desPath);
                    File file=new File(desPath);
                    if(file.exists()) {
                        param.addBodyParameter(strEnd.toString(),file );
                    }
                }
                // Local id and note time are blanked and a missing travelNoteId becomes "", so
                // each JSON item carries empty strings rather than nulls.
                item.setId("");
                if(TextUtils.isEmpty(item.getTravelNoteId())){
                    item.setTravelNoteId("");
                }
                // only read the image size, without decoding the pixels
                BitmapFactory.Options opts=new BitmapFactory.Options();
                // With inJustDecodeBounds the decode only fills outWidth and outHeight, which
                // become the item's image size.
                opts.inJustDecodeBounds=true;
                // Dimensions are measured on the cover for tag 2 (a video), and on the media file
                // for the photos of tags 0 and 1, whose cover was blanked above.
                if(tag==2) {
                    BitmapFactory.decodeFile(item.getCoverPic(), opts);
                }else {
                    BitmapFactory.decodeFile(item.getMediaUrl(), opts);
                }
                item.setImageHeight(opts.outHeight);
                item.setImageWidth(opts.outWidth);
                item.setNoteTime("");
                // The item is serialized with Gson and added to the array; an exception anywhere
                // in this loop body skips only that item.
                JSONObject json = new JSONObject(gson.toJson(item));
                Log.i("json--->",gson.toJson(item));
                jsonArray.put(json);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        // The record id is blanked, so travelNoteId is sent as an empty string.
        record.setId("");
        // A TreeMap keeps the keys in sorted order for generateParamStr, whose output is what gets
        // signed. It holds the raw values while the body receives some of them through utf8, so
        // any new field must be added to both.
        TreeMap<String, Object> map = new TreeMap<String, Object>();
        map.put("account", account);
        map.put("idFlag", record.getIdFlag());
        map.put("paramArr", jsonArray.toString());
        map.put("status", "1");
        map.put("title", traveltitle);
        map.put("travelCity", city);
        map.put("travelCityCode", cityCode);
        map.put("travelNoteId", record.getId());
        map.put("travelStartTime", record.getTravelStartTime());
        map.put("perCost", travelmoney);
        map.put("travelDays", travelday);
        map.put("travelLine", "");
        map.put("travelSite", travelsite);
        String paramStr=Methodstatic.generateParamStr(map);
        Log.e("str--->",paramStr);
        Log.e("jsonArray--->",jsonArray.toString());
        try {
            // A "trip" file part named text.txt is created under Constants.PIC_FILE_NOSD if
            // absent. Because all body fields share this try block, an exception leaves the rest
            // unset, but the request is still sent.
            File file=new File(Constants.PIC_FILE_NOSD,"text.txt" );
            if(!file.exists()){
                file.createNewFile();
            }
            param.addBodyParameter("trip", file);
            param.addBodyParameter("account",account);
            param.addBodyParameter("idFlag",record.getIdFlag());
            param.addBodyParameter("paramArr", Methodstatic.utf8(jsonArray.toString()));
            param.addBodyParameter("status","1");
            param.addBodyParameter("title", Methodstatic.utf8(traveltitle));
            param.addBodyParameter("travelCity", Methodstatic.utf8(city));
            param.addBodyParameter("travelCityCode", cityCode);
            param.addBodyParameter("travelNoteId",record.getId());
            param.addBodyParameter("travelStartTime",record.getTravelStartTime());
            param.addBodyParameter("perCost",Methodstatic.utf8(travelmoney));
            param.addBodyParameter("travelDays",Methodstatic.utf8(travelday));
            param.addBodyParameter("travelLine","");
            param.addBodyParameter("travelSite",Methodstatic.utf8(travelsite));
            // The signature is Methodstatic.getHmacSHA over the sorted parameter string with the
            // client key.
            param.addBodyParameter("signature", Methodstatic.getHmacSHA(paramStr, "YOUR_CLIENT_KEY"));
        } catch (Exception e3) {
            e3.printStackTrace();
        }

        // The POST runs asynchronously; the callbacks below end the spinner and decide what
        // happens to the local data.
        httpUtils.send(HttpRequest.HttpMethod.POST, url, param, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.e("responseInfo--->",responseInfo.result);
                try {
                    JSONObject json=new JSONObject(responseInfo.result);
                    // The button is re-enabled only after the response parses as JSON; a malformed
                    // reply skips this, although the activity still finishes below.
                    finish_btn.setClickable(true);
                    // Only MsgCode "000000" counts as success, and only then are this record and
                    // all items deleted; otherwise the server's MsgText is shown and the local
                    // rows are kept.
                    if(json.getString("MsgCode").equals("000000")){
                        // Toasts use the application instance so they stay visible after this
                        // activity finishes.
                        Toast.makeText(TripTogetherApplication.getInstance(),"发布成功",Toast.LENGTH_SHORT).show();
                        dbUtil.deleteRecord(record.getIdFlag());
                        dbUtil.deleteRecordItemAll();
                        dbUtil.closeDB();
                    }else{
                        Toast.makeText(TripTogetherApplication.getInstance(),json.getString("MsgText"),Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    Log.e("error",e.toString());
                }
                Intent finishIntent=new Intent();
                // Whatever the result code, an "activity_finish" broadcast is sent and this screen
                // closes.
                finishIntent.setAction("activity_finish");
                sendBroadcast(finishIntent);
                progressBar.setVisibility(View.GONE);
                finish();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                e.printStackTrace();
                // On a transport failure nothing local is deleted and the screen stays open, so
                // the user can submit again.
                finish_btn.setClickable(true);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(TripTogetherApplication.getInstance(),"失败",Toast.LENGTH_SHORT).show();
            }
        });
    }

}
