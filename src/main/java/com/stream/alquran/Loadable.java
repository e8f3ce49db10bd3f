/*
 * One cancel call lets a screen stop a task without knowing its concrete type.
 */
package com.stream.alquran;

/**
 * A running metadata task that a screen keeps so that it can cancel it when the progress dialog
 * is dismissed. AsyncTask's own cancel(boolean) fulfils it.
 */
public interface Loadable {

    boolean cancel(boolean mayInterruptIfRunning);

}
