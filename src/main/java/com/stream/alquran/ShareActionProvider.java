/*
 * Adds no behaviour of its own: the single constructor hands the context straight to
 * ActionBarSherlock's share provider.
 */
package com.stream.alquran;

import android.content.Context;

/**
 * The share item's action provider (named in both option menus): ActionBarSherlock's share
 * provider.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {

    public ShareActionProvider(final Context context) {
        super(context);
    }
}
