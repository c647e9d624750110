/*
 * Runs the client side of an SSH-2 connection. init_ssh2 seeds the exchange hash with both version
 * lines. After that, each complete incoming packet goes to ssh_gotdata_ssh2, whose switch drives
 * the steps in order: KEXINIT, the Diffie-Hellman reply with its host-key check, NEWKEYS and key
 * derivation, user authentication, then the session channel, pty and shell. Outgoing messages are
 * built in the shared pktout buffer between two s_wrpkt_start_ssh2 calls, then framed, MAC'ed and
 * encrypted by s_wrpkt_ssh2, while incoming ones are copied into pktin. Cipher, MAC and hash
 * choices come from what the server's KEXINIT lists, and each direction keeps its own MAC sequence
 * counter.
 */
package dk.zalnonia.telnetlite;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ssh {
    //ssh STUFF
    public String ssh_password = null;
    /**
     * Login name. Each auth method sets ssh_password above to null once it sends it;
     * husk_ssh_password keeps the copy that the password fallback restores.
     */
    public String ssh_user = null;
    private final boolean DEBUG = false;
    /**
     * Capacity of both packet buffers. An incoming packet whose length field plus 4 reaches this
     * value closes the session instead of being parsed.
     */
    private final int MAX_SSH_LENGTH = 196607;
    /**
     * Read cursor into pktin.data used by ssh2_pkt_getstring. Handlers set it to 6, the first byte
     * after the message type, before parsing.
     */
    int pktin_read = 0;

    /**
     * HMAC-SHA256 engines for outgoing and incoming MACs. ssh2_build_cipher keys them from the 'E'
     * and 'F' derived keys, and they are used only while has_hmac_sha256 is set.
     */
    Mac mac_has256_cs;
    Mac mac_has256_sc;

    /**
     * param_encryption 4 routes packets through the aes object; any other value routes them
     * through the rc4 object.
     */
    private aes128 aes = new aes128();
    private rc4 arcfour = new rc4();
    private boolean has_rsa_sha_256 = false;
    /**
     * Set when the server's KEXINIT lists diffie-hellman-group14-sha256. It switches the exchange
     * hash, mpint hashing and key derivation from SHA-1 to SHA-256.
     */
    boolean has_sha256 = false;

    /**
     * Copy of ssh_password taken before authentication starts, restored by the password-method
     * fallback after keyboard-interactive fails.
     */
    String husk_ssh_password;

    /**
     * Receive window for the session channel, in bytes. The window is topped back up to this value
     * once it drops below half.
     */
    final private int MY_MAX_WINDOW=8000;

    /**
     * Cipher written into KEXINIT: 4 is aes128-ctr, 3 arcfour, 2 blowfish-cbc, 0 or 1 3des-cbc.
     * do_kexinit_ssh2 sets it to 4 when the server lists aes128-ctr. The value 4 also selects the
     * group14 modulus unless only_prime2 is set.
     */
    int param_encryption = 3;


    final private int STATE_INIT  					= 0;
    final private int STATE_WAIT_SMSG_SUCCESS 		= 1;
    final private int STATE_WAIT_SIGNON		 		= 2;
    final private int STATE_WAIT_PASSWORD			= 3;
    final private int STATE_WAIT_PTY				= 4;
    final private int STATE_DATA					= 5;


    /*
     * SSH message type codes for version 1.
     */
    final private int SSH_MSG_DISCONNECT					= 1;
    final private int SSH_SMSG_PUBLIC_KEY					= 2;
    final private int SSH_CMSG_SESSION_KEY 				= 3;

    final private int SSH_CMSG_USER							= 4;

    final private int SSH_CMSG_AUTH_PASSWORD				= 9;
    final private int SSH_CMSG_REQUEST_PTY					= 10;
    final private int SSH_CMSG_EXEC_SHELL					= 12;

    final private int SSH_CMSG_STDIN_DATA 					= 16;
    final private int SSH_SMSG_STDOUT_DATA 					= 17;
    final private int SSH_SMSG_STDERR_DATA					= 18;
    final private int SSH_SMSG_SUCCESS						= 14;
    final private int SSH_SMSG_FAILURE						= 15;
    final private int SSH_SMSG_EXITSTATUS					= 20;

    final private int SSH_MSG_IGNORE                        = 32;
    final private int SSH_CMSG_EXIT_CONFIRMATION			= 33;
    final private int SSH_MSG_DEBUG							= 36;

    final private int SSH_CMSG_AUTH_TIS						= 39;
    final private int SSH_SMSG_AUTH_TIS_CHALLENGE			= 40;
    final private int SSH_CMSG_AUTH_TIS_RESPONSE			= 41;
    final private int SSH2_MSG_USERAUTH_INFO_REQUEST		= 60;
    final private int SSH2_MSG_USERAUTH_INFO_RESPONSE		= 61;
    /**
     * Allows one fallback from keyboard-interactive to the password method; it is re-armed at each
     * NEWKEYS that comes before authentication.
     */
    boolean try_simple_password=true;


    /* These are the ones which clash with SSH2. */
    final private int SSH_AUTH_TIS 							= 5;


    final private int SSH2_MSG_KEXINIT 						= 20;
    final private int SSH_MSG_KEXDH_INIT					= 30;

    final private int SSH_KEXDH_REPLY						= 31;
    final private int SSH2_MSG_NEWKEYS 						= 21;
    final private int SSH2_MSG_IGNORE						= 2;
    final private int SSH2_MSG_SERVICE_REQUEST				= 5;
    final private int SSH2_MSG_SERVICE_ACCEPT				= 6;



    final private int SSH2_MSG_USERAUTH_REQUEST				= 50;
    final private int SSH2_MSG_USERAUTH_FAILURE				= 51;
    final private int SSH2_MSG_USERAUTH_SUCCESS				= 52;
    final private int SSH2_MSG_USERAUTH_BANNER				= 53;
    final private int SSH2_MSG_USERAUTH_PASSWD_CHANGEREQ	= 60;

    final private int SSH2_MSG_CHANNEL_OPEN					= 90;
    final private int SSH2_MSG_CHANNEL_OPEN_CONFIRMATION	= 91;
    final private int SSH2_MSG_CHANNEL_OPEN_FAILURE			= 92;
    final private int SSH2_MSG_CHANNEL_WINDOW_ADJUST		= 93;
    final private int SSH2_MSG_CHANNEL_DATA					= 94;
    final private int SSH2_MSG_CHANNEL_EXTENDED_DATA		= 95;
    final private int SSH2_MSG_CHANNEL_EOF					= 96;
    final private int SSH2_MSG_CHANNEL_CLOSE				= 97;

    final private int SSH2_MSG_CHANNEL_REQUEST				= 98;
    final private int SSH2_MSG_CHANNEL_SUCCESS				= 99;
    final private int SSH2_MSG_CHANNEL_FAILURE				= 100;


    /**
     * Server's channel number from CHANNEL_OPEN_CONFIRMATION; every channel message sent is
     * addressed to it.
     */
    public int ssh2_server_channel = 0;
    /**
     * Counts outgoing packets since the last reset, including unencrypted ones. It is hashed into
     * each outgoing MAC, so it must advance exactly once per packet sent.
     */
    private long outg_mac_sequence = 0;
    /**
     * MAC bytes appended to the packet being sent: 0 before keys are active, 20 for HMAC-SHA1, 32
     * for HMAC-SHA256.
     */
    private int mac_len=0;
    /**
     * True once ssh2_build_cipher has installed keys; from then on packets are MAC'ed and
     * encrypted in both directions.
     */
    public boolean cipher2;
    /**
     * Incoming packet counter. It advances only for packets that pass the MAC check, or for every
     * packet before keys are active.
     */
    long ing_mac_sequence = 0;
    /**
     * Set by init_ssh2 so that the first exchange hash becomes the session id; later re-keys keep
     * that id.
     */
    boolean first_key_exchange = false;
    /**
     * True from CHANNEL_OPEN_CONFIRMATION on. A later NEWKEYS then only re-keys instead of
     * starting authentication again.
     */
    boolean ssh2_shell_online = false;
    /**
     * Bytes the server may still send before a window adjustment is sent.
     */
    long my_window = MY_MAX_WINDOW*2;
    /**
     * Set after pty-req is sent, so that the next CHANNEL_SUCCESS triggers the shell request.
     */
    boolean ssh2_wait_channel_success = false;
    /**
     * Set once our NEWKEYS is sent; a server NEWKEYS that arrives while this is false closes the
     * session.
     */
    boolean wait_ssh2_msg_newkeys = false;
    /**
     * Our channel number, sent in CHANNEL_OPEN.
     */
    long ssh2_my_channel = 27;
    /**
     * Server's initial window, taken from CHANNEL_OPEN_CONFIRMATION.
     */
    private int    host_window = 0;

    /**
     * Forces the group1 name and the primtal_2 modulus even when aes is negotiated.
     */
    boolean only_prime2 = false;


    long timex;

    /* Algorithm names offered in KEXINIT. */
    String KEX_ALGORITME_1 = "diffie-hellman-group1-sha1";
    String KEX_ALGORITME_14 = "diffie-hellman-group14-sha1";
    String KEX_ALGORITME_14_256 = "diffie-hellman-group14-sha256";
    String SERVER_HOST_KEY_ALGORITME = "ssh-rsa";
    String SERVER_HOST_KEY_ALGORITME256 = "rsa-sha2-256";

    String ENCRYPT_3DES = "3des-cbc";
    String ENCRYPT_BLOWFISH = "blowfish-cbc";
    String ENCRYPT_ARCFOUR = "arcfour";
    String MAC_ALGO  =  "hmac-sha1";
    String MAC_ALGO256  =  "hmac-sha2-256";
    String COMPRESS_ALGO  = "none";
    String ENCRYPT_AES128 = "aes128-ctr";


    /**
     * Diffie-Hellman state for the current exchange. x is set in do_kexinit_ssh2, e = 2^x mod p is
     * sent to the server, and K = f^x mod p is computed in do_kexdh_reply_ssh from the server's f.
     */
    private BigInteger dhPrivateExponent;
    private BigInteger dhClientPublic;
    private BigInteger dhSharedSecret;

    /**
     * First exchange hash, copied into 32 bytes; in the SHA-1 case bytes 20 to 31 stay zero.
     */
    private byte[] ssh2_session_id;
    /**
     * Latest key material returned by ssh2_mkkey.
     */
    private byte[] keyspace;
    private Random my_random;
    /**
     * exhash accumulates the exchange hash for one key exchange. exhashbase and exhashbase_256
     * hold only the two version lines, so each KEXINIT can restart from them.
     */
    private sha1 exhash;
    private sha1 exhashbase;
    private sha1 exhashbase_256;
    /**
     * Precomputed inner and outer HMAC-SHA1 states for each direction, filled by sha1_key.
     */
    private sha1 sha1_cs_mac_s1;
    private sha1 sha1_cs_mac_s2;
    private sha1 sha1_sc_mac_s1;
    private sha1 sha1_sc_mac_s2;
    /**
     * Modulus used with the group1 name, and whenever param_encryption is not 4 or only_prime2 is
     * set.
     */
    BigInteger primtal_2 = new BigInteger("ffffffffffffffffc90fdaa22168c234c4c6628b80dc1cd129024e088a67cc74020bbea63b139b22514a08798e3404ddef9519b3cd3a431b302b0a6df25f14374fe1356d6d51c245e485b576625e7ec6f44c42e9a637ed6b0bff5cb6f406b7edee386bfb5a899fa5ae9f24117c4b1fe649286651ece65381ffffffffffffffff",16);
    /**
     * Modulus used with the group14 names, when param_encryption is 4 and only_prime2 is false.
     */
    BigInteger primtal_14 = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF",16);


    /**
     * Exchange hash H of the current key exchange: 20 bytes with SHA-1, 32 with SHA-256. The host
     * key signs it, and key derivation reads it.
     */
    byte[] exchange_hash;

    /**
     * Single reusable buffers: pktin holds the packet being handled and pktout the packet being
     * built. Each reply must therefore be sent before the next one is started.
     */
    Packet  pktin;
    Packet  pktout;



    /**
     * Buffer layout: bytes 0-3 hold the packet length, byte 4 the padding length and byte 5 the
     * message type. The payload follows, then padding and MAC.
     */
    class Packet {
        public byte data[]; /* SSH packet starts here */

        public int type;
        public long               crc;
        /**
         * For pktout, the payload length counted from the type byte. For pktin, the packet length
         * field plus 4, which is the span the MAC covers.
         */
        public int length;

        /*
         * Offset of the message type byte within data.
         */
        public int body_p;
    };



    public MySessionActivity tn;
    /**
     * Creates the SHA-1 states and both packet buffers. exhashbase_256 is created only by
     * init_ssh2, which must run before the first KEXINIT is handled.
     */
    public ssh(MySessionActivity _myTelnetMySessionActivity)
    {
        tn=_myTelnetMySessionActivity;
        my_random = new SecureRandom();
        exhash = new sha1();
        exhashbase = new sha1();
        sha1_cs_mac_s1 = new sha1();
        sha1_cs_mac_s2 = new sha1();
        sha1_sc_mac_s1 = new sha1();
        sha1_sc_mac_s2 = new sha1();
        exchange_hash = new byte[32];

        pktin   = new Packet();
        pktout   = new Packet();
        pktin.data = new byte[MAX_SSH_LENGTH];
        pktout.data= new byte[MAX_SSH_LENGTH];

    }




    /**
     * Hands closing to tn with a fixed message. Called on protocol errors, host-key rejection and
     * channel close or failure.
     */
    void ssh_close()
    {
        tn.ssh_close("SSH session has been closed");
    }



    /**
     * Formats the low byte of i as two lowercase hex digits: adding 48 maps 0-9 to '0'-'9', and
     * adding 87 maps 10-15 to 'a'-'f'. Example: 0xAB gives 10+87=97 'a' and 11+87=98 'b', so "ab".
     */
    public String tohex(int i)
    {
        char c[] = new char[2];
        int x=i &0xff;
        x = x>>4;
        if (x<=9) { x+=48;c[0]=(char)x; }
        else { {x+=87;c[0]=(char)x; }}
        x = i &0xf;
        if (x<=9)
        { x+=48;c[1]=(char)x; }
        else { {x+=87;c[1]=(char)x; }}


        return new String(c);
    }

    /**
     * Switches outgoing traffic back to plaintext, restarts the outgoing count and clears the
     * waiting flags; the incoming counter is left alone.
     */
    public void reset_cipher() {
        outg_mac_sequence=0;
        cipher2=false;

        my_window = 16000;
        ssh2_wait_channel_success = false;
        wait_ssh2_msg_newkeys = false;
    }

    /**
     * Decrypts the first 8 bytes in place when keys are active, so the caller can read the length
     * and padding bytes. ssh_gotdata_ssh2 then decrypts only from byte 8 on.
     */
    public void get_first_8_bytes_with_cipher(byte[] data) {
        if (cipher2) {
            if (param_encryption == 4) {
                aes.aes128_decrypt(data, 0, 8);

            } else
                arcfour.decrypt_rc4(data, 0, 8);
        }
    }

    /**
     * Starts a new connection. X and data are the two version lines; each is hashed without its
     * CR/LF into both the SHA-1 and SHA-256 bases, then counters are zeroed and encryption is
     * turned off. Must run before the server's KEXINIT reaches ssh_gotdata_ssh2.
     */
    public void init_ssh2(byte[] X, byte[] data, int strlen)
    {

        exhashbase = new sha1();
        exhashbase_256 = new sha1();

        int i=0;
        // Stops at the first CR or LF; a line without one is hashed whole.
        for (i = 0; i < X.length; i++) {
            if (X[i] == 13 || X[i] == 10)
                break;
        }
        exhashbase.sha_string(X,0,i);
        exhashbase_256.sha_string_256(X, 0, i);

        // Bounded by both strlen and the array length.
        for (i = 0; i < strlen && i < data.length; i++) {
            if (data[i] == 13 || data[i] == 10) break;
        }
        exhashbase.sha_string(data,0,i);
        exhashbase_256.sha_string_256(data, 0, i);


        ing_mac_sequence=0;
        outg_mac_sequence=0;
        // Makes the next ssh2_build_cipher record this exchange hash as the session id.
        first_key_exchange = true;

        reset_cipher();
        ssh2_shell_online = false;
        cipher2=false;
    }


    /**
     * Reads a big-endian 32-bit value. Bytes 00 00 01 00 give 256, and values from 0x80000000 up
     * come back negative.
     */
    public int get32(byte b[],int offset) {
        int X = (b[offset]&0xff)<<24;
        int t = (b[offset+1]&0xff)<<16;
        X=X|t;
        t = (b[offset+2]&0xff)<<8;
        X=X|t;
        t = (b[offset+3]&0xff);
        X=X|t;
        return X;
    }
    /**
     * Writes value big-endian, most significant byte first.
     */
    private void put32(byte b[],int offset,int value)
    {
        b[offset ] = (byte) ((value&0xff000000)>>24);
        b[offset + 1] = (byte) ((value&0x00ff0000)>>16);
        b[offset +2 ]=(byte) ((value&0x0000ff00)>>8);
        b[offset +3 ]=(byte) (value&0x000000ff);

    }
    private int add_a_int32(byte b[],int offset,int value)
    {
        put32(b,offset ,value);

        return offset+4;
    }


    private byte[] StrToByteArray(String s)
    {
        return s.getBytes();
    }
    /**
     * Writes an SSH string: a 4-byte length, then the bytes in the platform default charset, and
     * returns the offset just past it. Null writes only a zero length. Example: "shell" at offset
     * 10 writes 00 00 00 05 plus 5 bytes and returns 19.
     */
    private int add_a_string(byte []b,int offset,String value)
    {
        int i=0;

        byte c[] = null;
        int length=0;
        if (value!=null)
        {
            c = StrToByteArray(value);
            length=c.length;
        }

        int offsetx= add_a_int32(b,offset,length);


        for (i=0;i<length;i++)
            b[i+offsetx]=c[i];



        return offsetx + i;
    }

    /**
     * One uniformly random byte from SecureRandom, used for padding, the KEXINIT cookie and the DH
     * exponent.
     */
    private byte random_byte() {

        return (byte) (my_random.nextInt(256)&0xff);
    }

    /*
    *  send SSH-2 packet
    */
    private void s_wrpkt_ssh2()
    {
        /*
         * Construct padding.
         */
        byte pad;
        // Padding makes the length field, padding byte, payload and padding together a multiple of
        // the block size (16 for aes, 8 otherwise). It keeps at least 4 padding bytes and 16 bytes
        // in total. Example: payload 10 with block 8 gives 8-(15%8)=1, raised to 9, for a total of
        // 24.
        if (param_encryption == 4)
        {
            int blocklen = 16;
            pad = (byte) (blocklen - ((pktout.length + 5) % blocklen));
            if (pad < 4)
                pad += blocklen;
            if ((pktout.length + 5 + pad) < 16)
                pad += blocklen;
        }
        else {

            int blocklen = 8;
            pad = (byte) (blocklen - ((pktout.length + 5) % blocklen));
            if (pad < 4)
                pad += blocklen;
            if ((pktout.length + 5 + pad) < 16)
                pad += blocklen;
        }

        // Padding is random bytes written right after the payload.
        pktout.data[4]=pad;

        for (int i = 0; i < pad; i++)
            pktout.data[5+pktout.length + i]=random_byte();

        // x is the byte count covered by MAC and cipher; i is the packet length field, which
        // excludes its own 4 bytes. In the example above x=24 and i=20.
        int x=pktout.length + 5 + pad;
        int i = pktout.length + 1 + pad;
        pktout.data[0] =  (byte) ((i>>24)&0xff);
        pktout.data[1]=(byte) ((i>>16)&0xff);
        pktout.data[2]=(byte) ((i>>8)&0xff);
        pktout.data[3]=(byte) ((i>>0)&0xff);



        mac_len=0;
        // The MAC is computed over plaintext bytes 0 to x together with the sequence number, and
        // stored right after them at data[x].
        if (cipher2) {
            int len_of_mac = 20;
            if (has_hmac_sha256) len_of_mac=32;
            mac_len = len_of_mac;
            sha1_generate(pktout.data, x, outg_mac_sequence);
        }
        // Counted even without keys, so the count matches the server's from init_ssh2 on.
        outg_mac_sequence++;
        savedata("PC (not crypted) ",pktout.data,0,i);



        // Only the first 4+i bytes are encrypted; the MAC after them is sent as computed.
        if (cipher2) {

            if (param_encryption == 4)
            {
                aes.aes128_encrypt(pktout.data,0,4+i);
                savedata("PC RAW ",pktout.data,0,4+i+mac_len);
                tn.ssh_send_to_net(pktout.data,4+i+mac_len);
            }
            else {
                arcfour.encrypt_rc4(pktout.data, 0, 4 + i);
                savedata("PC RAW ", pktout.data, 0, 4 + i + mac_len);
                tn.ssh_send_to_net(pktout.data, 4 + i + mac_len);
            }
        }
        else {

            tn.ssh_send_to_net(pktout.data, 4 + i + mac_len);
        }



    }



    /**
     * Sets the type byte at offset 5 and records the payload length. Builders call it once with a
     * placeholder length, write fields from body_p+1, then call it again with the final offset
     * minus body_p before s_wrpkt_ssh2.
     */
    private void s_wrpkt_start_ssh2(int type,int len)
    {

        pktout.length=len;
        pktout.type= type;

        pktout.body_p = 5; /* leaves room for pktlen + padlen */

        pktout.data[pktout.body_p] = (byte) type;
    }

    /**
     * send data in the channel
     *
     * @param data
     * @param strlen
     * @return
     */
    public boolean ssh2_send_it(byte data[],int strlen) {
        savedata("PC ASCII data",data,0,strlen);

        // The payload is the type byte, channel, data length and data, so strlen+9 bytes. Example:
        // 3 keystrokes give a 12-byte payload.
        s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_DATA, strlen + 9);

        int j = add_a_int32(pktout.data,pktout.body_p+1, ssh2_server_channel);
        put32(pktout.data,j,strlen);

        j+=4;

        for (int i=0;i<strlen;i++)
            pktout.data[i+j]=data[i];

        s_wrpkt_ssh2();
        return true;
    }

    /*
    *  handle one incoming SSH-2 packet
    */
    public void ssh_gotdata_ssh2(byte[] data,int count)
    {
        // Expects data to hold one complete packet with its MAC, and count its size. With keys
        // active, bytes 0-7 must already be decrypted, as get_first_8_bytes_with_cipher does.
        savedata("FROM UNIX (RAW)",data,0,count);

        // MAC size in this direction, used to keep the MAC out of decryption.
        int len_of_mac = 20;
        if (has_hmac_sha256) len_of_mac=32;


        if (data.length<=4) {
            return;
        }
        for (int i=0;i<count;i++) pktin.data[i]=data[i];

        // Decrypts the rest of the packet, from byte 8 up to the MAC.
        if (count>8+len_of_mac && cipher2) {

            if (param_encryption==4)
            {
                aes.aes128_decrypt(pktin.data, 8, count - 8 - len_of_mac);

            } else {arcfour.decrypt_rc4(pktin.data, 8, count - 8 - len_of_mac);}
            savedata("FROM UNIX ",pktin.data,0,count);
        }
        // pktin.length becomes the packet length field plus 4, the span the MAC covers.
        long lx = get32(data,0);
        int padding = data[4];
        pktin.length = (int)(lx+4);

        // Oversized lengths close the session before anything is indexed by them.
        if (lx+4 >= MAX_SSH_LENGTH)
        {
            ssh_close();
            return;
        }

        // Type byte at 5; payload fields start at 6.
        pktin.type=pktin.data[5];
        pktin.body_p=6;


        /* Check the MAC. */
        if (cipher2 && !sha1_verify(pktin.data, pktin.length, ing_mac_sequence))
        {
            return;
        }

        // A packet whose MAC fails has already returned above, leaving this counter unchanged.
        ing_mac_sequence++;


        // Each case handles one message type and may build and send a reply in pktout at once.
        switch(pktin.type)
        {
            case SSH_MSG_DEBUG:
                savedata_string("SSH_MSG_DEBUG");
                break;
            case SSH2_MSG_CHANNEL_EXTENDED_DATA:

            // Offsets: 6 holds the recipient channel. For DATA the length is at 10 and the bytes
            // at 14. EXTENDED_DATA has a data type code at 10, so its length is at 14 and its
            // bytes at 18.
            case SSH2_MSG_CHANNEL_DATA:
                savedata_string("SSH2_MSG_CHANNEL_DATA");

                int data_start = 14;
                int data_len = 10;
                if (pktin.type==SSH2_MSG_CHANNEL_EXTENDED_DATA)
                {
                    data_len = get32(pktin.data, 14);
                    data_start=18;
                }
                else
                    data_len = get32(pktin.data, 10);
                String s="VT data window "+my_window;

                savedata(s,pktin.data,data_start,data_len);




                tn.ssh_onterminaldata(pktin.data,data_start,data_len);




                // Received bytes use up the window. Once it falls below MY_MAX_WINDOW/2 (4000), a
                // WINDOW_ADJUST adds MY_MAX_WINDOW minus what is left. Example: 3500 left gives an
                // adjustment of 4500, and the window is back to 8000.
                my_window-=data_len;

                if (my_window<MY_MAX_WINDOW/2)
                {
                    savedata_string("SSH2_MSG_CHANNEL_WINDOW_ADJUST");

                    // Placeholder length; the real one is set once the fields are written.
                    s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_WINDOW_ADJUST,2);
                    int i = add_a_int32(pktout.data,pktout.body_p+1, ssh2_server_channel);
                    int j = add_a_int32(pktout.data,i, (int)(MY_MAX_WINDOW-my_window));
                    my_window=MY_MAX_WINDOW;

                    s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_WINDOW_ADJUST, j-pktout.body_p);
                    s_wrpkt_ssh2();

                }
                break;
            case SSH2_MSG_CHANNEL_EOF:
                savedata_string("SSH2_MSG_USERAUTH_BANNER");
                break;
            case SSH2_MSG_USERAUTH_BANNER:
                savedata_string("SSH2_MSG_USERAUTH_BANNER");
                break;
            case SSH2_MSG_CHANNEL_FAILURE:
                savedata_string("SSH2_MSG_CHANNEL_CLOSE or SSH2_MSG_CHANNEL_FAILURE");
                /* Remote side refused our data: give up */
                ssh_close();
                break;

            case SSH2_MSG_CHANNEL_OPEN_CONFIRMATION:
            {
                savedata_string("SSH2_MSG_CHANNEL_OPEN_CONFIRMATION");

                ssh2_shell_online = true;
                // Offset 6 holds our channel number, 10 the server's channel and 14 its initial
                // window size.
                int recipient_channel = get32(pktin.data, 10);

                ssh2_server_channel = recipient_channel;
                host_window = get32(pktin.data, 14);


                // Requests a pseudo-terminal with want-reply set, then waits for CHANNEL_SUCCESS
                // before asking for the shell.
                s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_REQUEST,2);//CHANNEL_REQUEST
                int i = add_a_int32(pktout.data,pktout.body_p+1, ssh2_server_channel);
                i = add_a_string(pktout.data,i,"pty-req");

                pktout.data[i]=(byte)1; //1 want reply

                // Terminal type comes from the current session's host entry.
                String termtype = myconfig.hostary[myconfig.param_my_session].termtype;
                i = add_a_string(pktout.data,i+1,termtype);


                // 80 columns, 24 rows, zero pixel width and height, then a terminal-modes string
                // of one zero byte.
                i = add_a_int32(pktout.data,i, 80);
                i = add_a_int32(pktout.data,i, 24);
                i = add_a_int32(pktout.data,i,0);
                i = add_a_int32(pktout.data,i,0);

                i = add_a_string(pktout.data,i,"\0");


                s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_REQUEST,i-pktout.body_p);//CHANNEL_REQUEST
                s_wrpkt_ssh2();


                // Marks that the next CHANNEL_SUCCESS answers this pty-req.
                ssh2_wait_channel_success=true;

                break;
            }

            // Code 60 is also SSH2_MSG_USERAUTH_INFO_REQUEST, the prompt the server sends after
            // the keyboard-interactive request.
            case SSH2_MSG_USERAUTH_PASSWD_CHANGEREQ:
                do_ssh2_password2();
                break;

            case SSH2_MSG_CHANNEL_OPEN_FAILURE:
                savedata_string("SSH2_MSG_CHANNEL_OPEN_FAILURE");
                ssh_close();
                break;
            case SSH2_MSG_CHANNEL_CLOSE:

                savedata_string("SSH2_MSG_CHANNEL_CLOSE or SSH2_MSG_CHANNEL_FAILURE");
                ssh_close();

                break;

            case SSH2_MSG_CHANNEL_SUCCESS:
                savedata_string("SSH2_MSG_CHANNEL_SUCCESS");
                // Only the success that answers pty-req leads on; any other success is ignored.
                if (ssh2_wait_channel_success)
                {
                    ssh2_wait_channel_success=false;

                    s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_REQUEST,2);//CHANNEL_REQUEST
                    int i = add_a_int32(pktout.data,pktout.body_p+1, ssh2_server_channel);
                    i = add_a_string(pktout.data,i,"shell");
                    // Want-reply is true. The session counts as online as soon as the shell
                    // request is sent, without waiting for its reply.
                    pktout.data[i++]=(byte)1;


                    s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_REQUEST,i-pktout.body_p);
                    s_wrpkt_ssh2();
                    tn.ssh_we_are_online();
                }
                break;

            case SSH2_MSG_USERAUTH_SUCCESS:
                savedata_string("SSH2_MSG_USERAUTH_SUCCESS");
                {

                // Opens a session channel with our channel 27, an initial window of MY_MAX_WINDOW
                // and a maximum packet size of 16384.
                s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_OPEN, 2);
                int i= add_a_string(pktout.data,pktout.body_p+1,"session");

                i=add_a_int32(pktout.data,i,(int)ssh2_my_channel);

                my_window= MY_MAX_WINDOW;
                i=add_a_int32(pktout.data,i,(int)my_window);//window

                i=add_a_int32(pktout.data,i,16384);
                s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_OPEN, i-pktout.body_p);

                s_wrpkt_ssh2();
                }
                break;

            case SSH2_MSG_USERAUTH_FAILURE:
                Log.e("jan","SSH2_MSG_USERAUTH_FAILURE "+try_simple_password);
                // The first failure retries once with the password method, restoring the consumed
                // password from husk_ssh_password. A second failure ends the session.
                if (try_simple_password)
                {
                    try_simple_password=false;
                    ssh_password=husk_ssh_password;
                    do_ssh2_password_oldway();
                    break;
                }

                savedata_string("SSH2_MSG_USERAUTH_FAILURE");
                tn.vt.write("User name and/or password is not valid\n\r");
                Log.e("jan","test user "+ ssh_user);
                tn.terminal.rewrite_screen();

                ssh_close();
                break;

            case SSH2_MSG_KEXINIT:
                tn.vt.write("SSH negotiation\n\r");
                tn.terminal.rewrite_screen();
                savedata_string("SSH2_MSG_KEXINIT");

                // A server KEXINIT starts a fresh exchange, whether at connect or as a re-key.
                ssh2_wait_channel_success=false;
                do_kexinit_ssh2();

                break;
            case SSH2_MSG_SERVICE_ACCEPT:
                savedata_string("SSH2_MSG_SERVICE_ACCEPT");
                tn.vt.write("Sign on\n\r");
                tn.terminal.rewrite_screen();
                // Authentication starts with keyboard-interactive.
                do_ssh2_password(false);
                break;

            case SSH2_MSG_IGNORE:
                savedata_string("SSH_MSG_DEBUG");
                break;
            case SSH_KEXDH_REPLY:
                savedata_string("SSH_KEXDH_REPLY");
                tn.vt.write("Calculate hash codes\n\r");
                tn.terminal.rewrite_screen();

                do_kexdh_reply_ssh();
                break;

            case SSH2_MSG_NEWKEYS:
                savedata_string("SSH2_MSG_NEWKEYS::");

                // Accepted only after our own NEWKEYS went out in do_kexdh_reply_ssh; both
                // directions switch to the new keys here.
                if (wait_ssh2_msg_newkeys)
                {

                    wait_ssh2_msg_newkeys=false;
                    ssh2_build_cipher();

                    // On a re-key of an open shell, nothing more is sent.
                    if (ssh2_shell_online) break;

                    try_simple_password=true;
                    // Keeps a copy, since the auth methods clear ssh_password when they send it.
                    if (ssh_password!=null) husk_ssh_password=new String(ssh_password);  else husk_ssh_password=null;

                    // Asks for the ssh-userauth service; SERVICE_ACCEPT then starts
                    // authentication.
                    s_wrpkt_start_ssh2(SSH2_MSG_SERVICE_REQUEST, 1);
                    int i =add_a_string(pktout.data,pktout.body_p+1,"ssh-userauth");

                    s_wrpkt_start_ssh2(SSH2_MSG_SERVICE_REQUEST, i-pktout.body_p);
                    s_wrpkt_ssh2();

                    savedata_string("SSH2_MSG_NEWKEYS has send");
                }
                else ssh_close();



                break;
            case SSH2_MSG_CHANNEL_WINDOW_ADJUST:
                savedata_string("SSH2_MSG_CHANNEL_WINDOW_ADJUST");
                break;

            default:
                break;

        }


    }
