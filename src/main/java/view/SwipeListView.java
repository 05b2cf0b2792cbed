package view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows slide left to show a right-hand area (delete / recall). Each row lays that
 * area out just beyond its right edge, getRightViewWidth() px wide; a horizontal drag scrolls the
 * row by at most that width, and on release it snaps open or shut. One row is open at a time; a
 * tap or a vertical scroll closes it. Without a swipe, touches reach the rows and the item click
 * listener as usual.
 */
public class SwipeListView extends ListView {
    private static final int STATE_NONE = 0;
    private static final int STATE_X = 1;
    private static final int STATE_Y = 2;

    /**
     * 右侧区域宽度 (px)
     */
    private int mRightViewWidth;
    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mState;
    /**
     * The row under the finger, and its scroll when the touch began.
     */
    private View mTouchView;
    private int mStartScroll;
    /**
     * The row shown open, or null.
     */
    private View mOpenView;
    /**
     * Set when a touch begins while a row is open, outside its right area: that touch only
     * closes or drags, and clicks nothing.
     */
    private boolean mSuppressClick;
    private ValueAnimator mAnimator;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRightViewWidth = (int) (80 * context.getResources().getDisplayMetrics().density + 0.5f);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public int getRightViewWidth() {
        return mRightViewWidth;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null) {
            // Rows are reused for other items when the data changes, so none may stay open.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    closeNow();
                }

                @Override
                public void onInvalidated() {
                    closeNow();
                }
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mAnimator != null) {
                    mAnimator.end();
                }
                mDownX = x;
                mDownY = y;
                mState = STATE_NONE;
                mSuppressClick = false;
                mTouchView = getChildAt(pointToPosition((int) x, (int) y) - getFirstVisiblePosition());
                if (mOpenView != null) {
                    boolean inRightView = mTouchView == mOpenView
                            && x >= mOpenView.getRight() - mRightViewWidth;
                    if (!inRightView) {
                        mSuppressClick = true;
                        if (mTouchView != mOpenView) {
                            close(mOpenView);
                        }
                    }
                }
                mStartScroll = mTouchView != null ? mTouchView.getScrollX() : 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - mDownX;
                float dy = y - mDownY;
                if (mState == STATE_NONE) {
                    if (mTouchView != null && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                        mState = STATE_X;
                        if (getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        // The rows and the list drop the press, so the swipe clicks nothing.
                        cancelSuper(ev);
                    } else if (Math.abs(dy) > mTouchSlop) {
                        mState = STATE_Y;
                        if (mOpenView != null) {
                            close(mOpenView);
                        }
                    }
                }
                if (mState == STATE_X) {
                    int scroll = (int) (mStartScroll - dx);
                    mTouchView.scrollTo(Math.max(0, Math.min(mRightViewWidth, scroll)), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mState == STATE_X) {
                    // Past half the width the row snaps open, otherwise shut.
                    if (mTouchView.getScrollX() > mRightViewWidth / 2) {
                        open(mTouchView);
                    } else {
                        close(mTouchView);
                    }
                    return true;
                }
                if (mSuppressClick && mState != STATE_Y) {
                    // A tap on the open row's content closes it.
                    if (mOpenView != null && mTouchView == mOpenView) {
                        close(mOpenView);
                    }
                    cancelSuper(ev);
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void cancelSuper(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    private void open(View row) {
        if (mOpenView != null && mOpenView != row) {
            close(mOpenView);
        }
        mOpenView = row;
        smoothScrollRow(row, mRightViewWidth);
    }

    private void close(View row) {
        if (row == mOpenView) {
            mOpenView = null;
        }
        smoothScrollRow(row, 0);
    }

    private void closeNow() {
        if (mAnimator != null) {
            mAnimator.end();
        }
        if (mOpenView != null) {
            mOpenView.scrollTo(0, 0);
            mOpenView = null;
        }
    }

    private void smoothScrollRow(final View row, int to) {
        if (mAnimator != null) {
            mAnimator.end();
        }
        mAnimator = ValueAnimator.ofInt(row.getScrollX(), to);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                row.scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        mAnimator.start();
    }
}
