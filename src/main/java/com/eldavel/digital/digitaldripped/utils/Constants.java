/*
 * Holds shared string keys for preferences and intent extras, the two registration modes, and
 * integer codes for activity requests and results that callers compare against.
 */
package com.eldavel.digital.digitaldripped.utils;

public class Constants {
    public static final String REGISTRATION_SKIPPED = "RegistrationSkipped";
    public static final int REGISTRATION_MODE_REGISTRATION = 1;
    public static final int REGISTRATION_MODE_LOGIN = 2;

    public static final String ARTIST_TO_GO = "artist_to_go";
    public static final String ROW_INDEX = "row_index";

    public static final String TOKEN_KEY = "Token";

    /**
     * Request and result codes run from 9 to 15 with no repeats, so each can be told apart when a
     * result comes back.
     */
    public static final int SHOW_HOVER_REQUEST = 9;
    public static final int USER_PLAYLIST_REQUEST = 10;
    public static final int MOVE_TO_TOP_RESULT = 11;
    public static final int REMOVE_FROM_PLAYLIST_RESULT = 12;
    public static final int SHOW_STATS_RESULT = 13;
    public static final int ADD_TO_PLAYLIST_RESULT = 14;
    public static final int GO_TO_ARTIST_RESULT = 15;

    public Constants() {}
}
