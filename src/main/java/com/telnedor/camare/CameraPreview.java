package com.telnedor.camare;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Plain surface of WriteActivity's camera screen. RecorderImpl renders the camera to its own
 * SurfaceTexture, so nothing draws here; the view only shows the focus indicator, as it holds no
 * Camera to focus.
 */
public class CameraPreview extends SurfaceView {

    private FocusView focusView;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFocusView(FocusView focusView) {
        this.focusView = focusView;
    }

    /**
     * Shows the focus frame for a moment.
     */
    public void setFocus() {
        if (focusView != null) {
            focusView.startFocus();
            focusView.endFocus(true);
        }
    }
}
