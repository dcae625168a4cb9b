/*
 * Builds a HelpContainer backed by a ResourceBundle: the bundle name is fixed at construction,
 * locale and class loader are optional setters, and build fills in a locale when none was set. The
 * container resolves the bundle on each get and answers empty for a missing key or a missing
 * bundle.
 */
package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.sql.Connection;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.utils.NLSUtils;

public class HelpBundleBuilder {
    private final String bundleName;
    private Locale locale;
    private ClassLoader classLoader;
    
    public HelpBundleBuilder(String bundleName) {
        this.bundleName = bundleName;
    }
    
    public HelpBundleBuilder locale(Locale locale) {
        this.locale = locale;
        return this;
    }
    
    public HelpBundleBuilder classLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
        return this;
    }
    
    public HelpContainer build() {
        if (locale == null) {
            // The default is the NLS session locale of the current script runner connection, or
            // the JVM default when there is no current context; build also stores it in this
            // builder.
            locale = getDefaultLocale();
        }
        return new HelpContainerImpl(this);
    }
    
    private Locale getDefaultLocale() {
        ScriptRunnerContext ctx = ScriptRunnerContext.getCurrentContext();
        if (ctx != null) {
            Connection conn = ctx.getCurrentConnection();
            return NLSUtils.getNLSSessionLocale(conn);
        }
        return Locale.getDefault();
    }
    
    private static class HelpContainerImpl implements HelpContainer {
        private final String bundleName;
        private final Locale locale;
        private final ClassLoader classLoader;

        public HelpContainerImpl(HelpBundleBuilder builder) {
            this.bundleName = builder.bundleName;
            this.locale = builder.locale;
            this.classLoader = builder.classLoader;    
        }
        
        @Override
        public String getContainerName() {
            return bundleName;
        }
        
        @Override
        public Optional<String> get(String key) {
            ResourceBundle resourceBundle = getResourceBundle();
            if (resourceBundle != null && resourceBundle.containsKey(key)) {
                return Optional.of(resourceBundle.getString(key));
            }
            return Optional.empty();
        }

        private ResourceBundle getResourceBundle() {
            try {
                // Without a class loader the two-argument getBundle is used, which loads through
                // the caller's class loader.
                if (classLoader != null) {
                    return ResourceBundle.getBundle(bundleName, locale, classLoader);
                } else {
                    return ResourceBundle.getBundle(bundleName, locale);
                }
            } catch (MissingResourceException ex) {
                Logger.getLogger(getClass().getName()).severe(ex.getMessage());
            }
            return null;
        }
        
    }
}
