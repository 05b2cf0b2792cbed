package view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog with the given style and layout, its window sized to width × height px.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int width, int height, int layout, int style) {
        super(context, style);
        // The content is set here so callers can look up its views before show().
        setContentView(layout);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width;
        params.height = height;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
    }
}
