/*
 * Game list adapter whose three-argument constructor tints items with the game colour lightened by
 * 0.8; the one-argument constructor keeps the base colour.
 */
package com.lannedor.market.games;

import android.content.Context;

import com.lannedor.market.R;
import com.lannedor.market.apps.AppListAdapter;
import com.seldevik.util.ColorUtils;

public class GameListAdapter extends AppListAdapter {

    public GameListAdapter(Context context) {
        super(context);
    }

    public GameListAdapter(Context c, int status, String sort) {
        super(c, status, sort);
        itemColor = ColorUtils.getColor(R.color.game_color);
        itemColor = ColorUtils.lightenColor(itemColor, 0.8f);
    }
}
