package bunny;

import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;

/**
 * Plain-Java core of the Bunny Loader translation model — the deterministic
 * locale-resolution and fallback logic, with no Android dependency. A
 * concrete request is honored when supported, otherwise a system
 * {@link Locale} is reduced to its language so every regional variant matches.
 *
 * Resolution is two-step: resolve the request to a language in the catalog
 * (unsupported requests fall back to English up front, regional variants map
 * to the supported variant), then look strings up for the active language
 * with English as the safety net for missing entries. Unknown keys render
 * themselves. Format arguments are formatted with the active language's locale.
 */
public final class TranslationCatalog {
    /** Supported culture ids, in menu order. English is first. */
    public static final String[] LANGUAGES = {
        "en", "pt-BR", "ru", "es", "zh", "vi", "th",
    };

    /** English is the fallback table. */
    public static final String FALLBACK = "en";

    private final Map<String, Map<String, String>> translations;

    public TranslationCatalog(Map<String, Map<String, String>> translations) {
        Map<String, Map<String, String>> copy = new HashMap<>();
        for (Map.Entry<String, Map<String, String>> entry : translations.entrySet()) {
            // Inner maps are copied and wrapped, so later changes to the caller's maps never reach
            // lookups.
            copy.put(entry.getKey(), Collections.unmodifiableMap(new HashMap<>(entry.getValue())));
        }
        this.translations = Collections.unmodifiableMap(copy);
    }

    /** Logical catalog id → culture id used for the table file name. */
    public static String culture(String language) {
        // Maps catalog ids to asset file names, e.g. "zh" loads localization/zh-Hans.json.
        switch (language) {
            case FALLBACK: return "en-US";
            case "ru": return "ru-RU";
            case "es": return "es-ES";
            case "zh": return "zh-Hans";
            case "vi": return "vi-VN";
            case "th": return "th-TH";
            default: return language; // "pt-BR" is already a culture id.
        }
    }

    /**
     * Resolves a language request to a supported catalog language. A request
     * (a culture id such as "en", "pt-BR" or "zh-Hans") is normalized and reduced
     * to its language; a null/empty request falls back to the system
     * {@link Locale}. The result is the {@link #LANGUAGES} entry matching that
     * language (so "pt-PT"/"pt" alias to "pt-BR", "zh-CN" to "zh"), or
     * {@link #FALLBACK} when nothing matches.
     */
    public static String resolveLanguage(String request, Locale system) {
        String raw = (request == null || request.isEmpty()) ? system.toLanguageTag() : request;
        // "pt_BR" becomes "pt-BR", is reduced to "pt" and matches the "pt-BR" entry. A tag with no
        // parsable language matches nothing and yields English.
        String language = Locale.forLanguageTag(raw.replace('_', '-')).getLanguage();
        for (String supported : LANGUAGES) {
            // The first match in LANGUAGES order wins, so a second entry with the same language
            // would never be chosen.
            if (Locale.forLanguageTag(supported).getLanguage().equals(language)) {
                return supported;
            }
        }
        return FALLBACK;
    }

    /** Localizes a key with optional arguments. Unknown keys return themselves, so a
     *  missing translation shows something rather than crashing. */
    public String text(String language, String key, Object... args) {
        String template = lookup(language, key);
        // Active-language miss falls back to English, then to the key itself.
        if (template == null) {
            template = lookup(FALLBACK, key);
        }
        if (template == null) {
            template = key;
        }
        // Without arguments the template is returned unformatted, so a literal "%" needs no
        // escaping.
        if (args.length == 0) {
            return template;
        }
        try {
            // Numbers follow the active language, e.g. "pt-BR" renders 1.5 with %.1f as "1,5".
            return String.format(Locale.forLanguageTag(language), template, args);
        } catch (IllegalFormatException e) {
            // A template whose placeholders do not match the arguments must not
            // crash. Fall back to English formatting, then to the raw template.
            String fallback = lookup(FALLBACK, key);
            try {
                // The retry uses Locale.US, and with no English entry the key itself is formatted.
                return String.format(Locale.US, fallback != null ? fallback : key, args);
            } catch (IllegalFormatException e2) {
                return fallback != null ? fallback : key;
            }
        }
    }

    private String lookup(String language, String key) {
        Map<String, String> table = translations.get(language);
        String value = table == null ? null : table.get(key);
        // An empty string counts as missing, so that key falls back to English, then to the key.
        return value == null || value.isEmpty() ? null : value;
    }
}
