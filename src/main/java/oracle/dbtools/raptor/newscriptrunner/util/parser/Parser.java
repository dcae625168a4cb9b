package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.SQLPLUSTokenizer;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Tokenizer;

/**
 * A parser for commands defined by a supplied root type.
 * <p>
 * A parser is created using the {@link #Parser(Type)} constructor, to
 * which the parser root type defining the commands that can be parsed
 * by this parser. Calling {@link #parse(String, Consumer)} will parse
 * the specified string if it can be parsed by the rootType passed to
 * the constructor.
 */
public class Parser {
    /**
     * Maps every accepted synonym of each nested type to its node; the root container holds only
     * the single type given to the Parser.
     */
    private class TypeContainer {
        String containerName;
        Map<String,TypeNode> typeMap = new HashMap<>();

        TypeContainer(String containerName, List<Type> types, StringBuilder errorBuff) {
            this.containerName = containerName.toUpperCase();

            for (Type type : types) {
                TypeNode nestedTypeNode = new TypeNode(type, errorBuff);

                for (String synonym : getSynonyns(type, errorBuff)) {
                    // A synonym shared by two types is recorded as a definition error, and the
                    // later type overwrites the earlier one in the map.
                    if (typeMap.put(synonym, nestedTypeNode) != null) {
                        addDefinitionError(errorBuff, "duplicate type synonym for {0}: {1}", containerName, synonym);
                    }
                }
            }
        }
    }

    /**
     * Builds the type tree recursively: the super constructor creates nested nodes before this
     * type's own options and parameters are checked.
     */
    private class TypeNode extends TypeContainer {
        Type type;
        Map<String,Option> optionMap = new HashMap<>();
        List<Option> options = new ArrayList<>();
        List<Parameter> parameters = new ArrayList<>();

        TypeNode(Type type, StringBuilder errorBuff) {
            super(type.getName(), type.getNestedTypes(), errorBuff);
            this.type = type;

            // A base type only groups nested types, so it must have children and may not declare
            // attributes.
            if (type.isBase()) {
                if (type.getNestedTypes().isEmpty()) {
                    addDefinitionError(errorBuff, "leaf type may not be base: {0}", type.getName());
                }
                if (!type.getOptions().isEmpty() || !type.getParameters().isEmpty()) {
                    addDefinitionError(errorBuff, "base type may not contain either options or attributes: {0}", type.getName());
                }
            }

            // Options and parameters share one namespace, so a parameter name may not collide with
            // any option synonym.
            Set<String> attributeSynonymSet = new HashSet<>();

            for (Option option : type.getOptions()) {
                if (option.isRequired() && option.getDefaultValue() != null) {
                    addDefinitionError(errorBuff, "required option may not have a default value: {0}", option.getName());
                }

                for (String synonym : getSynonyns(option, errorBuff)) {
                    if (!attributeSynonymSet.add(synonym)) {
                        addDefinitionError(errorBuff, "duplicate attribute synonym ''{0}'' in type ''{1}''", synonym, type.getName());
                    }
                    // Even on a duplicate the later option replaces the earlier one; the
                    // constructor still fails because an error was recorded.
                    optionMap.put(synonym, option);
                }

                options.add(option);
            }

            int paramCount = type.getParameters().size();
            boolean optionalParam = false;

            for (int p = 0; p < paramCount; p++) {
                Parameter parameter = type.getParameters().get(p);
                if (parameter.isRequired() && parameter.getDefaultValue() != null) {
                    addDefinitionError(errorBuff, "required parameter may not have a default value: {0}", parameter.getName());
                }

                String parameterName = parameter.getName().toUpperCase();

                if (!attributeSynonymSet.add(parameterName)) {
                    addDefinitionError(errorBuff, "duplicate attribute synonym ''{0}'' in type ''{1}''", parameterName, type.getName());
                }

                if (parameter.isRemainder() && p != paramCount - 1) {
                    addDefinitionError(errorBuff, "remainder parameters must be the last parameter: ''{0}'' in type ''{1}''", parameter.getName(),
                            type.getName());
                }

                // Once an optional parameter is seen, every later one must be optional, so
                // positional tokens fill parameters in order without gaps.
                if (optionalParam) {
                    if (parameter.isRequired()) {
                        addDefinitionError(errorBuff, "parameters following an optional parameter must also be optional: ''{0}'' in type ''{1}''",
                                parameter.getName(), type.getName());
                    }
                }
                else if (!parameter.isRequired()) {
                    optionalParam = true;
                }

                parameters.add(parameter);
            }
        }
    }

    private class ParsedCommandImpl implements ParsedCommand {
        private final String command;
        private final Consumer<String> errorConsumer;
        /**
         * Case-insensitive maps let callers look up values by any letter case of the exact name,
         * but not by an abbreviation or truncation.
         */
        private final Map<String,Object> optionValuesMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private final Map<String,Object> parameterValuesMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private String path;
        private TypeNode typeNode;
        private boolean hasErrors;

