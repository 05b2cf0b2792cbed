/*
 * Shows MerchantEvaluate comments as rows with an author name, content, date and avatar. The type
 * passed in decides the row count: type 0 shows at most the first two comments as a preview, and
 * any other type shows them all. The author name falls back from nickname to user code. The avatar
 * falls back to a bundled icon when no header image is set.
 */
package adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bean.MerchantEvaluate;

import com.lx.triptogether.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import utils.Methodstatic;

public class YjPinglunAdapter extends BaseAdapter {
    LayoutInflater inflater;
    List<MerchantEvaluate> list;
    Context context;
    /**
     * Any value other than 0 makes getCount return the whole list.
     */
    int type = 0;
    ImageLoader loader;
    DisplayImageOptions options;

    public YjPinglunAdapter(Context context, List<MerchantEvaluate> list, int type) {
        this.context = context;
        this.list = list;
        this.type = type;
        inflater = LayoutInflater.from(context);
        loader = Methodstatic.getImageLoader();
        options = Methodstatic.getOptions(47);
    }

    @Override
    public int getCount() {
        if (list == null) {
            return 0;
        } else {
            // With type 0, five comments give 2 rows and one comment gives 1 row.
            if (type == 0) {
                if (list.size() >= 2) {
                    return 2;
                } else {
                    return list.size();
                }
            } else {
                return list.size();
            }
        }
    }

    @Override
    public Object getItem(int position) {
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
            view = inflater.inflate(R.layout.yjpinglun, null);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.content = (TextView) view.findViewById(R.id.content);
            holder.time = (TextView) view.findViewById(R.id.time);
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        MerchantEvaluate evaluate = list.get(i);
        holder.content.setText(evaluate.getContent());
        // Keeps the first ten characters, the "yyyy-MM-dd" part of the time, so createTime must be
        // at least that long.
        holder.time.setText(evaluate.getCreateTime().substring(0, 10));
        // If both nickname and user code are empty, the title is not set on this bind.
        if (!TextUtils.isEmpty(evaluate.getNickName())) {
            holder.title.setText(evaluate.getNickName());
        } else {
            if (!TextUtils.isEmpty(evaluate.getUserCode())) {
                holder.title.setText(evaluate.getUserCode());
            }
        }
        // A header image path is appended to the server base path. Without one, the bundled
        // default icon is shown.
        if (!TextUtils.isEmpty(evaluate.getHeaderImg())) {
            loader.displayImage("http://img-host.example/yms/" + evaluate.getHeaderImg(), holder.icon, options);
        } else {
            holder.icon.setImageResource(R.mipmap.bigusericon);
        }
        return view;
    }

    class ViewHolder {
        TextView title;
        TextView content;
        TextView time;
        ImageView icon;
    }
}
