package oracle.dbtools.url.mapping.db;

import oracle.dbtools.url.mapping.URLMapping;

/** A URL mapping to a database (as opposed to the node itself). */
public abstract class DatabaseURLMappingBase implements URLMapping {
}