        ParsedCommandImpl(String command, Consumer<String> errorConsumer) {
            this.command = command;
            this.errorConsumer = errorConsumer;
        }

        @Override
        public String getCommand() {
            return command;
        }

        @Override
        public Type getType() {
            return typeNode.type;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public boolean isFlagSet(String flagName) {
            // This lookup uses the upper-cased synonym map, so the flag name may be given in any
            // letter case or as any accepted synonym.
            Option<?> flag = typeNode.optionMap.get(flagName.toUpperCase());
            if (flag == null || !flag.isFlag()) {
                throw new IllegalArgumentException("no such flag: " + flagName);
            }
            Boolean value = getOptionValue(flag.getName());
            // Flags absent from the command hold null and read as false.
            return value != null ? value.booleanValue() : false;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getOptionValue(String optionName) {
            // containsKey separates a declared option with a null value from an unknown name,
            // which throws.
            if (optionValuesMap.containsKey(optionName)) {
                return (T) optionValuesMap.get(optionName);
            }
            throw new IllegalArgumentException("no such option: " + optionName);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getParameterValue(String parameterName) {
            if (parameterValuesMap.containsKey(parameterName)) {
                return (T) parameterValuesMap.get(parameterName);
            }
            throw new IllegalArgumentException("no such parameter: " + parameterName);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append(path);
            sb.append("\nOptions:").append(nameMapToString(optionValuesMap));
            sb.append("\nParameters:").append(nameMapToString(parameterValuesMap));

            return sb.toString();
        }

        private boolean parse() {
            // Returns false with no message when the tokenizer yields no tokens.
            List<Token> tokens = tokenizer.tokenize(command, errorConsumer);
            int tokenNo = 0;
            if (tokens.isEmpty()) {
                return false;
            }

            StringBuilder pathBuf = new StringBuilder();

            TypeContainer container = rootContainer;
            boolean foundCommand = false;

            // Descends the type tree one token at a time while each SYMBOL token names a nested
            // type; the first token that does not match ends the command path.
            while (!foundCommand) {
                Token token = tokens.get(tokenNo);
                if (token.getType() == Token.Type.SYMBOL) {
                    TypeNode nestedTypeNode = container.typeMap.get(token.getValue().toUpperCase());
                    if (nestedTypeNode != null) {
                        pathBuf.append(nestedTypeNode.containerName).append('/');
                        typeNode = nestedTypeNode;
                        container = nestedTypeNode;
                        tokenNo++;
                        // If the command ends right after a type name, the loop stops there so the
                        // token index never passes the end of the list.
                        foundCommand = tokenNo >= tokens.size();
                        continue;
                    }
                }
                foundCommand = true;
            }

            // A null node means even the first token matched no root synonym; for example "foo"
            // against a root named "SHOW" is reported with its raw text.
            if (typeNode == null) {
                report(Messages.Key.UNRECOGNIZED_COMMAND, tokens.get(tokenNo).getRawValue());
            }
            else if (typeNode.type.isBase()) {
                report(Messages.Key.BASE_COMMAND, typeNode.type.getName());
            }
            // Stops before reading attributes, since an unknown or base command has no option or
            // parameter definitions to apply.
            if (hasErrors) {
                return false;
            }

            path = pathBuf.toString();
            Map<String,String> rawOptionsMap = new HashMap<>();
            Map<String,String> rawParametersMap = new HashMap<>();
            int paramCount = 0;

            while (tokenNo < tokens.size()) {
                Token token = tokens.get(tokenNo++);
                String value = token.getValue();
                // A LITERAL token starting with "-" is still a parameter; only an unquoted symbol
                // with a leading dash is read as an option.
                if (token.getType() != Token.Type.SYMBOL || !value.startsWith("-")) {
                    // this is a parameter, or a remainder parameter
                    if (typeNode.parameters.size() > paramCount) {
                        Parameter<?> parameter = typeNode.parameters.get(paramCount++);
                        if (parameter.isRemainder()) {
                            // collect the rest of the tokens
                            StringBuilder buff = new StringBuilder(token.getRawValue());
                            for (int t = tokenNo; t < tokens.size(); t++) {
                                Token remainderToken = tokens.get(t);
                                // Copies the original text between tokens, so a remainder keeps
                                // the command's own spacing and separators, e.g. "A1,  A2" stays
                                // as typed.
                                String dividerToken = command.substring(tokens.get(t - 1).getEnd(), remainderToken.getStart());
                                buff.append(dividerToken).append(remainderToken.getRawValue());
                            }
                            rawParametersMap.put(parameter.getName(), buff.toString());
                            // Ends the outer loop, since the remainder has consumed every
                            // remaining token.
                            tokenNo = tokens.size();
                        }
                        else {
                            rawParametersMap.put(parameter.getName(), token.getValue());
                        }
                    }
                    else {
                        // more tokens than the type has parameters
                        report(Messages.Key.UNEXPECTED_TOKEN, token.getRawValue());
                    }
                }
                else { // looks like an option
                    if (value.length() < 2) {
                        // a lone "-" has no option name
                        report(Messages.Key.ZERO_LENGTH_OPTION);
                    }
                    else {
                        // this is an option (or a flag value)
                        String[] valueFields = value.substring(1).split("[:=]");
                        String rawItemName = valueFields[0];
                        // Abbreviations and truncations resolve here, but values are stored under
                        // the option's full name.
                        Option option = typeNode.optionMap.get(rawItemName.toUpperCase());
                        if (option != null) {
                            String itemName = option.getName();
                            if (option.isFlag()) {
                                // this is a boolean option (flag), which means the only
                                // value that currently makes sense is "true"
                                rawOptionsMap.put(itemName, "true");
                                // a flag takes no value, so an attached value is reported
                                if (valueFields.length > 1) {
                                    report(Messages.Key.INVALID_FLAG_SYNTAX, itemName);
                                }
                            }
                            else if (valueFields.length == 1) {
                                // this option is supposed to have a value next token
                                if (tokenNo < tokens.size()) {
                                    Token optionValueToken = tokens.get(tokenNo++);
                                    // The next token is taken as the value unless it is an
                                    // unquoted dash symbol, which is treated as the next option
                                    // and reported as a missing value.
                                    if (optionValueToken.getType() == Token.Type.LITERAL || !optionValueToken.getValue().startsWith("-")) {
                                        String optionValue = optionValueToken.getValue();
                                        rawOptionsMap.put(itemName, optionValue);
                                    }
                                    else {
                                        // An empty raw value is stored so the option still passes
                                        // through transformation below, which may add a transform
                                        // error.
                                        rawOptionsMap.put(itemName, "");
                                        report(Messages.Key.MISSING_OPTION_VALUE, itemName);
                                    }
                                }
                                else {
                                    rawOptionsMap.put(itemName, "");
                                    report(Messages.Key.MISSING_OPTION_VALUE, itemName);
                                }
                            }
                            else {
                                // this option has a an option value specified within the
                                // same token (e.g. -rows=123 or -rows:123).
                                rawOptionsMap.put(itemName, valueFields[1]);
                                if (valueFields.length > 2) {
                                    report(Messages.Key.INVALID_OPTION_SYNTAX, value);
                                }
                            }
                        }
                        else {
                            report(Messages.Key.UNRECOGNIZED_OPTION, value);
                        }
                    }
                }
            }

            // Iterates declared options rather than parsed ones, so every option gets an entry in
            // the value map, possibly null.
            for (Option option : typeNode.options) {
                String optionName = option.getName();

                String rawValue = rawOptionsMap.get(optionName);
                Object value;
                if (rawValue != null) {
                    value = option.transform(rawValue, errorConsumer);
                }
                else {
                    value = option.getDefaultValue();
                    if (option.isRequired()) {
                        // if the option is required send an error report
                        report(Messages.Key.REQUIRED_OPTION, optionName);
                    }
                }

                // A null transform result for a value that was given is an error; a null default
                // for an absent value is not.
                if (value == null && rawValue != null) {
                    // the raw option value could not be transformed to a value
                    // of the expected type, so report the error back to consumer
                    report(Messages.Key.TRANSFORM_ERROR, rawValue, optionName);
                }

                // Guards against a custom transformer returning the wrong type; this throws
                // instead of reporting, because it is a definition fault.
                if (value != null && !option.getType().isAssignableFrom(value.getClass())) {
                    throw new IllegalArgumentException("transformed value has type that is inconsistent with the type of option with name " + optionName);
                }

                optionValuesMap.put(optionName, value);
            }

            for (Parameter<?> parameter : typeNode.parameters) {
                String parameterName = parameter.getName();

                String rawValue = rawParametersMap.get(parameterName);
                Object value;
                if (rawValue != null) {
                    // a raw parameter value was specified, so transform it
                    value = parameter.transform(rawValue, errorConsumer);
                }
                else {
                    // no raw parameter value was specified, so return the default value
                    // and check if it is required or not
                    value = parameter.getDefaultValue();
                    if (parameter.isRequired()) {
                        // if the parameter is required send an error report
                        report(Messages.Key.REQUIRED_PARAMETER, parameterName);
                    }
                }

                if (value == null && rawValue != null) {
                    // the raw parameter value could not be transformed to a value
                    // of the expected type, so report the error back to consumer
                    report(Messages.Key.TRANSFORM_ERROR, rawValue, parameterName);
                }

                if (value != null && !parameter.getType().isAssignableFrom(value.getClass())) {
                    throw new IllegalArgumentException("transformed value has type that is inconsistent with the type of parameter with name " + parameterName);
                }
                parameterValuesMap.put(parameterName, value);
            }

            // Parsing continues after errors so that all of them are reported, but any error still
            // makes the result empty.
            return !hasErrors;
        }

        /**
         * Every reported message marks the command as failed.
         */
        private void report(Messages.Key key, Object... args) {
            errorConsumer.accept(MessageFormat.format(Messages.getString(key), args));
            hasErrors = true;
        }
    }

    private final TypeContainer rootContainer;

    private Tokenizer tokenizer;

    /**
     * Creates a parser for the specified leaf type, using the default tokenizer.
     * <p>
     * All definition errors found in the type hierarchy are collected and
     * thrown as a single IllegalArgumentException.
     * 
     * @param type the type of command to parse
     */
    public Parser(Type type) {
        // Commands are tokenized with SQLPLUSTokenizer unless another tokenizer is supplied.
        this(type, new SQLPLUSTokenizer());
    }

    /**
     * Creates a parser for the specified leaf type, using the supplied tokenizer.
     * <p>
     * All definition errors found in the type hierarchy are collected and
     * thrown as a single IllegalArgumentException.
     * 
     * @param type the type of command to parse
     * @param tokenizer the tokenizer used to tokenize strings
     */
    public Parser(Type type, Tokenizer tokenizer) {
        this.tokenizer = tokenizer;

        StringBuilder errorBuff = new StringBuilder();
        // All definition errors in the whole tree are gathered first, then thrown together as one
        // exception.
        rootContainer = new TypeContainer("<root>", Collections.singletonList(type), errorBuff);
        if (errorBuff.length() > 0) {
            throw new IllegalArgumentException(errorBuff.toString());
        }
    }

    /**
     * Parses a string command according to the supplied root type, or returns Optional.empty()
     * if the command cannot be parsed by this root type.
     * <p>
     * A ParsedCommand instance is returned only if the command is parsed without
     * errors; any errors are reported to the errorConsumer.
     * 
     * @param command the command string to be parsed
     * @param errorConsumer used to report errors or warnings
     * @return the parse result or Optional.empty() if the command cannot be parsed
     */
    public Optional<ParsedCommand> parse(String command, Consumer<String> errorConsumer) {
        if (command == null) {
            throw new IllegalArgumentException("command may not be null or empty");
        }
        if (errorConsumer == null) {
            throw new IllegalArgumentException("errorConsumer may not be null");
        }
        // An empty command returns empty without calling the error consumer.
        if (!command.isEmpty()) {
            ParsedCommandImpl parsedCommand = new ParsedCommandImpl(command, errorConsumer);
            if (parsedCommand.parse()) {
                return Optional.of(parsedCommand);
            }
        }
        return Optional.empty();
    }

    private Set<String> getSynonyns(AbbreviatedItem item, StringBuilder errorBuff) {
        Set<String> synonyms = new HashSet<>();

        String itemName = item.getName().toUpperCase();
        synonyms.add(itemName);

        Optional<String> truncationsOpt = item.getTruncations();
        if (truncationsOpt.isPresent()) {
            String truncations = truncationsOpt.get().toUpperCase();

            if (!itemName.startsWith(truncations)) {
                addDefinitionError(errorBuff, "invalid truncation, must be a root of ''{0}'': ''{1}''", itemName, truncations);
            }
            else {
                // Adds every prefix from the truncation length up to the full name; truncation
                // "AB" on "ABCDE" adds "AB", "ABC" and "ABCD", with "ABCDE" already added.
                for (int c = truncations.length(); c < itemName.length(); c++) {
                    synonyms.add(itemName.substring(0, c));
                }
            }
        }

        for (String abbreviation : item.getAbbreviations()) {
            // Abbreviations need not be prefixes of the name; any spelling listed is accepted.
            synonyms.add(abbreviation.toUpperCase());
        }

        return synonyms;
    }

    private String nameMapToString(Map<String,?> nameMap) {
        // Copies into a TreeMap so toString output lists names in a stable sorted order.
        Map<String,?> sortedNameMap = new TreeMap<>(nameMap);

        StringBuilder sb = new StringBuilder();

        sb.append(" [\n");
        for (String name : sortedNameMap.keySet()) {
            Object value = sortedNameMap.get(name);
            sb.append("    ").append(name).append(" -> ").append(value != null ? value.toString() : "").append("\n");
        }
        sb.append("  ]");

        return sb.toString();
    }

    private void addDefinitionError(StringBuilder errorBuff, String message, Object... args) {
        errorBuff.append(MessageFormat.format(message, args)).append("\n");
    }
}
