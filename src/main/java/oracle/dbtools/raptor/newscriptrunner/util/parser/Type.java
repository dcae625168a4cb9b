/*
 * Read-only view of a type's options, parameters, nested types and base flag.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;

public interface Type extends NamedItem, AbbreviatedItem {

  List<Option> getOptions();

  List<Parameter> getParameters();

  List<Type> getNestedTypes();

  boolean isBase();

}
