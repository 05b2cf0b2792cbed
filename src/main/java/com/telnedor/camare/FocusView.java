package com.telnedor.camare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Focus indicator laid over the camera preview: a square frame in the middle, drawn while the
 * camera focuses and hidden when it is idle.
 */
public class FocusView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean focusing = false;

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    /**
     * Shows the frame; called when a focus starts.
     */
    public void startFocus() {
        focusing = true;
        paint.setColor(Color.WHITE);
        invalidate();
    }

    /**
     * Marks the end of a focus (green when it succeeded) and hides the frame shortly after.
     */
    public void endFocus(boolean success) {
        paint.setColor(success ? Color.GREEN : Color.WHITE);
        invalidate();
        removeCallbacks(hide);
        postDelayed(hide, 300);
    }

    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            focusing = false;
            invalidate();
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!focusing) {
            return;
        }
        // A square of a fifth of the shorter side, centred.
        float half = Math.min(getWidth(), getHeight()) / 10f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawRect(cx - half, cy - half, cx + half, cy + half, paint);
    }
}
