/*
 * Shows the entries of a note as rows of content text, note time, and an optional picture. The
 * picture area is shown only when mediaUrl is non-empty. For an mp4 the picture comes from
 * coverPic; otherwise the media itself is displayed. Local paths containing "storage" are loaded
 * as files, and other paths are loaded from the server base path. getItem and getItemId return
 * fixed placeholders, so callers cannot look rows up through them.
 */
package adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bean.RecordItem;

import com.lx.triptogether.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashSet;
import java.util.List;

import utils.Methodstatic;

public class WriteNoteListAdapter extends BaseAdapter {
    private List<RecordItem> list;
    private Context context;
    private ImageLoader loader;
    private DisplayImageOptions options;
    private LayoutInflater inflater;
    HashSet<String> key;

    public WriteNoteListAdapter(Context context, List<RecordItem> list) {
        this.context = context;
        this.list = list;
        loader = Methodstatic.getImageLoader();
        options = Methodstatic.getOptions(0);
        inflater = LayoutInflater.from(context);
        // Takes the loader's memory cache key collection at construction and casts it to HashSet.
        key = (HashSet<String>) loader.getMemoryCache().keys();
    }

    @Override
    public int getCount() {
        // A null list shows no rows instead of failing.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.lv_notes_item, null);
            holder.iv = (ImageView) view.findViewById(R.id.view);
            holder.content_tv = (TextView) view.findViewById(R.id.content_tv);
            holder.pic_layout = (RelativeLayout) view.findViewById(R.id.pic_layout);
            holder.del_layout = (RelativeLayout) view.findViewById(R.id.del_layout);
            holder.time_tv = (TextView) view.findViewById(R.id.time);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.content_tv.setText(list.get(i).getContent());
        // An empty or null mediaUrl hides the whole picture area for that row.
        if (!TextUtils.isEmpty(list.get(i).getMediaUrl())) {
            holder.pic_layout.setVisibility(View.VISIBLE);
            if (!list.get(i).getMediaUrl().endsWith("mp4")) {
                if (list.get(i).getMediaUrl().contains("storage")) {
                    // Clearing the whole memory cache before a local load makes the file decode
                    // again instead of coming from a cached bitmap under the same path.
                    loader.clearMemoryCache();
                    loader.displayImage("file://" + list.get(i).getMediaUrl(), holder.iv, options);
                } else {
                    loader.displayImage("http://img-host.example/yms/" + list.get(i).getMediaUrl(), holder.iv, options);
                }
            } else {
                // For an mp4 with no cover, nothing is loaded into iv.
                if (!TextUtils.isEmpty(list.get(i).getCoverPic())) {
                    if (list.get(i).getCoverPic().contains("storage")) {
                        loader.clearMemoryCache();
                        loader.displayImage("file://" + list.get(i).getCoverPic(), holder.iv, options);
                    } else {
                        loader.displayImage("http://img-host.example/yms/" + list.get(i).getCoverPic(), holder.iv, options);
                    }
                }
            }
        } else {
            holder.pic_layout.setVisibility(View.GONE);
        }
        holder.time_tv.setText(list.get(i).getNoteTime());
        return view;
    }

    public class ViewHolder {
        RelativeLayout pic_layout, del_layout;
        TextView content_tv, time_tv;
        ImageView iv;
    }
}
