/*
 * Inflates a layout and swaps it in for an existing view, returning the new view or null.
 */
package com.stream.alquran;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewInflater {
   // Replaces the view in its parent with a freshly inflated layout at the same index.
   public static View replaceWithLayout(View view, int layoutId) {
      if(view != null) {
         // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
         LayoutInflater inflater = (LayoutInflater)view.getContext().getSystemService("layout_inflater");
         if(inflater != null) {
            // The cast assumes the parent is a ViewGroup.
            ViewGroup parent = (ViewGroup)view.getParent();
            if(parent != null) {
               // The index is read before removal, so the new view takes the same slot.
               int index = parent.indexOfChild(view);
               parent.removeView(view);
               // attachToRoot is false so that addView controls placement, while the parent still
               // supplies layout parameters.
               View inflated = inflater.inflate(layoutId, parent, false);
               parent.addView(inflated, index);
               return inflated;
            }
         }
      }

      // Null comes back when the view, inflater or parent is missing; in that case the original
      // view is left in place.
      return null;
   }
}
