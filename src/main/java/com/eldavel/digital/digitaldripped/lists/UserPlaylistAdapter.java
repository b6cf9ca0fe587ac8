/*
 * Backs a user's playlist list in which each song is paired with its playlist item and the playing
 * song shows a waveform. The constructor writes 1-based positions into the playlist items and
 * stores each item in its song's tag. moveToTop and removeFromList reorder the shared list and
 * renumber those positions before refreshing. A per-row options button opens an activity for a
 * result with the row index, and a flag blocks a second launch until the caller resets it. An
 * optional blank song can be appended at the end.
 */
package com.eldavel.digital.digitaldripped.lists;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.eldavel.digital.digitaldripped.MorePlaylistItemOptionsActivity;
import com.eldavel.digital.digitaldripped.R;
import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.model.UserPlaylistItem;
import com.eldavel.digital.digitaldripped.utils.Constants;
import com.eldavel.digital.digitaldripped.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class UserPlaylistAdapter extends ArrayAdapter {

    private List<Song> items = new ArrayList<>();
    private final LayoutInflater mInflater;
    private Activity activity;
    private Song playingSong;
    private boolean isPlaying;
    /**
     * Static, so the blank-item state is shared by every instance and carries over to adapters
     * built later.
     */
    private static boolean hasDummyItem = false;
    /**
     * Set when the options activity is launched; the caller must clear it through
     * setItemOptionsMenuShowing, or no further menus open.
     */
    private boolean itemOptionsMenuShowing = false;

    public UserPlaylistAdapter(Activity context, List<Song> objects, List<UserPlaylistItem> userPlaylistItems) {
        super(context, R.layout.item_user_playlist_view, objects);
        this.items = objects;

        // userPlaylistItems is read at the same index as objects, so it must hold at least as many
        // entries; item i gets position i + 1.
        for (int i = 0; i < this.items.size(); i++) {
            UserPlaylistItem item = userPlaylistItems.get(i);
            item.setPosition(i + 1);
            this.items.get(i).setTag(item);
        }

        // A new adapter re-adds the blank song if one was showing before and the list does not
        // already end with one.
        if(hasDummyItem && !Tools.isLastItemDummy(items)){
            items.add(new Song());
        }

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        activity = context;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null rather than an exception.
        return items != null && position < items.size() ? items.get(position) : null;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SongViewHolder holder;
        Song song = (Song) getItem(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_user_playlist_view, null);
            holder = new SongViewHolder();
            holder.updateView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SongViewHolder) convertView.getTag();
        }
        holder.setSongInMixtapeDetails(song, playingSong, isPlaying);

        View moreItemOptionsViewWrapper = convertView.findViewById(R.id.moreItemOptionsViewWrapper);
        // The listener is set again on every bind, so a recycled row opens the menu for its
        // current position.
        moreItemOptionsViewWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreItemOptionsMenu(position);
            }
        });

        return convertView;
    }

    private void showMoreItemOptionsMenu(int position){
        if(activity != null && itemOptionsMenuShowing == false) {
            itemOptionsMenuShowing = true;
            Intent showMoreOptionsIntent = new Intent(activity, MorePlaylistItemOptionsActivity.class);
            showMoreOptionsIntent.putExtra(Constants.ROW_INDEX, position);
            activity.startActivityForResult(showMoreOptionsIntent, Constants.USER_PLAYLIST_REQUEST);
        }
    }

    public void setItemOptionsMenuShowing(boolean itemOptionsMenuShowing) {
        this.itemOptionsMenuShowing = itemOptionsMenuShowing;
    }

    public List<Song> getItems() {
        return items;
    }

    public void updateSoundWaveAnimation(Song playingSong, boolean mIsPlaying) {
        // A null song keeps the previously stored playing song; only the playing flag changes.
        if (playingSong != null) {
            this.playingSong = playingSong;
        }
        isPlaying = mIsPlaying;
        notifyDataSetChanged();
    }

    /**
     * Example: moving index 2 of [A, B, C] gives [C, A, B] with positions 1, 2 and 3. Songs whose
     * tag is null are skipped when renumbering.
     */
    public void moveToTop(int index){
        Song song = items.get(index);
        items.remove(index);
        items.add(0, song);

        for(int i = 0; i< items.size(); i++) {
            UserPlaylistItem item = (UserPlaylistItem) items.get(i).getTag();
            if(item != null){
                item.setPosition(i+1);
            }
        }
        notifyDataSetChanged();
    }

    public void removeFromList(int index){
        items.remove(index);

        for(int i = 0; i< items.size(); i++) {
            UserPlaylistItem item = (UserPlaylistItem) items.get(i).getTag();
            if(item != null){
                item.setPosition(i+1);
            }
        }
        notifyDataSetChanged();
    }

    public UserPlaylistItem getPlaylistItem(int index){
        return  (UserPlaylistItem)items.get(index).getTag();
    }

    public void addDummyItem(){
        if(!hasDummyItem) {
            hasDummyItem = true;

            if(!Tools.isLastItemDummy(items)){
                items.add(new Song());
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Drops whatever is last in the list, which is the slot where the blank song is appended.
     */
    public void removeDummyItem(){

        if(hasDummyItem) {

            hasDummyItem = false;
            items.remove(items.size() - 1);
            notifyDataSetChanged();
        }
    }
}
