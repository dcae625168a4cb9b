/*
 * Defines the fixed set of server messages as constants, each wrapping an integer key passed to
 * the Message base class. The constructor is private, so every instance is one of the constants
 * created here, once, during class initialization. All of them report the "MONGO" prefix and share
 * one bundle loaded from oracle.ml.Messages. Only EX_BAD_COMMAND carries an expected prefix; every
 * other constant returns null for it. The three overridden hooks hand the base class the bundle,
 * prefix and expected prefix that go with each key.
 */
package oracle.ml;

import java.util.ResourceBundle;

import oracle.json.common.Message;

/**
 * Final with only a private constructor, so neither subclasses nor outside code can add messages;
 * a new message is a new constant here with a key no other constant uses.
 */
public final class MongoMessage extends Message
{
  /**
   * The only constant built through the two-argument create; its key, 59, sits far below every
   * other range, and its expected prefix is the string "CommandNotFound".
   */
  public static final MongoMessage EX_BAD_COMMAND =
      create(59, "CommandNotFound");
  /**
   * EX_ keys run from 1301 to 1310 with 1304 unused; keys only need to be distinct, not
   * contiguous, so gaps like this are harmless.
   */
  public static final MongoMessage EX_SQL_ERROR =
      create(1301);
  public static final MongoMessage EX_NO_DATABASE =
      create(1302);
  public static final MongoMessage EX_NO_COLLECTION =
      create(1303);
  public static final MongoMessage EX_BAD_REQUEST =
      create(1305);
  public static final MongoMessage EX_NO_CONNECTION =
      create(1306);
  public static final MongoMessage EX_INTERNAL =
      create(1307);
  public static final MongoMessage EX_BAD_CONFIG =
      create(1308);
  public static final MongoMessage EX_HTTPS_REQUIRED =
      create(1309);
  public static final MongoMessage EX_BAD_DB_VERSION =
      create(1310);

