package com.stream.alquran;

import android.database.DataSetObserver;

/**
 * This class is an observer for the data set used by this view.
 */
final class ChooserDataObserver extends DataSetObserver {

	final ActivityChooserView view;


	/**
	 * Create a new instance.
	 * 
	 * @param view ActivityChooserView object whose data set will be observed
	 */
	ChooserDataObserver( final ActivityChooserView view ) {
		super();
		this.view = view;
	}


	/**
	 * Each change of the observed data is passed straight on to b.
	 */
	@Override
	public final void onChanged() {
		super.onChanged();
		view.b.notifyDataSetChanged();
	}


	/**
	 * Invalidation is relayed to b the same way.
	 */
	@Override
	public final void onInvalidated() {
		super.onInvalidated();
		view.b.notifyDataSetInvalidated();
	}
}
