package oracle.json.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stands in for the vendor JSON library's Configuration: holds the settings as Properties for
 * subclasses to parse, and says whether collection descriptors are cached (setting
 * "json.cache.enabled", default false).
 */
public class Configuration {

    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    protected Properties params;

    public Configuration(Properties params) {
        this.params = params;
    }

    public boolean isCacheEnabled() {
        return Boolean.parseBoolean(params.getProperty("json.cache.enabled"));
    }
}
