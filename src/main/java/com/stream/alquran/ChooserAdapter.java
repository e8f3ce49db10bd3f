/*
 * List adapter for an activity chooser view that shows the activities of a ChooserHistoryModel,
 * can hide the default activity, caps the rows at maxItemCount and can append a footer row.
 * getCount, getItemViewType, getItem and getView all derive positions from the same flags, so each
 * setter that changes a flag calls notifyDataSetChanged. measureContentWidth lifts the cap for a
 * moment to find the widest row.
 */
package com.stream.alquran;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

final class ChooserAdapter extends BaseAdapter {
   private boolean highlightDefault;
   private boolean showDefault;
   private boolean showFooter;
   private ChooserHistoryModel dataModel;
   final ActivityChooserView chooserView;
   /**
    * Caps the number of activity rows, 4 by default; the footer row is counted on top of this cap.
    */
   private int maxItemCount;

   private ChooserAdapter(ActivityChooserView client) {
      super();
      this.maxItemCount = 4;
      this.showDefault = true;
      this.chooserView = client;
   }

   ChooserAdapter(ActivityChooserView client, byte junk) {
      this(client);
   }

   /**
    * Measures every row with unconstrained specs and returns the widest measured width. The cap is
    * raised to Integer.MAX_VALUE so that rows beyond it are measured too, then restored. A single
    * view is recycled across rows through getView's convertView.
    */
   public final int measureContentWidth() {
      int oldMaxItemCount = this.maxItemCount;
      this.maxItemCount = Integer.MAX_VALUE;
      int maxWidth = 0;
      int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
      int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
      // Despite its name, this holds the row count, including the footer row when it is shown.
      int measuredWidth = this.getCount();
      View itemView = null;

      for(int itemIndex = 0; itemIndex < measuredWidth; ++itemIndex) {
         itemView = this.getView(itemIndex, itemView, (ViewGroup)null);
         itemView.measure(widthMeasureSpec, heightMeasureSpec);
         maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
      }

      this.maxItemCount = oldMaxItemCount;
      return maxWidth;
   }

   public final void setMaxItemCount(int maxItemCount) {
      // Only a real change triggers a refresh.
      if(this.maxItemCount != maxItemCount) {
         this.maxItemCount = maxItemCount;
         this.notifyDataSetChanged();
      }

   }

   public final void setDataModel(ChooserHistoryModel dataModel) {
      ChooserHistoryModel oldDataModel = this.chooserView.b.dataModel;
      // Registration is moved only while the chooser view is shown. An IllegalStateException from
      // unregistering is ignored, so the switch to the new model still goes ahead.
      if(oldDataModel != null && this.chooserView.isShown()) {
         try {
            oldDataModel.unregisterObserver(this.chooserView.k);
         } catch (IllegalStateException ignored) {
            ;
         }
      }

      this.dataModel = dataModel;
      if(dataModel != null && this.chooserView.isShown()) {
         dataModel.registerObserver(this.chooserView.k);
      }

      this.notifyDataSetChanged();
   }

   public final void setShowFooter(boolean showFooter) {
      if(this.showFooter != showFooter) {
         this.showFooter = showFooter;
         this.notifyDataSetChanged();
      }

   }

   public final void setShowDefault(boolean showDefault, boolean highlightDefault) {
      if(this.showDefault != showDefault || this.highlightDefault != highlightDefault) {
         this.showDefault = showDefault;
         this.highlightDefault = highlightDefault;
         this.notifyDataSetChanged();
      }

   }

   public final ResolveInfo getDefaultActivity() {
      return this.dataModel.getDefaultActivity();
   }

   public final int getActivityCount() {
      return this.dataModel.getActivityCount();
   }

   public final int getMaxItemCount() {
      return this.maxItemCount;
   }

   public final ChooserHistoryModel getDataModel() {
      return this.dataModel;
   }

   public final boolean isShowingDefault() {
      return this.showDefault;
   }

   /**
    * Requires a data model to have been set. Example: 6 activities with the default hidden give 5,
    * the cap of 4 cuts that to 4, and a shown footer makes 5 rows.
    */
   public final int getCount() {
      int count = this.dataModel.getActivityCount();
      int viewCount;
      if(!this.showDefault && this.dataModel.getDefaultActivity() != null) {
         viewCount = count - 1;
      } else {
         viewCount = count;
      }

      viewCount = Math.min(viewCount, this.maxItemCount);
      if(this.showFooter) {
         ++viewCount;
      }

      return viewCount;
   }

   /**
    * For activity rows the model index skips the first entry when the default is hidden, so
    * position 0 maps to activity 1. The row case ends through the footer case's break, and the
    * footer row yields null.
    */
   public final Object getItem(int position) {
      Object item = null;
      switch(this.getItemViewType(position)) {
      case 0:
         int itemPosition;
         if(!this.showDefault && this.dataModel.getDefaultActivity() != null) {
            itemPosition = position + 1;
         } else {
            itemPosition = position;
         }

         item = this.dataModel.getActivity(itemPosition);
      case 1:
         break;
      default:
         throw new IllegalArgumentException();
      }

      return item;
   }

   public final long getItemId(int itemIndex) {
      return (long)itemIndex;
   }

   public final int getItemViewType(int itemIndex) {
      // Only the last position is the footer, and only while the footer is shown.
      return this.showFooter && itemIndex == this.getCount() - 1?1:0;
   }

   public final View getView(int position, View convertView, ViewGroup parent) {
      View result;
      switch(this.getItemViewType(position)) {
      case 0:
         // A recycled view is reused only if it carries the activity row id; a footer view, whose
         // id was set to 1, causes a fresh inflation.
         if(convertView != null && convertView.getId() == R.id.abs__list_item) {
            result = convertView;
         } else {
            result = LayoutInflater.from(this.chooserView.getContext()).inflate(R.layout.abs__activity_chooser_view_list_item, parent, false);
         }

         PackageManager packageManager = this.chooserView.s.getPackageManager();
         ImageView iconView = (ImageView)result.findViewById(R.id.abs__icon);
         ResolveInfo activity = (ResolveInfo)this.getItem(position);
         iconView.setImageDrawable(activity.loadIcon(packageManager));
         TextView titleView = (TextView)result.findViewById(R.id.abs__title);
         titleView.setText(activity.loadLabel(packageManager));
         // Under the chooser view's flag t, only the first row is marked activated, and only when
         // the default is shown and highlighted.
         if(ActivityChooserView.t) {
            if(this.showDefault && position == 0 && this.highlightDefault) {
               result.setActivated(true);
            } else {
               result.setActivated(false);
            }
         }
         break;
      case 1:
         // The footer reuses the activity row layout, with id 1 so it can be recognised and
         // recycled. Its title is the see-all string and no icon is set.
         if(convertView == null || convertView.getId() != 1) {
            result = LayoutInflater.from(this.chooserView.getContext()).inflate(R.layout.abs__activity_chooser_view_list_item, parent, false);
            result.setId(1);
            TextView title = (TextView)result.findViewById(R.id.abs__title);
            title.setText(this.chooserView.s.getString(R.string.activity_chooser_view_see_all));
         } else {
            result = convertView;
         }
         break;
      default:
         throw new IllegalArgumentException();
      }

      return result;
   }

   public final int getViewTypeCount() {
      return 3;
   }
}
