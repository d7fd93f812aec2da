package bunny;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Bunny Loader's Java-side translation authority. Language decisions are made
 * here, once, and menu text reads through {@link #text}.
 *
 * <p>Resolution is <b>explicit choice → {@code Locale}</b>: a language the
 * user picked is used when supported, otherwise the system locale is reduced
 * to its language so every regional variant lands on the matching table.
 * Strings absent from the active table fall back to the same key in the
 * English table, then to the key itself, so a missing entry shows English
 * text rather than crashing or rendering blank.
 *
 * <p>Tables live as flat JSON objects under {@code assets/localization/}
 * ({@code key -> format string}); format arguments use the active language's
 * locale.
 */
public final class MenuLocalization {

    /** Preferences file and key holding the user's language choice. */
    private static final String PREFS = "bunny_localization";
    private static final String KEY = "language";

    /**
     * Starts empty, so text() before initialize() finds no table and returns the key itself, e.g.
     * text("menu") gives "menu".
     */
    private static volatile TranslationCatalog catalog = new TranslationCatalog(new HashMap<>());
    private static volatile String language = "en";
    private static String choice = "";
    /**
     * Guarded by the class lock, so tables load once per process and later calls only re-read the
     * choice and locale.
     */
    private static boolean loaded = false;

    private MenuLocalization() {}

    /** Loads the shipped tables once and re-reads the stored user choice. */
    public static synchronized void initialize(Context context) {
        if (!loaded) {
            Map<String, Map<String, String>> tables = new HashMap<>();
            for (String culture : TranslationCatalog.LANGUAGES) {
                String file = "localization/" + TranslationCatalog.culture(culture) + ".json";
                try {
                    // A table that fails to read leaves its language out of the map, so its
                    // lookups fall through to English.
                    tables.put(culture, readTable(context, file));
                } catch (Exception exception) {
                    // A missing shipped table degrades to the fallback chain
                    // (active -> English -> key); never abort the load over it.
                    Log.e("LorlaTro", "Could not read " + file, exception);
                }
            }
            // The catalog is built fully before this single volatile write, so text() never sees a
            // partly filled catalog.
            catalog = new TranslationCatalog(tables);
            loaded = true;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            choice = prefs.getString(KEY, "");
        } catch (ClassCastException ignored) {
            // A non-string value under the key is treated as "follow system".
            choice = "";
        }
        // Re-resolved on every call, so an empty choice follows a system locale changed since the
        // last call.
        language = TranslationCatalog.resolveLanguage(choice, Locale.getDefault());
    }

    private static Map<String, String> readTable(Context context, String file) throws Exception {
        StringBuilder data = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators. JSON allows no raw newline inside a string,
                // so only whitespace between tokens is lost.
                data.append(line);
            }
        }
        JSONObject table = new JSONObject(data.toString());
        Map<String, String> values = new HashMap<>();
        Iterator<String> keys = table.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Empty values are kept here, but lookup() treats them as missing.
            values.put(key, table.optString(key, ""));
        }
        return values;
    }

    /** Resolved language for rendering; never empty. */
    public static String language() {
        return language;
    }

    /** The raw persisted choice (empty = follow system). */
    public static synchronized String choice() {
        return choice;
    }

    /**
     * Persists a choice synchronously and switches the active language.
     *
     * @return false when the preference could not be written — the active
     *         language and the cached choice are then left untouched.
     */
    public static boolean select(Context context, String newChoice) {
        synchronized (MenuLocalization.class) {
            String pick = newChoice == null ? "" : newChoice;
            // Store the resolved supported language rather than the raw request.
            if (!pick.isEmpty()) {
                // For example, "pt-PT" is stored as "pt-BR". An unsupported request is stored as
                // "en", an explicit English choice rather than follow-system.
                pick = TranslationCatalog.resolveLanguage(pick, Locale.getDefault());
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // commit() writes synchronously and reports failure, and the fields change only after
            // it succeeds.
            if (!prefs.edit().putString(KEY, pick).commit()) {
                return false;
            }
            choice = pick;
            language = TranslationCatalog.resolveLanguage(pick, Locale.getDefault());
            return true;
        }
    }

    /** Localizes a key with optional format arguments. */
    public static String text(String key, Object... args) {
        return catalog.text(language, key, args);
    }
}
