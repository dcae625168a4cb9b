/*
 * Abstract connector type base for Oracle standard-form connectors, adding nothing.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

public abstract class OracleStandardFormConnectorType extends StandardFormConnectorType {
}