  /**
   * RR_ keys start at 3000 and run with gaps: 3058 and 3059 are unused, and 3092 to 3100 lie
   * between this run and the block at 3101.
   */
  public static final MongoMessage RR_COLL_NOT_EXIST =
      create(3000);
  public static final MongoMessage RR_KEY_NOT_FOUND =
      create(3001);
  public static final MongoMessage RR_NOT_FOUND =
      create(3002);
  public static final MongoMessage RR_READ_ONLY =
      create(3003);
  public static final MongoMessage RR_DOC_NOT_DELETED =
      create(3004);
  public static final MongoMessage RR_NOT_IMPLEMENTED =
      create(3005);
  public static final MongoMessage RR_CURSOR_NOT_FOUND =
      create(3006);
  public static final MongoMessage RR_CURSOR_INCOMPLETE =
      create(3007);
  public static final MongoMessage RR_OPERATION_FAILED =
      create(3008);
  public static final MongoMessage RR_INVALID_UPDATE =
      create(3009);
  public static final MongoMessage RR_INVALID_INDEX_SPEC =
      create(3010);
  public static final MongoMessage RR_MISSING_ARGUMENT =
      create(3011);
  public static final MongoMessage RR_INVALID_ARGUMENT =
      create(3012);
  public static final MongoMessage RR_MISSING_VALUE =
      create(3013);
  public static final MongoMessage RR_INVALID_REQUEST =
      create(3014);
  public static final MongoMessage RR_INVALID_VALUE =
      create(3015);
  public static final MongoMessage RR_INVALID_TYPE =
      create(3016);
  public static final MongoMessage RR_ARG_COMBINATION =
      create(3017);
  public static final MongoMessage RR_INDEX_NO_MATCH =
      create(3018);
  public static final MongoMessage RR_INVALID_FIELD =
      create(3019);
  public static final MongoMessage RR_EMPTY_ARGUMENT =
      create(3020);
  public static final MongoMessage RR_ARG_MISMATCH =
      create(3021);
  public static final MongoMessage RR_NO_BINARY_FORMAT =
      create(3022);
  public static final MongoMessage RR_NOT_SUPPORT_OPTION =
      create(3023);
  public static final MongoMessage RR_DUPLICATE_COLL =
      create(3024);
  public static final MongoMessage RR_INVALID_SUBTYPE =
      create(3025);
  public static final MongoMessage RR_COMMOND_DISABLED =
      create(3026);
  public static final MongoMessage RR_CON_LIMIT_EXCEEDED =
      create(3027);
  public static final MongoMessage RR_CON_RATE_EXCEEDED =
      create(3028);
  public static final MongoMessage RR_REQ_RATE_EXCEEDED =
      create(3029);
  public static final MongoMessage RR_MODIFY_ID =
      create(3030);
  public static final MongoMessage RR_INTERNAL_ERROR =
      create(3031);
  public static final MongoMessage RR_NOT_LOADBALANCED =
      create(3032);
  public static final MongoMessage RR_BSON_ERROR =
      create(3033);
  public static final MongoMessage RR_DB_UNAVAILABLE =
      create(3034);
  public static final MongoMessage RR_INVALID_QUERY =
      create(3035);
  public static final MongoMessage RR_TRANSACTION_ERROR =
      create(3036);
  public static final MongoMessage RR_UNSUPPORTED_OPTION =
      create(3037);
  public static final MongoMessage RR_UNSUPPORTED_OPER =
      create(3038);
  public static final MongoMessage RR_UNSUPPORTED_UPSERT =
      create(3039);
  public static final MongoMessage RR_INVALID_SORT_DIR =
      create(3040);
  public static final MongoMessage RR_INVALID_HINT_IN_DB =
      create(3041);
  public static final MongoMessage RR_UNSUPPORTED_GROUP =
      create(3042);
  public static final MongoMessage RR_BAD_COLL_NAME =
      create(3043);
  public static final MongoMessage RR_EMPTY_COLL_NAME =
      create(3044);
  public static final MongoMessage RR_PROJECT_CONFLICT =
      create(3045);
  public static final MongoMessage RR_BAD_NEWROOT =
      create(3046);
  public static final MongoMessage RR_UNSUPP_PATHEXPR =
      create(3047);
  public static final MongoMessage RR_NOT_OBJECT =
      create(3048);
  public static final MongoMessage RR_VAR_NOT_SUPPORTED =
      create(3049);
  /**
   * A separate message from RR_DB_UNAVAILABLE: 3050 and 3034 are distinct keys, so callers pick
   * one or the other and the two are told apart by key.
   */
  public static final MongoMessage RR_DB_UNAVAILABLE2 =
      create(3050);
  public static final MongoMessage RR_LOGIN_FAILED =
      create(3051);
  public static final MongoMessage RR_NOT_AUTHORIZED =
      create(3052);
  public static final MongoMessage RR_NOT_LOGGED_IN =
      create(3053);
  public static final MongoMessage RR_USER_EXISTS =
      create(3054);
  public static final MongoMessage RR_USER_NOT_FOUND =
      create(3055);
  public static final MongoMessage RR_DATABASE_CHANGED =
      create(3056);
  public static final MongoMessage RR_SCHEMA_UNAVAILABLE =
      create(3057);
  public static final MongoMessage RR_INVALID_AGGR_STAGE =
      create(3060);
  public static final MongoMessage RR_BAD_COUNT =
      create(3061);
  /**
   * RR_BAD_TYPE1 to RR_BAD_TYPE4 are four separate keys, 3062 through 3065, not variants of a
   * single message.
   */
  public static final MongoMessage RR_BAD_TYPE1 =
      create(3062);
  public static final MongoMessage RR_BAD_TYPE2 =
      create(3063);
  public static final MongoMessage RR_BAD_TYPE3 =
      create(3064);
  public static final MongoMessage RR_BAD_TYPE4 =
      create(3065);
  public static final MongoMessage RR_NO_ID_IN_GBY =
      create(3066);
  public static final MongoMessage RR_GBY_FIELD_NOT_OBJ =
      create(3067);
  public static final MongoMessage RR_GBY_FIELD_NOT_SINGL =
      create(3068);
  public static final MongoMessage RR_GBY_FIELD_NOT_ACCUM =
      create(3069);
  public static final MongoMessage RR_GBY_BAD_COUNT =
      create(3070);
  public static final MongoMessage RR_RESULT_TOO_BIG =
      create(3071);
  public static final MongoMessage RR_NON_ASCII =
      create(3072);
  public static final MongoMessage RR_EMPTY_PROJECT =
      create(3073);
  public static final MongoMessage RR_MIXED_PROJECT =
      create(3074);
  public static final MongoMessage RR_BAD_UNSET =
      create(3075);
  public static final MongoMessage RR_BAD_NESTED_PROJECT =
      create(3076);
  public static final MongoMessage RR_INVALID_REGEX1 =
      create(3077);
  public static final MongoMessage RR_INVALID_REGEX2 =
      create(3078);
  public static final MongoMessage RR_DB_INCOMP_AGG_STAGE =
      create(3079);
  public static final MongoMessage RR_COLL_USED_IN_DOCS =
      create(3080);
  public static final MongoMessage RR_DOCS_INVALID_EXPR =
      create(3081);
  public static final MongoMessage RR_INVALID_VERSION =
      create(3082);
  public static final MongoMessage RR_UNW_FIELD_NOT_STR =
      create(3083);
  public static final MongoMessage RR_UNW_FIELD_NOT_BOOL =
      create(3084);
  public static final MongoMessage RR_EMPTY_PIPELINE =
      create(3085);
  public static final MongoMessage RR_LET_NOT_SUPPORTED =
      create(3086);
  public static final MongoMessage RR_STAGE_NOT_OBJECT =
      create(3087);
  public static final MongoMessage RR_INVALID_STAGE =
      create(3088);
  public static final MongoMessage RR_BIND_NAN =
      create(3089);
  public static final MongoMessage RR_VIEW_NOT_SUPP =
      create(3090);
  public static final MongoMessage RR_ARRAY_STEP_SORT =
      create(3091);
  /**
   * The five keys from 3101 to 3105 form their own block after the gap that follows 3091.
   */
  public static final MongoMessage RR_INVALID_REST_URL =
	      create(3101);
  public static final MongoMessage RR_INVALID_REST_METHOD =
	      create(3102);
  public static final MongoMessage RR_INVALID_REST_BODY =
	      create(3103);
  public static final MongoMessage RR_INVALID_REST_MSG =
	      create(3104);
  public static final MongoMessage RR_INVALID_REST_ARG =
	      create(3105);

