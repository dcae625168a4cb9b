/*
 * Handles killCursors by first checking that every entry of "cursors" is a 64-bit integer, so one
 * bad entry fails the command before any cursor is closed. The ids are logged, then each is
 * classified into the killed, not-found or alive arrays of the reply. A cursor counts as not found
 * when it is missing, belongs to another collection, or has neither a collection nor a system
 * collection name. It stays alive when permission is denied or closeCursor returns false.
 */
package oracle.ml;

import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

class MongoCmdKillCursors extends MongoCmd {

  public MongoCmdKillCursors(MongoContext ctx) {
    super(ctx);
  }

  public MongoCmdKillCursors() {}

  @Override
  protected String getCommandName(int subType) {
    return "killCursors";
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {
    bldr.addText(MongoMessage.HLP_KILLCURSORS.get());
    bldr.startExample();
    bldr.addArgument(getCommandName(), "<collection name>");
    bldr.addArgument("cursors", "[<cursor number>, ...]");
    bldr.endExample();
  }

  @Override
  public MongoCmdKillCursors copy(MongoContext ctx) {
    return new MongoCmdKillCursors(ctx);
  }

  @Override
  public void executeCmd(
      String dbname, BsonDocument cmd, List<BsonDocument> data)
      throws MongoSodaException {
    BsonDocument result = response.initBody();

    // set the session with information in the message
    setSessionFromMsg(dbname, cmd);

    try {
      String collName = getStringValue(cmd, commandName, true);
      BsonArray arr = getArrayField(cmd, "cursors", true);

      int sz = arr.size();
      // An empty cursor list is rejected instead of returning four empty arrays.
      if (sz == 0) {
        throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, "cursors",
            commandName);
      }

      BsonArray cursorsKilled = new BsonArray();
      BsonArray cursorsNotFound = new BsonArray();
      BsonArray cursorsAlive = new BsonArray();
      BsonArray cursorsUnknown = new BsonArray();
      BsonInt64[] cursorNumbers = new BsonInt64[sz];

      for (int i = 0; i < sz; ++i) {
        BsonValue curVal = arr.get(i);
        checkType(curVal, "cursors", BSON_LONG_FIELD);

        cursorNumbers[i] = curVal.asInt64();
      }

      MongoAccessLog.RequestLog writer = ctx.getRequestLog();
      writer.writeArray("cursor", cursorNumbers);

      for (int i = 0; i < sz; ++i) {
        BsonInt64 bcnum = cursorNumbers[i];
        long cursorNum = bcnum.longValue();

        MongoCursor cursor = mgr.getCursor(cursorNum);

        boolean permitted = true;
        long perm = MongoPrivilege.KILLCURSORS;
        if (cursor == null) {
          cursorsNotFound.add(bcnum);
        } else {
          String cursorCollectionName = cursor.getCollectionName();
          String permCollectionName = cursorCollectionName;
          // A cursor without a collection name is matched on its system collection name, and its
          // permission check uses the fixed value below with a null collection name.
          if (cursorCollectionName == null) {
            // This is an aggregate pipeline request
            perm = 17179869184L;
            cursorCollectionName = cursor.getSystemCollectionName();
            // If it is a regular cursor instead, this ensures that
            // it won't be killed
            if (cursorCollectionName == null) {
              cursorsNotFound.add(bcnum);
              continue;
            }
          }

          // A collection mismatch only lists the cursor as not found, e.g. a cursor on "a" sent
          // with collection "b" stays open.
          if (!cursorCollectionName.equals(collName)) {
            // do not kill, but this will not give an error
            cursorsNotFound.add(bcnum);
          } else {
            String owner = cursor.getSchemaName();
            // The check runs against the cursor's owning schema and returns a boolean, so a denied
            // cursor lands in cursorsAlive rather than failing the whole command.
            permitted = checkPermission(
                owner, permCollectionName, perm, false);

            if (!permitted) {
              cursorsAlive.add(bcnum);
            } else if (mgr.closeCursor(cursorNum)) {
              cursorsKilled.add(bcnum);
            } else {
              cursorsAlive.add(bcnum);
            }
          }
        }
      }
      result.put("cursorsKilled", cursorsKilled);
      result.put("cursorsNotFound", cursorsNotFound);
      result.put("cursorsAlive", cursorsAlive);
      result.put("cursorsUnknown", cursorsUnknown);
    } catch (BsonInvalidOperationException e) {
      throw new MongoSodaException(e);
    }

    // Reached only when no exception occurred, so "ok" is added after all four arrays are in the
    // body.
    result.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }
}
