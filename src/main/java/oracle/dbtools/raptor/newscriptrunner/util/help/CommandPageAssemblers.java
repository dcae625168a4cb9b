/*
 * Expands a command type tree into help pages: addPages walks it depth first from the root, adding
 * a command page and an examples page for each type not excluded, while still descending into the
 * children of excluded types. The list is built on the first iterator call and reused afterwards.
 * Each assembler keeps the path of types from the root, which gives its slash-joined page path and
 * the help ids it looks up; command pages emit raw text with $ highlight markers and \t indents
 * for the layout in AbstractPageAssembler.
 */
package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.dbtools.raptor.newscriptrunner.util.parser.AbbreviatedItem;
import oracle.dbtools.raptor.newscriptrunner.util.parser.NamedItem;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parameter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

/**
 * Iterable over the command and example page assemblers of a type and its nested types.
 */
public class CommandPageAssemblers implements Iterable<PageAssembler> {
    private final Type rootType;
    private final Set<Type> excludedTypes;
    
    /**
     * Null until the first iterator call; getPages then fills and caches it, so nested types added
     * to the tree later get no pages.
     */
    private List<PageAssembler> pages;
    
    public CommandPageAssemblers(Type rootType, Type... excludeTypes) {
        this.rootType = rootType;
        this.excludedTypes = new HashSet<>(Arrays.asList(excludeTypes));
    }
    
    @Override
    public Iterator<PageAssembler> iterator() {
        return getPages().iterator();
    }
    
    private List<PageAssembler> getPages() {
        if (pages == null) {
            pages = new ArrayList<>();
            addPages(Collections.singletonList(rootType), pages);
        }
        return pages;
    }
    
    private void addPages(List<Type> typePath, List<PageAssembler> helpAssemblers) {
        // The last element of typePath is the type this call handles; exclusion drops only its own
        // two pages, not those of its nested types.
        if (!excludedTypes.contains(typePath.get(typePath.size()-1))) {
            helpAssemblers.add(new CommandPageAssembler(typePath));
            helpAssemblers.add(new ExamplesPageAssembler(typePath));
        }
        Type type = typePath.get(typePath.size()-1);
        for (Type nestedType : type.getNestedTypes()) {
            // Each child gets its own copy of the path so siblings never share one list; root SET
            // with nested ECHO yields paths [SET] and [SET, ECHO].
            List<Type> nestedTypePath = new ArrayList<>(typePath);
            nestedTypePath.add(nestedType);
            addPages(nestedTypePath, helpAssemblers);
        }        
    }
    
    private static class CommandPageAssembler extends AbstractPageAssembler {
        private final List<Type> typePath;

        private CommandPageAssembler(List<Type> typePath) {
            this.typePath = typePath;
        }
        
        @Override
        public String getPagePath() {
            StringBuilder buff = new StringBuilder();
            for (Type type : typePath) {
                if (buff.length() > 0) {
                    buff.append('/');
                }
                buff.append(type.getName());
            }
            return buff.toString();
        }

        @Override
        protected String getRawPage(boolean alphaSort, HelpStrings helpStrings, List<String> moreHelpTopics) {
            Type type = typePath.get(typePath.size()-1);
            StringBuilder buff = new StringBuilder();
            buff.append(helpStrings.get(type.getHelpId()));
            if (!type.isBase()) {
                appendUsage(buff);
            }
            if (!type.getNestedTypes().isEmpty()) {
                appendNestedTypes(alphaSort, helpStrings, buff);
            }
            if (!type.getOptions().isEmpty()) {
                appendOptions(alphaSort, helpStrings, buff);
            }
            if (!type.getParameters().isEmpty()) {
                appendParameters(alphaSort, helpStrings, buff);
            }
            if (!moreHelpTopics.isEmpty()) {
                appendMoreTopics(alphaSort, moreHelpTopics, buff);
            }
            return buff.toString();
        }
        