  /**
   * HLP_ keys are contiguous from 3300 to 3347, one constant per key with no gaps.
   */
  public static final MongoMessage HLP_NO_DOCUMENTATION =
      create(3300);
  public static final MongoMessage HLP_NOT_IMPLEMENTED =
      create(3301);
  public static final MongoMessage HLP_NOOP_COMMAND =
      create(3302);
  public static final MongoMessage HLP_INVALIDATECACHE =
      create(3303);
  public static final MongoMessage HLP_COUNT =
      create(3304);
  public static final MongoMessage HLP_DISTINCT =
      create(3305);
  public static final MongoMessage HLP_WHATSMYURI =
      create(3306);
  public static final MongoMessage HLP_BUILDINFO =
      create(3307);
  public static final MongoMessage HLP_HOSTINFO =
      create(3308);
  public static final MongoMessage HLP_PING =
      create(3309);
  public static final MongoMessage HLP_ISMASTER =
      create(3310);
  public static final MongoMessage HLP_CONNECTIONSTATUS =
      create(3311);
  public static final MongoMessage HLP_SERVERSTATUS =
      create(3312);
  public static final MongoMessage HLP_LISTCOMMANDS =
      create(3313);
  public static final MongoMessage HLP_GETLASTERROR =
      create(3314);
  public static final MongoMessage HLP_RESETERROR =
      create(3315);
  public static final MongoMessage HLP_CREATE =
      create(3316);
  public static final MongoMessage HLP_DROP =
      create(3317);
  public static final MongoMessage HLP_LISTCOLLECTIONS =
      create(3318);
  public static final MongoMessage HLP_LISTDATABASES =
      create(3319);
  public static final MongoMessage HLP_LISTINDEXES =
      create(3320);
  public static final MongoMessage HLP_COLLSTATS =
      create(3321);
  public static final MongoMessage HLP_DBSTATS =
      create(3322);
  public static final MongoMessage HLP_DATASIZE =
      create(3323);
  public static final MongoMessage HLP_CREATEINDEXES =
      create(3324);
  public static final MongoMessage HLP_DROPINDEXES =
      create(3325);
  public static final MongoMessage HLP_GETMORE =
      create(3326);
  public static final MongoMessage HLP_KILLCURSORS =
      create(3327);
  public static final MongoMessage HLP_INSERT =
      create(3328);
  public static final MongoMessage HLP_UPDATE =
      create(3329);
  public static final MongoMessage HLP_DELETE =
      create(3330);
  public static final MongoMessage HLP_FIND =
      create(3331);
  public static final MongoMessage HLP_FINDANDMODIFY =
      create(3332);
  public static final MongoMessage HLP_LOGOUT =
      create(3333);
  public static final MongoMessage HLP_INTERNAL =
      create(3334);
  public static final MongoMessage HLP_CREATEUSER =
      create(3335);
  public static final MongoMessage HLP_UPDATEUSER =
      create(3336);
  public static final MongoMessage HLP_DROPUSER =
      create(3337);
  public static final MongoMessage HLP_GRANTROLES =
      create(3338);
  public static final MongoMessage HLP_REVOKEROLES =
      create(3339);
  public static final MongoMessage HLP_DROPALLUSERS =
      create(3340);
  public static final MongoMessage HLP_USERSINFO =
      create(3341);
  public static final MongoMessage HLP_DROPDATABASE =
      create(3342);
  public static final MongoMessage HLP_HELLO =
      create(3343);
  public static final MongoMessage HLP_VALIDATE =
      create(3344);
  public static final MongoMessage HLP_EXPLAIN =
      create(3345);
  public static final MongoMessage HLP_ABORTTRANSACTION =
      create(3346);
  public static final MongoMessage HLP_COMMITTRANSACTION =
      create(3347);

