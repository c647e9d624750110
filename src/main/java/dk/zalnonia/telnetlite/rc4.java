package dk.zalnonia.telnetlite;

/**
 * The SSH "arcfour" cipher (RFC 4253): RC4 keyed with 16 bytes, one state for each direction.
 * Each state carries on from where the last call left it.
 */
public class rc4 {

    private final int[] cs_s = new int[256];
    private final int[] sc_s = new int[256];
    private final int[] cs_ij = new int[2];
    private final int[] sc_ij = new int[2];

    /**
     * cs keys the client-to-server direction (encrypt), sc the server-to-client one (decrypt).
     */
    public void sesskey_rc4(byte[] cs, byte[] sc) {
        setkey(cs_s, cs_ij, cs);
        setkey(sc_s, sc_ij, sc);
    }

    public void encrypt_rc4(byte[] data, int off, int len) {
        crypt(cs_s, cs_ij, data, off, len);
    }

    public void decrypt_rc4(byte[] data, int off, int len) {
        crypt(sc_s, sc_ij, data, off, len);
    }

    private static void setkey(int[] s, int[] ij, byte[] key) {
        for (int i = 0; i < 256; i++)
            s[i] = i;
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        ij[0] = 0;
        ij[1] = 0;
    }

    private static void crypt(int[] s, int[] ij, byte[] data, int off, int len) {
        int i = ij[0];
        int j = ij[1];
        for (int k = off; k < off + len; k++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            data[k] ^= (byte) s[(s[i] + s[j]) & 0xff];
        }
        ij[0] = i;
        ij[1] = j;
    }
}
