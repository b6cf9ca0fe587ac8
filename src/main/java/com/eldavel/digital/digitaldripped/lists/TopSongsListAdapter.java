/*
 * Feeds a top-songs list shown with sticky date headers. The constructor numbers each song by
 * writing its 1-based rank into the song's tag, and SongViewHolder later shows that tag as the row
 * number. Rows reuse a SongViewHolder kept in the recycled view's tag, and header views reuse a
 * HeaderViewHolder the same way. Header text and header id both come from the song's live time.
 */
package com.eldavel.digital.digitaldripped.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eldavel.digital.digitaldripped.R;
import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TopSongsListAdapter extends ArrayAdapter implements StickyListHeadersAdapter {

    private final LayoutInflater mInflater;
    private List<Song> items = new ArrayList<>();

    public TopSongsListAdapter(Context context, List<Song> objects) {
        super(context, R.layout.top_songs_list_view_item, objects);
        // The caller's list is kept by reference, not copied. Ranks are written once here and are
        // not renumbered later.
        this.items = objects;
        // For three songs, the tags become 1, 2 and 3.
        for (int i = 0; i < this.items.size(); i++) {
            this.items.get(i).setTag(i + 1);
        }
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SongViewHolder holder;
        Song song = (Song) getItem(position);
        // A new row is inflated and its widgets are looked up only once; recycled rows reuse the
        // holder stored in their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.top_songs_list_view_item, null);
            holder = new SongViewHolder();
            holder.updateView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SongViewHolder) convertView.getTag();
        }
        holder.setSong(song, getContext());
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.sticky_header_item, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.popularTextView);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        Song song = (Song) getItem(position);
        long liveDate = song.getLiveTime();
        String dateHeader = Tools.getDateHeader(liveDate);
        holder.text.setText(dateHeader);
        return convertView;
    }

    /**
     * Consecutive rows that return the same id are grouped under one sticky header, so this id has
     * to agree with the text getHeaderView builds from the same live time.
     */
    @Override
    public long getHeaderId(int position) {
        Song song = (Song) getItem(position);
        long liveDate = song.getLiveTime();
        return Tools.getDateHeaderId(liveDate);
    }

    public List<Song> getItems() {
        return items;
    }
}
