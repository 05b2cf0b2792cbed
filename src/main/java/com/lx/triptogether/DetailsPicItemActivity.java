/*
 * Shows a swipeable full-screen gallery of the images passed in the launching Intent. It opens at
 * a chosen page and keeps a "current/total" counter in step as pages change. ImageAdapter builds
 * pages on demand, loading each bitmap asynchronously through the shared image loader and
 * stretching it to the screen width. The tag extra decides whether entries are relative paths
 * joined to the server base with the caption shown, or complete addresses with the caption hidden.
 * Only relative-path pages get a long press, which records the page and opens a confirmation
 * popup; confirming in onClick saves that image to external storage through savePic, and tapping
 * any loaded photo closes the screen.
 */
package com.lx.triptogether;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

import utils.Methodstatic;

/**
 * 相册详情图
 */
public class DetailsPicItemActivity extends AppCompatActivity implements View.OnClickListener {
    ViewPager viewpager;
    /**
     * Replaced in onCreate by the "urls" extra; the adapter count, the counter text and savePic
     * all read it, so the launching Intent must supply that list.
     */
    ArrayList<String> listUrls = new ArrayList<>();
    ArrayList<ImageView> listimages = new ArrayList<>();
    TextView textView;//当前图片页码
    /**
     * Zero-based page to open at, read from the "index" extra with 0 as the default; the counter
     * shows it plus one.
     */
    int index;
    ImageLoader imageLoader;
    /**
     * Reassigned each time a page's bitmap finishes loading, so it refers only to the most
     * recently created attacher; each page's listeners stay bound to that page's own ImageView.
     */
    PhotoViewAttacher mAttacher;
    /**
     * Pixel width that every loaded page is stretched to; page heights are scaled from it.
     */
    int screenWidth;
    int tag;//0表示相对路径并显示描述，其他表示完整地址
    TextView content_tv;
    String content;
    int savePosition;//长按对Viewpager的索引！
    /**
     * Built once in initPop and shared by every page's long press; its two buttons are routed to
     * onClick.
     */
    PopupWindow popupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_details_pic_item);
        screenWidth = Methodstatic.getScreenWidth(this);
        listUrls = getIntent().getStringArrayListExtra("urls");
        index = getIntent().getIntExtra("index", 0);
        // "tag" defaults to 1, so an Intent without it treats every entry as a complete address
        // and hides the caption.
        tag = getIntent().getIntExtra("tag", 1);
        content = getIntent().getStringExtra("content");
        imageLoader = Methodstatic.getImageLoader();
        // initUi must run before setCurrentItem because it assigns viewpager and installs the
        // adapter, and it relies on listUrls having already been read above.
        initUi();
        // The popup has to exist before any page finishes loading, because the long-press handlers
        // show it directly.
        initPop();
        viewpager.setCurrentItem(index);
        // initUi sets the counter for the starting page; this listener keeps it current
        // afterwards, so selecting position 2 of 5 shows "3/5".
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                textView.setText((position + 1) + "/" + listUrls.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewpager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves every touch unconsumed, so the pager still handles
                // swiping itself.
                return false;
            }
        });
    }

    /**
     * The same popup serves every save request. It spans the screen width and wraps its content
     * height. Being focusable and outside-touchable with a background set, it closes on a tap
     * outside as well as through its buttons.
     */
    public void initPop() {
        popupWindow = new PopupWindow(this);
        View popupView = LayoutInflater.from(this).inflate(R.layout.pop_gz_layout, null);
        Button sure_btn = (Button) popupView.findViewById(R.id.sure_btn);
        Button del_btn = (Button) popupView.findViewById(R.id.del_btn);
        TextView sure_tv = (TextView) popupView.findViewById(R.id.sure_tv);
        sure_tv.setText("确定保存这张图片吗？");
        popupWindow.setContentView(popupView);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.white));
        popupWindow.setBackgroundDrawable(colorDrawable);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        sure_btn.setOnClickListener(this);
        del_btn.setOnClickListener(this);
    }

    private void initImage() {
        for (int i = 0; i < listUrls.size(); i++) {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (tag == 0) {
                imageLoader.displayImage("http://app.tripsite.example/yms/" + listUrls.get(i), imageView);
                content_tv.setVisibility(View.VISIBLE);
                content_tv.setText(content);
            } else {
                content_tv.setVisibility(View.GONE);
                imageLoader.displayImage(listUrls.get(i), imageView);
            }
            listimages.add(i, imageView);
            mAttacher = new PhotoViewAttacher(imageView);
            //点击图片的退出
            mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    finish();
                }
            });
        }
    }

    private void initUi() {
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        textView = (TextView) findViewById(R.id.tv);
        viewpager.setAdapter(new ImageAdapter());
        // The page listener does not fire for the starting page, so its counter is set here: index
        // 2 with 5 urls reads "3/5", and an empty list with index 0 reads "1/0".
        textView.setText((index + 1) + "/" + listUrls.size());
        content_tv = (TextView) findViewById(R.id.content);
    }

    /**
     * Creates one page per entry on demand; the page view is both added to the container and
     * returned as the key, which is why isViewFromObject compares identity and destroyItem removes
     * the object directly.
     */
    public class ImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return listUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Each page inflates its own layout; the ImageView inside gets its size only after the
            // bitmap arrives.
            View imagelayout = LayoutInflater.from(DetailsPicItemActivity.this).inflate(R.layout.image_vp, null);
            final ImageView imageview = (ImageView) imagelayout.findViewById(R.id.iv);
            if (tag == 0) {
                // loadImage fetches the bitmap without binding it to a view, so the completion
                // callback must size and fill the ImageView itself; a failed or cancelled load
                // leaves the page empty.
                imageLoader.loadImage("http://app.tripsite.example/yms/" + listUrls.get(position), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        //设定图片新的宽度，等比
                        int picheight = screenWidth * height / width;
                        ViewGroup.LayoutParams params = imageview.getLayoutParams();
                        params.width = screenWidth;
                        params.height = picheight;
                        imageview.setLayoutParams(params);
                        imageview.setImageBitmap(bitmap);
                        // A new attacher wraps this page's ImageView to provide zoom and the
                        // long-press and tap hooks set below.
                        mAttacher = new PhotoViewAttacher(imageview);
//                        给ImageView设置长按监听事件！
                        mAttacher.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                // Remembers which entry was pressed; onClick later reads listUrls
                                // at this index when the user confirms.
                                savePosition = position;
                                // The popup is anchored to the activity's root layout and pinned
                                // bottom-centre.
                                popupWindow.showAtLocation((View) findViewById(R.id.picitem_activity), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

                                // Returning false leaves the long press unconsumed.
                                return false;
                            }
                        });
                        mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                            @Override
                            public void onPhotoTap(View view, float x, float y) {
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
                // Caption visibility is set every time a page is created; because tag is fixed for
                // the activity, every page sets the same state.
                content_tv.setVisibility(View.VISIBLE);
                content_tv.setText(content);
            } else {
                content_tv.setVisibility(View.GONE);
                // Complete addresses are passed through unchanged, and these pages get only
                // tap-to-close, with no save popup.
                imageLoader.loadImage(listUrls.get(position), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        //设定图片新的宽度，等比
                        int picheight = screenWidth * height / width;
                        ViewGroup.LayoutParams params = imageview.getLayoutParams();
                        params.width = screenWidth;
                        params.height = picheight;
                        imageview.setLayoutParams(params);
                        imageview.setImageBitmap(bitmap);

                        mAttacher = new PhotoViewAttacher(imageview);

                        mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                            @Override
                            public void onPhotoTap(View view, float x, float y) {
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            }
            // Adds the page as child 0; the pager tracks pages by the returned object, not by
            // child order.
            container.addView(imagelayout, 0);
            return imagelayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.del_btn:
                popupWindow.dismiss();
                break;
            // Dismisses first, then saves the entry recorded by the last long press; only
            // relative-path pages set savePosition, which matches savePic prefixing the server
            // base.
            case R.id.sure_btn:
                popupWindow.dismiss();
                savePic(listUrls.get(savePosition));
                break;
        }
    }

    /**
     * Resolves a destination folder under external storage, reloads the image from the server base
     * plus the relative entry, and writes it as PNG once loading completes; if loading fails,
     * nothing is written.
     */
    public void savePic(final String mediaurl) {
        final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tripsite/loadpics/";
        File f = new File(path);
        // Creates the folder on first use; mkdirs also builds every missing parent.
        if (!f.exists()) {
            f.mkdirs();
        }
        // The file name is the text after the last slash, so "album/pics/b.jpg" gives "b.jpg";
        // with no slash lastIndexOf returns -1 and the whole entry is used. An existing file with
        // that name is overwritten.
        final File file = new File(path, mediaurl.substring(mediaurl.lastIndexOf("/") + 1));
        String url = "http://app.tripsite.example/yms/" + mediaurl;
        imageLoader.loadImage(url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    loadedImage.compress(Bitmap.CompressFormat.PNG, 90, fos);
                    fos.flush();
                    fos.close();
                    // The toast reports the folder, not the file name.
                    Toast.makeText(DetailsPicItemActivity.this, "图片已保存到" + path, Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
