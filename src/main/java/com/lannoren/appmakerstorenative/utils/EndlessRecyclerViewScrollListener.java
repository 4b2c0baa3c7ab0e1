package com.lannoren.appmakerstorenative.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/** Asks for the next page when the list is scrolled near its end, while the server has more pages. */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    public static final int STARTING_PAGE_INDEX = 1;
    private static final int VISIBLE_THRESHOLD = 5;

    private RecyclerView.LayoutManager layoutManager;
    private int currentPage;
    private int totalPagesCount;
    private boolean loading;

    public EndlessRecyclerViewScrollListener() {
        init();
    }

    public abstract void onLoadMore(int page, int totalItemsCount);

    public RecyclerView.LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /** Starts over at the first page, which the caller loads itself. */
    public void init() {
        currentPage = STARTING_PAGE_INDEX;
        totalPagesCount = STARTING_PAGE_INDEX;
        loading = true;
    }

    /** A page arrived: the next may be asked for. */
    public void setTotalPagesCount(int totalPagesCount) {
        this.totalPagesCount = totalPagesCount;
        loading = false;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        if (!(layoutManager instanceof LinearLayoutManager) || loading || currentPage >= totalPagesCount) {
            return;
        }
        int total = layoutManager.getItemCount();
        if (((LinearLayoutManager) layoutManager).findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total) {
            loading = true;
            onLoadMore(++currentPage, total);
        }
    }
}
