package oracle.json.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the vendor JSON library's HashFuncs: random bytes, MD5 and SHA digests, HMAC, and
 * the salted SCRAM credentials of RFC 5802 / RFC 7677 (PBKDF2 with HMAC-SHA-1 or HMAC-SHA-256),
 * all computed with the JDK. A credential is this class's own byte layout: iteration count
 * (4 bytes), salt length (1), salt, key length (1), stored key, server key.
 */
public class HashFuncs {

    public static final String CLIENT_KEY = "Client Key";
    public static final String SERVER_KEY = "Server Key";

    private static final int RANDOM_BYTES = 16;

    private final SecureRandom random = new SecureRandom();

    /** Fields of the last credential computed or parsed. */
    public byte[] stored_key;
    public byte[] server_key;
    public byte[] salt;
    public int num_iters;

    public HashFuncs() {
    }

    /**
     * The machine id is not needed: random bytes come from a SecureRandom.
     */
    public HashFuncs(byte[] machineId) {
    }

    public byte[] getRandom() {
        byte[] b = new byte[RANDOM_BYTES];
        random.nextBytes(b);
        return b;
    }

    public void fillRandomBytes(byte[] buf) {
        random.nextBytes(buf);
    }

    public byte[] MD5(String text) throws NoSuchAlgorithmException {
        return computeDigest("MD5", text.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] computeDigest(String alg, byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(alg).digest(data);
    }

    /**
     * HMAC with the digest named "SHA-1" or "SHA-256".
     */
    public byte[] hmac(String alg, byte[] key, byte[] msg) throws GeneralSecurityException {
        String name = "Hmac" + alg.replace("-", "");
        Mac mac = Mac.getInstance(name);
        mac.init(new SecretKeySpec(key, name));
        return mac.doFinal(msg);
    }

    /**
     * PBKDF2 (RFC 2898) with HMAC over the given digest, one block long: the SCRAM Hi() function.
     */
    private byte[] pbkdf2(String alg, byte[] password, byte[] salt, int iters)
        throws GeneralSecurityException {
        byte[] u = hmac(alg, password,
                        ByteBuffer.allocate(salt.length + 4).put(salt).putInt(1).array());
        byte[] result = u.clone();
        for (int i = 1; i < iters; i++) {
            u = hmac(alg, password, u);
            for (int j = 0; j < u.length; j++) {
                result[j] ^= u[j];
            }
        }
        return result;
    }

    /**
     * Computes the stored key and server key of a password (already digested as the mechanism
     * requires) with the given salt, sets the public fields and returns the credential.
     */
    public byte[] computeScramCredential(String digest, String alg, int iters, byte[] salt,
                                         String clientKey, String serverKey)
        throws GeneralSecurityException {
        byte[] salted = pbkdf2(alg, digest.getBytes(StandardCharsets.UTF_8), salt, iters);
        this.stored_key = computeDigest(alg,
                                        hmac(alg, salted, clientKey.getBytes(StandardCharsets.UTF_8)));
        this.server_key = hmac(alg, salted, serverKey.getBytes(StandardCharsets.UTF_8));
        this.salt = salt;
        this.num_iters = iters;
        return ByteBuffer.allocate(6 + salt.length + stored_key.length * 2)
            .putInt(iters).put((byte) salt.length).put(salt)
            .put((byte) stored_key.length).put(stored_key).put(server_key).array();
    }

    /**
     * As above with a new random salt of the given length.
     */
    public byte[] computeScramCredential(String digest, String alg, int iters, int saltLen)
        throws GeneralSecurityException {
        byte[] newSalt = new byte[saltLen];
        random.nextBytes(newSalt);
        return computeScramCredential(digest, alg, iters, newSalt, CLIENT_KEY, SERVER_KEY);
    }

    /**
     * Reads a Base64 credential made by computeScramCredential into the public fields.
     */
    public void parseScramCredential(String credential) {
        ByteBuffer b = ByteBuffer.wrap(ByteArray.decode64(credential));
        num_iters = b.getInt();
        salt = new byte[b.get() & 0xFF];
        b.get(salt);
        stored_key = new byte[b.get() & 0xFF];
        server_key = new byte[stored_key.length];
        b.get(stored_key).get(server_key);
    }
}
