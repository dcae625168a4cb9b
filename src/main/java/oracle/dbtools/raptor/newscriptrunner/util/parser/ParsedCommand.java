package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * Represents a successfully parsed command.
 * <p>
 * If something goes wrong parsing a command, a String error will be passed
 * to the errorConsumer specified in {@link Parser#parse(String, Consumer)}.
 * If the command is successfully parsed, the method returns a ParsedCommand
 * instance corresponding to the command header (options and parameters) that
 * were successfully parsed.
 */
public interface ParsedCommand {
    /**
     * Gets the command string to be parsed by the parser.
     * 
     * @return the command string to be parsed
     */
    public String getCommand();

    /**
     * Gets the command type corresponding to the successfully parsed command.
     * 
     * @return the command type corresponding to the successfully parsed command.
     */
    public Type getType();

    /**
     * Gets the path to from the parser root to the parsed command corresponding
     * to a pseudo container path (each name followed by '/') with the valid
     * type names.
     *
     * @return path from parser root to the parsed command
     */
    public String getPath();

    /**
     * Indicates if the specified flag option has been set or not.
     * <p>
     * Note that a flag that has not been set considers false (the default
     * value). In other words, a boolean flag with no value associated with
     * it (e.g. {@code -clear}) is set (i.e. true) <i>only if</i> it explicitly
     * appears in the command.
     * <p>
     * This method throws an exception if no active option is found with
     * the name specified, or if the string does not correspond to a flag.
     *
     * @param flagName an exact flag name within this command type
     * @return true if the specified flag is set, otherwise false.
     */
    public boolean isFlagSet(String flagName);

    /**
     * Gets the option value for the option with the specified name.
     * Specifying a name that does not correspond with an option or a flag
     * will result in an exception. If a {@code <T>} is specified that
     * is inconsistent with the type of the transformed value a class cast
     * exception will occur.
     * 
     * @param optionName name of the option to look for (case insensitive)
     * @return the option value (may be null)
     */
    public <T> T getOptionValue(String optionName);

    /**
     * Gets the parameter value for the parameter with the specified name.
     * Specifying a name that does not correspond with a parameter will result
     * in an exception. If a {@code <T>} is specified that is inconsistent
     * with the type of the transformed value a class cast exception will occur.
     * 
     * @param parameterName name of the parameter (case insensitive)
     * @return the parameter value (may be null)
     */
    public <T> T getParameterValue(String parameterName);
}
