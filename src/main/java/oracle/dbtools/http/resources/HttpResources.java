package oracle.dbtools.http.resources;

import oracle.dbtools.common.resources.ResourcesContainer;

/** Builds handlers that serve static resources. */
public class HttpResources {

    /**
     * Each call starts an independent builder.
     */
    public Builder serve(ResourcesContainer resources) {
        return new Builder(resources);
    }

    public static class Builder {
        private final ResourcesContainer resources;
        /**
         * Left unset, the handler's prefix becomes "//", so only paths containing "//" match.
         */
        private String basePath = "";

        private Builder(ResourcesContainer resources) {
            this.resources = resources;
        }

        /** The path segments, without a leading or trailing "/", below which the resources are served. */
        public Builder basePath(String basePath) {
            this.basePath = basePath;
            return this;
        }

        public HttpResourceHandler build() {
            return new HttpResourceHandler(resources, basePath);
        }
    }
}
