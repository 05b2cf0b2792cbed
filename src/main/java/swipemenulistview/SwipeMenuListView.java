/*
 * dispatchTouchEvent runs a small state machine. DOWN records the start, finds the row under the
 * finger and closes any other open row. MOVE decides once, after the touch slop, between a
 * horizontal swipe that drags the row and a vertical scroll that closes the open one. UP or CANCEL
 * settles the row open or shut. MenuAdapter wraps every caller row in a SwipeMenuLayout. open and
 * close keep mOpenView at the single open row. Rows move by translation only, so their layout
 * bounds never change while swiping.
 */
package swipemenulistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * A ListView whose rows each carry a menu, built by the SwipeMenuCreator, that a left swipe
 * reveals at the row's right. A tap on a menu item reports the row position and the item index;
 * unless the listener returns true the row then closes. One row is open at a time; a tap elsewhere
 * or a vertical scroll closes it. Without a swipe, touches reach the row content as usual.
 */
public class SwipeMenuListView extends ListView {
    /**
     * Gesture direction of the current touch: undecided, horizontal swipe or vertical scroll. It
     * is reset on each DOWN and fixed once it leaves STATE_NONE.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_X = 1;
    private static final int STATE_Y = 2;

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    /**
     * Distance in px the finger must travel before a move counts as a swipe or a scroll.
     */
    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mState;
    /**
     * The row under the finger, and its offset when the touch began.
     */
    private SwipeMenuLayout mTouchView;
    private int mStartOffset;
    /**
     * The row shown open, or null.
     */
    private SwipeMenuLayout mOpenView;
    /**
     * Set when a touch begins while a row is open, outside its menu: that touch only closes or
     * drags, and clicks nothing.
     */
    private boolean mSuppressClick;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.mOnMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The list holds the MenuAdapter; the caller's adapter stays reachable through
        // getWrappedAdapter.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mState = STATE_NONE;
                mSuppressClick = false;
                // Off the rows pointToPosition gives -1, so the index is out of range and
                // getChildAt returns null. Views that are not SwipeMenuLayout, such as headers,
                // also leave mTouchView null.
                View child = getChildAt(pointToPosition((int) x, (int) y) - getFirstVisiblePosition());
                mTouchView = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
                if (mTouchView != null) {
                    // Ending an animation jumps the row to its target offset, so mStartOffset
                    // below reads a settled value.
                    mTouchView.endAnimation();
                }
                if (mOpenView != null) {
                    // The menu covers the rightmost getMenuWidth px of the open row. For example,
                    // in a row whose right edge is at 1080 with a 300 px menu, x of 780 or more is
                    // in the menu.
                    boolean inMenu = mTouchView == mOpenView
                            && x >= mOpenView.getRight() - mOpenView.getMenuWidth();
                    if (!inMenu) {
                        mSuppressClick = true;
                        // A touch on the open row's own content leaves it open for now, so it can
                        // still be dragged shut; a plain tap closes it on UP.
                        if (mTouchView != mOpenView) {
                            close(mOpenView);
                        }
                    }
                }
                mStartOffset = mTouchView != null ? mTouchView.getOffset() : 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - mDownX;
                float dy = y - mDownY;
                if (mState == STATE_NONE) {
                    // Horizontal wins only over a row, past the slop, and when it beats the
                    // vertical distance. For example, slop 16, dx -40 and dy 10 start a swipe.
                    if (mTouchView != null && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                        mState = STATE_X;
                        // Stops a scrolling parent from taking over the rest of the swipe.
                        if (getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        // The row and the list drop the press, so the swipe clicks nothing.
                        cancelSuper(ev);
                    } else if (Math.abs(dy) > mTouchSlop) {
                        mState = STATE_Y;
                        if (mOpenView != null) {
                            close(mOpenView);
                        }
                    }
                }
                if (mState == STATE_X) {
                    // Moving left makes dx negative and the offset larger. For example, start 0
                    // and dx -120 give 120, then it is clamped to 0..menu width.
                    int offset = (int) (mStartOffset - dx);
                    mTouchView.setOffset(Math.max(0, Math.min(mTouchView.getMenuWidth(), offset)));
                    // Consuming the move keeps the ListView from scrolling during a swipe.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mState == STATE_X) {
                    // Past half the menu width the row snaps open, otherwise shut.
                    if (mTouchView.getOffset() > mTouchView.getMenuWidth() / 2) {
                        open(mTouchView);
                    } else {
                        close(mTouchView);
                    }
                    // The ListView already received a CANCEL when the swipe began, so it does not
                    // need this UP.
                    return true;
                }
                // For a touch that began outside the open menu, a vertical scroll passes through
                // normally. Otherwise the touch is cancelled, so no row click fires.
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
        // A copy of the current event with its action set to CANCEL; recycled after use because
        // obtain takes it from a pool.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    private void open(SwipeMenuLayout row) {
        // Keeps the one-open-row rule whenever a row is opened.
        if (mOpenView != null && mOpenView != row) {
            close(mOpenView);
        }
        mOpenView = row;
        row.smoothOffset(row.getMenuWidth());
    }

