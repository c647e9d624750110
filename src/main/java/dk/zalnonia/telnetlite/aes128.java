/*
 * Keeps two AES-128 counter-mode streams, one that encrypts outgoing bytes and one that decrypts
 * incoming bytes, each in its own aes128Context. For each direction the key setter must run before
 * the IV setter. The key setter keeps the first 16 key bytes and allocates a zeroed IV, and the IV
 * setter fills that array and builds the cipher. encrypt and decrypt then transform a slice of the
 * caller's buffer in place.
 */
package dk.zalnonia.telnetlite;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class aes128 {
	private final boolean DEBUG = false;

	/**
	 * The cipher stays null until the matching IV setter succeeds.
	 */
	public static class aes128Context {
		public Cipher cipher;
		public byte[] key;
		public byte[] iv;
	};

	private int KEY_SIZE = 128;
	private int BLOCK_SIZE = KEY_SIZE/8;

	private aes128Context ectx, dctx;


	public aes128() {
        ectx = new aes128Context();
        dctx = new aes128Context();
	}

	public void aes128_cskey(byte [] cs_key) {
		byte[] tmpkey = new byte[KEY_SIZE/8];
		int ci;

		// Only the first 16 bytes are used, and a shorter array throws
		// ArrayIndexOutOfBoundsException. The cipher is not rebuilt here, so a new key takes
		// effect at the next aes128_csiv.
		for(ci=0;ci<KEY_SIZE/8;ci++) tmpkey[ci]=cs_key[ci];

        ectx.iv = new byte[BLOCK_SIZE];
        for(ci=0;ci<BLOCK_SIZE;ci++) ectx.iv[ci] = 0;
        ectx.key = tmpkey;
	}

	public void aes128_sckey(byte [] sc_key) {
		byte[] tmpkey = new byte[KEY_SIZE/8];
		int ci;

		for(ci=0;ci<KEY_SIZE/8;ci++) tmpkey[ci]=sc_key[ci];

        dctx.iv = new byte[BLOCK_SIZE];
        for(ci=0;ci<BLOCK_SIZE;ci++) dctx.iv[ci] = 0;
        dctx.key = tmpkey;
	}


	public void aes128_csiv(byte [] local_cs_iv) {
		int ci;
		// This writes into the array made by aes128_cskey, so that method must be called first. If
		// getInstance or init fails, the error is logged and ectx.cipher keeps its previous value.
		for(ci=0;ci<BLOCK_SIZE;ci++) ectx.iv[ci] = local_cs_iv[ci];

        SecretKeySpec skeySpec = new SecretKeySpec(ectx.key, "AES");
        IvParameterSpec iv = new IvParameterSpec(ectx.iv);

        try {
            ectx.cipher = Cipher.getInstance("AES/CTR/NoPadding");
            ectx.cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        } catch (GeneralSecurityException e) {
            Log.d("telnet",e.getMessage());
        }
	}

	public void aes128_sciv(byte [] remote_sc_iv) {
		int ci;
		for(ci=0;ci<BLOCK_SIZE;ci++) dctx.iv[ci] = remote_sc_iv[ci];

        SecretKeySpec skeySpec = new SecretKeySpec(dctx.key, "AES");
        IvParameterSpec iv = new IvParameterSpec(dctx.iv);

        try {
            dctx.cipher = Cipher.getInstance("AES/CTR/NoPadding");
            dctx.cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
        } catch (GeneralSecurityException e) {
            Log.d("telnet",e.getMessage());
        }
	}

	public void aes128_encrypt(byte[] data, int start, int nb) {
        byte [] tmp;
		tmp = new byte[nb];
		int ci, co;
		// For example, start 4 and nb 3 take data[4..6], and the result goes back to the same
		// positions. Counter mode keeps its position between update calls, so slices must be
		// passed in stream order.
		for(ci=0;ci<nb;ci++) tmp[ci] = data[ci+start];
        try {
            tmp=ectx.cipher.update(tmp);
	    // A null result leaves the slice unchanged.
	    if (tmp == null) return;
        } catch (Exception e) {
            Log.d("telnet","aes128 encrypt failed" );
            // on failure the buffer is cleared so that no plaintext goes out
            Arrays.fill(data, start, start + nb, (byte) 0);
            return;
        }
        for(co=0;co<nb&&co<tmp.length;co++)
	    data[co+start]=tmp[co];
	}

	public void aes128_decrypt( byte[] data, int start, int nb) {
		byte [] tmp;
		int ci, co;

		tmp = new byte[nb];
		for(ci=0;ci<nb;ci++) tmp[ci] = data[ci+start];
        try {
            tmp=dctx.cipher.update(tmp);
	    if (tmp == null) return;
        } catch (Exception e) {
            Log.d("telnet","aes128 decrypt failed ");
        }
        // on failure tmp still holds the unchanged input, so data stays as it was
        for(co=0;co<nb&&co<tmp.length;co++)
	    data[co+start]=tmp[co];
	}
}
