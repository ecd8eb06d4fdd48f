// Stand-in for the azoft carousel layout manager (not served): a horizontal list that centres its items and reports the centred one.
package com.azoft.carousellayoutmanager;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The first and last items get a margin so that they too can reach the centre. The centred
 * item is reported to the selection listeners when it changes, after a layout or when a scroll
 * comes to rest.
 */
public class CarouselLayoutManager extends LinearLayoutManager {

    public interface OnCenterItemSelectionListener {
        void onCenterItemChanged(int adapterPosition);
    }

    public interface PostLayoutListener {
        /** itemPositionToCenterDiff: the child's distance from the centre in item widths. */
        void transformChild(View child, float itemPositionToCenterDiff, int orientation);
    }

    /**
     * Stored but never read, so the carousel stops at its first and last items; in the azoft
     * library a circle layout repeats the items endlessly in both directions.
     */
    private final boolean circleLayout;
    private final List<OnCenterItemSelectionListener> selectionListeners = new ArrayList<>();
    private PostLayoutListener postLayoutListener;
    private int centerItemPosition = RecyclerView.NO_POSITION;

    private final RecyclerView.ItemDecoration endMargins = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int count = state.getItemCount();
            if (position < 0 || (position != 0 && position != count - 1)) {
                return;
            }
            int width = view.getLayoutParams().width;
            if (width <= 0) {
                view.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.AT_MOST));
                width = view.getMeasuredWidth();
            }
            int margin = Math.max(0, (parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() - width) / 2);
            if (position == 0) {
                outRect.left = margin;
            }
            if (position == count - 1) {
                outRect.right = margin;
            }
        }
    };

    /**
     * Only horizontal scrolling, centring and end margins are handled here, whatever orientation
     * is passed; the azoft library lays out and centres along either axis.
     */
    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        super(null, orientation, false);
        this.circleLayout = circleLayout;
    }

    public void setPostLayoutListener(PostLayoutListener postLayoutListener) {
        this.postLayoutListener = postLayoutListener;
        requestLayout();
    }

    public void addOnItemSelectionListener(OnCenterItemSelectionListener listener) {
        selectionListeners.add(listener);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        view.addItemDecoration(endMargins);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        view.removeItemDecoration(endMargins);
        super.onDetachedFromWindow(view, recycler);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        transformChildren();
        reportCenterItem();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        transformChildren();
        return scrolled;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            reportCenterItem();
        }
    }

    /** Jumps so that the item sits in the centre. */
    @Override
    public void scrollToPosition(int position) {
        int offset = 0;
        if (position > 0 && getChildCount() > 0) {
            offset = Math.max(0, (getWidth() - getPaddingLeft() - getPaddingRight() - getChildAt(0).getWidth()) / 2);
        }
        scrollToPositionWithOffset(position, offset);
    }

    /** Scrolls smoothly until the item sits in the centre. */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    /** The horizontal distance of the child nearest the centre from the centre (0 without children). */
    int offsetToCenter() {
        View child = centerChild();
        return child == null ? 0 : child.getLeft() + child.getWidth() / 2 - centerX();
    }

    private int centerX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
    }

    private View centerChild() {
        View nearest = null;
        int nearestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs(child.getLeft() + child.getWidth() / 2 - centerX());
            if (distance < nearestDistance) {
                nearest = child;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private void reportCenterItem() {
        View child = centerChild();
        int position = child == null ? RecyclerView.NO_POSITION : getPosition(child);
        if (position == RecyclerView.NO_POSITION || position == centerItemPosition) {
            return;
        }
        centerItemPosition = position;
        for (OnCenterItemSelectionListener listener : selectionListeners) {
            listener.onCenterItemChanged(position);
        }
    }

    private void transformChildren() {
        if (postLayoutListener == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float diff = child.getWidth() == 0 ? 0 : (child.getLeft() + child.getWidth() / 2f - centerX()) / child.getWidth();
            postLayoutListener.transformChild(child, diff, getOrientation());
        }
    }
}
