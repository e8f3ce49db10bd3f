/*
 * Callback invoked with a cache key and its new CacheState.
 */
package com.stream.alquran;

public abstract interface CacheListener
{
  public abstract void onItemChanged(String paramString, CacheState paramCacheState);
}
