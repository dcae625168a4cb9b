/*
 * Reads the adaptor's settings from a Properties object into typed fields. Each setting is a
 * static Option that holds its key, its default and an optional Validation. At construction, init
 * calls get on each Option: an absent key gives the default, and a present one is parsed and
 * checked, failing with EX_BAD_CONFIG when it is rejected. A static initializer uses reflection to
 * collect the key of each Option field into an unmodifiable set, which getMongoProperties returns.
 * The getters return the parsed values, and isCacheEnabled also takes the inherited setting into
 * account.
 */
package oracle.ml;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import oracle.json.common.Configuration;

/**
 * Extracts parameters for running the MongoDB to SODA Adaptor from the standard Properties object
 */
public class MongoConfiguration extends Configuration {
    /**
     * A typed setting: the of factories supply parse for Integer, Long, String or Boolean, while
     * get handles lookup, defaulting and validation the same way for each type.
     */
    private static abstract class Option<T> {
        String key;
        T def;
        Validation<T> validation;

        Option(String key, T def, Validation<T> validation) {
            this.key = key;
            this.def = def;
            this.validation = validation;
        }

        /**
         * A missing key returns def without running the validation, so defaults are never
         * range-checked. Text the parser cannot read, such as "abc" for an Integer option, throws
         * NumberFormatException from valueOf rather than MongoSodaException.
         */
        T get(Properties props) throws MongoSodaException {
            String v = props.getProperty(key);
            if (v == null)
                return def;

            T result = parse(v);
            // A null validation accepts any parsed value; only parsed values that a non-null
            // validation rejects raise EX_BAD_CONFIG, with the key and the value.
            if (validation != null && !validation.valid(result))
                throw new MongoSodaException(MongoMessage.EX_BAD_CONFIG,key,String.valueOf(result));

            return parse(v);
        }

        abstract T parse(String v);

        private String getKey() {
            return key;
        }

        private T getDefault() {
            return def;
        }

        static Option<Integer> of(String key, Integer value, Validation<Integer> validation) {
            return new Option<Integer>(key, value, validation) {
                @Override
                Integer parse(String v) {
                    return Integer.valueOf(v);
                }
            };
        }

        static Option<Long> of(String key, Long value, Validation<Long> validation) {
            return new Option<Long>(key, value, validation) {
                @Override
                Long parse(String v) {
                    return Long.valueOf(v);
                }
            };
        }

        static Option<String> of(String key, String value, Validation<String> validation) {
            return new Option<String>(key, value, validation) {
                @Override
                String parse(String v) {
                    return v;
                }
            };
        }

        /**
         * Boolean options take no validation: Boolean.valueOf is true only for "true" in any
         * letter case, so other text such as "yes" or "1" reads as false instead of failing.
         */
        static Option<Boolean> of(String key, Boolean value) {
            return new Option<Boolean>(key, value, null) {
                @Override
                Boolean parse(String v) {
                    return Boolean.valueOf(v);
                }
            };
        }
    }

    /**
     * Predicate used by Option.get; the or, value and range helpers build and combine these.
     */
    interface Validation<T> {
        boolean valid(T m);
    }

    /**
     * Accepts when either side accepts; r is consulted only when l rejects.
     */
    private static <T> Validation<T> or(Validation<T> l, Validation<T> r) {
        return new Validation<T>() {
            public boolean valid(T value) {
                return l.valid(value) || r.valid(value);
            }
        };
    }

    /**
     * Accepts only values equal to test, compared with test.equals, so test itself must not be
     * null.
     */
    private static <T> Validation<T> value(T test) {
        return new Validation<T>() {
            public boolean valid(T value) {
                return test.equals(value);
            }
        };
    }

    /**
     * Inclusive at both ends: range(1, 5) accepts 1 and 5 and rejects 0 and 6.
     */
    private static Validation<Integer> range(int min, int max) {
        return new Validation<Integer>() {
            public boolean valid(Integer value) {
                return (value >= min) && (value <= max);
            }
        };
    }

    private static Validation<Long> range(long min, long max) {
        return new Validation<Long>() {
            public boolean valid(Long value) {
                return (value >= min) && (value <= max);
            }
        };
    }

    /**
     * Accepts 0, which the getters document as no timeout, or any value from 1000 ms up: 0 and
     * 1500 pass, while 500 and negative values fail.
     */
    private static Validation<Long> ZERO_ONE_SEC_OR_GREATER = or(
            value(0L), range(TimeUnit.SECONDS.toMillis(1L), Long.MAX_VALUE));

