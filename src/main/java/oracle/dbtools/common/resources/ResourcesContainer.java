/*
 * Opens class-path resources by putting a fixed base folder in front of each requested name and
 * asking a class loader for the result. A builder collects the loader and the base, which starts
 * empty, and build() fixes both into a container whose open() returns null when the loader finds
 * nothing.
 */
package oracle.dbtools.common.resources;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.reflect.ClassLoaderResources;

/** The class-path resources below a base folder. */
public class ResourcesContainer implements Resources {

    private final ClassLoaderResources classLoader;
    private final String base;

    private ResourcesContainer(ClassLoaderResources classLoader, String base) {
        this.classLoader = classLoader;
        this.base = base;
    }

    public static Builder builder(ClassLoaderResources classLoader) {
        return new Builder(classLoader);
    }

    @Override
    public InputStream open(String name) throws IOException {
        // Plain concatenation: base "web/" and name "css/a.css" give "web/css/a.css", so without
        // the trailing "/" the folder and name would run together.
        return classLoader.open(base + name);
    }

    public static class Builder {
        private final ClassLoaderResources classLoader;
        private String base = "";

        private Builder(ClassLoaderResources classLoader) {
            this.classLoader = classLoader;
        }

        /** The folder, ending with "/", that names are relative to. */
        public Builder base(String base) {
            this.base = base;
            return this;
        }

        public ResourcesContainer build() {
            return new ResourcesContainer(classLoader, base);
        }
    }
}
