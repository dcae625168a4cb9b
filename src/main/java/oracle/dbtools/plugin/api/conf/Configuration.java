package oracle.dbtools.plugin.api.conf;

/** The server's settings by key. */
public interface Configuration {

    /** The setting, or null if it is not set. */
    String get(String key);

    /**
     * Falls back only when the setting is null; any other value, including an empty one, is
     * returned unchanged.
     */
    default String get(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }
}
