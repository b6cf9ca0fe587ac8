/*
 * Adapter that fills grid cells with mixtape covers through SongViewHolder, reusing recycled cells
 * and their holders. Each cell's cover is forced square at itemWidth once setItemWidth has been
 * given a positive width. Until then, at -1, the layout's own size is kept.
 */
package com.eldavel.digital.digitaldripped.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.eldavel.digital.digitaldripped.R;
import com.eldavel.digital.digitaldripped.model.Song;

import java.util.ArrayList;
import java.util.List;

public class LatestMixtapesGridViewAdapter extends ArrayAdapter {

    private final LayoutInflater mInflater;
    private List<Song> items = new ArrayList<>();
    /**
     * -1 means no width set; setItemWidth also redraws the grid so cells already shown pick up the
     * new size.
     */
    private int itemWidth = -1;

    public LatestMixtapesGridViewAdapter(Context context, List<Song> objects) {
        super(context, R.layout.latest_mixtapes_grid_item, objects);
        this.items = objects;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SongViewHolder holder;
        Song song = (Song) getItem(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.latest_mixtapes_grid_item, parent, false);
            holder = new SongViewHolder();
            // updateView looks the child views up once, and the holder is stored as the tag so
            // recycled cells skip that lookup.
            holder.updateView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SongViewHolder) convertView.getTag();
        }

        // Square cover of the cell width
        ImageView cover = holder.getThumbImage250();
        if (cover != null && itemWidth > 0) {
            cover.getLayoutParams().width = itemWidth;
            cover.getLayoutParams().height = itemWidth;
        }

        holder.setSong(song, getContext());
        return convertView;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
        notifyDataSetChanged();
    }
}
