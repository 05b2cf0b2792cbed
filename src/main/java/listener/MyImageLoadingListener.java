package listener;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Fades a list cell's image in the first time its uri is shown. The cell's ImageView is
 * recycled, so the view is touched only while it still shows this listener's uri.
 */
public class MyImageLoadingListener extends SimpleImageLoadingListener {

    /** Uris already shown once; they appear without the fade afterwards. */
    private static final Set<String> displayedImages = Collections
            .synchronizedSet(new HashSet<String>());

    private final String uri;
    private final ImageView imageView;

    public MyImageLoadingListener(String uri, ImageView view) {
        this.uri = uri;
        this.imageView = view;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (loadedImage == null || view != imageView || !uri.equals(imageUri)) {
            return;
        }
        if (displayedImages.add(imageUri)) {
            FadeInBitmapDisplayer.animate(imageView, 500);
        }
    }
}
