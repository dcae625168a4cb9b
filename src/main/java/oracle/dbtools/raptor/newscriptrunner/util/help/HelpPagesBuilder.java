/*
 * Collects settings, help string containers and page assemblers, then build freezes them into a
 * HelpPages lookup keyed by page path. At build time each assembler's path is renamed when a
 * mapping exists and duplicates are rejected; a page is assembled only when get asks for it, using
 * the line size, sort flag, aggregated help strings and its direct child topics. Help strings are
 * searched across containers in the order they were added.
 */
package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

/**
 * Builder for Help Pages.
 */
public class HelpPagesBuilder {
    /**
     * Stays 0 unless lineSize is called; at 0 every whitespace run overflows, so the layout breaks
     * the line at each one.
     */
    private int lineSize;
    private boolean alphaSort;
    /**
     * Overrides the key suffix of an extension; an unmapped extension uses its getDefault value.
     */
    private final Map<HelpStringExtension,String> extensionMap = new HashMap<>();
    private final Map<String, String>  helpPageRenames = new HashMap<>();
    private final List<HelpContainer> helpContainers = new ArrayList<>();
    private final List<PageAssembler> pageAssemblers = new ArrayList<>();

    public HelpPagesBuilder() {
    }
    
    public HelpPagesBuilder lineSize(int lineSize) {
        this.lineSize = lineSize;
        return this;
    }
    
    public HelpPagesBuilder alphaSort() {
        this.alphaSort = true;
        return this;
    }

    public HelpPagesBuilder addHelpIdExtension(HelpStringExtension extension, String extensionString) {
        this.extensionMap.put(extension, extensionString);
        return this;
    }
    
    public HelpPagesBuilder addHelpPageRename(String oldPagePath, String newPagePath) {
        this.helpPageRenames.put(oldPagePath, newPagePath);
        return this;
    }
    
    public HelpPagesBuilder addHelpContainer(HelpContainer container) {
        this.helpContainers.add(container);
        return this;
    }
    
    /**
     * Adds a bundle named Help in the object's own package, so a class in a.b gives a.b.Help,
     * loaded through that class's loader with the locale chosen at build.
     */
    public HelpPagesBuilder addHelpContainerFor(Object forObject) {
        this.helpContainers.add(
                new HelpBundleBuilder(forObject.getClass().getPackageName() + ".Help")
                .classLoader(forObject.getClass().getClassLoader())
                .build());
        return this;
    }

    public HelpPagesBuilder addPage(PageAssembler page) {
        this.pageAssemblers.add(page);
        return this;
    }

    public HelpPagesBuilder addPages(Iterable<PageAssembler> pages) {
        for (PageAssembler page : pages) {
            this.pageAssemblers.add(page);
        }
        return this;
    }

    public HelpPagesBuilder addPagesFor(Type type) {
        return addPages(new CommandPageAssemblers(type));
    }

    public HelpPages build() {
        return new HelpPagesImpl(this);
    }
    
    private static class HelpPagesImpl implements HelpPages {
        private final int lineSize;
        private final boolean alphaSort;
        private final HelpStrings helpStrings;
        private final List<String> helpPaths = new ArrayList<>();
        private final Map<String, PageAssembler> pageAssemblerMap = new HashMap<>();

        private HelpPagesImpl(HelpPagesBuilder builder) {
            this.lineSize = builder.lineSize;
            this.alphaSort = builder.alphaSort;
            
            // The builder's extension map and container list are passed by reference, so
            // extensions or containers added to the builder after build are still seen here.
            this.helpStrings = new AggregatingHelpStrings(builder.extensionMap, builder.helpContainers);
            for (PageAssembler assembler : builder.pageAssemblers) {
                // rename
                String pagePath = assembler.getPagePath();
                // Renames are keyed by the assembler's own path, while more-topic links are
                // computed from the renamed paths.
                if (builder.helpPageRenames.containsKey(pagePath)) {
                    pagePath = builder.helpPageRenames.get(pagePath);
                }
                this.helpPaths.add(pagePath);
                // Two assemblers ending at the same path, before or after renaming, make build
                // throw.
                if (pageAssemblerMap.containsKey(pagePath)) {
                   throw new IllegalArgumentException(
                           "duplicate page path '" + pagePath + "' detected "
                                   + "for page of class '" + assembler.getClass().getSimpleName());
                }
                this.pageAssemblerMap.put(pagePath, assembler);
            }
        }
        