    /**
     * Defaults to 27017; the upper bound is Integer.MAX_VALUE, unlike the cluster port's 65535.
     */
    private static final Option<Integer> MONGO_PORT = Option.of("mongo.port", 27017, range(1, Integer.MAX_VALUE));


    private static final Option<Boolean> MONGO_SSL = Option.of("mongo.ssl", true);

    // SNI                             mongo.ssl.sni 
    private static final Option<Boolean> MONGO_SNI = Option.of("mongo.ssl.sni", false);


    // 128 meg
    private static final Option<Long> MONGO_OP_LIMIT = Option.of("mongo.op.limit", 128 * 1024 * 1024L, range(1024L, Long.MAX_VALUE));

    // 16 meg
    private static final Option<Integer> MONGO_MSG_LIMIT = Option.of("mongo.msg.limit", 16 * 1000 * 1000, range(0x1000, Integer.MAX_VALUE));

    private static final Option<Boolean> MONGO_CURSOR_SHARED = Option.of("mongo.cursor.shared", false);

    // 1 minutes
    private static final Option<Long> MONGO_OP_TIMEOUT = Option.of("mongo.op.timeout", TimeUnit.MINUTES.toMillis(1), ZERO_ONE_SEC_OR_GREATER);

    // 30 * 60 * 1000
    private static final Option<Long> MONGO_IDLE_TIMEOUT = Option.of("mongo.idle.timeout", TimeUnit.MINUTES.toMillis(30L), ZERO_ONE_SEC_OR_GREATER);

    private static final Option<Boolean> MONGO_META_CACHE = Option.of("mongo.metadata.cache", false);

    private static final Option<Long> MONGO_CURSOR_TIMEOUT = Option.of("mongo.cursor.timeout", TimeUnit.MINUTES.toMillis(1L), ZERO_ONE_SEC_OR_GREATER);
    /**
     * Defaults to 1000 rows and must be at least 1.
     */
    private static final Option<Integer> MONGO_CURSOR_PREFETCH = Option.of("mongo.cursor.prefetch", 1000, range(1, Integer.MAX_VALUE));
    private static final Option<Boolean> MONGO_CURSOR_INCOMPLETE = Option.of("mongo.cursor.incomplete", false);

    private static final Option<Boolean> MONGO_USER = Option.of("mongo.user", false);
    /**
     * Only the exact lowercase strings "internal", "external" and "all" pass; "External" is
     * rejected.
     */
    private static final Option<String> MONGO_AUTH_MODE = Option.of("mongo.auth.mode", "external", new Validation<String>() {
        public boolean valid(String mode) {
            return "internal".equals(mode) ||
                    "external".equals(mode) ||
                    "all".equals(mode);
        }
    });

    // 1 hour in milliseconds
    private static final Option<Long> MONGO_TENANT_TIMEOUT = Option.of("mongo.tenant.timeout", TimeUnit.HOURS.toMillis(1), ZERO_ONE_SEC_OR_GREATER);
    // 30 * 60 * 1000
    private static final Option<Long> MONGO_AUTH_TIMEOUT = Option.of("mongo.auth.timeout", TimeUnit.MINUTES.toMillis(30L), ZERO_ONE_SEC_OR_GREATER);

    // 1  month
    private static final Option<Long> MONGO_STATS_TIMEOUT = Option.of("mongo.stats.timeout", TimeUnit.DAYS.toMillis(30L), ZERO_ONE_SEC_OR_GREATER);

    // 1 * 60 * 1000
    private static final Option<Long> MONGO_CACHE_TIMEOUT = Option.of("mongo.cache.timeout", TimeUnit.MINUTES.toMillis(1L), ZERO_ONE_SEC_OR_GREATER);

    // 1 * 60 * 1000
    private static final Option<Long> MONGO_TXN_TIMEOUT = Option.of("mongo.transaction.timeout", TimeUnit.MINUTES.toMillis(1L), ZERO_ONE_SEC_OR_GREATER);

    private static final Option<Boolean> MONGO_AGG_LOCAL = Option.of("mongo.aggregation.local", false);

    /**
     * Defaults to 8080, limited to 0 through 65535 inclusive.
     */
    private static final Option<Integer> MONGO_CLUSTER_PORT = Option.of("mongo.cluster.port", 8080, range(0, 65535));
    private static final Option<Boolean> MONGO_CLUSTER_PORT_GLOBAL = Option.of("mongo.cluster.port.global", true);
    /**
     * Defaults to 0 and accepts -1 through 65535.
     */
    private static final Option<Integer> MONGO_LOADBALANCED_PORT = Option.of("mongo.loadbalanced.port", 0, range(-1, 65535));

