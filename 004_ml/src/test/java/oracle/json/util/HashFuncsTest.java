package oracle.json.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HashFuncsTest {

    /**
     * The SCRAM exchanges of RFC 5802 (SHA-1) and RFC 7677 (SHA-256), user "user", password
     * "pencil": the server signature and the check of the client proof, as the server does them.
     */
    @Test
    void scramMatchesRfcExamples() throws Exception {
        check("SHA-1", "QSXCR+Q6sek8bf92", "fyko+d2lbbFgONRv9qkxdawL", "3rfcNHYJY1ZVvWVs7j",
              "v0X8v3Bz2T0CJGbJQyF0X+HI4Ts=", "rmF9pqV8S7suAoZWja4dJRkFsKQ=");
        check("SHA-256", "W22ZaJ0SNY7soEsUEjb6gQ==", "rOprNGfwEbeRWgbNEkqO",
              "%hvYDpWUa2RaTCAfuxFIlj)hNlF$k0", "dHzbZapWIk4jUhN+Ute9ytag9zjfMHgsqmmiz7AndVQ=",
              "6rriTRBi23WpRR/wtup+mMhUZUn/dB5nLTJRsjl95G4=");
    }

    private static void check(String alg, String salt, String cnonce, String snonce, String proof,
                              String serverSig) throws Exception {
        HashFuncs h = new HashFuncs();
        byte[] cred = h.computeScramCredential("pencil", alg, 4096, ByteArray.decode64(salt),
                                               HashFuncs.CLIENT_KEY, HashFuncs.SERVER_KEY);
        h.parseScramCredential(ByteArray.encode64(cred));
        String nonce = cnonce + snonce;
        byte[] auth = ("n=user,r=" + cnonce + ",r=" + nonce + ",s=" + salt + ",i=4096,c=biws,r=" + nonce)
            .getBytes(StandardCharsets.UTF_8);
        assertEquals(serverSig, ByteArray.encode64(h.hmac(alg, h.server_key, auth)));
        byte[] key = ByteArray.decode64(proof);
        byte[] sig = h.hmac(alg, h.stored_key, auth);
        for (int i = 0; i < key.length; i++) {
            key[i] ^= sig[i];
        }
        assertArrayEquals(h.stored_key, h.computeDigest(alg, key));
        assertEquals(4096, h.num_iters);
    }
}
