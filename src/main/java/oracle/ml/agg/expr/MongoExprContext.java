/*
 * Holds per-document evaluation state: the root document, the current value, an optional context
 * document, and named variables created on first set.
 */
package oracle.ml.agg.expr;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoExprContext {
  BsonDocument rootDoc = null;
  BsonValue current = null;
  BsonDocument thisCtx = null;
  BsonDocument ctxVars = null;

  public MongoExprContext() { }
  
  public MongoExprContext init(BsonDocument root){
    rootDoc = root;
    current = root;
    thisCtx = null;
    // Variables are cleared rather than reallocated, so one context can be reused across root
    // documents.
    if(ctxVars != null)
      ctxVars.clear();
    return this;
  }
  public MongoExprContext setContext(BsonDocument value){
    thisCtx = value;
    return this;
  }
  BsonValue get(String key){
    return ctxVars != null ? ctxVars.get(key) : null;
  }
  BsonValue set(String key, BsonValue val){
    if(ctxVars == null)
      ctxVars = new BsonDocument();
    // A null value removes the key; both branches return the previous value or null.
    return  val == null ? ctxVars.remove(key) : ctxVars.put(key, val);
    
  }
}
