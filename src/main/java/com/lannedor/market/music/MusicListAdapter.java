/*
 * Music list adapter that adds nothing to AppListAdapter beyond passing the context.
 */
package com.lannedor.market.music;

import android.content.Context;

import com.lannedor.market.apps.AppListAdapter;

public class MusicListAdapter extends AppListAdapter {

    public MusicListAdapter(Context c) {
        super(c);
    }
}
