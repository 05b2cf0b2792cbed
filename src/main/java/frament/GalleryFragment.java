package frament;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.lx.triptogether.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import utils.Methodstatic;

/**
 * Base of GalleryActivity's fragments: one layout with a preview image, a video view, a grid and a
 * progress bar, plus the "url" and "width" arguments the subclasses' newInstance store. All of it
 * is set up before the subclasses' onStart uses it.
 */
public class GalleryFragment extends Fragment {
    private static final String ARG_URL = "url";
    private static final String ARG_WIDTH = "width";

    protected VideoView videoView;
    protected GridView gridView;
    protected ImageView imageView;
    protected ProgressBar gallery_progressbar;
    protected ImageLoader imageLoader;
    protected DisplayImageOptions options;
    // The file or content uri to show; may be empty.
    protected String url;
    // Width in px of the preview and of the grid's rows.
    protected int width;

    public GalleryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString(ARG_URL);
            width = getArguments().getInt(ARG_WIDTH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        videoView = (VideoView) view.findViewById(R.id.gallery_videoview);
        gridView = (GridView) view.findViewById(R.id.gallery_gridview);
        imageView = (ImageView) view.findViewById(R.id.gallery_imageview);
        gallery_progressbar = (ProgressBar) view.findViewById(R.id.gallery_progressbar);
        imageLoader = Methodstatic.getImageLoader();
        options = Methodstatic.getOptions(0);
        return view;
    }
}
