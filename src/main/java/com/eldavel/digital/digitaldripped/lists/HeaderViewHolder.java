/*
 * Holds the TextView of a list header row so a recycled row needs no new lookup.
 */
package com.eldavel.digital.digitaldripped.lists;

import android.widget.TextView;

class HeaderViewHolder {
    TextView text;
}
