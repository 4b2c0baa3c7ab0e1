package com.lannoren.appmakerstorenative.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its end, up to the total of pages. Rows
 * that are not data (headers) are left out of the count; a list that shrank starts over at page 1.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    public static final int STARTING_PAGE_INDEX = 1;
    private static final int VISIBLE_THRESHOLD = 2;
    private RecyclerView.LayoutManager layoutManager;
    private int headersCount;
    private int totalPagesCount;
    private int currentPage = 1;
    private int previousCount;
    private boolean loading;

    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        // Only linear layouts are paged. Any other layout never loads more.
        if (!(layoutManager instanceof LinearLayoutManager)) return;
        int total = layoutManager.getItemCount();
        // Header rows are left out, so 2 headers and 22 rows give a count of 20.
        int count = total - headersCount;
        // A shrunken list means it was reloaded, so paging restarts at page 1.
        if (count < previousCount) {
            currentPage = 1;
            previousCount = count;
            loading = false;
        }
        // New rows arrived, so the pending page has loaded.
        if (loading && count > previousCount) {
            loading = false;
            previousCount = count;
        }
        int last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        // With 20 rows in total, a load starts once row 18 is visible. Only one page loads at a
        // time, and never beyond totalPagesCount.
        if (!loading && currentPage < totalPagesCount && last + VISIBLE_THRESHOLD >= total) {
            currentPage++;
            loading = true;
            previousCount = count;
            // The total passed on includes header rows.
            onLoadMore(currentPage, total);
        }
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public int getHeadersCount() {
        return headersCount;
    }

    public void setHeadersCount(int headersCount) {
        this.headersCount = headersCount;
    }

    /** Starts over at the first page, which the caller loads itself. */
    public void init() {
        currentPage = STARTING_PAGE_INDEX;
        previousCount = 0;
        loading = false;
    }

    public void setTotalPagesCount(int totalPagesCount) {
        this.totalPagesCount = totalPagesCount;
    }
}