/*
*  Step 1 af 2 efter neogiate
*/
    void do_ssh2_password(boolean keyboard_mode)
    {
        // Sends a keyboard-interactive USERAUTH_REQUEST: user, service ssh-connection, method
        // name, an empty language tag and empty submethods. The password follows later, in
        // do_ssh2_password2.
        s_wrpkt_start_ssh2(SSH2_MSG_USERAUTH_REQUEST, 0);
        int i= add_a_string(pktout.data,pktout.body_p+1,ssh_user);
        i= add_a_string(pktout.data,i,"ssh-connection");

        i= add_a_string(pktout.data,i,"keyboard-interactive");

        //lang
        i= add_a_string(pktout.data,i,"");
        //language
        i= add_a_string(pktout.data,i,"");

        s_wrpkt_start_ssh2(SSH2_MSG_USERAUTH_REQUEST, i-pktout.body_p);
        s_wrpkt_ssh2();
    }


    /*
*  Step 2 af 2 efter neogiate
*/
    void do_ssh2_password2()
    {
        // Parses the info request from the byte after the type: name, instruction and language
        // strings, then the prompt count. The prompt texts after it are not read.
        pktin_read=6;
        byte[] name = ssh2_pkt_getstring();
        byte[] inst = ssh2_pkt_getstring();
        byte[] lang = ssh2_pkt_getstring();
        int numprompts=get32(pktin.data, pktin_read);
        pktin_read+=4;


        // The response body is built by hand: the count goes at body_p+1, then j points past it.
        s_wrpkt_start_ssh2(SSH2_MSG_USERAUTH_INFO_RESPONSE, 0);
        String password=null;

        if (ssh_password!=null) password=new String(ssh_password);
        // Cleared so this field no longer holds the password once it is taken.
        ssh_password=null;


        int j=pktout.body_p;
        // Echoes the prompt count but writes one answer, the password, whatever the count; a null
        // password becomes an empty string.
        put32(pktout.data,j+1,numprompts);            // we give the numprompts
        j+=5;

        if (numprompts>0)
        {
            j = add_a_string(pktout.data,j,password);
            
        }
        s_wrpkt_start_ssh2(SSH2_MSG_USERAUTH_INFO_RESPONSE, j-pktout.body_p);
        s_wrpkt_ssh2();

    }


    //ikke den nye måde
    void do_ssh2_password_oldway() {

        String user=null;
        if (ssh_user!=null)  user=new String(ssh_user);
        s_wrpkt_start_ssh2(SSH2_MSG_USERAUTH_REQUEST, 0);
        String password=null;
        if (ssh_password!=null) password=new String(ssh_password);
        ssh_password=null;


        // Password method: user, service, method "password", a FALSE byte meaning no password
        // change, then the password.
        int i= add_a_string(pktout.data,pktout.body_p+1,user);
        i= add_a_string(pktout.data,i,"ssh-connection");
        i= add_a_string(pktout.data,i,"password");

        pktout.data[i]=0;   // FALSE, then the password
        i++;

        i= add_a_string(pktout.data,i,password);

        s_wrpkt_start_ssh2(SSH2_MSG_USERAUTH_REQUEST, i-pktout.body_p);
        s_wrpkt_ssh2();

    }