        /**
         * Writes one usage line such as \t$set$ $echo$ {OPTIONS}: each type on the path in order,
         * each followed by its abbreviations after |, then placeholders for what the last type
         * accepts. The tab comes right after a newline, so the layout gives wrapped usage lines a
         * two-space hanging indent.
         */
        private void appendUsage(StringBuilder buff) {
            buff.append("\n\n")
                .append(HelpMessages.getString(HelpMessages.Key.USAGE_TITLE))
                .append('\n');
            
            boolean first = true;
            for (Type type : typePath) {
                if (first) {
                    // indent whole line for usage details
                    buff.append("\t");
                    first = false;
                } else {
                    buff.append(" ");
                }
                buff.append('$')
                    .append(encodeName(type).toLowerCase())
                    .append('$');
                for (String abbrev : type.getAbbreviations()) {
                    buff.append('|').append('$').append(abbrev.toLowerCase()).append('$');
                }
            }
            Type type = typePath.get(typePath.size()-1);
            if (!type.getNestedTypes().isEmpty()) {
                buff.append(" {SUBCOMMAND}");
            }
            if (!type.getOptions().isEmpty()) {
                buff.append(" {OPTIONS}");
            }
            if (!type.getParameters().isEmpty()) {
                buff.append(" {PARAMETERS}");
            }
        }
        
        private void appendNestedTypes(boolean alphaSort, HelpStrings helpStrings, StringBuilder buff) {
            Type type = typePath.get(typePath.size()-1);
            buff.append("\n\n")
                .append(HelpMessages.getString(HelpMessages.Key.SUBCOMMANDS_TITLE));
            // Entries are separated by a blank line; each is a name line and a summary line, both
            // starting \n\t, so a wrapped summary keeps a two-space indent.
            boolean first = true;
            for (Type nestedType : sortItemList(alphaSort, type.getNestedTypes())) {
                if (first) {
                    first = false;
                } else {
                    buff.append('\n');
                }
                buff.append("\n\t$").append(encodeName(nestedType).toLowerCase()).append('$');
                for (String abbrev : nestedType.getAbbreviations()) {
                    buff.append("|$").append(abbrev.toLowerCase()).append('$');
                }
                // The summary comes from the id_SH key by default, or from the full help string up
                // to its first period when that key is missing.
                buff.append("\n\t").append(helpStrings.get(HelpPagesBuilder.Extensions.SUMMARY, nestedType.getHelpId()));
            }
        }
        
        private void appendOptions(boolean alphaSort, HelpStrings helpStrings, StringBuilder buff) {
            Type type = typePath.get(typePath.size()-1);
            buff.append("\n\n")
                .append(HelpMessages.getString(HelpMessages.Key.OPTIONS_TITLE));
            boolean first = true;
            for (Option option : sortItemList(alphaSort, type.getOptions())) {
                if (first) {
                    first = false;
                } else {
                    buff.append('\n');
                }
                // Same layout as subcommands, with a leading - on the option name.
                buff.append("\n\t$-").append(encodeName(option).toLowerCase()).append('$');
                for (String abbrev : option.getAbbreviations()) {
                    buff.append("|$").append(abbrev.toLowerCase()).append('$');
                }
                buff.append("\n\t").append(helpStrings.get(HelpPagesBuilder.Extensions.SUMMARY, option.getHelpId()));
            }            
        }
        
        private void appendParameters(boolean alphaSort, HelpStrings helpStrings, StringBuilder buff) {
            Type type = typePath.get(typePath.size()-1);
            buff.append("\n\n")
                .append(HelpMessages.getString(HelpMessages.Key.PARAMETERS_TITLE));
            boolean first = true;
            for (Parameter parameter : sortItemList(alphaSort, type.getParameters())) {
                if (first) {
                    first = false;
                } else {
                    buff.append('\n');
                }
                // Parameters show as <name>, with no truncation brackets or abbreviations.
                buff.append("\n\t$<").append(parameter.getName().toLowerCase()).append(">$");
                buff.append("\n\t").append(helpStrings.get(HelpPagesBuilder.Extensions.SUMMARY, parameter.getHelpId()));
            }            
        }

