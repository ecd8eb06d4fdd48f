// Stand-in for the azoft carousel layout manager (not served): brings the nearest item to the centre when a carousel stops scrolling.
package com.azoft.carousellayoutmanager;

import androidx.recyclerview.widget.RecyclerView;

public class CenterScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager instanceof CarouselLayoutManager) {
            int dx = ((CarouselLayoutManager) layoutManager).offsetToCenter();
            // At an end of the list a rounding pixel can be left that no scroll can take.
            if (dx != 0 && recyclerView.canScrollHorizontally(dx)) {
                recyclerView.smoothScrollBy(dx, 0);
            }
        }
    }
}