private byte[] ssh2_pkt_getstring()
{
    // Reads one SSH string at pktin_read and advances the cursor past it. A length with the top
    // bit set reads as negative and returns null without moving the cursor.
    int answer_len = get32(pktin.data,pktin_read);
    if (answer_len<0) return null;
    pktin_read+=4;
    byte[] data = new byte[answer_len];
    for (int i=0;i<answer_len;i++) data[i]=pktin.data[pktin_read+i];
    pktin_read+=answer_len;
    return data;
}

    void do_kexdh_reply_ssh() {
        // KEXDH_REPLY carries the host key blob, the server's public value f and the signature, in
        // that order.
        pktin_read=6;

        byte [] key_blob=ssh2_pkt_getstring();
        if (key_blob == null) return;
        byte[] server_public=ssh2_pkt_getstring();
        BigInteger y = new BigInteger(1,server_public);

        byte sig_blob[]=ssh2_pkt_getstring();

        // K = f^x mod p, using the same modulus that produced e in do_kexinit_ssh2.
        if (param_encryption==4&& !only_prime2)
            dhSharedSecret = y.modPow(dhPrivateExponent,primtal_14);
        else
            dhSharedSecret = y.modPow(dhPrivateExponent, primtal_2);

        savedata_string("SSH_KEXDH_REPLY TEST 1");

        if (has_sha256)
        {
            // Continues the exchange hash begun in do_kexinit_ssh2 (version lines and both KEXINIT
            // payloads) with the host key, then e, f and K as mpints. The signature is made over
            // this order, so it must not change.
            exhash.sha_string(key_blob,0,key_blob.length);

        } else
            exhash.sha_string(key_blob,0,key_blob.length);

        sha_mpint(exhash,dhClientPublic);
        sha_mpint(exhash,y);


        sha_mpint(exhash,dhSharedSecret);





            // Finishing the digest ends exhash; the next KEXINIT reloads it from a base copy.
            if (has_sha256)
            {
                exchange_hash=exhash.sha256.digest();

            } else
                exchange_hash = exhash.shafinal();

            // The signature and the pinned key are checked before NEWKEYS is sent.
            if (!host_key_valid(key_blob, sig_blob)) {
                ssh_close();
                return;
            }

            s_wrpkt_start_ssh2(SSH2_MSG_NEWKEYS,1);
            s_wrpkt_ssh2();

            // The server's NEWKEYS is honoured only while this is set.
            wait_ssh2_msg_newkeys=true;
        }

    /*
     * The server's RSA host key must have signed the exchange hash, and must be the key that this
     * address and port showed at the first connection.
     */
    boolean host_key_valid(byte key_blob[], byte sig_blob[])
    {
        try {
            // The RSA blob is three strings (type, e, n), and each offset adds 4 length bytes per
            // string before it. Example: type "ssh-rsa" (7 bytes) puts e at offset 11. A null from
            // getstring raises an exception that the catch below turns into false.
            byte[] type = getstring(key_blob, 0);
            byte[] e = getstring(key_blob, 4 + type.length);
            byte[] n = getstring(key_blob, 8 + type.length + e.length);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, n), new BigInteger(1, e)));

            byte[] alg = getstring(sig_blob, 0);
            // The signature blob names its algorithm: rsa-sha2-256 verifies the exchange hash with
            // SHA-256, and any other name with SHA-1.
            Signature sig = Signature.getInstance(new String(alg, StandardCharsets.ISO_8859_1).equals(SERVER_HOST_KEY_ALGORITME256) ? "SHA256withRSA" : "SHA1withRSA");
            sig.initVerify(key);
            sig.update(exchange_hash);
            if (!sig.verify(getstring(sig_blob, 4 + alg.length))) {
                tn.vt.write("Host key signature is not valid\n\r");
                return false;
            }
        } catch (Exception ex) {
            tn.vt.write("Host key is not valid\n\r");
            return false;
        }

        // The key blob is pinned per address and port in the default SharedPreferences as Base64.
        // It is stored on first sight, and a later different blob fails the check.
        myconfig.host_list host = myconfig.hostary[myconfig.param_my_session];
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(tn);
        String name = "HOSTKEY" + host.ip + ":" + host.port;
        String seen = Base64.encodeToString(key_blob, Base64.NO_WRAP);
        String known = settings.getString(name, null);
        if (known == null)
            settings.edit().putString(name, seen).apply();
        else if (!known.equals(seen)) {
            tn.vt.write("Host key has changed\n\r");
            return false;
        }
        return true;
    }

    /**
     * Reads the SSH string at offset in b. Returns null when no byte follows the 4 length bytes,
     * or when the length is below 1 or above 32768 (256*128).
     */
    byte[] getstring(byte b[],int offset)
    {

        int bufinc=4;

        if (b.length <= offset+bufinc) return null;

        int len=get32(b,offset);
        offset=bufinc+offset;

        if (len<1 || len>256*128) return null;

        byte[] answer_data = new byte[len];

        for (int i=0;i<answer_data.length;i++)  answer_data[i]=b[i+offset];


        return answer_data;
    }
    /**
     * Compares the first b1.length bytes. Returns 0 on a match, otherwise b2 minus b1 at the first
     * differing byte.
     */
    public int memcmp(byte b1[],byte b2[])
    {
        for (int i=0;i<b1.length;i++)
        {
            if (b1[i]!=b2[i]) return (b2[i]-b1[i]);
        }
        return 0;
    }


    /**
     * Same comparison over zise bytes, starting at the given offsets.
     */
    public int memcmp(byte b1[],int b1offset,byte b2[],int b2offset,int zise)
    {
        for (int i=0;i<zise;i++)
        {
            if (b1[i+b1offset]!=b2[i+b2offset]) return (b2[i+b2offset]-b1[i+b1offset]);
        }
        return 0;
    }

    /**
     * Compares the blob's key-type string with "ssh-dss" over the key-type length; a missing
     * string gives false.
     */
    boolean dss_newkey(byte pub_blob[], int pub_len)
    {

        byte []keytype = getstring(pub_blob,0);
        if (keytype==null) return false;

        if (memcmp(keytype, StrToByteArray("ssh-dss"))==0) {
            return true;
        } else
            return false;
    }

    /**
     * True only when every pattern byte matches from start on; reaching the end of data first
     * leaves i short and gives false.
     */
    boolean matchesAt(byte pattern[], byte data[], int start)
    {
        int i=0;
        for (int q = 0; q < pattern.length; q++) {
            int x = q + start;
            if (x >= data.length) break;
            if (pattern[i] != data[q + start]) {

                return false;
            }
            i++;
        }

        if (i==pattern.length) return true;
        return false;
    }

    /**
     * Substring search of the pattern's bytes over start positions 0 to datalen-length-1. It
     * searches the whole packet, so a name found in any list of the server's KEXINIT counts.
     */
    boolean lookup(String pattern, byte data[], int datalen)
    {
        if (pattern == null) return false;
        int max = datalen-pattern.length();

        byte pt[] = StrToByteArray(pattern);

        for  (int i = 0; i < max; i++)
        {
            if (matchesAt(pt ,data, i)) return true;
        }
        return false;
    }

    public boolean has_hmac_sha256 = false;
    public boolean has_aes128 = false;
    void do_kexinit_ssh2()
    {
        // Feature flags come from raw substring matches in the server's KEXINIT, with pktin.length
        // bounding the search.
        has_hmac_sha256 = lookup(MAC_ALGO256, pktin.data, pktin.length);
        has_rsa_sha_256 = lookup(SERVER_HOST_KEY_ALGORITME256, pktin.data, pktin.length);
        has_aes128 = lookup(ENCRYPT_AES128, pktin.data, pktin.length);

        has_sha256 = lookup(KEX_ALGORITME_14_256, pktin.data, pktin.length);

        Log.e("jan","server says has_hmac_sha256 = "+has_hmac_sha256);
        Log.e("jan","server says has_rsa_sha_256 = "+has_rsa_sha_256);
        Log.e("jan","server says has_aes128 = "+has_aes128);
        Log.e("jan", "server says has_sha256 = " + has_sha256);

        // Without aes128-ctr, param_encryption keeps its earlier value.
        if (has_aes128) param_encryption = 4;
        int i;

        s_wrpkt_start_ssh2(SSH2_MSG_KEXINIT, 0);

        i =pktout.body_p+1;
        // 16-byte random cookie.
        for (int x=0;x<16;x++)  pktout.data[i+x]=random_byte();
        i+=16;

        // Each list (key exchange, host key, cipher, MAC, compression) offers a single name, so
        // negotiation succeeds only if the server accepts each one.
        if (param_encryption==4&& !only_prime2)
        {
            if (has_sha256)
                i = add_a_string(pktout.data, i, KEX_ALGORITME_14_256);
            else
            i = add_a_string(pktout.data, i, KEX_ALGORITME_14);
        }
        else
        i = add_a_string(pktout.data, i, KEX_ALGORITME_1);

        if (has_rsa_sha_256)
        i=add_a_string(pktout.data,i,SERVER_HOST_KEY_ALGORITME256);
        else
            i=add_a_string(pktout.data,i,SERVER_HOST_KEY_ALGORITME);


        switch (param_encryption) {

            case 4:
                i = add_a_string(pktout.data, i, ENCRYPT_AES128);
                break;
            case 3:
                i = add_a_string(pktout.data, i, ENCRYPT_ARCFOUR);
                break;
            case 2:
                i = add_a_string(pktout.data, i, ENCRYPT_BLOWFISH);
                break;
            case 0:
            case 1:
                i = add_a_string(pktout.data, i, ENCRYPT_3DES);
                break;
        }

        // 2x encryption client to server and server to client
            for (int x=1;x<2;x++)
            {
                // The loop body runs once and writes the second, server-to-client cipher list
                // after the client-to-server one above.
                switch (param_encryption) {

                    case 4:
                        i = add_a_string(pktout.data, i, ENCRYPT_AES128);
                        break;
                    case 3:
                        i = add_a_string(pktout.data, i, ENCRYPT_ARCFOUR);
                        break;
                    case 2:
                        i = add_a_string(pktout.data, i, ENCRYPT_BLOWFISH);
                        break;
                    case 0:
                    case 1:
                        i = add_a_string(pktout.data, i, ENCRYPT_3DES);
                        break;
                }
            }

                // mac
        if (has_hmac_sha256) {
            // MAC lists: client-to-server, then server-to-client.
            i = add_a_string(pktout.data, i, MAC_ALGO256);
            i = add_a_string(pktout.data, i, MAC_ALGO256);
        } else {
            i = add_a_string(pktout.data, i, MAC_ALGO);
            i = add_a_string(pktout.data, i, MAC_ALGO);

        }

        //compression
        i = add_a_string(pktout.data, i, COMPRESS_ALGO);
        i = add_a_string(pktout.data, i, COMPRESS_ALGO);
        // lang
        i = add_a_string(pktout.data, i, "");
        i = add_a_string(pktout.data, i, "");

        // The payload starts at body_p (the type byte), so i-v is the length of our KEXINIT
        // payload.
        int v = pktout.body_p;

        // first_kex_packet_follows false, then the 4-byte reserved zero.
        pktout.data[i++]=0;
        pktout.data[i++]=0;
        pktout.data[i++]=0;
        pktout.data[i++]=0;
        pktout.data[i++]=0;

        wait_ssh2_msg_newkeys=false;

        // Reloads the exchange hash from the version-line base: SHA-256 by cloning the
        // MessageDigest, SHA-1 by Copy. The bases stay untouched, so each re-key starts from the
        // same two lines.
        if (has_sha256)
        {
            try {
                exhash.sha256=(MessageDigest) exhashbase_256.sha256.clone();
            } catch (CloneNotSupportedException e) {
                Log.e("jan", "SHA-256 clone error "+e);
            }
        } else
        exhash.Copy(exhashbase);

        savedata("TEST DATA ",pktout.data,5,i-v);
        // Our KEXINIT payload is hashed before the server's; the exchange hash depends on this
        // order.
        exhash.sha_string(pktout.data, 5, i - v);

        // The server payload is the packet length field plus 4, minus 5 header bytes, minus
        // padding. Example: length field 300 and padding 6 give pktin.length 304 and 293 hashed
        // bytes, type byte included.
        int padding = pktin.data[4];
        exhash.sha_string(pktin.data, 5, pktin.length -(5+padding));
        s_wrpkt_start_ssh2(SSH2_MSG_KEXINIT, i-pktout.body_p);

        s_wrpkt_ssh2();

        // x is 64 random bytes read as a non-negative number of up to 512 bits, and e = 2^x mod p.
        byte[] x = new byte[64];
        for (i=0;i<64;i++) x[i]=random_byte();

        BigInteger g = new BigInteger("2",16);

        dhPrivateExponent = new BigInteger(1,x);

        if (param_encryption==4&& !only_prime2)
        {
            dhClientPublic = g.modPow(dhPrivateExponent,primtal_14);
        } else {
            dhClientPublic = g.modPow(dhPrivateExponent,primtal_2);
        }

        savedata_string("_x = "+dhPrivateExponent.toString(16));
        savedata_string("_e = "+dhClientPublic.toString(16));


        s_wrpkt_start_ssh2(SSH_MSG_KEXDH_INIT, 0);

        // toByteArray already adds a zero byte when the top bit is set, so b is in mpint form. The
        // payload is the type byte, a 4-byte length and b, hence b.length+5.
        byte b[] =dhClientPublic.toByteArray();
        put32(pktout.data,pktout.body_p+1,b.length);
        for (i=0;i<b.length;i++) pktout.data[pktout.body_p+5+i]=b[i];

        s_wrpkt_start_ssh2(SSH_MSG_KEXDH_INIT, b.length+5);

        s_wrpkt_ssh2();


    }
    void ssh2_build_cipher(){
        // The session id is taken from the first exchange hash only.
        if (first_key_exchange) {
            first_key_exchange=false;
            ssh2_session_id=new byte[32];
            for (int i=0;i<ssh2_session_id.length;i++)
            {
                if (i>=exchange_hash.length) break;
                ssh2_session_id[i]=exchange_hash[i];
            }

        }
        String s=dhSharedSecret.toString(16);
        savedata_string("K = " + s);
        // Set before the keys are installed; packets sent from now on are MAC'ed and encrypted.
        cipher2=true;




        keyspace = new byte[140];

        // The letters follow SSH key derivation: A and B are the client-to-server and
        // server-to-client IVs, C and D the cipher keys, E and F the MAC keys.
        if (param_encryption==4)
        {

            keyspace = ssh2_mkkey(dhSharedSecret,this.exchange_hash,ssh2_session_id,(byte)'C');
            aes.aes128_cskey(keyspace);

            keyspace = ssh2_mkkey(dhSharedSecret,this.exchange_hash,ssh2_session_id,(byte)'D');
            aes.aes128_sckey(keyspace);

            keyspace = ssh2_mkkey(dhSharedSecret,this.exchange_hash,ssh2_session_id,(byte)'A');
            aes.aes128_csiv(keyspace);

            keyspace = ssh2_mkkey(dhSharedSecret,this.exchange_hash,ssh2_session_id,(byte)'B');
            aes.aes128_sciv(keyspace);

        }
        // arcfour takes the first 16 bytes of the C and D keys.
        if (param_encryption==3)
        {
            keyspace = ssh2_mkkey(dhSharedSecret,this.exchange_hash,ssh2_session_id,(byte)'C');
            byte k1[] = keyspace;

            keyspace = ssh2_mkkey(dhSharedSecret,this.exchange_hash,ssh2_session_id,(byte)'D');
            byte k2[] = keyspace;
            byte r1[] = new byte[16];
            byte r2[] = new byte[16];

            for (int i=0;i<16;i++)
                if (i<k1.length)
                    r1[i] = k1[i];

            for (int i=0;i<16;i++)
                if (i<k2.length)
                    r2[i] = k2[i];

            arcfour.sesskey_rc4(r1,r2);

        }



        if (param_encryption==2)
        {
            keyspace = ssh2_mkkey(dhSharedSecret,this.exchange_hash,ssh2_session_id,(byte)'C');
            keyspace = ssh2_mkkey(dhSharedSecret,this.exchange_hash,ssh2_session_id,(byte)'D');
            keyspace = ssh2_mkkey(dhSharedSecret,this.exchange_hash,ssh2_session_id,(byte)'A');
            keyspace = ssh2_mkkey(dhSharedSecret,this.exchange_hash,ssh2_session_id,(byte)'B');
        }


        // E keys outgoing MACs: HMAC-SHA256 takes its first 32 bytes, HMAC-SHA1 its first 20 via
        // sha1_cskey. If the Mac cannot be created, it is set to null.
        keyspace = ssh2_mkkey(dhSharedSecret,this.exchange_hash,ssh2_session_id,(byte)'E');
        if (has_hmac_sha256) {
            try {
                mac_has256_cs = Mac.getInstance("HmacSHA256");

                byte[] x = new byte[32];
                for (int i = 0; i < x.length; i++) {
                    if (i >= keyspace.length) break;
                    x[i] = keyspace[i];
                }

                mac_has256_cs.init(new SecretKeySpec(x, "HmacSHA256"));

            } catch (Exception e) {
                Log.e("jan", "HmacSHA256 error "+e );
                mac_has256_cs=null;
            }
        }else sha1_cskey(keyspace);
        // F keys incoming MACs in the same way.
        keyspace = ssh2_mkkey(dhSharedSecret,this.exchange_hash,ssh2_session_id,(byte)'F');

        if (has_hmac_sha256) {
            try {
                mac_has256_sc = Mac.getInstance("HmacSHA256");

                byte[] x = new byte[32];
                for (int i = 0; i < x.length; i++) {

                    if (i >= keyspace.length) break;
                    x[i] = keyspace[i];
                }

                mac_has256_sc.init(
                    new SecretKeySpec(x, "HmacSHA256"));
            } catch (Exception e) {
                Log.e("jan", "HmacSHA256 error "+e );
                mac_has256_sc=null;
            }

        }else sha1_sckey(keyspace);

    }



    /**
     * Derives key material for letter ch: K1 = HASH(mpint K, H, ch, session id), K2 = HASH(mpint
     * K, H, K1), and the result is K1 followed by K2. That is 64 bytes with SHA-256 and 40 bytes
     * with SHA-1.
     */
    byte[] ssh2_mkkey(BigInteger secret,byte[] hash, byte []session_id, byte ch)
    {

        sha1 first_digest;
        sha1 second_digest;


        if (has_sha256) {

            first_digest = new sha1();
            sha_mpint(first_digest,secret);
            first_digest.sha256.update(hash, 0, 32);
            byte[] x1 = {ch};
            first_digest.sha256.update(x1, 0, 1);
            first_digest.sha256.update(session_id, 0, 32);
            byte[] y = first_digest.sha256.digest();


            second_digest = new sha1();
            sha_mpint(second_digest,secret);
            second_digest.sha256.update(hash, 0, 32);
            second_digest.sha256.update(y, 0, 32);

            byte[] y2 = second_digest.sha256.digest();

            byte key[] = new byte[64];
            for (int i=0;i<32;i++) key[i]=y[i];
            for (int i=0;i<32;i++) key[i+32]=y2[i];

            return key;
        }    else

        {
            first_digest = new sha1();
            sha_mpint(first_digest, secret);
            first_digest.bytes(hash, 0, 20);
            byte[] x1 = {ch};
            first_digest.bytes(x1, 0, 1);
            first_digest.bytes(session_id, 0, 20);
            byte[] y = first_digest.shafinal();


            second_digest = new sha1();
            sha_mpint(second_digest, secret);
            second_digest.bytes(hash, 0, 20);
            second_digest.bytes(y, 0, 20);

            byte[] y2 = second_digest.shafinal();

            byte key[] = new byte[40];
            for (int i = 0; i < 20; i++) key[i] = y[i];
            for (int i = 0; i < 20; i++) key[i + 20] = y2[i];

            return key;

        }
    }




    /**
     * Returns b as an SSH mpint: a 4-byte length, then the two's-complement bytes. Example: 255
     * becomes 00 ff from toByteArray, so the result is 00 00 00 02 00 ff.
     */
    byte[] ssh2_mpint_fmt(BigInteger b)
    {
        byte [] p = b.toByteArray();
        int len =  p.length;
        if (p[0] >= 128)
        {
            byte newarray[] = new byte[len+5];
            put32(newarray,0,len+1);
            newarray[4]=0;
            for (int i=0;i<len;i++) newarray[i+5]=p[i];
            return newarray;
        }
        byte newarray[] = new byte[len+4];
        put32(newarray,0,len);
        for (int i=0;i<len;i++) newarray[i+4]=p[i];
        return newarray;
    }


    /**
     * Feeds an mpint into the SHA-256 digest when has_sha256 is set, otherwise into the SHA-1
     * state.
     */
    void sha_mpint(sha1 some_sha,BigInteger b)
    {
        byte[] buffer = ssh2_mpint_fmt(b);

        if (has_sha256) {
            some_sha.sha256.update(buffer, 0, buffer.length);
            return;
        }

        some_sha.bytes(buffer, 0, buffer.length);

    }


    /*
     * Start a HMAC-SHA1 session with the supplied key material.
     */
    void sha1_key(sha1 h1, sha1 h2, byte[] key, int len)
    {
        // HMAC setup: h1 absorbs the key XOR 0x36 and h2 the key XOR 0x5c, each as one 64-byte
        // block, and keys beyond 64 bytes are cut off. Later MACs copy these states instead of
        // hashing the key again.
        byte pad[] = new byte[64]; /* sha1 block size */
        int i;
        for (i = 0; i < 64; i++) pad[i]=0x36;

        for (i = 0; i < len && i < 64; i++) pad[i] ^= key[i];


        h1.bytes(pad, 0, 64);

        for (i = 0; i < 64; i++) pad[i] = 0x5c;
        for (i = 0; i < len && i < 64; i++) pad[i] ^= key[i];
        h2.bytes(pad, 0, 64);
        // Clears key material from the pad.
        for (i = 0; i < 64; i++) pad[i] = 0;

    }
    void sha1_cskey(byte[] key)
    {
        // HMAC-SHA1 uses the first 20 bytes of the derived key.
        sha1_key(sha1_cs_mac_s1,sha1_cs_mac_s2,key,20);
    }
    void sha1_sckey(byte[] key)
    {
        sha1_key(sha1_sc_mac_s1,sha1_sc_mac_s2,key,20);


    }
    /* ----------------------------------------------------------------------
     * Complete an HMAC-SHA1, given the two SHA1 intermediates. We
     * also have to be told the sequence number, so we can put that
     * in the hashed data.
     */
    void sha1_do_hmac(sha1 s1,sha1 s2, byte[] data, int len, long seq, byte[]x, int q)
    {

        byte intermediate[] = new byte[20]; /* sha1 hash size */
        byte sequence[] = new byte[20]; /* sha1 hash size */


        // The inner hash takes the 4-byte big-endian sequence number and then the data; the outer
        // hash covers the 20-byte inner digest. The result is written at x[q].
        sequence[0] = (byte) ((seq&0xff000000L)>>24);
        sequence[1] = (byte) ((seq&0x00ff0000L)>>16);
        sequence[2] = (byte) ((seq&0x0000ff00L)>>8);
        sequence[3] = (byte) (seq&0x000000ffL);




        // Works on copies, so the keyed states survive for the next packet.
        sha1 inner = new sha1();

        inner.Copy(s1);

        inner.bytes(sequence,0,4);

        inner.bytes(data,0,len);
        intermediate = inner.shafinal();

        sha1 outer = new sha1();
        outer.Copy(s2);
        outer.bytes(intermediate,0,20);
        intermediate = outer.shafinal();
        for (int i=0;i<intermediate.length;i++) x[i+q]=intermediate[i];
    }


    /**
     * Appends the outgoing MAC at data[len]: 32 bytes of HMAC-SHA256 over the sequence number and
     * data, or 20 bytes of HMAC-SHA1.
     */
    void sha1_generate(byte []data,int len,long seq)
    {
        if (has_hmac_sha256) {
            byte bseq[] = new byte[len+4];

            bseq[0] = (byte) ((seq&0xff000000L)>>24);
            bseq[1] = (byte) ((seq&0x00ff0000L)>>16);

            bseq[2] = (byte) ((seq&0x0000ff00L)>>8);
            bseq[3] = (byte) (seq&0x000000ffL);

            for (int i=0;i<len;i++)
                bseq[4+i]=data[i];

            // doFinal resets the Mac, so the same instance serves the next packet.
            byte[] x = mac_has256_cs.doFinal(bseq);
            int i=0;
            for (i=0;i<x.length;i++) data[i+len]=x[i];

            return;

        }
        sha1_do_hmac(sha1_cs_mac_s1,sha1_cs_mac_s2,data,len,seq,data,len);
    }

    /**
     * Recomputes the incoming MAC over the first len bytes and compares it with the bytes stored
     * at data[len]; the loop stops at the first mismatch.
     */
    boolean sha1_verify(byte data[], int len, long seq)
    {

        if (has_hmac_sha256) {


            byte bseq[] = new byte[len+4];

            bseq[0] = (byte) ((seq&0xff000000L)>>24);
            bseq[1] = (byte) ((seq&0x00ff0000L)>>16);

            bseq[2] = (byte) ((seq&0x0000ff00L)>>8);
            bseq[3] = (byte) (seq&0x000000ffL);

            for (int i=0;i<len;i++)
                bseq[4+i]=data[i];

            byte x[] = mac_has256_sc.doFinal(bseq);

            // False when the buffer cannot hold the expected MAC.
            if (len + x.length > data.length) return false;

            boolean mac_ok = true;
            for (int i=0;i<x.length;i++)
            {
                if (!mac_ok) break;

                if (data[i+len]!=x[i]) mac_ok = false;
            }


            return mac_ok;
        }

            byte []mac_code = new byte[20];
            sha1_do_hmac(sha1_sc_mac_s1, sha1_sc_mac_s2, data, len, seq, mac_code, 0);
            boolean mac_ok = true;

            for (int i = 0; i < mac_code.length; i++) {
                if (!mac_ok) break;

                if (data[i + len] != mac_code[i]) mac_ok = false;
            }
        return mac_ok;

    }

    void savedata(String label,byte bytearray[], int zisebase,int zise)
    {
    }

    void savedata_string(String s)
    {
    }

};
