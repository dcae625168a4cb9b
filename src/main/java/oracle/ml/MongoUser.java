/*
 * Describes a database user identified by owner and username, with optional credential,
 * description and creation time. It also maps authentication mechanism names to codes, and codes
 * to hash algorithms and credential type labels, through one-based indexes into three parallel
 * arrays. The static helpers build the MD5 user digest and, from it, a SCRAM credential whose
 * iteration count and salt length depend on the method.
 */
package oracle.ml;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import oracle.json.util.ByteArray;
import oracle.json.util.HashFuncs;

public class MongoUser {

    public final String owner;
    public final String username;
    public final byte[] userid;
    public long tstamp = 0;

    /**
     * Codes 1 to 3 match positions 0 to 2 of SCRAM_NAMES, CRED_TYPES and CRED_ALGOS.
     */
    public static final int MONGO_CRED_MD5 = 1;
    public static final int MONGO_CRED_SHA1 = 2;
    public static final int MONGO_CRED_SHA256 = 3;
    public static final int DEFAULT_CREDS = 7;
    public static final int DEFAULT_CREDS2 = 1;
    public static final int DEFAULT_CREDS3 = 3;
    public static final int DEFAULT_CREDS4 = 7;

    public static final String [] SCRAM_NAMES =
        new String[] { "MONGODB-CR", "SCRAM-SHA-1", "SCRAM-SHA-256" };
    public static final String[] CRED_TYPES =
        new String[] { "MONGO/MD5", "MONGO/SHA1", "MONGO/SHA256" };
    public static final String[] CRED_ALGOS =
        new String[] { "MD5", "SHA-1", "SHA-256" };

    public String credential = null;
    public String description = null;

    private static final int SHA1_ITERS = 10000;
    private static final int SHA256_ITERS = 15000;

    MongoUser(String owner, String username, byte[] userid) {
        this.owner = owner;
        this.username = username;
        this.userid = userid;
    }

    void setCredential(String credential) {
        this.credential = credential;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setCreatedOn(long tstamp) {
        this.tstamp = tstamp;
    }

    /**
     * Equality and hash use only owner and username, both required non-null; userid, credential
     * and timestamp are ignored.
     */
    @Override
    public int hashCode() {
        return owner.hashCode() ^ username.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MongoUser)) {
            return false;
        }
        MongoUser x = (MongoUser) obj;


        return owner.equals(x.owner) && username.equals(x.username);

    }

    /**
     * Returns the one-based code, e.g. SCRAM-SHA-256 gives 3; unknown names give -1 and a null
     * mechanism throws NullPointerException.
     */
    public static int mechNameToCode(String mechanism) {
        for (int i = 0; i < SCRAM_NAMES.length; i++) {
            if (mechanism.equals(SCRAM_NAMES[i])) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Codes outside 1 to the array length, including -1 from mechNameToCode, give null.
     */
    public static String algorithmForCode(int code) {
        if (code > 0 && code <= CRED_ALGOS.length) {
            return CRED_ALGOS[code - 1];
        }
        return null;
    }

    public static String credentialTypeForCode(int code) {
        if (code > 0 && code <= CRED_TYPES.length) {
            return CRED_TYPES[code - 1];
        }
        return null;
    }

    public static String mechanismTypeForCode(int code) {
        if (code > 0 && code <= SCRAM_NAMES.length) {
            return SCRAM_NAMES[code - 1];
        }
        return null;
    }

    /**
     * Hashes usr + ":mongo:" + pwd with MD5 and returns the digest as lowercase hex.
     */
    public static String computeMongoDigest(HashFuncs hasher, String usr, String pwd) throws NoSuchAlgorithmException {
        String sdigest = usr + ":mongo:" + pwd;
        sdigest = ByteArray.rawToHex(hasher.MD5(sdigest));
        return sdigest.toLowerCase();
    }

    public static byte[] computeMongoScramCredential(HashFuncs hasher,  String usr, String pwd, String method)
            throws GeneralSecurityException {
        String pdigest = computeMongoDigest(hasher, usr, pwd);
        return computeMongoScramCredential(hasher, pdigest, method);
    }

    /**
     * The credential is derived from the hex digest, not the raw password; "SHA-256" uses 15000
     * iterations and salt length 28, any other method 10000 and 16.
     */
    public static byte[] computeMongoScramCredential(HashFuncs hasher, String pdigest, String method)
            throws GeneralSecurityException {

        int salt_len = method.equals("SHA-256") ? 28 : 16;
        int iter = method.equals("SHA-256") ? SHA256_ITERS : SHA1_ITERS;
        return hasher.computeScramCredential(pdigest, method, iter, salt_len);
    }
}