        @Override
        public Optional<String> get(String pagePath) {
            PageAssembler pageAssembler = this.pageAssemblerMap.get(pagePath);
            if (pageAssembler != null) {
                // The page is assembled and laid out again on every get; no result is cached.
                return Optional.of(pageAssembler.getPage(lineSize, alphaSort, helpStrings, getMoreHelpTopics(pagePath)));
            }
            return Optional.empty();
        }
        
        /**
         * Returns a list of longer help topic commands for a help topic.
         * <p>
         * @param pagePath The help path for a page.
         * @return A list of help commands.
         */
        private List<String> getMoreHelpTopics(String pagePath) {
            List<String> moreHelpTopics = new ArrayList<>();
            String[] pathComponents = null;
            for (String otherPath : helpPaths) {
                // Only direct children count: for SET, paths SET/ECHO and SET/EXAMPLES give SET
                // ECHO and SET EXAMPLES, while SET/ECHO/EXAMPLES is skipped because its tail still
                // contains '/'.
                if (otherPath.length() > pagePath.length() && otherPath.startsWith(pagePath + "/")) {
                    String tail = otherPath.replace(pagePath+"/", "");
                    if (!tail.contains("/")) {
                        if (pathComponents == null) {
                            // Split lazily, once, only when a child is found.
                            pathComponents = pagePath.split("/");
                        }
                        StringBuilder buff = new StringBuilder();
                        for (String pathComponent : pathComponents) {
                            buff.append(pathComponent).append(' ');
                        }
                        buff.append(tail);
                        moreHelpTopics.add(buff.toString());
                    }
                }
            }
            return moreHelpTopics;
        }
    }
    
    private static class AggregatingHelpStrings implements HelpStrings {
        private final Map<HelpStringExtension, String> extensionMap;
        private final List<HelpContainer> helpContainers;

        private AggregatingHelpStrings(
                Map<HelpStringExtension, String> extensionMap,
                List<HelpContainer> helpContainer) {
            this.extensionMap = extensionMap;
            this.helpContainers = helpContainer;
        }

        @Override
        public String get(String id) {
            String helpString = lookup(id);
            if (helpString == null) {
                // A missing id renders as !id! so the gap stays visible on the page.
                helpString = "!" + id + "!";
            }
            return helpString;
        }
        
        @Override
        public String get(HelpStringExtension extension, String id) {
            String extensionString = this.extensionMap.get(extension);
            if (extensionString == null) {
                extensionString = extension.getDefault();
            }
            // E.g. id SET with SUMMARY and no mapping looks up SET_SH.
            String key = id + "_" + extensionString;
            String helpString = lookup(key);
            // Only SUMMARY falls back to the full string up to its first period, so "Sets echo.
            // Default off." becomes "Sets echo"; a period at index 0 or no period keeps the whole
            // string.
            if (helpString == null && extension == Extensions.SUMMARY) {
                String defaultString = lookup(id);
                if (defaultString != null) {
                    int period = defaultString.indexOf('.');
                    if ( period > 0) {
                        helpString = defaultString.substring(0,period);
                    } else {
                        helpString = defaultString;
                    }
                }
            }
            if (helpString == null) {
                // The placeholder shows the suffixed key, e.g. !SET_SH!.
                helpString = "!" + key + "!";
            }
            return helpString;
        }
        
        private String lookup(String key) {
            // first container holding the key wins
            for (HelpContainer helpContainer : helpContainers) {
                Optional<String> textOpt = helpContainer.get(key);
                if (textOpt.isPresent()) {
                    return textOpt.get();
                }
            }
            return null;
        }
    }
    
    public enum Extensions implements HelpStringExtension {
        /**
         * Suffix for one-line summary keys used in the subcommand, option and parameter lists.
         */
        SUMMARY {
            @Override
            public String getDefault() {
                return "SH";
            }
        };
    }
}
