/*
 * Routes clicks, long clicks, list item clicks and popup dismissal for an ActivityChooserView to
 * members of that view. A click on h launches the data model's default activity, and a click on f
 * clears the o flag and passes p to access$2500. A long click on h sets o, and an item click
 * either sets the default activity (while o is set) or launches the chosen one. Any other view or
 * item view type throws IllegalArgumentException.
 */
package com.stream.alquran;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

/**
 * Internal listener responsible for expanding/collapsing the chooser.
 */
class ChooserViewListener implements View.OnClickListener, View.OnLongClickListener,
		AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {

	final ActivityChooserView chooserView;

	private ChooserViewListener(ActivityChooserView activitychooserview) {
		chooserView = activitychooserview;
	}

	ChooserViewListener(ActivityChooserView activitychooserview, byte unused) {
		this(activitychooserview);
	}

	public void onClick(View view) {
		if (view == chooserView.h) {
			chooserView.b();
			ResolveInfo defaultActivity = chooserView.b.getDefaultActivity();
			// The default activity is turned back into its index, because chooseActivity takes an
			// index.
			int index = chooserView.b.getDataModel().getActivityIndex(defaultActivity);
			Intent intent = chooserView.b.getDataModel().chooseActivity(index);
			if (intent != null)
				chooserView.s.startActivity(intent);
		} else {
			if (view != chooserView.f)
				throw new IllegalArgumentException();
			// Clearing o before access$2500 makes a later item click launch the activity instead
			// of setting the default.
			chooserView.o = false;
			ActivityChooserView.access$2500(chooserView, chooserView.p);
		}
	}

	public void onDismiss() {
		if (chooserView.n != null)
			chooserView.n.onDismiss();
		if (chooserView.a != null)
			chooserView.a.subUiVisibilityChanged(false);
	}

	public void onItemClick(AdapterView adapterview, View view, int i, long l) {
		switch (((ChooserAdapter) adapterview.getAdapter())
				.getItemViewType(i)) {
		case 0:
			chooserView.b();
			// While o is set, picking position 0 does nothing, and any other position becomes the
			// default without launching.
			if (chooserView.o) {
				if (i > 0)
					chooserView.b.getDataModel().setDefaultActivity(i);
				return;
			}
			// When the default activity is not shown in the list, positions are shifted by one, so
			// list position 0 picks data-model index 1.
			if (!chooserView.b.getShowDefaultActivity())
				i++;
			Intent intent = chooserView.b.getDataModel().chooseActivity(i);
			if (intent != null)
				chooserView.s.startActivity(intent);
			return;
		case 1:
			ActivityChooserView.access$2500(chooserView, Integer.MAX_VALUE);
			return;
		}
		throw new IllegalArgumentException();
	}

	public boolean onLongClick(View view) {
		if (view == chooserView.h) {
			// With an empty data model, the long click is still consumed but o stays false.
			if (chooserView.b.getCount() > 0) {
				chooserView.o = true;
				ActivityChooserView.access$2500(chooserView, chooserView.p);
			}
			return true;
		}
		throw new IllegalArgumentException();
	}

}
