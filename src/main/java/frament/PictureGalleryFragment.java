/*
 * Lists the device's images in a grid, grouped by parent directory plus an all-images group, and
 * lets the user pick up to six images together with stored records, reporting each pick to
 * GalleryActivity. onStart launches GalleryTask, whose background step initimg fills folders
 * either from a cache in shared preferences, checked by image count, or from a MediaStore scan.
 * onPostExecute then posts the result code to GalleryFreshHandler, which lists the new group names
 * and shows the first group. The click listener, setFolder and MyAdapter share num, selBooleans
 * and selected, and selBooleans must match the shown list position for position, so it is rebuilt
 * whenever the grid's list changes.
 */
package frament;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import bean.LocalFile;
import bean.RecordItem;

import com.google.gson.Gson;
import com.lx.triptogether.GalleryActivity;
import com.lx.triptogether.R;
import com.lx.triptogether.TripTogetherApplication;

import dbUtils.DBUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Methodstatic;
import utils.SharedPreferencesUtils;

public class PictureGalleryFragment extends GalleryFragment {
    /**
     * Projection that initimg reads by column index: 0 is the id, 1 the file path and 2 the
     * orientation, so reordering it breaks those getInt and getString calls.
     */
    private static final String[] STORE_IMAGES = {
            MediaStore.Images.Media._ID,//ID
            MediaStore.Images.Media.DATA,//键值为文件路径名
            MediaStore.Images.Media.ORIENTATION,
    };
    /**
     * Projection array.
     */
    private static final String[] THUMBNAIL_STORE_IMAGE = {
            MediaStore.Images.Thumbnails._ID,//ID
            MediaStore.Images.Thumbnails.DATA//键值为文件路径名
    };
    /**
     * Bundle keys set by newInstance; nothing in this class reads them back.
     */
    private static final String ARG_URL = "url";
    private static final String ARG_WIDTH = "width";

    /**
     * Every scanned image in cursor order, newest taken first; initimg replaces it on each rescan
     * and also stores it as the all-images group.
     */
    List<LocalFile> paths = new ArrayList<LocalFile>();
    /**
     * Maps a group name to its files. initimg fills it on the background thread, and the handler,
     * setFolder and the click listener read it. Entries are added or replaced but never removed.
     */
    Map<String, List<LocalFile>> folders = new HashMap<String, List<LocalFile>>();
    /**
     * Group names in the order shown, so an index num here matches the activity's list; names are
     * only appended, each once.
     */
    ArrayList<String> folderNames = new ArrayList<String>();
    /**
     * Per-position picked flags for the list in the grid; MyAdapter.getView reads them and the
     * click listener flips them.
     */
    ArrayList<Boolean> selBooleans = new ArrayList<Boolean>();
    public GalleryTask task;
    public GalleryFreshHandler handler = new GalleryFreshHandler();
    /**
     * Index into folderNames of the group in the grid; it stays 0 until setFolder is called.
     */
    int num;
    /**
     * How many images this fragment has picked; it is added to the stored record count for the
     * six-image limit.
     */
    int fileNum;
    /**
     * The picked files by original uri, each as it was handed to the activity, so a pick shows in
     * every group and after a rescan, and is dropped as it was added.
     */
    Map<String, LocalFile> selected = new HashMap<String, LocalFile>();
    /**
     * Cached form of the groups: one single-key object per group, each key mapping to an array of
     * Gson-encoded LocalFile strings.
     */
    public JSONArray jsonArray = new JSONArray();
    DBUtil dbUtil;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param url
     * @param width
     * @return A new instance of fragment PictureGalleryFragment.
     */
    public static PictureGalleryFragment newInstance(String url, int width) {
        PictureGalleryFragment fragment = new PictureGalleryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putInt(ARG_WIDTH, width);
        fragment.setArguments(args);
        return fragment;
    }

    public PictureGalleryFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start rebuilds the database helper and launches a new scan; the listener is set
        // after execute.
        dbUtil = new DBUtil(getActivity());
        videoView.setVisibility(View.GONE);
        gallery_progressbar.setVisibility(View.VISIBLE);

        //设置图片的大小
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.height = width;
        layoutParams.width = width;
        imageView.setLayoutParams(layoutParams);

