/*
 * Callback with one method, through which a stream retry is reported along with two title
 * candidates.
 */
package com.stream.alquran;

/**
 * Called when a stream has to be tried again; the two titles are the stream's latest title
 * candidates, either of which may be empty.
 */
public interface RetryCallback {
    void onRetry(String streamTitle, String fallbackTitle);
}
