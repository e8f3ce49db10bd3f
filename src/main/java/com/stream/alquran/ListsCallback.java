/*
 * Callback that receives two lists together when they change.
 */
package com.stream.alquran;

import java.util.List;

public interface ListsCallback {

    public abstract void onListsChanged(List list, List list1);
}
