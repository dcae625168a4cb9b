package oracle.ml;

import oracle.json.util.ByteArray;

public class MongoSession {
    protected final byte[] session_uuid;
    protected final String session_key;

    /**
     * Constructor for session.
     * @param uuid the session id
     */
    MongoSession(byte[] uuid) {
        // The hex key is computed once and used for equality and as the transaction map key. The
        // id bytes are kept as passed.
        session_uuid = uuid;
        session_key = ByteArray.rawToHex(uuid);
    }

    /**
     * Unique id for the session
     *
     * @return session ID bytes
     */
    byte[] getSessionId() {
        return session_uuid;
    }

    /**
     * Hex representation of the session ID, for use as a key.
     *
     * @return session key
     */
    String getSessionKey() {
        return session_key;
    }

    /**
     * Equality depends only on the hex key, so sessions with the same id bytes compare equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MongoSession)) {
            return false;
        }
        MongoSession x = (MongoSession) obj;
        return session_key.equals(x.session_key);
    }

    @Override
    public String toString() {
        return getSessionKey();
    }

}
