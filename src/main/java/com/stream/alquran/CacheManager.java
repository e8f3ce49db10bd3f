/*
 * Contract for a cache addressed by string keys. It records each key's CacheState, stores boolean,
 * int and string values, resolves a key's name and paths, and accepts CacheListener registrations.
 */
package com.stream.alquran;

public abstract interface CacheManager
{
  public abstract void addListener(CacheListener paramCacheListener);

  public abstract boolean contains(String paramString);

  public abstract CacheItem getItem(String paramString);

  public abstract int getInt(String paramString);

  public abstract String getKey();

  public abstract String getName(String paramString);

  public abstract String getPath(String paramString);

  public abstract String getFilePath(String paramString);

  public abstract boolean isLoaded(String paramString);

  /**
   * Returns the resulting state rather than a boolean, so callers can tell which state the item
   * reached.
   */
  public abstract CacheState loadItem(String paramString);

  public abstract void putBoolean(String paramString, boolean paramBoolean);

  public abstract void putInt(String paramString, int paramInt);

  public abstract void putItem(String paramString, int paramInt, CacheState paramCacheState);

  public abstract void putString(String paramString1, String paramString2);

  public abstract void setItem(String paramString, CacheState paramCacheState);
}
