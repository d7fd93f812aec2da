package dev.lorlatro.nativebridge

/**
 * Thin Kotlin facade over libbunny.so. The actual work happens in native code;
 * this object loads the library and passes a [NativeConfig] across the JNI boundary.
 */
object NativeBridge {

    /**
     * Volatile so a load done on one thread is seen by callers on others.
     */
    @Volatile
    private var loaded = false

    /**
     * Any Throwable yields false and leaves [loaded] unset, so a later call retries the load.
     */
    fun ensureLoaded(): Boolean {
        if (loaded) return true
        return try {
            System.loadLibrary("bunny")
            loaded = true
            true
        } catch (_: Throwable) {
            false
        }
    }

    /** Hands [config] to the native side; returns whether initialisation succeeded. */
    external fun init(config: NativeConfig): Boolean

    /** Last error message recorded on the native side. */
    external fun lastError(): String?
}
