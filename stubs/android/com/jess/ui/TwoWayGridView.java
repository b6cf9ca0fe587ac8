/*
 * Stand-in for the TwoWayGridView library (com.jess.ui), which is not served. Written from its
 * callers (LatestTracksFragment): one horizontal row of the adapter's views, each cell
 * columnWidth x rowHeight; a tap on a cell goes to the item click listener. No recycling.
 */
package com.jess.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {

    private ListAdapter adapter;
    private LinearLayout row;
    private int columnWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int rowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    private DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillRow();
        }
    };

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        fillRow();
    }

    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
        fillRow();
    }

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
        fillRow();
    }

    private void fillRow() {
        row.removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            // Each cell is built anew with no convertView and all cells sit in one row, unlike
            // TwoWayGridView, which reuses scrapped views and lays out a grid.
            final View cell = adapter.getView(i, null, row);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performItemClick(cell, position, adapter.getItemId(position));
                }
            });
            row.addView(cell, new LinearLayout.LayoutParams(columnWidth, rowHeight));
        }
    }
}
