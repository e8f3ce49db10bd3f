/*
 * Caches a playlist row's child views, so PlaylistAdapter looks each one up once per inflated row.
 */
package com.stream.alquran;

import android.widget.ImageView;
import android.widget.TextView;

final class ItemViewHolder
{
    TextView title;
    TextView description;
    ImageView playMarker;
    TextView status;
    TextView date;
}
