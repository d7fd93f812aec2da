/*
 * get looks up the key under a single lock, marks it as loading on a miss, then runs load outside
 * the lock while holding one of the semaphore slots. The result is stored, least recently used
 * entries are evicted until both caps hold, and waiters for that key are woken in a finally block.
 */
package dev.lorlatro.mods

import java.util.concurrent.Semaphore

/**
 * Thread-safe byte- and entry-capped media cache with one loader per key and bounded decoder parallelism.
 * Eviction only drops the cache's own reference; callers may keep using values they already hold.
 */
class MediaCache<K : Any, V>(
    private val maxBytes: Int,
    private val maxEntries: Int = 256,
    parallelism: Int = 2,
    private val weight: (V) -> Int
) {
    init {
        require(maxBytes > 0 && maxEntries > 0 && parallelism > 0)
    }
    private class Entry<V>(val value: V, val bytes: Int)
    private val lock = Object()
    /**
     * Access order (true) makes iteration start at the least recently read or written entry, so
     * eviction removes that entry first.
     */
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)
    /**
     * Keys whose load is in progress; other callers for these keys wait instead of loading a
     * second time.
     */
    private val loading = LinkedHashSet<K>()
    private val slots = Semaphore(parallelism, true)
    private var bytes = 0

    fun get(key: K, load: () -> V): V {
        synchronized(lock) {
            // Looping also covers spurious wakeups; if the load failed there is no entry, so this
            // caller becomes the loader.
            while (loading.contains(key)) lock.wait()
            entries[key]?.let { return it.value }
            loading += key
        }
        return try {
            slots.acquire()
            val value = try {
                load()
            } finally {
                slots.release()
            }
            // A null value weighs 0, and negative weights are clamped to 0 so that inserting never
            // lowers bytes.
            val size = value?.let(weight)?.coerceAtLeast(0) ?: 0
            synchronized(lock) {
                // An oversized value, e.g. 600 with maxBytes 500, is returned but never cached.
                if (size <= maxBytes) {
                    entries[key] = Entry(value, size)
                    bytes += size
                    val iterator = entries.entries.iterator()
                    // The new entry is the most recent, so it goes last: holding 300 and 150 with
                    // maxBytes 500, adding 200 makes 650, and removing the 300 leaves 350.
                    while (bytes > maxBytes || entries.size > maxEntries) {
                        bytes -= iterator.next().value.bytes
                        iterator.remove()
                    }
                }
            }
            value
        } finally {
            // Runs even when load throws, so waiters retry rather than block forever.
            synchronized(lock) {
                loading -= key
                lock.notifyAll()
            }
        }
    }

    internal fun retainedBytes(): Int = synchronized(lock) { bytes }

    internal fun retainedEntries(): Int = synchronized(lock) { entries.size }
}
