package com.stream.alquran;

import android.content.Context;
import android.content.Intent;

/**
 * The share item's action provider (named in both option menus): ActionBarSherlock's share
 * provider, with the short names the screens call.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {

    public ShareActionProvider(final Context context) {
        super(context);
    }

    /** The file the chooser keeps its share history in. */
    public void a(final String historyFileName) {
        setShareHistoryFileName(historyFileName);
    }

    /** The intent the chosen activity is started with. */
    public void a(final Intent shareIntent) {
        setShareIntent(shareIntent);
    }
}
