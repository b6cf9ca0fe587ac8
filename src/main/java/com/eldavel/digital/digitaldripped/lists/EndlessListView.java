/*
 * ListView that asks for more data when the user scrolls to the end, showing an optional loading
 * footer meanwhile. onScroll calls LoadDataListener.loadData once the last row is visible and sets
 * isLoading so the request fires once per page. addNewData ends the loading state and appends the
 * page to the adapter given to setEndlessAdapter, or marks the end of data when the page is empty.
 * setEndlessAdapter resets both flags for a fresh list.
 */
package com.eldavel.digital.digitaldripped.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.eldavel.digital.digitaldripped.model.Song;

import java.util.List;

public class EndlessListView extends ListView implements AbsListView.OnScrollListener {

    private View loadingView;
    private ArrayAdapter adapter;
    private LoadDataListener loadDataListener;
    /**
     * True from the load request until addNewData or setEndlessAdapter, blocking repeat requests
     * while the user keeps scrolling.
     */
    private boolean isLoading = false;
    /**
     * Goes false on the first null or empty page and then stops all further loading until a new
     * adapter is set.
     */
    private boolean hasMoreData = true;

    public EndlessListView(Context context) {
        super(context);
    }

    public EndlessListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EndlessListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLoadDataListener(LoadDataListener loadDataListener) {
        this.loadDataListener = loadDataListener;
    }

    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
    }

    public void setEndlessAdapter(ArrayAdapter adapter) {
        this.adapter = adapter;
        hasMoreData = true;
        stopLoading();
    }

    // The loading footer wraps the adapter: callers get their own adapter back
    @Override
    public ListAdapter getAdapter() {
        // Adding a footer makes ListView wrap its adapter in a HeaderViewListAdapter, which would
        // break callers that cast the result to their own adapter type.
        ListAdapter listAdapter = super.getAdapter();
        if (listAdapter instanceof HeaderViewListAdapter) {
            return ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
        }
        return listAdapter;
    }

    public void addNewData(List<Song> data) {
        stopLoading();

        if (data == null || data.size() == 0) {
            hasMoreData = false;
        } else if (adapter != null) {
            adapter.addAll(data);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (isLoading || !hasMoreData || adapter == null || loadDataListener == null || totalItemCount == 0) {
            return;
        }

        // Fires when the last row is on screen: first visible 10 plus 6 visible reaches a total of
        // 16 and triggers a load, while first visible 9 plus 6 does not.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            isLoading = true;
            if (loadingView != null) {
                // Passing false keeps the loading footer from being selectable as a list item.
                addFooterView(loadingView, null, false);
            }
            loadDataListener.loadData();
        }
    }

    private void stopLoading() {
        isLoading = false;
        if (loadingView != null) {
            removeFooterView(loadingView);
        }
    }
}
