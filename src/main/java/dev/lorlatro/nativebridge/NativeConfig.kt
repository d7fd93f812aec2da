package dev.lorlatro.nativebridge

/**
 * What [NativeBridge.init] hands the engine for one game session. The native side reads
 * these fields by name over JNI, so renaming one breaks libbunny.so.
 */
class NativeConfig(
    /** Directory of the extracted .NET runtime, or "" when the APK bundles none. */
    val runtimeDir: String,
    /** The mod library's root; each pack lives in `modsDir/<uid>/`. */
    val modsDir: String,
    /** Session specs in load order: `uid=entry` (under content/), `uid=@texture`, `uid=@font`. */
    val specs: Array<String>,
    /** UI language code, e.g. "pt-BR", so the game speaks the launcher's language. */
    val language: String,
)
