package oracle.ml;

/*
 * Base class for operations that have features related to 
 * MongoDB collections.
 */
abstract class MongoOpCollection extends MongoOp 
{
  /**
   * Flag bits as read from the wire; zero after reset.
   */
  private int flags;
  /**
   * Holds the fully-qualified name of this collection. 
   * Format is = &lt;database_name&gt;.&lt;collection_name&gt;
   */
  private String fullCollectionName;
  /**
   * The database name associated with this collection.
   */
  private String dbName;
  /**
   * The name of this collection.
   */
  private String collName;

  public int getFlags() {
    return flags;
  }
  
  public final void setFlags(int flags) {
    this.flags = flags;
  }

  /**
   * Splits at the first '.', so "db.a.b" gives database "db" and collection "a.b". With no dot, or
   * a null name, the database is null and the whole name becomes the collection name.
   */
  private final void parseFullName(String fullName) {
    int i = (fullName != null) ? fullName.indexOf('.') : -1;
    if (i >= 0) {
      dbName = fullName.substring(0, i);
      collName = fullName.substring(i+1, fullName.length());  
    } else {
      dbName = null;
      collName = fullName;  
    }
  } 
  
  public final String getDbName() {
    return dbName;
  }
  
  public final String getCollectionName() {
    return collName;
  }
    
  public final String getFullCollectionName() {
    return fullCollectionName;
  }
  
  public final void setFullCollectionName(String fullCollectionName) {
    this.fullCollectionName = fullCollectionName;
    parseFullName(fullCollectionName);
  }
  
  public void reset() {
    super.reset();
    
    flags = 0;
    // Passing null also clears the database and collection names through parseFullName.
    setFullCollectionName(null);
  }
  
  public void toString(StringBuilder sb)
  {
    super.toString(sb);
    
    // Collection stuff
    sb.append("  flags = " + Integer.toString(flags) + "\n");
    if (dbName != null) {
      sb.append("  database = " + dbName + "\n");
    }
    if (collName != null) {
      sb.append("  collection = " + collName + "\n");
    }
  }
}