  /**
   * PSH_ keys run contiguously from 4000 to 4013; PSH_BAD_OUT2 to PSH_BAD_OUT4 are three distinct
   * keys, 4004 to 4006.
   */
  public static final MongoMessage PSH_STAGE_NOT_SUPPORT =
      create(4000);
  public static final MongoMessage PSH_ACCUM_NOT_SUPPORT =
      create(4001);
  public static final MongoMessage PSH_ACCUM_NOT_SUPPORT2 =
      create(4002);
  public static final MongoMessage PSH_BAD_QUOT_ID =
      create(4003);
  public static final MongoMessage PSH_BAD_OUT2 =
      create(4004);
  public static final MongoMessage PSH_BAD_OUT3 =
      create(4005);
  public static final MongoMessage PSH_BAD_OUT4 =
      create(4006);
  public static final MongoMessage PSH_OP_NOT_SUPPORT =
      create(4007);
  public static final MongoMessage PSH_EXPR_NOT_SUPPORT =
      create(4008);
  public static final MongoMessage PSH_OP_FIELD_NOT_SUPPORT =
      create(4009);
  public static final MongoMessage PSH_OP_FIELD_MISSING =
      create(4010);
  public static final MongoMessage PSH_OP_INVALID_ARGS =
      create(4011);
  public static final MongoMessage PSH_STAGE_FIELD_NOT_SUPPORT =
          create(4012);
  public static final MongoMessage PSH_BAD_EXPR =
      create(4013);

  /**
   * Base name handed to ResourceBundle.getBundle, which resolves it for the default locale.
   */
  private static final String bundleName =
      "oracle.ml.Messages";
  /**
   * Static fields are initialized in textual order, so every constant above exists before this
   * bundle is assigned; that works only because the constructor never reads the bundle. If the
   * bundle cannot be found, getBundle throws MissingResourceException during class initialization,
   * and the first use of any constant fails with ExceptionInInitializerError.
   */
  private static final ResourceBundle MESSAGES =
      ResourceBundle.getBundle(bundleName);

  /**
   * Not final, but set only by the constructor; null for every constant except EX_BAD_COMMAND.
   */
  String  expectedPrefix = null;

  /**
   * Passes the key to Message and records the prefix; the only callers are the two create methods,
   * so construction stays inside this class.
   */
  private MongoMessage(int key, String prefix)
  {
    super(key);
    this.expectedPrefix = prefix;
  }

  /**
   * Shorthand for the messages that have no expected prefix, which is all but one.
   */
  private static MongoMessage create(int i)
  {
    return new MongoMessage(i, null);
  }

  private static MongoMessage create(int i, String prefix)
  {
    return new MongoMessage(i, prefix);
  }

  /**
   * Returns the one bundle shared by all constants, loaded once for the class rather than per
   * message.
   */
  @Override
  protected ResourceBundle getBundle()
  {
    return MESSAGES;
  }

  /**
   * Null for every message except EX_BAD_COMMAND.
   */
  @Override
  protected String getExpectedPrefix()
  {
    return this.expectedPrefix;
  }

  /**
   * The same for every message, independent of key or expected prefix.
   */
  @Override
  protected String getPrefix()
  {
    return "MONGO";
  }
}
