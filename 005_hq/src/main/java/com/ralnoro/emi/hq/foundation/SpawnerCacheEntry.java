package com.ralnoro.emi.hq.foundation;

import com.ralnoro.hyperic.plugins.common.iom.IOMServerResource;

import java.util.Date;

/**
 * Cache entry holding a spawner and the time it was cached.
 * 
 * 
 */
class SpawnerCacheEntry {

	/**
	 * The spawner itself.
	 */
	private IOMServerResource spawner;

	/**
	 * The timestamp of the cache entry creation.
	 */
	private long timestamp;

	/**
	 * Create a cache entry for a spawner.
	 * 
	 * @param spawner
	 *            The spawner to cache.
	 */
	public SpawnerCacheEntry(IOMServerResource spawner) {
		this.spawner = spawner;

		// Creation time in epoch milliseconds, fixed for the life of the entry. Nothing here
		// checks expiry, so callers must work out the age from getTimestamp.
		timestamp = System.currentTimeMillis();
	}

	/**
	 * Get the cached spawner.
	 * 
	 * @return The spawner from this cache.
	 */
	public IOMServerResource getSpawner() {
		return spawner;
	}

	/**
	 * Get the timestamp of the cache entry.
	 * 
	 * @return The timestamp of the cache entry.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Construct a readable string for the entry.
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "SpawnerCacheEntry[" + new Date(timestamp) + "," + spawner + "]";
	}
}