    /**
     * Holds the key of each static Option field, built once by the static block below.
     */
    private static Set<String> LEGAL_PROPERTIES;

    static {
        // Static initializers run in textual order, so this block must follow the Option fields;
        // an Option declared below it would still be null here, and calling getKey on it would
        // fail.
        Set<String> props = new HashSet<String>();
        Field[] fields = MongoConfiguration.class.getDeclaredFields();
        for (Field field: fields) {
            // A field passes only when its declared type is Option or a supertype of it, so the
            // Validation, Set and String statics are skipped.
            if (Modifier.isStatic(field.getModifiers()) && field.getType().isAssignableFrom(Option.class)) {
                try {
                    // Reading a private static field reflectively from inside its own class needs
                    // no setAccessible; get(null) is used because the fields are static.
                    Option<?> o = (Option)field.get(null);
                    props.add(o.getKey());
                } catch (IllegalArgumentException e) {
                    // Any exception thrown here aborts class initialization, and it surfaces as
                    // ExceptionInInitializerError on the class's first use.
                    throw new IllegalStateException(e);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                LEGAL_PROPERTIES = Collections.unmodifiableSet(props);
            }
        }
    }

    /**
     * Computed from the Option fields after the static block, these expose key names and defaults
     * without parsing any properties; DEFAULT_IDLE_TIMEOUT is 30 minutes, which is 1,800,000 ms.
     */
    public static final String PROP_MONGO_PORT  = MONGO_PORT.getKey();
    public static final String PROP_MONGO_SSL  = MONGO_SSL.getKey();
    public static final String PROP_MONGO_IDLE_TIMEOUT  = MONGO_IDLE_TIMEOUT.getKey();
    public static final int DEFAULT_PORT = MONGO_PORT.getDefault();
    public static final long DEFAULT_IDLE_TIMEOUT = MONGO_IDLE_TIMEOUT.getDefault();

    /**
     * Set only by init; package-private, so code in the same package can read them directly.
     */
    int port;
    int clusterPort;
    boolean ssl;
    boolean sni;
    long opLimit;
    int msgLimit;
    long opTimeout;
    long idleTimeout;
    long authTimeout;
    long statsTimeout;
    long cursorTimeout;
    long shutdownTimeout;
    long tenantTimeout;
    long cacheTimeout;
    int cursorPrefetch;
    boolean cursorIncomplete;
    boolean cacheMetadata;
    boolean cursorShared;
    boolean userMngmt;
    String authMode;
    int clusterId;
    boolean portGlobal;
    int loadBalancedPort;
    long txnTimeout;
    boolean aggLocal;

    public MongoConfiguration(Properties props) throws MongoSodaException {
        // new Properties(props) makes the caller's table the defaults of a fresh, empty table, so
        // getProperty falls back to the caller's entries while any later puts go only into the new
        // table.
        super(new Properties(props));
        // init reads the inherited params field, so it runs only after super has received the
        // properties.
        init();
    }

    public MongoConfiguration(Map<String,String> map) throws MongoSodaException {
         super(toProps(map));
         init();
     }

    /**
     * Reads options one by one. The first invalid value throws, so the rest are left unread and
     * the constructor fails as a whole.
     */
    private void init() throws MongoSodaException {
        this.port = MONGO_PORT.get(params);
        this.ssl = MONGO_SSL.get(params);
        this.sni = MONGO_SNI.get(params);
        this.opLimit = MONGO_OP_LIMIT.get(params);
        this.opTimeout = MONGO_OP_TIMEOUT.get(params);
        this.msgLimit = MONGO_MSG_LIMIT.get(params);
        this.cursorShared = MONGO_CURSOR_SHARED.get(params);
        this.idleTimeout = MONGO_IDLE_TIMEOUT.get(params);
        this.cursorTimeout = MONGO_CURSOR_TIMEOUT.get(params);
        this.cursorPrefetch = MONGO_CURSOR_PREFETCH.get(params);
        this.cacheMetadata = MONGO_META_CACHE.get(params);
        this.authMode = MONGO_AUTH_MODE.get(params);
        this.userMngmt = MONGO_USER.get(params);
        this.authTimeout = MONGO_AUTH_TIMEOUT.get(params);
        this.statsTimeout = MONGO_STATS_TIMEOUT.get(params);
        this.cursorIncomplete = MONGO_CURSOR_INCOMPLETE.get(params);
        this.tenantTimeout = MONGO_TENANT_TIMEOUT.get(params);
        this.cacheTimeout = MONGO_CACHE_TIMEOUT.get(params);
        this.clusterPort = MONGO_CLUSTER_PORT.get(params);
        this.portGlobal = MONGO_CLUSTER_PORT_GLOBAL.get(params);
        this.loadBalancedPort = MONGO_LOADBALANCED_PORT.get(params);
        this.txnTimeout = MONGO_TXN_TIMEOUT.get(params);
        this.aggLocal = MONGO_AGG_LOCAL.get(params);
    }

    /**
     * The returned set is unmodifiable; callers can check supplied keys against it.
     */
    public static Set<String> getMongoProperties() {
        return LEGAL_PROPERTIES;
    }

    /**
     * Returns the configured port for the Adaptor to run on
      */
    public int getPort() {
        // Defaults to 27017 when mongo.port is absent.
        return port;
    }

    /**
     * Returns if SSL is to be used
     */
    public boolean useSsl() {
        // Defaults to true, so SSL is on unless mongo.ssl is set to text other than "true".
        return ssl;
    }

    /**
     * Returns if SNI Support is turned on
     */
    public boolean useSni() {
        return sni;
    }

    /**
     * Returns the Size Limit for an incoming packet.
     */
    public long getOpLimit() {
        // Defaults to 128 * 1024 * 1024 = 134,217,728 and cannot be configured below 1024.
        return opLimit;
    }

    /**
     * Returns the time in milliseconds after which a clients session is timed out
        * @return timeout or 0 for no timeout
     */
    public long getTenantTimeout() {
        // Defaults to one hour, which is 3,600,000 ms.
        return tenantTimeout;
    }

    /**
     * Defaults to 16 * 1000 * 1000 = 16,000,000 and cannot be configured below 0x1000 = 4096.
     */
    public int getMsgLimit() {
        return msgLimit;
    }

    /**
     * In milliseconds; defaults to 60,000, and 0 or at least 1000 are allowed.
     */
    public long getTxnTimeout() {
        return txnTimeout;
    }

    /**
     * Returns the time in milliseconds after which an operation times out
     * @return timeout or 0 for no timeout
     */
    public long getOpTimeout() {
        // Defaults to one minute, which is 60,000 ms.
        return opTimeout;
    }

    /**
     * Returns the time in milliseconds after which an Idle session times out
     * @return timeout or 0 for no timeout
     */
    public long getIdleTimeout() {
        return idleTimeout;
    }

    /**
     * Returns the time in milliseconds after which a cursor is closed
     * @return timeout or 0 for no timeout
     */
    public long getCursorTimeout() {
        // Defaults to 60,000 ms.
        return cursorTimeout;
    }

    /**
     * Returns the time after which stats need to be posted back into the DB
     * @return timeout or 0 for no timeout
     */
    public long getStatsTimeout() {
        // Defaults to 30 days, which is 2,592,000,000 ms.
        return statsTimeout;
    }

    public int getCursorPrefetch() {
        return cursorPrefetch;
    }

    public boolean getCursorIncomplete() {
        return cursorIncomplete;
    }

    public boolean isCursorShared() { return cursorShared; }

    /**
     * Always one of "internal", "external" or "all"; defaults to "external".
     */
    public String getAuthMode() {
        return authMode;
    }

    /**
     * Returns a flag if user management is to be enabled
     */
    public boolean userMgtEnabled() {
        return userMngmt;
    }

    /**
     * Defaults to 30 minutes, which is 1,800,000 ms.
     */
    public long getAuthTimeout() {
        return authTimeout;
    }

    @Override
    public boolean isCacheEnabled() {
        // Caching is on if the inherited configuration enables it or mongo.metadata.cache is true.
        return super.isCacheEnabled() || cacheMetadata;
    }

    /**
     * Defaults to 60,000 ms; 0 or at least 1000 are allowed.
     */
    public long getCacheTimeout() {
        return this.cacheTimeout;
    }

        /**
         * Returns the shutdown timeout in milliseconds
         */
    public long getShutdownTimeout() {
        return shutdownTimeout;
    }

    public int getClusterPort() {
        return clusterPort;
    }

    public boolean isClusterPortGlobal() {
        return portGlobal;
    }

    public int getLoadBalancedPort() {
        return loadBalancedPort;
    }

    /**
     * Defaults to false.
     */
    public boolean allowAggLocal() {
        return aggLocal;
    }

    /**
     * Copies each entry into a new table. Properties, like Hashtable, rejects null keys and
     * values, so a map that holds a null throws NullPointerException.
     */
    private static Properties toProps(Map<String,String> map) {
        Properties props = new Properties();
        props.putAll(map);
        return props;
     }
}
