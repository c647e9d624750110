package dk.zalnonia.telnetlite;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Incremental SHA-1 over bytes fed through bytes(), plus a SHA-256 digest fed only by sha_string
 * and sha_string_256.
 */
public class sha1 {
	// hash word variables
	private int hashWord1;
	private int hashWord2;
	private int hashWord3;
	private int hashWord4;
	private int hashWord5;

	// message schedule: 16 input words expanded to 80 words
	private int[] X = new int[80];
	private int xOff;
	
	private final boolean DEBUG = false;
	
	public MessageDigest sha256 ;

	// buffer to store the next four bytes
	private byte[] xBuf;
	private int xBufOff;

	// byte counter
	private long byteCount;

	// some constants
	private final static int DIGEST_LENGTH = 20;
	private final static int ROUND_CONST_1 = 0x5a827999;
	private final static int ROUND_CONST_2 = 0x6ed9eba1;
	private final static int ROUND_CONST_3 = 0x8f1bbcdc;
	private final static int ROUND_CONST_4 = 0xca62c1d6;

	/**
	 * Standard constructor
	 */
	public sha1() {
		try {
			sha256 = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		xBuf = new byte[4];
		xBufOff = 0;
		reset();
	}

	private void put32(byte[] b,int offset,int value)
	{
		// Writes value big-endian into four bytes, e.g. 300 gives 00 00 01 2C; the byte cast keeps
		// only the low 8 bits, so the sign fill of the arithmetic shift is dropped.
		b[offset] = (byte) ((0xff000000 & value) >> 24);
		b[offset + 1] = (byte) ((0x00ff0000 & value) >> 16);
		b[offset + 2] = (byte) ((0x0000ff00 & value) >> 8);
		b[offset + 3] = (byte) (value & 0xff);
	} 

	/**
	 * Feeds a 4-byte big-endian length prefix and then the data into SHA-256 only; the SHA-1 state
	 * is untouched.
	 */
	public void sha_string_256(byte[] bytes, int offset,int len)
	{
		byte[] bl = new byte[4];
		put32(bl,0,len);
		sha256.update(bl,0,4);
		sha256.update(bytes,offset,len);
	}
	
	/**
	 * Same length prefix and data as sha_string_256, fed to both SHA-256 and SHA-1, in the same
	 * order.
	 */
	public void sha_string(byte[] bytes, int offset,int len)
	{

		byte[] bl = new byte[4];
		put32(bl,0,len);
		sha256.update(bl,0,4);
		sha256.update(bytes,offset,len);

		bytes(bl,0,4);
		bytes(bytes, offset,len);
	}
	
	
	/**
	 * Copies the complete SHA-1 state from t, so that a partly hashed prefix can be finished more
	 * than once. The sha256 digest is not copied.
	 */
	public void Copy( sha1 t) {
		reset();
		hashWord1 = t.hashWord1;
		hashWord2 = t.hashWord2;
		hashWord3 = t.hashWord3;
		hashWord4 = t.hashWord4;
		hashWord5 = t.hashWord5;
		
		for (int i = 0; i < X.length; i++)
			X[i] = t.X[i];
		
		xOff = t.xOff;
		
		for (int i = 0; i < 4; i++)
			xBuf[i] = t.xBuf[i];
		
		xBufOff = t.xBufOff;
		byteCount = t.byteCount;
	}
	
	public void init() {
		xBuf = new byte[4];
		xBufOff = 0;
		reset();
	}

	/**
	 * Packs 4 bytes into a big-endian 32 bit word
	 * 
	 * @param inputData
	 *            The input buffer to be processed.
	 * @param inOff
	 *            Starting point that needs processing.
	 */
	protected void processWord(byte[] inputData, int inOff) {
		X[xOff++] =
			((inputData[inOff] & 0xff) << 24)
				| ((inputData[inOff + 1] & 0xff) << 16)
				| ((inputData[inOff + 2] & 0xff) << 8)
				| (inputData[inOff + 3] & 0xff);

		// Sixteen words make one 64-byte block, which is compressed at once and resets xOff to 0.
		if (xOff == 16) {
			processBlock();
		}
	}

	/**
	 * Unpacks a 32bit word into 4, 8bit words, these are then 
	 * placed into a pre-defined byte array.
	 * 
	 * @param inputData
	 *            The 32bit word that needs to be unpacked.
	 * @param outBytes
	 *            The array that will hold the 4 8bit words.
	 * @param outOff
	 *            Offset where the algorithm will begin to enter data.
	 */
	private void unpackWord(int inputData, byte[] outBytes, int outOff) {
		outBytes[outOff] = (byte) (inputData >>> 24);
		outBytes[outOff + 1] = (byte) (inputData >>> 16);
		outBytes[outOff + 2] = (byte) (inputData >>> 8);
		outBytes[outOff + 3] = (byte) inputData;
	}

	/**
	 * Stores a 64bit bit length into the last 2 32bit words of the block
	 * 
	 * @param inputData
	 *            Long value to be broken down.
	 */
	protected void processLength(long inputData) {
		// The length needs words 14 and 15; if word 14 is already used, that block is compressed
		// first and the length goes into a fresh block.
		if (xOff > 14) {
			processBlock();
		}

		// Stored big-endian, e.g. 3 bytes gives bitLength 24, so X[14]=0 and X[15]=24.
		X[14] = (int) (inputData >>> 32);
		X[15] = (int) (inputData);
	}

	/**
	 * Returns the 20-byte digest and resets, so the object can start a new hash.
	 */
	public byte[] shafinal() {

		byte[] digest = new byte[DIGEST_LENGTH];
		finish();

		unpackWord(hashWord1, digest,0);
		unpackWord(hashWord2, digest,4);
		unpackWord(hashWord3, digest,8);
		unpackWord(hashWord4, digest,12);
		unpackWord(hashWord5, digest,16);

		reset();
		return digest;

	}

	/**
	 * Calls local finish function then unpacks word into output buffer and
	 * returns length of digest.
	 * 
	 * @param out
	 *            Output buffer to overwrite.
	 * @param offset
	 *            Offset in the output buffer.
	 */
	public int doFinal(byte[] out, int offset) {
		// out needs 20 bytes from offset. The state is reset afterwards.
		finish();

		unpackWord(hashWord1, out, offset);
		unpackWord(hashWord2, out, offset+ 4);
		unpackWord(hashWord3, out, offset + 8);
		unpackWord(hashWord4, out, offset + 12);
		unpackWord(hashWord5, out, offset + 16);

		reset();
		return DIGEST_LENGTH;
	}
	/**
	 * Resets the hash words and byte count and clears the buffers
	 */
	public void reset() {
		byteCount = 0;
		xBufOff = 0;
		for (int i = 0; i < xBuf.length; i++) {
			xBuf[i] = 0;
		}

		// Standard SHA-1 initialization vectors
		hashWord1 = 0x67452301;
		hashWord2 = 0xEFCDAB89; // -271733879 
		hashWord3 = 0x98BADCFE; // -1732584194
		hashWord4 = 0x10325476;
		hashWord5 = 0xC3D2E1F0; // -1009589776

		xOff = 0;
		for (int i = 0; i != X.length; i++) {
			X[i] = 0;
		}
	}

	/**
	 * Processes one byte at a time until four bytes have been read.
	 * 
	 * @param inputData Byte to be processed.
	 */
	private void update(byte inputData) {
		xBuf[xBufOff++] = inputData;
		// When four bytes are buffered they are packed into one word.
		if (xBufOff == xBuf.length) {
			// Processes four bytes in order to give one 32bit word
			processWord(xBuf, 0);
			xBufOff = 0;
		}

		byteCount++;
	}

	/**
	 * Takes bytes from array and processes using the update function. Counts
	 * number of bytes processed.
	 * 
	 * @param inputData a byte array containing the data to be hashed
	 * @param inOff the offset into the in array where the data to be processed starts
	 * @param len the number of bytes to be processed.
	 */
	public void bytes(byte[] inputData, int inOff, int len) {
		// First drain a partly filled xBuf, so that later words stay aligned with the byte stream.
		while ((xBufOff != 0) && (len > 0)) {
			update(inputData[inOff]);
			inOff++;
			len--;
		}

		// Whole words go straight from the input, e.g. len 10 with an empty xBuf packs two words
		// here and buffers the last 2 bytes.
		while (len > xBuf.length) {
			processWord(inputData, inOff);
			inOff += xBuf.length;
			len -= xBuf.length;
			// processWord bypasses update, so the count is advanced here.
			byteCount += xBuf.length;
		}

		// overspill, byte count and update.
		while (len > 0) {
			update(inputData[inOff]);

			inOff++;
			len--;
		}
	}

	private void finish() {
		// Taken before padding, so pad bytes are not counted in the length.
		long bitLength = (byteCount << 3);

		// add the pad bytes.
		update((byte) 128);

		// Zeros up to the next word boundary. The words before X[14] are already zero because
		// processBlock and reset clear X.
		while (xBufOff != 0) {
			update((byte) 0);
		}

		processLength(bitLength);

		processBlock();
	}

	/**
	 * Processes the 16 word block within the loaded class
	 */
	protected void processBlock() {
		int a;
		int b;
		int c;
		int d;
		int e;

		//expand the 16 32bit words into 80 32bit words
		for (int i = 16; i <= 79; ++i) {
			X[i] = rotateLeft((X[i - 3] ^ X[i - 8] ^ X[i - 14] ^ X[i - 16]), 1);
		}

		//set up the five buffers
		a = hashWord1;
		b = hashWord2;
		c = hashWord3;
		d = hashWord4;
		e = hashWord5;

		//run the hash rounds
		//20 rounds for each rounds 1,2,3,4

		//round 1
		for (int i = 0; i <= 19; ++i) {
			int t = rotateLeft(a, 5) + choose(b, c, d) + e + X[i] + ROUND_CONST_1;
			e = d;
			d = c;
			c = rotateLeft(b, 30);
			b = a;
			a = t;
		}

		//round 2
		for (int i = 20; i <= 39; ++i) {
			int t = rotateLeft(a, 5) + parity(b, c, d) + e + X[i] + ROUND_CONST_2;
			e = d;
			d = c;
			c = rotateLeft(b, 30);
			b = a;
			a = t;
		}

		//round 3
		for (int i = 40; i <= 59; ++i) {
			int t = rotateLeft(a, 5) + majority(b, c, d) + e + X[i] + ROUND_CONST_3;
			e = d;
			d = c;
			c = rotateLeft(b, 30);
			b = a;
			a = t;
		}

		//round 4
		for (int i = 60; i <= 79; ++i) {
			int t = rotateLeft(a, 5) + parity(b, c, d) + e + X[i] + ROUND_CONST_4;
			e = d;
			d = c;
			c = rotateLeft(b, 30);
			b = a;
			a = t;
		}

		//storing hashwords
		hashWord1 += a;
		hashWord2 += b;
		hashWord3 += c;
		hashWord4 += d;
		hashWord5 += e;

		//resetting the offset and clearing the X
		xOff = 0;
		// Clearing is required: the zero padding in finish depends on unused words being 0.
		for (int i = 0; i != X.length; i++) {
			X[i] = 0;
		}
	}

	/**
	 * Choose function: picks bits of y or z depending on x
	 * 
	 * @param x The selector
	 * @param y Bits taken where x is 1
	 * @param z Bits taken where x is 0
	 * @return The combined bits
	 */
	private int choose(int x, int y, int z) {
		return (x & y) | (~x & z);
	}

	/**
	 * Majority function: each bit is the majority of the three inputs
	 * 
	 * @param x First input
	 * @param y Second input
	 * @param z Third input
	 * @return The majority bits
	 */
	private int majority(int x, int y, int z) {
		return (x & y) | (x & z) | (y & z);
	}

	/**
	 * Parity function: exclusive or of the three inputs
	 * 
	 * @param x First input
	 * @param y Second input
	 * @param z Third input
	 * @return The parity bits
	 */
	private int parity(int x, int y, int z) {
		return x ^ y ^ z;
	}

	/**
	 * Rotates bits to the left.
	 * 
	 * @param x The value to be rotated
	 * @param n Rotation length
	 * @return Shifted bits
	 */
	private int rotateLeft(int x, int n) {
		// Only called with n of 1, 5 and 30.
		return (x << n) | (x >>> (32 - n));
	}
}