    private void close(SwipeMenuLayout row) {
        // mOpenView is cleared at once, before the animation ends, so a new touch already finds no
        // open row.
        if (row == mOpenView) {
            mOpenView = null;
        }
        row.smoothOffset(0);
    }

    public interface OnMenuItemClickListener {
        /**
         * @return false closes the menu; true keeps it open
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Wraps each row of the caller's adapter in a SwipeMenuLayout; everything else is the
     * caller's adapter's.
     */
    private class MenuAdapter implements WrapperListAdapter {
        private ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            this.mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout layout;
            // Only layouts this adapter built are reused. A reused layout keeps the menu it was
            // built with, because the creator is not called again for the new position.
            if (convertView instanceof SwipeMenuLayout) {
                layout = (SwipeMenuLayout) convertView;
                // A reused row shows another item, so it starts shut.
                if (layout == mOpenView) {
                    mOpenView = null;
                }
                layout.endAnimation();
                layout.setOffset(0);
                // The caller's adapter recycles the inner content view; if it returns a different
                // view, that one replaces the old content.
                View content = mAdapter.getView(position, layout.getContentView(), parent);
                if (content != layout.getContentView()) {
                    layout.setContentView(content);
                }
            } else {
                View content = mAdapter.getView(position, null, parent);
                SwipeMenu menu = new SwipeMenu(getContext());
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                layout = new SwipeMenuLayout(getContext(), content, menu);
            }
            // The position is refreshed on every bind, so menu clicks report the item the row
            // shows now.
            layout.setPosition(position);
            return layout;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go straight to the caller's adapter, so its notifyDataSetChanged refreshes
            // this list.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }
    }

    /**
     * One row: the caller's content view, with the menu laid out just beyond its right edge.
     * Both shift left by the offset, so an offset of the menu width shows the whole menu.
     */
    private class SwipeMenuLayout extends ViewGroup {
        private View mContentView;
        private LinearLayout mMenuView;
        private int mPosition;
        /**
         * Current shift to the left in px: 0 when shut, the menu width when fully open.
         */
        private int mOffset;
        private ValueAnimator mAnimator;

        SwipeMenuLayout(Context context, View contentView, final SwipeMenu menu) {
            super(context);
            mMenuView = new LinearLayout(context);
            mMenuView.setOrientation(LinearLayout.HORIZONTAL);
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                TextView itemView = new TextView(context);
                itemView.setGravity(Gravity.CENTER);
                itemView.setBackground(item.getBackground());
                itemView.setText(item.getTitle());
                if (item.getTitleSize() > 0) {
                    itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                }
                itemView.setTextColor(item.getTitleColor());
                final int index = i;
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean keepOpen = mOnMenuItemClickListener != null
                                && mOnMenuItemClickListener.onMenuItemClick(mPosition, menu, index);
                        if (!keepOpen) {
                            close(SwipeMenuLayout.this);
                        }
                    }
                });
                // Each button is exactly its item's width and fills the row's height.
                mMenuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(),
                        LayoutParams.MATCH_PARENT));
            }
            setContentView(contentView);
            addView(mMenuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }

        View getContentView() {
            return mContentView;
        }

        void setContentView(View contentView) {
            if (mContentView != null) {
                removeView(mContentView);
            }
            mContentView = contentView;
            // Content without layout params fills the row's width and wraps its height.
            LayoutParams params = contentView.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
            // Index 0 keeps the content ahead of the menu among the children, also when the
            // content is swapped.
            addView(contentView, 0, params);
            // A new content view takes the current offset so it stays aligned with the menu.
            contentView.setTranslationX(-mOffset);
        }

        void setPosition(int position) {
            mPosition = position;
        }

        int getMenuWidth() {
            // Valid only after a measure pass; before one it is 0, and the drag clamp and the
            // half-width snap then use 0.
            return mMenuView.getMeasuredWidth();
        }

        int getOffset() {
            return mOffset;
        }

        void setOffset(int offset) {
            mOffset = offset;
            // Translation moves both drawing and touch areas without a new layout pass.
            mContentView.setTranslationX(-offset);
            mMenuView.setTranslationX(-offset);
        }

        void smoothOffset(int to) {
            endAnimation();
            // Animates from wherever the row is now. For example, going from 120 to 300 over 200
            // ms calls setOffset on each frame.
            mAnimator = ValueAnimator.ofInt(mOffset, to);
            mAnimator.setDuration(200);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setOffset((Integer) animation.getAnimatedValue());
                }
            });
            mAnimator.start();
        }

        void endAnimation() {
            if (mAnimator != null) {
                // end() jumps to the final value, so an interrupted animation leaves the row at
                // its target rather than midway.
                mAnimator.end();
                mAnimator = null;
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The content sets the row's height. The menu is then measured at exactly that height
            // with unlimited width, so its width is the sum of its buttons.
            measureChild(mContentView, widthMeasureSpec, heightMeasureSpec);
            int width = resolveSize(mContentView.getMeasuredWidth(), widthMeasureSpec);
            int height = mContentView.getMeasuredHeight();
            mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            mContentView.layout(0, 0, width, mContentView.getMeasuredHeight());
            // The menu starts at the row's right edge, outside its bounds until the offset shifts
            // it in.
            mMenuView.layout(width, 0, width + mMenuView.getMeasuredWidth(), height);
        }
    }
}