        // A fresh task each time, as an AsyncTask can be executed only once.
        task = new GalleryTask();
        task.execute();
        initListener();
    }

    /**
     * Runs on GalleryTask's background thread. The cache is checked by count alone: a stored 120
     * and a cursor of 120 rows rebuilds the groups from picture_files without reading any row.
     */
    private void initimg() {
        Gson gson = new Gson();
        Cursor cursor = TripTogetherApplication.getInstance().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                STORE_IMAGES, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");//拍摄时间 倒序
        if (cursor != null) {
            String cachedCount = SharedPreferencesUtils.getValues(TripTogetherApplication.getInstance(), "picture_num");
            // An empty stored count, as on a first run, forces a scan.
            if (!TextUtils.isEmpty(cachedCount) && Integer.parseInt(cachedCount) == cursor.getCount()) {
                String cached = SharedPreferencesUtils.getValues(TripTogetherApplication.getInstance(), "picture_files");
                try {
                    // A JSONException stops parsing, and the groups read before it stay in
                    // folders.
                    jsonArray = new JSONArray(cached);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Iterator<String> iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            JSONArray jsonArr = jsonObject.getJSONArray(key);
                            List<LocalFile> list = new ArrayList<LocalFile>();
                            for (int j = 0; j < jsonArr.length(); j++) {
                                LocalFile localFile = gson.fromJson(jsonArr.getString(j), LocalFile.class);
                                if (localFile != null)
                                    list.add(localFile);
                            }
                            // Empty groups are skipped, so every group the handler lists has at
                            // least one file.
                            if (list.size() > 0)
                                folders.put(key, list);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // The count is saved before the scan, so the next start compares against it.
                SharedPreferencesUtils.setValues(TripTogetherApplication.getInstance(), "picture_num", cursor.getCount() + "");
                // A rescan of this instance fills new lists, so no image is added twice; the groups
                // shown stay until it ends.
                paths = new ArrayList<LocalFile>();
                Map<String, List<LocalFile>> scanned = new HashMap<String, List<LocalFile>>();
                // Rows come newest taken first, so each group keeps that order.
                while (cursor.moveToNext()) {
                    //获取图片的路径
                    int id = cursor.getInt(0);
                    String path = cursor.getString(1);
                    File file = new File(path);
                    // Rows whose file is gone are skipped, so a group may have fewer files than
                    // the cursor has rows.
                    if (file.exists()) {
                        // One extra query per image; the result is null when the image has no
                        // thumbnail row.
                        String thumPath = getThumbnail(id, path);
                        String url = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                .buildUpon().appendPath(Integer.toString(id)).build().toString();
                        if (!isEmpty(url)) {
                            // Without a thumbnail, the grid cell loads the full image uri.
                            if (isEmpty(thumPath)) {
                                thumPath = url;
                            }
                            // Groups by the parent directory's name alone, so two directories with
                            // the same name in different places share one group.
                            String dirName = file.getParentFile().getName();
                            LocalFile localFile = new LocalFile();
                            localFile.setOriginalUri(url);
                            localFile.setThumbnailUri(thumPath);
                            // A non-zero value is stored as 360 minus (value + 180): 90 gives 90,
                            // 180 gives 0 and 270 gives -90, while 0 gives 360.
                            int orientation = cursor.getInt(2);
                            if (orientation != 0)
                                orientation += 180;
                            localFile.setOrientation(360 - orientation);
                            localFile.setPath(path);
                            paths.add(localFile);
                            if (scanned.containsKey(dirName)) {
                                scanned.get(dirName).add(localFile);
                                continue;
                            }
                            List<LocalFile> files = new ArrayList<LocalFile>();
                            files.add(localFile);
                            scanned.put(dirName, files);
                        }
                    }
                }
                // Put after the loop, so a real directory named "所有图片" is replaced by the
                // all-images list. Left out when empty, as the cache branch leaves out empty folders.
                if (paths.size() > 0)
                    scanned.put("所有图片", paths);
                // A group no longer found keeps its old list here, as its name stays listed.
                folders.putAll(scanned);
                cursor.close();
                // Only the groups from this scan are written, so the cache matches the device now,
                // while folders may still hold older groups.
                jsonArray = new JSONArray();
                for (String key : scanned.keySet()) {
                    JSONArray fileArr = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    List<LocalFile> locals = scanned.get(key);
                    for (LocalFile localFile : locals) {
                        fileArr.put(gson.toJson(localFile));
                    }
                    try {
                        jsonObject.put(key, fileArr);
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                SharedPreferencesUtils.setValues(TripTogetherApplication.getInstance(), "picture_files", jsonArray.toString());
            }
        }
    }

    /**
     * 获取缩略图的路径
     *
     * @param id
     * @return
     */
    private String getThumbnail(int id, String path) {
        // Looks up the thumbnail row by the image's id and returns a content uri built from the
        // thumbnail's own id; path is not used.
        Cursor imagecursor = TripTogetherApplication.getInstance().getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, THUMBNAIL_STORE_IMAGE, "" +
                MediaStore.Images.Thumbnails.IMAGE_ID + " = ?", new String[]{id + ""}, null);
        // Only the first matching row is used.
        if (imagecursor.getCount() > 0) {
            imagecursor.moveToFirst();
            int thumbId = imagecursor.getInt(0);
            String url = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI.buildUpon().appendPath(Integer.toString(thumbId)).build().toString();
            imagecursor.close();
            return url;
        }
        imagecursor.close();
        return null;
    }

    public void initListener() {
        // The stored records are read once here, so the limit below counts them as they were when
        // the listener was set.
        List<RecordItem> listitems = dbUtil.queryAllRecordItem();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                //通知Activity更新本地数据
                LocalFile localFile = folders.get(folderNames.get(num)).get(position);
                String uri = localFile.getOriginalUri();
                imageLoader.displayImage(uri, imageView);
                ImageView select_iv = (ImageView) view.findViewById(R.id.select_iv);
                // The check mark's visibility decides whether the click picks or unpicks the
                // image.
                if (select_iv.getVisibility() == View.VISIBLE) {
                    select_iv.setVisibility(View.GONE);
                    selBooleans.set(position, false);
                    // The instance stored at pick time is the one handed to the activity for
                    // removal.
                    localFile = selected.remove(uri);
                    if (getActivity() instanceof GalleryActivity) {
                        ((GalleryActivity) getActivity()).setSelectpath(localFile, false);
                    }
                    fileNum--;
                } else {
                    // Six in all: with 2 stored records and 4 picks, 4 + 2 = 6 refuses the next
                    // pick and shows a toast.
                    if (fileNum + listitems.size() >= 6) {
                        Toast.makeText(getActivity(), "最多可选6张照片", Toast.LENGTH_SHORT).show();
                    } else {
                        fileNum++;
                        select_iv.setVisibility(View.VISIBLE);
                        selBooleans.set(position, true);
                        selected.put(uri, localFile);
                        if (getActivity() instanceof GalleryActivity) {
                            ((GalleryActivity) getActivity()).setSelectpath(localFile, true);
                        }
                    }

                }
            }
        });
    }

    /**
     * Switches the grid to folderNames[num] and sets the display flags from the picks. It previews
     * the first file, so that folder must not be empty.
     */
    public void setFolder(int num) {
        this.num = num;
        List<LocalFile> filelists = folders.get(folderNames.get(num));

        selBooleans.clear();
        for (int i = 0; i < filelists.size(); i++) {

            // Flags are looked up by original uri, so an image picked in another group also shows
            // as picked here.
            selBooleans.add(selected.containsKey(filelists.get(i).getOriginalUri()));
        }
        url = filelists.get(0).getOriginalUri();
        imageLoader.displayImage(url, imageView);
        // A new adapter on each switch, reading selBooleans as rebuilt above.
        gridView.setAdapter(new MyAdapter(getActivity(), filelists));
    }

    /*
     * 判断字符串是否为null、空串或只含空格、制表符、回车、换行
     * @param  src 传入的字符串
     */
    public static boolean isEmpty(String src) {
        // Only space, tab, carriage return and line feed count as blank; any other character,
        // including other whitespace, makes the string non-empty.
        if (src == null || "".equals(src)) {
            return true;
        }

        final int len = src.length();
        for (int i = 0; i < len; i++) {
            char ch = src.charAt(i);
            // \t 制表符   \r  回车  \n 新行（换行）
            if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Receives GalleryTask's result code: 0 when no group was found, 1 when at least one exists.
     */
    class GalleryFreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The gallery was left before the album was read.
            if (getActivity() == null)
                return;
            // The progress bar hides for both codes.
            gallery_progressbar.setVisibility(View.GONE);
            switch (msg.what) {
                case 0:
                    Toast.makeText(TripTogetherApplication.getInstance(), "相册中无数据", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    // Each name is listed once. The activity appends what it is handed to its own
                    // list, so it gets only the new names and both lists keep the same order.
                    ArrayList<String> added = new ArrayList<String>();
                    // HashMap iteration order decides the order in which new names are appended.
                    Iterator<Map.Entry<String, List<LocalFile>>> iter = folders.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, List<LocalFile>> entry = iter.next();
                        String key = entry.getKey();
                        if (!folderNames.contains(key)) {
                            folderNames.add(key);
                            added.add(key);
                        }
                    }
                    if (getActivity() instanceof GalleryActivity) {
                        ((GalleryActivity) getActivity()).setFolderName(added);
                    }
                    // Index 0 is the first name ever listed, which after a rescan may be a group
                    // kept from an earlier scan.
                    List<LocalFile> filelists = folders.get(folderNames.get(0));

                    selBooleans.clear();
                    for (int i = 0; i < filelists.size(); i++) {

                        selBooleans.add(selected.containsKey(filelists.get(i).getOriginalUri()));
                    }
                    url = filelists.get(0).getOriginalUri();
                    imageLoader.displayImage(url, imageView);
                    gridView.setAdapter(new MyAdapter(getActivity(), filelists));
                    break;
                default:
                    break;


            }


        }


    }

    /**
     * Runs initimg off the main thread and returns 1 when any group exists, else 0; onPostExecute
     * posts that value as msg.what.
     */
    class GalleryTask extends AsyncTask<Object, Object, Integer> {

        @Override
        protected Integer doInBackground(Object... params) {
            int ret = 0;
            initimg();
            if (folders.size() > 0)
                ret = 1;
            return ret;
        }

        @Override
        protected void onCancelled() {
            cancel(true);
        }

        @Override
        protected void onPostExecute(Integer result) {
            Message msg = new Message();
            msg.what = result;
            // The result is applied in the handler, which first checks that the fragment still has
            // an activity.
            handler.sendMessage(msg);
        }
    }

    /**
     * Grid adapter over one group's list; it reads selBooleans by position, so that list must be
     * the same size as lists.
     */
    private class MyAdapter extends BaseAdapter {
        Context context;
        List<LocalFile> lists;
        LayoutInflater inflater;

        public MyAdapter(Context context, List<LocalFile> lists) {
            this.context = context;
            this.lists = lists;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return lists.size();
        }

        @Override
        public Object getItem(int position) {
            return lists.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        //ListView性能优化1公用convertView
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyAdapter.ViewHolder holder = null;
            // Cells are inflated once and reused through the ViewHolder tag, and every bind resets
            // size, image and check mark so a reused cell keeps nothing from its last position.
            if (convertView == null) {
                //加载布局
                convertView = inflater.inflate(R.layout.picgv_item, null);

                holder = new ViewHolder();
                //得到控件
                holder.setIv((ImageView) convertView.findViewById(R.id.iv));
                holder.setSelect_iv((ImageView) convertView.findViewById(R.id.select_iv));
                //将viewHolder存入convertView
                convertView.setTag(holder);
            } else {
                //取数据
                holder = (MyAdapter.ViewHolder) convertView.getTag();
            }

            //设置控件的图片及显示状态
            ViewGroup.LayoutParams cellParams = holder.getIv().getLayoutParams();
            // Four columns with three 3dp gaps: if dip2px gives 9 and width is 1080, each side is
            // (1080 - 27) / 4 = 263 pixels.
            cellParams.width = (width - Methodstatic.dip2px(context, 3) * 3) / 4;
            cellParams.height = (width - Methodstatic.dip2px(context, 3) * 3) / 4;
            holder.iv.setLayoutParams(cellParams);
            imageLoader.displayImage(lists.get(position).getThumbnailUri(), holder.getIv(), options);
            if (selBooleans.get(position))
                holder.select_iv.setVisibility(View.VISIBLE);
            else
                holder.select_iv.setVisibility(View.GONE);
            return convertView;
        }

        public class ViewHolder {
            ImageView iv;
            ImageView select_iv;

            public ImageView getIv() {
                return iv;
            }

            public void setIv(ImageView iv) {
                this.iv = iv;
            }

            public ImageView getSelect_iv() {
                return select_iv;
            }

            public void setSelect_iv(ImageView select_iv) {
                this.select_iv = select_iv;
            }
        }
    }
}
