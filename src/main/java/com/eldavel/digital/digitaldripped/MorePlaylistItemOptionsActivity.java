/*
 * Shows an options screen for one playlist row and reports the chosen action back to the caller
 * through the activity result. The row index arrives in the launching intent, is kept in rowIndex,
 * and is returned unchanged in the result intent so the caller knows which row to act on. Choosing
 * move-to-top or remove finishes with the matching result code. Tapping the outer view finishes
 * without setting any result.
 */
package com.eldavel.digital.digitaldripped;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.eldavel.digital.digitaldripped.utils.Constants;

public class MorePlaylistItemOptionsActivity extends AppCompatActivity {

    /**
     * Stays -1 when the intent carries no row index, and that -1 is what gets returned.
     */
    private int rowIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_playlist_item_options);

        if (getIntent() != null) {
            rowIndex = getIntent().getIntExtra(Constants.ROW_INDEX, -1);
        }

        View moveToTopView = findViewById(R.id.moveToTopWrapper);
        if (moveToTopView != null) {
            moveToTopView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishWithResult(Constants.MOVE_TO_TOP_RESULT);
                }
            });
        }

        View removeView = findViewById(R.id.removeFromPlaylistWrapper);
        if (removeView != null) {
            removeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishWithResult(Constants.REMOVE_FROM_PLAYLIST_RESULT);
                }
            });
        }

        View menuView = findViewById(R.id.moreOptionsMenu);
        if (menuView != null) {
            // An empty listener still makes the menu consume taps, so a tap on the menu itself is
            // swallowed and does nothing.
            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
        View view = findViewById(R.id.moreOptionsView);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    /**
     * The result is set before finish so the caller receives both the code and the row index when
     * this screen closes.
     */
    private void finishWithResult(int resultCode) {
        Intent data = new Intent();
        data.putExtra(Constants.ROW_INDEX, rowIndex);
        setResult(resultCode, data);
        finish();
    }
}
