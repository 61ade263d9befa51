package com.synerex.allarmemeteo.social;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.share.ShareFragment;

/**
 * Hosts ShareFragment, which shares the alert whose row id came in the "rowid" extra.
 */
public class FacebookActivity extends FragmentActivity {

    /**
     * Row of the meteo table to share; -1 when the intent names none.
     */
    public long rowId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        rowId = getIntent().getLongExtra("rowid", -1);

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ShareFragment())
                    .commit();
        }
    }
}
