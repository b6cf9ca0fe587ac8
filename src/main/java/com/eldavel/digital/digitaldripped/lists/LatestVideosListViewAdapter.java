/*
 * Adapter that shows video rows through SongViewHolder in video mode and can force every row to
 * one height. Holders are created and tagged once per inflated row and reused with recycled rows.
 */
package com.eldavel.digital.digitaldripped.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.eldavel.digital.digitaldripped.R;
import com.eldavel.digital.digitaldripped.model.Song;

import java.util.ArrayList;
import java.util.List;

public class LatestVideosListViewAdapter extends ArrayAdapter {

    private final LayoutInflater mInflater;
    private List<Song> items = new ArrayList<>();
    private int itemHeight = -1;

    public LatestVideosListViewAdapter(Context context, List<Song> objects) {
        super(context, R.layout.latest_videos_list_view_item, objects);
        this.items = objects;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SongViewHolder holder;
        Song song = (Song) getItem(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.latest_videos_list_view_item, parent, false);
            holder = new SongViewHolder();
            // Set only on new holders; recycled rows keep their holder, and its video mode, from
            // the tag.
            holder.setIsVideoView(true);
            holder.updateView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SongViewHolder) convertView.getTag();
        }
        // setItemHeight does not notify the list, so rows already shown keep their height until
        // they are bound again; rows without layout params are left unchanged.
        if (itemHeight > 0 && convertView.getLayoutParams() != null) {
            convertView.getLayoutParams().height = itemHeight;
        }
        holder.setSong(song, getContext());
        return convertView;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public List<Song> getItems() {
        return items;
    }
}
