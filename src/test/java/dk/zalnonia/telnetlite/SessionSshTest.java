/*
 * Runs a real SSH server from Apache MINA sshd on loopback, with password login for one user and a
 * tiny line shell, and connects MySessionActivity to it through the preferences written by
 * SessionTelnetTest.prefs. Each test waits on the rendered terminal text until the expected output
 * or closing message appears. The tests cover four paths. In the first, a relay cuts the server's
 * bytes into 5-byte pieces while a session logs in, runs a command and exits. The others are a key
 * exchange started by the server mid-session, a reconnect that meets a different host key, and a
 * server that offers only arcfour, hmac-sha1 and group1 key exchange. A last test enters a wrong
 * password at the prompt from the main list. stop tears down the activity, the relay if present
 * and the server after every test.
 */
package dk.zalnonia.telnetlite;

import static dk.zalnonia.telnetlite.SessionTelnetTest.screen;
import static dk.zalnonia.telnetlite.SessionTelnetTest.type;
import static dk.zalnonia.telnetlite.SessionTelnetTest.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BaseRC4Cipher;
import org.apache.sshd.common.cipher.Cipher;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionSshTest {

    SshServer sshd;
    /**
     * Set only by split_relay; stop closes it when present.
     */
    ServerSocket relay;
    /**
     * Stays null until a test starts a session, which is why stop checks it.
     */
    ActivityController<MySessionActivity> controller;

    /** A small shell: echoes what is typed, runs "echo TEXT" and "exit". */
    static class shell implements Command {
        /**
         * sshd hands the streams and the exit callback in through the setters before start; the
         * error stream is dropped.
         */
        InputStream in;
        OutputStream out;
        ExitCallback exit;

        public void setInputStream(InputStream in) { this.in = in; }
        public void setOutputStream(OutputStream out) { this.out = out; }
        public void setErrorStream(OutputStream err) { }
        public void setExitCallback(ExitCallback exit) { this.exit = exit; }
        public void destroy(ChannelSession channel) { }

        /**
         * A thread reads one byte at a time and echoes every byte except CR, and a CR ends the
         * command line. For "echo hello" it writes CR LF, hello, CR LF and a new "$ " prompt. Any
         * other line gets only CR LF and the prompt. "exit", end of input or an IOException ends
         * the loop, and exit status 0 is then reported.
         */
        public void start(ChannelSession channel, Environment env) {
            new Thread(() -> {
                try {
                    StringBuilder line = new StringBuilder();
                    write("$ ");
                    int c;
                    while ((c = in.read()) >= 0) {
                        if (c != '\r') {
                            line.append((char) c);
                            write(String.valueOf((char) c));
                            continue;
                        }
                        String cmd = line.toString();
                        line.setLength(0);
                        if (cmd.equals("exit"))
                            break;
                        write("\r\n" + (cmd.startsWith("echo ") ? cmd.substring(5) + "\r\n" : "") + "$ ");
                    }
                } catch (IOException e) {
                    // channel closed
                }
                exit.onExit(0);
            }).start();
        }

        void write(String s) throws IOException {
            // ISO-8859-1 turns each char below 256 into one byte, so the echo sends back exactly
            // the bytes that were read.
            out.write(s.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }

    @Before
    public void start() throws IOException {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 takes a free port, which tests read back with getPort after start.
        sshd.setPort(0);
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
        keys.setAlgorithm("RSA");
        sshd.setKeyPairProvider(keys);
        // Only user joe with password secret logs in.
        sshd.setPasswordAuthenticator((user, password, session) -> user.equals("joe") && password.equals("secret"));
        // Each shell channel gets its own shell instance with its own streams.
        sshd.setShellFactory(channel -> new shell());
        sshd.start();
    }

    @After
    public void stop() throws IOException {
        if (controller != null)
            controller.pause().stop().destroy();
        if (relay != null)
            relay.close();
        sshd.stop(true);
    }

    /* passes the server's bytes on a few at a time, so packets arrive split over many reads */
    int split_relay() throws IOException {
        // The relay listens on loopback with a backlog of 1 and serves one connection.
        relay = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket client = relay.accept(); Socket server = new Socket("127.0.0.1", sshd.getPort())) {
                // With no delay, each small write goes out at once instead of being merged with
                // the next.
                client.setTcpNoDelay(true);
                // Client-to-server traffic flows in reads of up to 4096 bytes on a second thread.
                // Server-to-client traffic is cut to at most 5 bytes per write, so the client must
                // reassemble packets over many reads.
                new Thread(() -> pump(client, server, 4096)).start();
                pump(server, client, 5);
            } catch (IOException e) {
                // closed
            }
        }).start();
        return relay.getLocalPort();
    }

    static void pump(Socket from, Socket to, int chunk) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[chunk];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
                // The 1 ms pause applies only to the small-chunk direction and keeps its pieces
                // from arriving together.
                if (chunk < 100)
                    Thread.sleep(1);
            }
            // Half-closing passes the end of stream on to the other socket.
            to.shutdownOutput();
        } catch (IOException | InterruptedException e) {
            // closed
        }
    }

    @Test
    public void login_runs_a_command_and_exit_closes_with_packets_split_over_reads() throws Exception {
        // The client connects to the relay port rather than to sshd directly.
        SessionTelnetTest.prefs(split_relay()).putBoolean("AUTOCONNECT", true).putBoolean("SSH0", true)
                .putString("USER0", "joe").putString("PASSWORD0", "secret").commit();
        controller = SessionTelnetTest.auto_connect();
        MySessionActivity session = controller.get();
        until(() -> session.online && screen(session).contains("$ "));
        // The status line is expected to start with SSH once the session is up.
        assertTrue(session.vt.getdisp25(true).startsWith("SSH"));

        // The shell acts only on CR, so the newline typed here must reach it as CR.
        type(session, "echo hello\n");
        until(() -> screen(session).contains("\nhello "));
        type(session, "exit\n");
        until(() -> !session.online);
        assertTrue(screen(session).contains("SSH session has been closed"));
    }

    @Test
    public void a_rekey_from_the_server_keeps_the_session() throws Exception {
        SessionTelnetTest.prefs(sshd.getPort()).putBoolean("AUTOCONNECT", true).putBoolean("SSH0", true)
                .putString("USER0", "joe").putString("PASSWORD0", "secret").commit();
        controller = SessionTelnetTest.auto_connect();
        MySessionActivity session = controller.get();
        until(() -> session.online && screen(session).contains("$ "));
        ((ServerSession) sshd.getActiveSessions().get(0)).reExchangeKeys();
        // One "SSH negotiation" line appears per key exchange, so two means the login and the
        // rekey both completed.
        until(() -> SessionTelnetTest.count(screen(session), "SSH negotiation") == 2);
        type(session, "echo again\n");
        until(() -> screen(session).contains("\nagain "));
    }

    @Test
    public void a_host_key_other_than_the_first_one_is_refused() throws Exception {
        SessionTelnetTest.prefs(sshd.getPort()).putBoolean("AUTOCONNECT", true).putBoolean("SSH0", true)
                .putString("USER0", "joe").putString("PASSWORD0", "secret").commit();
        controller = SessionTelnetTest.auto_connect();
        // The intent is kept so the same connection can be opened again after this activity is
        // destroyed.
        Intent again = controller.get().getIntent();
        until(() -> controller.get().online);
        controller.pause().stop().destroy();

        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
        keys.setAlgorithm("RSA");
        // A new provider generates a new RSA key pair, so the second connection meets a host key
        // other than the one seen the first time.
        sshd.setKeyPairProvider(keys);
        // The second connection is expected to report the changed key and then close without going
        // online.
        controller = Robolectric.buildActivity(MySessionActivity.class, again).setup();
        MySessionActivity session = controller.get();
        until(() -> screen(session).contains("Host key has changed"));
        until(() -> screen(session).contains("SSH session has been closed"));
        assertFalse(session.online);
    }

    /** RFC 4253 "arcfour": RC4 with a 16-byte key and no keystream discarded (sshd has only arcfour128/256). */
    static class arcfour extends BaseRC4Cipher {
        arcfour() {
            super(8, 16, 128, 8);
        }

        @Override
        protected javax.crypto.Cipher createCipherInstance(Mode mode, byte[] key, byte[] iv) throws Exception {
            // RC4 from the JCE takes no IV, so iv is not used. One cipher instance carries its
            // keystream across all packets.
            javax.crypto.Cipher rc4 = javax.crypto.Cipher.getInstance("RC4");
            rc4.init(mode == Mode.Encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, "RC4"));
            return rc4;
        }
    }

    @Test
    public void a_server_without_aes128_ctr_gets_arcfour_and_hmac_sha1() throws Exception {
        // With this single factory the server offers only arcfour, so the client has to pick it.
        sshd.setCipherFactories(Collections.singletonList(new NamedFactory<Cipher>() {
            public String getName() { return "arcfour"; }
            public Cipher create() { return new arcfour(); }
        }));
        sshd.setMacFactories(Collections.singletonList(BuiltinMacs.hmacsha1));
        // without aes128-ctr the client's key exchange is diffie-hellman-group1-sha1
        sshd.setKeyExchangeFactories(Collections.singletonList(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg1)));
        SessionTelnetTest.prefs(sshd.getPort()).putBoolean("AUTOCONNECT", true).putBoolean("SSH0", true)
                .putString("USER0", "joe").putString("PASSWORD0", "secret").commit();
        controller = SessionTelnetTest.auto_connect();
        MySessionActivity session = controller.get();
        until(() -> session.online && screen(session).contains("$ "));
        type(session, "echo hello\n");
        // A working echo proves the session runs with the weaker cipher, MAC and key exchange.
        until(() -> screen(session).contains("\nhello "));
    }

    @Test
    public void missing_password_is_asked_and_a_wrong_one_ends_offline() throws Exception {
        // No AUTOCONNECT and no stored password, so the connection starts from the main list and
        // asks for the password.
        SessionTelnetTest.prefs(sshd.getPort()).putBoolean("SSH0", true).putString("USER0", "joe").commit();
        // This repeats the MainScreensTest setup: empty restrictions and no fragment kept from an
        // earlier run.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.content.RestrictionsManager.class))
                .setApplicationRestrictions(new Bundle());
        myconfig.fragment = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first entry of the main list is the stored connection; on a phone it starts
        // phoneActivity.
        shadowOf(MainListTest.main_list(main)).performItemClick(0);
        phoneActivity list = Robolectric.buildActivity(phoneActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("wrong");
        // The neutral button connects with the typed password.
        ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The session activity is built from the intent that the list activity started.
        controller = Robolectric.buildActivity(MySessionActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        MySessionActivity session = controller.get();

        // The server refuses the wrong password, and the client shows this message before closing.
        until(() -> screen(session).contains("User name and/or password is not valid"));
        until(() -> screen(session).contains("SSH session has been closed"));
        assertFalse(session.online);
    }
}
