/*
 * Keeps one shared model per history file name, holding the activities that can handle an intent
 * and a list of weighted choice records capped at 50, and notifies observers when the activity
 * list changes or is re-sorted. setIntent fills the activity list from the package manager.
 * chooseActivity and recordSelection each add a record, trim the history, queue a persist task on
 * a single background executor when a file name is set, and re-sort through the sorter. One lock
 * object guards the lists and flags, while getInstance hands out instances from a static map under
 * its own lock.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ChooserHistoryModel extends DataSetObservable {

    /**
     * Optional; while this listener reports active, chooseActivity returns null and records
     * nothing.
     */
    public final void setChooseListener(Readiness listener) {
        chooseListener = listener;
    }

    /**
     * Gives the sorter the live activity list and a read-only view of the history, then notifies;
     * with no sorter or no activities it neither sorts nor notifies.
     */
    final void sortActivities() {
        synchronized(lock) {
            if(sorter != null && !activities.isEmpty()) {
                sorter.onListsChanged(activities, Collections.unmodifiableList(historicalRecords));
                notifyChanged();
            }
        }
    }

    /**
     * Builds an explicit copy of the current intent aimed at the chosen activity's package and
     * class, then records the choice with weight 1.0; the listener check comes after the intent is
     * built, so a veto discards it without touching the history.
     */
    public final Intent chooseActivity(int index) {
        ActivityResolution chosenActivity = (ActivityResolution) activities.get(index);
        ComponentName chosenName = new ComponentName(chosenActivity.resolveInfo.activityInfo.packageName, ((ActivityResolution) activities.get(index)).resolveInfo.activityInfo.name);
        Intent choiceIntent = new Intent(intent);
        choiceIntent.setComponent(chosenName);
        if(chooseListener != null) {
            if(chooseListener.isActive())
                return null;
        }
        addHistoricalRecord(new ActivityWeight(chosenName, System.currentTimeMillis(), 1.0F));
        return choiceIntent;
    }

    /**
     * Only a different intent object reloads; passing the same instance again keeps the list and
     * sends no notification, and a null intent empties the list and notifies.
     */
    public final void setIntent(Intent newIntent) {
        synchronized(lock) {
            if(intent != newIntent) {
                intent = newIntent;
                activities.clear();
                if(intent != null) {
                    PackageManager pm = context.getPackageManager();
                    List resolveInfoList = pm.queryIntentActivities(intent, 0);
                    int size = resolveInfoList.size();
                    for(int i=0;i<size;i++) {
                        ResolveInfo resolveInfo = (ResolveInfo) resolveInfoList.get(i);
                        ActivityResolution activityResolution = new ActivityResolution(this, resolveInfo);
                        activities.add(activityResolution);
                    }
                    // sortActivities notifies only when the sorter exists and the list is not
                    // empty, so an empty query result is notified here.
                    sortActivities();
                    if(activities.isEmpty())
                        notifyChanged();
                } else {
                    notifyChanged();
                }
            }
        }
    }

    /**
     * Weights the record from the entry at position 0: its weight minus the selected one's plus 5.
     * For example, weights 3.0 and 1.0 give 7.0, and selecting the first entry itself gives 5.0.
     */
    public final void recordSelection(int index) {
        ActivityResolution selectedActivity = (ActivityResolution) activities.get(index);
        ActivityResolution defaultActivity = (ActivityResolution) activities.get(0);
        float weight = defaultActivity != null ? defaultActivity.weight - selectedActivity.weight + 5F : 1.0F;
        ComponentName componentName = new ComponentName(selectedActivity.resolveInfo.activityInfo.packageName, ((ActivityResolution) activities.get(index)).resolveInfo.activityInfo.name);
        addHistoricalRecord(new ActivityWeight(componentName, System.currentTimeMillis(), weight));
    }

    public final int getActivityCount() {
        int i = 0;
        synchronized(lock) {
            i = activities.size();
        }
        return i;
    }

    /**
     * Compares by reference, not equals, so only ResolveInfo objects taken from this model's own
     * list are found; anything else yields -1.
     */
    public final int indexOf(ResolveInfo resolveInfo) {
        List activities = this.activities;
        int size = activities.size();
        for(int i=0;i<size;i++)
            if(((ActivityResolution) activities.get(i)).resolveInfo == resolveInfo)
                return i;

        return -1;
    }

    public final ResolveInfo getActivity(int index) {
        ResolveInfo resolveInfo = null;
        synchronized(lock) {
            resolveInfo = ((ActivityResolution) activities.get(index)).resolveInfo;
        }
        return resolveInfo;
    }

    /**
     * Returns null on an empty list instead of letting get(0) throw.
     */
    public final ResolveInfo getDefaultActivity() {
        ResolveInfo resolveInfo = null;
        synchronized(lock) {
            if(!activities.isEmpty())
            resolveInfo = ((ActivityResolution) activities.get(0)).resolveInfo;
        }
        return resolveInfo;
    }

    /**
     * Throws IllegalStateException unless getInstance has already marked a read as started. After
     * a successful add, a pending change is cleared, the model is marked to read again, and a
     * persist task is queued when a file name exists.
     */
    private boolean addHistoricalRecord(ActivityWeight record) {
        synchronized(lock) {
            boolean success = historicalRecords.add(record);
            if(success) {
                historyChanged = true;
                trimHistory();

                    // Taking the lock again here is allowed because Java monitors are reentrant.
                    synchronized(lock) {
                        if(!readStarted)
                            throw new IllegalStateException("No preceding call to #readHistoricalData");
                        if(historyChanged) {
                            historyChanged = false;
                            needsRead = true;
                            if(!TextUtils.isEmpty(historyFileName))
                                persistExecutor.execute(new PersistHistoryTask(this, (byte) 0));
                        }
                    }

                        sortActivities();
                        return success;

            } else {
                return success;
            }
        }
    }

    /**
     * Returns the model cached for this name, creating it on first use; HashMap accepts a null
     * key, so null also maps to a single instance. A read task is queued only while both needsRead
     * and historyChanged are set, and clearing needsRead stops a second queueing.
     */
    public static ChooserHistoryModel getInstance(Context context, String historyFileName) {
        synchronized(instanceLock) {
            ChooserHistoryModel dataModel = (ChooserHistoryModel) modelsByFile.get(historyFileName);
            if(dataModel == null) {
                dataModel = new ChooserHistoryModel(context, historyFileName);
                modelsByFile.put(historyFileName, dataModel);
            }
            synchronized(dataModel.lock) {
                if(dataModel.needsRead && dataModel.historyChanged) {
                    dataModel.needsRead = false;
                    dataModel.readStarted = true;
                    if(!TextUtils.isEmpty(dataModel.historyFileName))
                        persistExecutor.execute(new PlayerHost(dataModel, (byte) 0));
                }
            }
            return dataModel;
        }
    }

    /**
     * Removes from the front, where the oldest records sit because add appends; for example, 53
     * records lose the first 3. It takes no lock of its own, and addHistoricalRecord calls it with
     * the lock held.
     */
    final void trimHistory() {
        List records = historicalRecords;
        int pastSize = records.size();
        int difference = pastSize - historySize;
        if(difference > 0) {
            historyChanged = true;
            for(int i=0;i<difference;i++)
            records.remove(0);

        }
    }

    /**
     * Starts marked as changed and needing a read, so the first getInstance queues the read. A
     * name without ".xml" gets it appended, so "share_history" becomes "share_history.xml"; a null
     * or empty name is kept as is, and then no task is queued.
     */
    private ChooserHistoryModel(Context context, String historyFileName) {
        intent = null;
        historicalRecords = new ArrayList();
        activities = new ArrayList();
        sorter = new ResolveInfoSorter(this, (byte) 0);
        historySize = 50;
        needsRead = true;
        readStarted = false;
        historyChanged = true;
        handler = new Handler();
        lock = new Object();
        this.context = context.getApplicationContext();
        if(!TextUtils.isEmpty(historyFileName) && !historyFileName.endsWith(".xml")) {
            this.historyFileName = historyFileName + ".xml";
        } else {
            this.historyFileName = historyFileName;
        }
    }

    static final String TAG = ChooserHistoryModel.class.getSimpleName();
    /**
     * getInstance takes this lock while holding instanceLock, so that is the nesting order to
     * keep.
     */
    final Object lock;
    private final List activities;
    final List historicalRecords;
    final Context context;
    final String historyFileName;
    private Intent intent;
    private ListsCallback sorter;
    private Readiness chooseListener;
    private int historySize;
    private boolean needsRead;
    private boolean readStarted;
    boolean historyChanged;
    final Handler handler;
    private static final Object instanceLock = new Object();
    private static final Map modelsByFile = new HashMap();
    private static final Executor persistExecutor = Executors.newSingleThreadExecutor();

}
