/*
 * List adapter that renders each AudioItem of a Playlist as a row with title, duration and
 * description, a play-state marker, a relative date and a cache-status text. Rows come from one
 * layout resource and reuse their views through an ItemViewHolder kept in the row tag. The
 * playlist and status source can be swapped later, and each setter calls notifyDataSetChanged so
 * the list redraws. A null playlist yields zero rows, and a null status source leaves every status
 * text empty.
 */
package com.stream.alquran;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public final class PlaylistAdapter extends BaseAdapter
{
    private Playlist 			playlist;
    /**
     * Supplies the cache state and saved playback offset for each URI. It may be null, which
     * blanks every status text.
     */
    private CacheManager 		statusSource;
    private LayoutInflater 		inflater;
    private final int 			layoutResId;
    private boolean 			useHtml;
    
    public PlaylistAdapter(Context context, Playlist playlist, CacheManager statusSource, int layoutResId) {
        inflater = LayoutInflater.from(context);
        
        this.playlist = playlist;
        this.statusSource = statusSource;
        this.layoutResId = layoutResId;
    }

    public final void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public final void setStatusSource(CacheManager statusSource) {
        this.statusSource = statusSource;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public final Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final int getItemViewType(int position) {
        // Every row uses the single layout, so there is one view type, numbered 0.
        return 0;
    }

    @Override
    public final int getViewTypeCount() {
        return 1;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;

        // A fresh row is inflated without attaching it to the parent, its child views are looked
        // up once and kept in the tag. Recycled rows read the holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);

            // If inflation returns null, the holder stays null and no binding happens below.
            if (convertView != null) {
                holder = new ItemViewHolder();
                holder.title = (TextView)convertView.findViewById(R.id.title);
                holder.description = (TextView)convertView.findViewById(R.id.description);
                holder.playMarker = (ImageView)convertView.findViewById(R.id.play_marker);
                holder.status = (TextView)convertView.findViewById(R.id.status);
                holder.date = (TextView)convertView.findViewById(R.id.date);
                convertView.setTag(holder);
            }
            else
                holder = null;
        }
        else {
            holder = (ItemViewHolder)convertView.getTag();
        }

        if (playlist != null && holder != null) {
            AudioItem item = playlist.getItem(position);
            
            if (item != null) {
                if (holder.title != null)
                    holder.title.setText(item.getTitle());
                
                if (holder.description != null) {
                    String durationText = "";
                    String descriptionText = "";
                    
                    // Duration is in seconds and is shown only when positive.
                    if (item.getDuration() > 0)
                        durationText = TimeFormatter.formatSeconds(item.getDuration());

                    if (item.getDescription() != null) {
                        if (useHtml)
                            descriptionText = Html.fromHtml(item.getDescription()).toString();
                        else
                            descriptionText = item.getDescription();
                    }
                    
                    // Capacity covers both parts plus the three-character separator. Duration text
                    // D and description X give "D - X". With no duration the result is just "X",
                    // and with no description just "D".
                    StringBuilder builder = new StringBuilder(durationText.length() + descriptionText.length() + 3);
                    builder.append(durationText);
                    
                    if (descriptionText.length() > 0) {
                        if (durationText.length() > 0)
                            builder.append(" - ");
                        builder.append(descriptionText);
                    }
                    
                    holder.description.setText(builder);
                }
                
                if (holder.playMarker != null) {
                    // The current row's marker shows a stopped, paused or playing indicator by
                    // playlist state, and any state other than Stopped or Paused draws the playing
                    // one. Other rows hide the marker while INVISIBLE keeps its space.
                    if (playlist.isCurrentIndex(position)) {
                        if (playlist.getState() == PlaybackState.Stopped)
                            holder.playMarker.setImageResource(R.drawable.indicator_current_track);
                        else if (playlist.getState() == PlaybackState.Paused)
                            holder.playMarker.setImageResource(R.drawable.indicator_paused);
                        else
                            holder.playMarker.setImageResource(R.drawable.indicator_playing);
                        holder.playMarker.setVisibility(View.VISIBLE);
                    }
                    else
                        holder.playMarker.setVisibility(View.INVISIBLE);
                }
                
                if (holder.date != null)
                    holder.date.setText(item.getDate());
                
                // Show a relative date string
                if (holder.date != null && item.getDate() != null && item.getDate().length() > 0) {
                    // A parsed date is shown relative to now at minute granularity with
                    // abbreviated units. A null parse result falls back to the raw date string.
                    Date episodeDate = DateParser.parse(item.getDate());
                    Date currentDate = new Date();
                    
                    if (episodeDate != null) {
                        holder.date.setText(DateUtils.getRelativeTimeSpanString(episodeDate.getTime(), currentDate.getTime(), 
                                                                                 DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString());
                    }
                    else
                        holder.date.setText(item.getDate());
                }
                
                // Ready, error and cancelled states clear the text, and other states show their
                // own label. With no status source, the text is cleared.
                if (holder.status != null && statusSource != null) {
                    CacheState status = statusSource.loadItem(item.getUri());
                    
                    // A paused item with a saved offset shows that offset, plus a percentage when
                    // the duration is known. The offset is in milliseconds and is divided by 1000
                    // to match the duration in seconds. For example, 90500 ms against 300 s passes
                    // 90 and 300 to formatPercent.
                    if (status == CacheState.PAUSED) {
                        Context context = holder.status.getContext();
                        // A zero or negative offset falls back to the state's own label.
                        int offset = statusSource.getInt(item.getUri());
                        
                        if (offset > 0) {
                            int duration = item.getDuration();
                            
                            if (duration > 0) {
                                holder.status.setText(context.getString(R.string.paused_at_x_with_percent, 
                                                      TimeFormatter.formatMillis(offset), TimeFormatter.formatPercent(offset / 1000, duration)));                                
                            }
                            else
                                holder.status.setText(context.getString(R.string.paused_at_x, TimeFormatter.formatMillis(offset)));
                        }
                        else 
                            holder.status.setText(status.getLabel(context));
                    }
                    else if (status == CacheState.STOPPED) {
                        // A stopped item formats its saved offset the same way as a paused one,
                        // but shows empty text when no offset is saved.
                        Context context = holder.status.getContext();
                        int offset = statusSource.getInt(item.getUri());
                        
                        if (offset > 0) {
                            int duration = item.getDuration();
                            
                            if (duration > 0) {
                                holder.status.setText(context.getString(R.string.paused_at_x_with_percent, 
                                                      TimeFormatter.formatMillis(offset), TimeFormatter.formatPercent(offset / 1000, duration)));                                
                            }
                            else
                                holder.status.setText(context.getString(R.string.paused_at_x, TimeFormatter.formatMillis(offset)));
                        }
                        else 
                            holder.status.setText("");
                    }
                    else if (status == CacheState.READY || status == CacheState.ERROR || status == CacheState.CANCELLED)
                        holder.status.setText("");
                    else
                        holder.status.setText(status.getLabel(holder.status.getContext()));
                }
                else if (holder.status != null)
                    holder.status.setText("");
            }
            else {
                // A null item at a position writes an error into the title and blanks the
                // description. The marker, date and status keep whatever the recycled row held.
                if (holder.title != null)
                    holder.title.setText("Error: item " + position + " is null");
                if (holder.description != null)
                    holder.description.setText("");
            }
        }
        // convertView may be null here when inflation returned null.
        return convertView;
    }
}
