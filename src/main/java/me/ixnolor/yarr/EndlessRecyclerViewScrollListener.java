package me.ixnolor.yarr;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore once when the list is scrolled to within a few rows of its end, and again only
 * after the list has grown or resetState was called.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager mLayoutManager;
    private int mCurrentPage = 0;
    private int mPreviousTotalItemCount = 0;
    private boolean mLoading = true;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = mLayoutManager.getItemCount();
        int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();

        // A shorter list than before means it was reloaded from the top.
        if (totalItemCount < mPreviousTotalItemCount) {
            resetState();
        }

        if (mLoading && totalItemCount > mPreviousTotalItemCount) {
            mLoading = false;
            mPreviousTotalItemCount = totalItemCount;
        }

        if (!mLoading && lastVisibleItemPosition + VISIBLE_THRESHOLD > totalItemCount) {
            mCurrentPage++;
            mLoading = true;
            onLoadMore(mCurrentPage, totalItemCount, view);
        }
    }

    public void resetState() {
        mCurrentPage = 0;
        mPreviousTotalItemCount = 0;
        mLoading = true;
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
