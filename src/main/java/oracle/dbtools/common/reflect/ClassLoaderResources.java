package oracle.dbtools.common.reflect;

import java.io.InputStream;

/** The resources a class loader sees. */
public class ClassLoaderResources {

    private final ClassLoader loader;

    public ClassLoaderResources(ClassLoader loader) {
        this.loader = loader;
    }

    /** Opens the resource at the class-path path, or returns null if there is none. */
    public InputStream open(String path) {
        // Paths are resolved from the class-path root and take no leading "/".
        return loader.getResourceAsStream(path);
    }
}