        /**
         * Each topic, such as SET ECHO built by getMoreHelpTopics, goes on its own tab-indented
         * line without highlighting.
         */
        private void appendMoreTopics(boolean alphaSort, List<String> moreHelpCommands, StringBuilder buff) {
            buff.append("\n\n")
                .append(HelpMessages.getString(HelpMessages.Key.MORE_TITLE));
            for (String moreHelpCommand : sortStringList(alphaSort, moreHelpCommands)) {
                buff.append("\n\t").append(moreHelpCommand);
            }
        }

        /**
         * With alphaSort, returns a new list ordered by case-sensitive String.compareTo on names;
         * otherwise the given list itself in its original order.
         */
        private <T extends NamedItem> List<T> sortItemList(boolean alphaSort, List<T> items) {
           return alphaSort ?
                   items.stream()
                           .sorted((left, right) -> left.getName().compareTo(right.getName()))
                           .collect(Collectors.toList()) :
                   items;
        }

        private List<String> sortStringList(boolean alphaSort, List<String> items) {
            return alphaSort ?
                    items.stream()
                            .sorted((left, right) -> left.compareTo(right))
                            .collect(Collectors.toList()) :
                    items;
         }

        /**
         * With a truncation, writes it followed by the rest of the name after that many characters
         * in brackets: truncation DESC on DESCRIBE gives DESC[RIBE], lowercased by callers to
         * desc[ribe]. A truncation longer than the name makes substring throw
         * StringIndexOutOfBoundsException.
         */
        private String encodeName(AbbreviatedItem abbreviatedItems) {
            Optional<String> truncationsOpt = abbreviatedItems.getTruncations();
            String name;
            if (truncationsOpt.isPresent()) {
                String truncation = truncationsOpt.get();
                StringBuilder buff = new StringBuilder();
                buff.append(truncation)
                        .append("[")
                        .append(abbreviatedItems.getName().substring(truncation.length()))
                        .append("]");
                name = buff.toString();
            } else {
                name = abbreviatedItems.getName();
            }
            return name;
        }
    }
    
    /**
     * Suffix for examples keys, giving id_EX unless the builder maps EXAMPLES to another string.
     */
    public enum Extensions implements HelpStringExtension {
        EXAMPLES {
            @Override
            public String getDefault() {
                return "EX";
            }
        };
    }
    
    /**
     * Shares its type path with the matching command page; its text is only the examples string,
     * ignoring alphaSort and moreHelpTopics.
     */
    private static class ExamplesPageAssembler extends AbstractPageAssembler {
        private final List<Type> typePath;
        
        private ExamplesPageAssembler(List<Type> typePath) {
            this.typePath = typePath;
        }

        @Override
        public String getPagePath() {
            StringBuilder buff = new StringBuilder();
            for (Type type : typePath) {
                if (buff.length() > 0) {
                    buff.append('/');
                }
                buff.append(type.getName());
            }
            // E.g. SET/ECHO/EXAMPLES; as a direct child of the command page path it appears in
            // that page's more topics as SET ECHO EXAMPLES.
            buff.append("/EXAMPLES");
            return buff.toString();
        }

        @Override
        protected String getRawPage(boolean alphaSort, HelpStrings helpStrings, List<String> moreHelpTopics) {
            Type type = typePath.get(typePath.size()-1);
            StringBuilder buff = new StringBuilder();
            // A missing examples key renders as !id_EX!, since only summary lookups have a
            // fallback.
            buff.append(helpStrings.get(Extensions.EXAMPLES, type.getHelpId()));
            return buff.toString();
        }
        
    }
}
