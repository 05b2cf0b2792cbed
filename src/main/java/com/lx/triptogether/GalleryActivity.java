/*
 * Hosts one media fragment and turns the user's choice into stored RecordItem rows before opening
 * CreateActivity. With no "url" extra it shows PictureGalleryFragment with a folder spinner, and
 * selected files arrive through setSelectpath. With a url it previews that photo (isrecord 0) or
 * video and hides the spinner. The next button combines selections with items already in the
 * database, writes new items through DBUtil, closes the database and finishes.
 */
package com.lx.triptogether;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import bean.LocalFile;
import bean.RecordItem;

import dbUtils.DBUtil;

import frament.PhotoGalleryFragment;
import frament.PictureGalleryFragment;
import frament.VideoGalleryFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import utils.Methodstatic;

public class GalleryActivity extends FragmentActivity implements View.OnClickListener {
    Spinner spinner;
    Button next_tv,quxiao_tv;
    Fragment fragment ;
    int width;
    ArrayAdapter<String> adapter;
    int tag = 0;

    /**
     * 0 for a photo, anything else for a video. It picks the preview fragment and also the item
     * type written when next is pressed.
     */
    int isrecord = 0;
    boolean isGallery = true;//判断是否是相册中选择的照片
    /**
     * Backs the spinner adapter and is filled by setFolderName; positions in this list are what
     * setFolder receives.
     */
    ArrayList<String> folderList = new ArrayList<>();
    /**
     * Files picked in the gallery, in pick order; passed on to CreateActivity as the "uri" extra.
     */
    List<LocalFile> selectpath = new ArrayList<>();
    List<RecordItem> listitems = new ArrayList<>();
    DBUtil dbUtil;
    String url;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        width = Methodstatic.getScreenWidth(this);
        initUi();
        dbUtil = new DBUtil(this);
        url = getIntent().getStringExtra("url");
        isrecord = getIntent().getIntExtra("isrecord", 0);
        // An empty or missing url means browsing the gallery, and only then does isGallery keep
        // its default of true.
        if(TextUtils.isEmpty(url)){
            fragment = PictureGalleryFragment.newInstance(url,width);
            spinner.setVisibility(View.VISIBLE);
        }else{
            isGallery = false;
            spinner.setVisibility(View.GONE);
            if(isrecord == 0)
                fragment = PhotoGalleryFragment.newInstance(url,width);
            else
                fragment = VideoGalleryFragment.newInstance(url,width);
        }
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_layout,fragment).commit();
    }

    private void initUi() {
        spinner = (Spinner) findViewById(R.id.spinner);
        quxiao_tv = (Button) findViewById(R.id.quxiao_tv);
        next_tv = (Button) findViewById(R.id.next_tv);
        quxiao_tv.setOnClickListener(this);
        next_tv.setOnClickListener(this);
        adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,folderList);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener forwards the selected spinner position; only the picture fragment takes a
        // folder index.
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(fragment instanceof PictureGalleryFragment){
                    ((PictureGalleryFragment)fragment).setFolder(i);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.quxiao_tv:
                // Every exit from this screen closes the database before calling finish.
                dbUtil.closeDB();
                finish();
                break;
            case R.id.next_tv:
                if(!isGallery){
                    // A photo or video taken is a note of its own, as the camera screen clears
                    // the stored items each time it opens.
                    dbUtil.deleteRecordItemAll();
                }
                // Stored items are re-read so that the limit counts what earlier screens already
                // saved; for example, 2 selected plus 3 stored gives 5, which passes.
                listitems = dbUtil.queryAllRecordItem();
                int size = selectpath.size() + listitems.size();
                // Outside 1 to 6 items, the gallery case shows a toast and stays open. For a
                // captured photo or video the stored items were just cleared, so with no
                // selections size is 0 and the single-item branches below run.
                if(size > 6 || size <= 0){
                    if(isrecord == 0){
                        if(isGallery){
                            Toast.makeText(this, "请先选择图片", Toast.LENGTH_SHORT).show();
                        }else{
                            // A captured photo becomes one type-0 item with an empty cover and is
                            // sent on with tag 1.
                            RecordItem item = new RecordItem();
                            item.setMediaUrl(url);
                            item.setCoverPic("");
                            item.setCreateTime(Methodstatic.getFormatDate());
                            item.setNoteTime(Methodstatic.getFormatDate());
                            item.setcType(0);
                            item.setContent("tutu");
                            item.setTravelNoteCover(true);
                            dbUtil.insertRecordItem(item);
                            Intent intent = new Intent(this,CreateActivity.class);
                            intent.putExtra("tag",1);
                            startActivity(intent);
                            dbUtil.closeDB();
                            finish();
                        }
                    }else{
                        RecordItem item = new RecordItem();
                        item.setMediaUrl(url);
                        // For a video, the cover is the frame near 1000 microseconds, saved as
                        // cover.jpg through optImage. With an empty url the item gets no cover.
                        // Type 1 and tag 2 mark the video path.
                        MediaMetadataRetriever media = new MediaMetadataRetriever();
                        String path = "";
                        if(!TextUtils.isEmpty(url)){
                            media.setDataSource(url);
                            Bitmap bitmap = media.getFrameAtTime(1000);
                            path = Methodstatic.optImage(bitmap, "cover.jpg");
                            item.setCoverPic(path);
                        }
                        item.setCreateTime(Methodstatic.getFormatDate());
                        item.setNoteTime(Methodstatic.getFormatDate());
                        item.setcType(1);
                        item.setContent("tutu");
                        item.setTravelNoteCover(true);
                        dbUtil.insertRecordItem(item);
                        Intent intent = new Intent(this,CreateActivity.class);
                        intent.putExtra("tag",2);
                        startActivity(intent);
                        dbUtil.closeDB();
                        finish();
                    }
                    return;
                }
                // Each picked file becomes a type-0 item whose cover is its thumbnail URI,
                // inserted in pick order.
                for(int i = 0;i < selectpath.size();i++){
                    RecordItem item = new RecordItem();
                    item.setMediaUrl(selectpath.get(i).getPath());
                    item.setCoverPic(selectpath.get(i).getThumbnailUri());
                    item.setCreateTime(Methodstatic.getFormatDate());
                    item.setNoteTime(Methodstatic.getFormatDate());
                    item.setcType(0);
                    item.setContent("tutu");
                    item.setTravelNoteCover(true);
                    dbUtil.insertRecordItem(item);
                }
                Intent intent = new Intent(this,CreateActivity.class);
                // selectpath is an ArrayList, which is Serializable; this cast relies on that to
                // carry the list in the extra.
                intent.putExtra("uri", (Serializable)selectpath);
                startActivity(intent);
                dbUtil.closeDB();
                finish();
                break;
        }
    }
    /**
     * Appends folder names and refreshes the spinner; calling it twice adds the names twice.
     */
    public void setFolderName(ArrayList<String> folder){
        folderList.addAll(folder);
        adapter.notifyDataSetChanged();
    }
    /**
     * Adds on select and removes on deselect. remove drops only the first entry equal to uri, so a
     * file added twice needs two deselects.
     */
    public void setSelectpath(LocalFile uri,boolean isSelect){
        if(isSelect){
            selectpath.add(uri);
        }else{
            selectpath.remove(uri);
        }
    }
}
