/*
 * Searches songs for the typed text under one of four sort filters and plays a tapped result. Each
 * text change sends a query for the whole text with the selected type, and an answer is shown only
 * if it has no error and its text still equals lastSearchString. Choosing another filter searches
 * the last text again with the new type. setArtist fills the box with an artist name cut before
 * any "ft." mark and flags the next answer to keep only songs where that name comes before such a
 * mark.
 */
package com.eldavel.digital.digitaldripped.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eldavel.digital.digitaldripped.MainActivity;
import com.eldavel.digital.digitaldripped.R;
import com.eldavel.digital.digitaldripped.lists.LatestTracksListAdapter;
import com.eldavel.digital.digitaldripped.model.Playlist;
import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.network.NetworkSource;
import com.eldavel.digital.digitaldripped.network.OnRequestComplete;
import com.eldavel.digital.digitaldripped.network.SongQuery;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment {

    /**
     * Kept across onStart calls, so a returning fragment shows the last results without a new
     * query.
     */
    private LatestTracksListAdapter adapter;
    /**
     * Type string sent with each query; null until selectSearchFilter marks a filter, and typing
     * sends nothing while it is null.
     */
    private String searchType;
    /**
     * Text of the most recent search; answers for any other text are dropped.
     */
    private String lastSearchString;
    /**
     * Kept so onStart can remove the earlier watcher before adding a new one, which keeps one
     * query per edit.
     */
    private TextWatcher searchTextWatcher;

    /**
     * The three arrays are parallel: index i pairs a filter label, its highlight bar and the type
     * string sent to the server.
     */
    private int[] searchFilterTextViewIds = new int[]{
            R.id.relevanceTextView,
            R.id.latestTextView,
            R.id.popularTextView,
            R.id.ratingTextView,
    };

    private int[] searchFilterHighlightIds = new int[]{
            R.id.relevanceHighlight,
            R.id.latestHighlight,
            R.id.popularHighlight,
            R.id.ratingHighlight,
    };

    private String[] searchFilterSearchTypes = new String[]{
            "relevance",
            "latest",
            "popular",
            "rating",
    };

    // Save currently selected filter so it is always visible
    private static int selectedFilterIndex = 0;

    public SearchFragment() {
        // Required empty public constructor
    }

    /**
     * Set by setArtist and cleared by the first answer that passes the checks, so the artist
     * filter applies to one result only.
     */
    private boolean primaryArtistOnly = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity)getActivity()).currentFragment = this;
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_search, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Marks the saved filter and sets searchType; a query runs here only when that changes the
        // type while a previous search text exists.
        selectSearchFilter(searchFilterTextViewIds[selectedFilterIndex]);

        // A kept adapter is put back on the list along with a tap handler.
        if(adapter != null) {
            final ListView listView = (ListView) getView().findViewById(R.id.mainListView);
            if(listView != null) {
                listView.setAdapter(adapter);
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MainActivity ma = (MainActivity) SearchFragment.this.getView().getContext();
                    if (ma != null) {
                        // Stores the first visible row in the inherited songsViewScrollPos; the
                        // handler set in processQuery calls saveScrollPosition instead.
                        songsViewScrollPos = listView.getFirstVisiblePosition();
                        // The whole result list becomes the shared playlist before the tapped song
                        // is played.
                        Playlist.getInstance().setSongs(adapter.getItems());
                        ma.runPlaySong((Song)adapter.getItem(position));
                    }
                }
            });
        }

        if(getView() != null) {
            setClickListeners();

            EditText searchEditText = (EditText)getView().findViewById(R.id.searchEditText);
            if(searchEditText != null) {
                // onStart can run many times on the same view and makes a new watcher each time,
                // so the earlier one is removed first.
                searchEditText.removeTextChangedListener(searchTextWatcher);
                searchTextWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Empty text sends nothing and keeps lastSearchString, so clearing the box
                        // leaves the old results on screen.
                        if(s != null && s.length() > 0 && searchType != null) {
                            trySearch(s.toString(), searchType);
                            lastSearchString = s.toString();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                };
                searchEditText.addTextChangedListener(searchTextWatcher);
            }
        }
    }

    /**
     * Builds a query for the text and type and sends it; the text is passed along so the answer
     * can be matched to it.
     */
    private void trySearch(String searchString, String filterType) {
        SongQuery sq = SongQuery.searchSearchType(searchString, filterType);
        processQuery(sq, searchString);
    }

    /**
     * On an error-free answer while the view exists, replaces the adapter and tap handler. Typing
     * "ab" then "abc" sends two queries; if the "ab" answer comes last it no longer equals
     * lastSearchString and is ignored.
     */
    public void processQuery(SongQuery sq, final String searchString) {
        if(getView() != null) {
            NetworkSource.processQuery(getView().getContext(), sq, new OnRequestComplete() {
                @Override
                public void onComplete(List<Song> songs, String errorMsg) {
                    // an answer for an earlier text that arrives late does not replace the latest one
                    if (errorMsg == null && SearchFragment.this.getView() != null && searchString.equals(lastSearchString)) {
                        ListView listView = (ListView) SearchFragment.this.getView().findViewById(R.id.mainListView);
                        if (listView != null) {
                            // The artist filter runs on the first accepted answer only and is
                            // cleared with it.
                            if(primaryArtistOnly) {
                                songs = getOnlyPrimaryArtist(songs, searchString);
                                primaryArtistOnly = false;
                            }
                            adapter = new LatestTracksListAdapter(SearchFragment.this.getView().getContext(), songs);
                            listView.setAdapter(adapter);
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    MainActivity ma = (MainActivity) SearchFragment.this.getView().getContext();
                                    if (ma != null) {
                                        SearchFragment.this.saveScrollPosition();
                                        Playlist.getInstance().setSongs(adapter.getItems());
                                        ma.runPlaySong((Song)adapter.getItem(position));
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Keeps songs whose artist contains the name before any "ft." mark, matching case-sensitively.
     * For name "Ann", "Ann ft. Bob" stays (name at 0, mark at 4) and "Bob ft. Ann" goes (name at
     * 8, mark at 4). With no mark (-1) or a mark at 0, any match keeps the song.
     */
    private List<Song> getOnlyPrimaryArtist(List<Song> listToFilter, String primaryArtistName) {
        List<Song> filteredSongsList = new ArrayList<>();

        for(int i = 0 ; i < listToFilter.size(); i++) {
            Song s = listToFilter.get(i);
            String currentArtist = s.getArtist();
            int ftIndex = currentArtist.indexOf("ft.");
            int searchStringIndex = currentArtist.indexOf(primaryArtistName);
            if(searchStringIndex >= 0 && (ftIndex <= 0 || searchStringIndex < ftIndex)) {
                filteredSongsList.add(s);
            }
        }

        return filteredSongsList;
    }

    /**
     * Each click stores its index in the static selectedFilterIndex before selecting, so the
     * choice carries to the next onStart and to new instances.
     */
    private void setClickListeners() {
        // Add onClick listener to all text views in order to select one them if clicked
        for (int i = 0; i < searchFilterTextViewIds.length; i++) {
            final int index = i;
            TextView t = (TextView) getView().findViewById(searchFilterTextViewIds[i]);
            if(t != null) {
                t.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedFilterIndex = index;
                        selectSearchFilter(searchFilterTextViewIds[index]);
                    }
                });
            }
        }
    }

    /**
     * Makes the chosen label bold black with its highlight visible and the others plain and
     * hidden, then sets searchType to the chosen type. When the type differs and a previous text
     * exists, that text is searched again with the new type first.
     */
    private void selectSearchFilter(int textViewId) {
        for (int i = 0; i < searchFilterTextViewIds.length; i++) {
            TextView t = (TextView) getView().findViewById(searchFilterTextViewIds[i]);
            View v = getView().findViewById(searchFilterHighlightIds[i]);
            if(t != null && v != null) {
                boolean isSelected = textViewId == searchFilterTextViewIds[i];
                int color = isSelected ? Color.BLACK : ContextCompat.getColor(getView().getContext(), R.color.topSongsFilterNotSelectedTextColor);
                t.setTextColor(color);
                Typeface tf = isSelected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
                t.setTypeface(tf);
                int status = isSelected ? View.VISIBLE : View.INVISIBLE;
                v.setVisibility(status);
                if (isSelected) {
                    if(searchType != searchFilterSearchTypes[i] && lastSearchString != null && !lastSearchString.isEmpty()) {
                        trySearch(lastSearchString, searchFilterSearchTypes[i]);
                    }
                    searchType = searchFilterSearchTypes[i];
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Sets lastSearchString, the artist flag and the latest filter before setText, so the text
     * change runs the query. Because searchType already equals the chosen type, selectSearchFilter
     * sends nothing itself.
     */
    public void setArtist(String artistName) {
        EditText searchEditText = (EditText)getView().findViewById(R.id.searchEditText);
        if(searchEditText != null) {
            String primaryArtist = lastSearchString = getPrimaryArtist(artistName);
            primaryArtistOnly = true;
            searchType = searchFilterSearchTypes[1]; // one search only: the text change below runs it
            selectedFilterIndex = 1;
            selectSearchFilter(searchFilterTextViewIds[1]);
            searchEditText.setText(primaryArtist);
        }
    }

    /**
     * Cuts the name at the character before "ft.": "Ann ft. Bob" has the mark at 4, giving
     * substring(0, 3) = "Ann". With no mark or a mark at 0 the name is returned unchanged.
     */
    private String getPrimaryArtist(String artistName) {
        String result = artistName;

        int ftIndex = artistName.indexOf("ft.");
        if(ftIndex > 0) {
            result = artistName.substring(0, ftIndex - 1);
        }

        return result;
    }
}
