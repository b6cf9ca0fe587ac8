/*
 * Lists the latest tracks with a day header shown above the first track of each day. Rows are
 * bound through SongViewHolder and recycled with it. After binding, getView compares a song's date
 * header id with that of the song just before it to decide whether the header is shown.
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

public class LatestTracksListAdapter extends ArrayAdapter {

    private final LayoutInflater mInflater;
    private List<Song> items = new ArrayList<>();

    public LatestTracksListAdapter(Context context, List<Song> objects) {
        super(context, R.layout.latest_tracks_list_view_item, objects);
        this.items = objects;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SongViewHolder holder;
        Song song = (Song) getItem(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.latest_tracks_list_view_item, parent, false);
            holder = new SongViewHolder();
            holder.updateView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SongViewHolder) convertView.getTag();
        }
        holder.setSong(song, getContext());

        // A day header above the first song of each day
        TextView dayHeader = (TextView) convertView.findViewById(R.id.dayHeaderTextView);
        if (dayHeader != null && song != null) {
            long headerId = Tools.getDateHeaderId(song.getLiveTime());
            Song previous = position > 0 ? (Song) getItem(position - 1) : null;
            // Headers compare with the previous list position, not the previously drawn row, so
            // scroll order doesn't matter: songs at positions 0 and 1 from the same day show a
            // header at 0 only, and a next-day song at 2 shows its own.
            if (previous == null || Tools.getDateHeaderId(previous.getLiveTime()) != headerId) {
                dayHeader.setText(Tools.getDateHeader(song.getLiveTime()));
                dayHeader.setVisibility(View.VISIBLE);
            } else {
                // Hiding must be explicit because a recycled row may still show the header from
                // its earlier song.
                dayHeader.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Returns the list given to the constructor.
     */
    public List<Song> getItems() {
        return items;
    }
}
