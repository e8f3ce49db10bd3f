/*
 * Keeps one CacheItem per URI in a HashMap guarded by the map's own monitor. Unknown URIs read as
 * defaults (the empty item, -1, "", NONE) without being added, and any put creates the entry.
 * State changes made by setItem and putItem go to a single listener after the lock is released.
 * Two formats carry the map: a Parcel for intents, and a versioned DataOutput stream for the cache
 * file, each read back in the order it is written. getName and getPath work out where an item's
 * file lives under external storage.
 */
package com.stream.alquran;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache map of AudioCacheService: for each media URI its cache state, whether its file is in
 * the cache, its resume position and the path of its cached file. It travels to AudioCacheSaver
 * and back from AudioCacheLoader as a Parcelable.
 */
public class AudioCacheMap implements CacheManager, Parcelable
{
	public static final Parcelable.Creator CREATOR = new AudioCacheMapCreator();
	
	/** Shared empty map; AudioCacheService replaces it before writing. */
	static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	/**
	 * read rejects every file whose first int differs, so any change to the field order in write
	 * needs a new value here.
	 */
	private static final int FORMAT_VERSION = 1;
	
	private final HashMap<String, CacheItem> entries = new HashMap<String, CacheItem>();
	
	private CacheListener listener;
	
	public AudioCacheMap()
	{
	}
	
	/**
	 * The Parcel holds a count followed by URI and CacheItem pairs, as writeToParcel writes them;
	 * the byte argument only tells this constructor apart.
	 */
	AudioCacheMap(Parcel in, byte unused)
	{
		int count = in.readInt();
		for(int i = 0; i < count; i++)
		{
			String uri = in.readString();
			entries.put(uri, new CacheItem(in, (byte)0));
		}
	}
	
	@Override
	public synchronized void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(entries.size());
		for(Map.Entry<String, CacheItem> e : entries.entrySet())
		{
			out.writeString(e.getKey());
			e.getValue().writeToParcel(out, flags);
		}
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	/** Writes the map to a cache file (AudioCacheSaver). */
	synchronized void write(DataOutput out) throws IOException
	{
		out.writeInt(FORMAT_VERSION);
		out.writeInt(entries.size());
		for(Map.Entry<String, CacheItem> e : entries.entrySet())
		{
			out.writeUTF(e.getKey());
			// The state is stored by its enum name, so renaming a CacheState constant makes older
			// files fail to load.
			out.writeUTF(e.getValue().state.name());
			out.writeBoolean(e.getValue().downloaded);
			out.writeInt(e.getValue().position);
			out.writeUTF(e.getValue().path);
		}
	}
	
	/** Reads a map written by write (AudioCacheLoader); an unknown format or state is an IOException. */
	static AudioCacheMap read(DataInput in) throws IOException
	{
		if(in.readInt() != FORMAT_VERSION)
			throw new IOException("Unknown cache file format");
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for(int i = 0; i < count; i++)
		{
			CacheItem entry = new CacheItem();
			String uri = in.readUTF();
			try
			{
				entry.state = CacheState.valueOf(in.readUTF());
			}
			catch(IllegalArgumentException e)
			{
				throw new IOException("Unknown cache state", e);
			}
			entry.downloaded = in.readBoolean();
			entry.position = in.readInt();
			entry.path = in.readUTF();
			map.entries.put(uri, entry);
		}
		return map;
	}
	
	/**
	 * Creates the entry on demand, so any put on a new URI also makes contains true for it;
	 * callers must hold the monitor.
	 */
	private CacheItem entry(String uri)
	{
		CacheItem entry = entries.get(uri);
		if(entry == null)
		{
			entry = new CacheItem();
			entries.put(uri, entry);
		}
		return entry;
	}
	
	/** The listener hears of every change of a state; null removes it. */
	@Override
	public synchronized void addListener(CacheListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * The listener is read under the lock but called outside it, so its callback can use the map
	 * again without holding this monitor. It hears only real changes: setting a state to its
	 * current value is silent.
	 */
	private void notifyChanged(String uri, CacheState old, CacheState state)
	{
		CacheListener l;
		synchronized(this)
		{
			l = listener;
		}
		if(l != null && old != state)
			l.onItemChanged(uri, state);
	}
	
	@Override
	public synchronized boolean contains(String uri)
	{
		return entries.containsKey(uri);
	}
	
	@Override
	public synchronized CacheItem getItem(String uri)
	{
		CacheItem entry = entries.get(uri);
		// Unknown URIs get the shared empty item and are not added.
		return entry != null ? entry : CacheItem.empty();
	}
	
	@Override
	public synchronized int getInt(String uri)
	{
		CacheItem entry = entries.get(uri);
		// -1 tells an unknown URI apart from a stored position of 0.
		return entry != null ? entry.position : -1;
	}
	
	/** The folder downloaded files are kept in, on external storage. */
	@Override
	public String getKey()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.stream.alquran/cache/audio").getPath();
	}
	
	/**
	 * The cache file path for a URI: its last path segment made safe for a file name, after the
	 * URI's hash so that equal names from different places do not collide.
	 */
	@Override
	public String getName(String uri)
	{
		String name = uri;
		int query = name.indexOf('?');
		if(query >= 0)
			name = name.substring(0, query);
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if(name.length() > 64)
			name = name.substring(name.length() - 64);
		return new File(getKey(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}
	
	/** Where the URI's file is kept: the stored path, or the path a download would use. */
	@Override
	public synchronized String getPath(String uri)
	{
		String path = getFilePath(uri);
		// An empty stored path, including the "" of an unknown URI, falls back to the derived
		// download path.
		return path.length() > 0 ? path : getName(uri);
	}
	
	@Override
	public synchronized String getFilePath(String uri)
	{
		CacheItem entry = entries.get(uri);
		return entry != null ? entry.path : "";
	}
	
	@Override
	public synchronized boolean isLoaded(String uri)
	{
		CacheItem entry = entries.get(uri);
		return entry != null && entry.downloaded;
	}
	
	@Override
	public synchronized CacheState loadItem(String uri)
	{
		CacheItem entry = entries.get(uri);
		return entry != null ? entry.state : CacheState.NONE;
	}
	
	@Override
	public synchronized void putBoolean(String uri, boolean loaded)
	{
		entry(uri).downloaded = loaded;
	}
	
	@Override
	public synchronized void putInt(String uri, int position)
	{
		entry(uri).position = position;
	}
	
	@Override
	public void putItem(String uri, int position, CacheState state)
	{
		CacheState old;
		synchronized(this)
		{
			CacheItem entry = entry(uri);
			old = entry.state;
			entry.position = position;
			entry.state = state;
		}
		// Called after the synchronized block, with old captured inside it, so the comparison uses
		// the state this call replaced.
		notifyChanged(uri, old, state);
	}
	
	@Override
	public synchronized void putString(String uri, String path)
	{
		// Null is stored as "", which getPath reads as no stored file.
		entry(uri).path = path != null ? path : "";
	}
	
	@Override
	public void setItem(String uri, CacheState state)
	{
		CacheState old;
		synchronized(this)
		{
			CacheItem entry = entry(uri);
			old = entry.state;
			entry.state = state;
		}
		notifyChanged(uri, old, state);
	}
}
