package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter of one row layout: new rows are inflated from it and keep an AutoViewHolder in their
 * tag; subclasses fill each row in bindView.
 */
public abstract class QuickAdapter<T> extends BaseAdapter {
    private int layoutRes;
    private List<T> data = new ArrayList<T>();

    public QuickAdapter(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public abstract void bindView(Context context, AutoViewHolder holder, int position, T item);

    /**
     * Replaces the items and refreshes the list.
     */
    public void setData(List<T> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AutoViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            holder = new AutoViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AutoViewHolder) convertView.getTag();
        }
        bindView(parent.getContext(), holder, position, getItem(position));
        return convertView;
    }
}
