/*
 * Caches a row's child views by id in a SparseArray, so each id costs one findViewById per row;
 * the typed getters cast whatever the shared lookup returns.
 */
package adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one row of a QuickAdapter, each looked up once by id.
 */
public class AutoViewHolder {
    private View convertView;
    private SparseArray<View> views = new SparseArray<View>();

    public AutoViewHolder(View convertView) {
        this.convertView = convertView;
    }

    public ImageView getImageView(int id) {
        // Throws ClassCastException when the id belongs to a view that is not an ImageView.
        return (ImageView) getView(id);
    }

    public TextView getTextView(int id) {
        return (TextView) getView(id);
    }

    private View getView(int id) {
        View view = views.get(id);
        // A missing id caches null, which reads back as null, so it is searched again on every
        // call.
        if (view == null) {
            view = convertView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }
}
