/*
 * Lists a mixtape's songs, numbering them and marking the one that is playing. The constructor
 * tags each song that has an id with its 1-based position, and appends a blank Song when the dummy
 * flag is set. addDummyItem and removeDummyItem toggle that flag and the blank entry at the end of
 * the list, and the blank row is drawn invisible. updateSoundWaveAnimation records the playing
 * song and state and redraws, so each row's holder can show them.
 */
package com.eldavel.digital.digitaldripped.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.eldavel.digital.digitaldripped.R;
import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class MixtapeDetailsListAdapter extends ArrayAdapter {

    private final LayoutInflater mInflater;
    private List<Song> items = new ArrayList<>();
    private Song playingSong;
    private boolean isPlaying;
    /**
     * Static, so the flag outlives any single adapter: a new adapter built while it is set gets
     * the blank entry in its constructor.
     */
    private static boolean hasDummyItem = false;

    public MixtapeDetailsListAdapter(Context context, List<Song> objects) {
        super(context, R.layout.mixtape_details_list_view_item, objects);
        this.items = objects;

        for (int i = 0; i < this.items.size(); i++) {
            if (!Tools.isNullOrEmpty(this.items.get(i).getSongId())) {
                // Tags follow list position, so a song without an id leaves a gap: songs with ids
                // at indexes 0 and 2 and none at 1 get tags 1 and 3.
                this.items.get(i).setTag(i + 1);
            }
        }

        if (hasDummyItem && !Tools.isLastItemDummy(items)) {
            items.add(new Song());
        }

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SongViewHolder holder;
        Song song = (Song) getItem(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.mixtape_details_list_view_item, parent, false);
            holder = new SongViewHolder();
            holder.updateView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SongViewHolder) convertView.getTag();
        }
        holder.setSongInMixtapeDetails(song, playingSong, isPlaying);

        // The dummy item only keeps the last track clear of the player bar
        convertView.setVisibility(song == null || Tools.isNullOrEmpty(song.getSongId()) ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }

    public void updateSoundWaveAnimation(Song playingSong, boolean mIsPlaying) {
        // A null song keeps the previously playing one, so an update can change only isPlaying.
        if (playingSong != null) {
            this.playingSong = playingSong;
        }
        isPlaying = mIsPlaying;
        notifyDataSetChanged();
    }

    public void addDummyItem() {
        if (!hasDummyItem) {
            hasDummyItem = true;

            // The last-item check stops a second blank entry being added when one is already at
            // the end.
            if (!Tools.isLastItemDummy(items)) {
                items.add(new Song());
            }

            notifyDataSetChanged();
        }
    }

    public void removeDummyItem() {
        if (hasDummyItem) {
            hasDummyItem = false;

            // Removal only happens when the last item is blank, so calling this on a list without
            // a trailing blank entry leaves the songs untouched.
            if (Tools.isLastItemDummy(items)) {
                Tools.removeDummyItem(items);
            }

            notifyDataSetChanged();
        }
    }
}
