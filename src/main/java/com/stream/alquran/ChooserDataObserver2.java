/*
 * Data-set observer that runs the base onChanged and then forwards each change to
 * ActivityChooserView.access$2800 for the view it holds.
 */
package com.stream.alquran;

import android.database.DataSetObserver;

final class ChooserDataObserver2 extends DataSetObserver
{
    final ActivityChooserView view;

    ChooserDataObserver2(ActivityChooserView inView)
    {
        super();
        this.view = inView;
    }

    @Override
    public final void onChanged()
    {
        super.onChanged();
        ActivityChooserView.access$2800( this.view );
    }
}
