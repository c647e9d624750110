package dk.zalnonia.telnetlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTelnetTest {

    static final String IAC = "\u00ff";
    host host;
    ActivityController<MySessionActivity> controller;

    /** A one-connection host on 127.0.0.1 that records what it gets and echoes it when asked. */
    static class host {
        final ServerSocket server;
        final ByteArrayOutputStream got = new ByteArrayOutputStream();
        volatile Socket peer;
        volatile boolean echo;
        volatile boolean ended;

        host() throws IOException {
            server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            new Thread(() -> {
                try {
                    peer = server.accept();
                    InputStream in = peer.getInputStream();
                    byte[] buf = new byte[1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        synchronized (got) {
                            got.write(buf, 0, n);
                        }
                        if (echo)
                            peer.getOutputStream().write(buf, 0, n);
                    }
                } catch (IOException e) {
                    // closed
                }
                ended = true;
            }).start();
        }

        String got() {
            synchronized (got) {
                return new String(got.toByteArray(), StandardCharsets.ISO_8859_1);
            }
        }

        void send(String s) throws IOException {
            until(() -> peer != null);
            peer.getOutputStream().write(s.getBytes(StandardCharsets.ISO_8859_1));
        }

        void close() throws IOException {
            if (peer != null)
                peer.close();
            server.close();
        }
    }

    /** Runs the UI thread until cond holds (at most 10 s of real time). */
    static void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static SharedPreferences.Editor prefs(int port) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("IP0", "127.0.0.1")
                .putString("NAME0", "local").putString("PORT0", "" + port);
    }

    /** MainActivity as the device starts it; with AUTOCONNECT its onResume starts the session. */
    static ActivityController<MySessionActivity> auto_connect() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(RestrictionsManager.class)).setApplicationRestrictions(new Bundle());
        myconfig.fragment = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MySessionActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MySessionActivity.class, next).setup();
    }

    static String screen(MySessionActivity session) {
        StringBuilder text = new StringBuilder();
        for (int row = 1; row <= 24; row++) {
            int[] cells = session.vram.read_line(row);
            for (int col = 1; col <= session.vram.WIDTH; col++)
                text.append((char) (cells[col] & 0xff));
            text.append('\n');
        }
        return text.toString();
    }

    static void type(MySessionActivity session, String keys) {
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(keys.toCharArray()))
            session.dispatchKeyEvent(key);
    }

    static int count(String s, String part) {
        return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Before
    public void start_host() throws IOException {
        host = new host();
    }

    @After
    public void stop() throws IOException {
        if (controller != null)
            controller.pause().stop().destroy();
        host.close();
    }

    @Test
    public void connect_negotiate_login_type_and_host_close() throws Exception {
        prefs(host.server.getLocalPort()).putBoolean("AUTO0", true).putString("USER0", "joe")
                .putString("PASSWORD0", "pw").putString("TERM_TYPE0", "vt100").commit();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(RestrictionsManager.class)).setApplicationRestrictions(new Bundle());
        myconfig.fragment = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(MainListTest.main_list(main)).performItemClick(0);
        phoneActivity list = Robolectric.buildActivity(phoneActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        controller = Robolectric.buildActivity(MySessionActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        MySessionActivity session = controller.get();

        // a real telnetd's opening, twice: each option is answered once
        String opening = IAC + "\u00fb\u0025" + IAC + "\u00fd\u0018" + IAC + "\u00fd\u001f" + IAC + "\u00fd\u0027"
                + IAC + "\u00fb\u0001" + IAC + "\u00fb\u0003";
        host.send(opening + opening + IAC + "\u00fa\u0018\u0001" + IAC + "\u00f0");
        until(() -> host.got().contains("vt100"));
        assertEquals(IAC + "\u00fe\u0025" + IAC + "\u00fb\u0018" + IAC + "\u00fc\u001f" + IAC + "\u00fc\u0027"
                + IAC + "\u00fd\u0001" + IAC + "\u00fd\u0003" + IAC + "\u00fa\u0018\u0000vt100" + IAC + "\u00f0",
                host.got());
        assertTrue(session.online);

        host.send("\r\nlogin: ");
        until(() -> host.got().endsWith("joe\r"));
        host.send("joe\r\nPassword: ");
        until(() -> host.got().endsWith("pw\r"));
        host.send("\r\nLast login: today\r\nPassword ok\r\n$ ");
        host.echo = true;
        type(session, "echo hello\n");
        until(() -> host.got().endsWith("echo hello\r"));
        host.send("\r\nhello\r\n$ ");
        until(() -> screen(session).contains("\nhello "));
        // an interrupt's Synch: IAC as urgent data, then DM
        host.send("abc");
        host.peer.sendUrgentData(255);
        host.send("\u00f2def");
        until(() -> screen(session).contains("abcdef"));
        assertEquals(1, count(host.got(), "joe\r"));
        assertEquals(1, count(host.got(), "pw\r"));

        host.peer.close();
        until(() -> !session.online);
        assertTrue(screen(session).contains("Connection closed by host"));
        assertEquals("OFFLINE ", session.vt.getdisp25(session.online));
    }

    @Test
    public void window_size_enter_as_crlf_and_answerback_follow_the_settings() throws Exception {
        prefs(host.server.getLocalPort()).putBoolean("AUTOCONNECT", true).putBoolean("NEGO_TELNET", true)
                .putBoolean("CRLF0", true).putString("ENQ0", "myterm").commit();
        controller = auto_connect();
        MySessionActivity session = controller.get();
        host.send(IAC + "\u00fd\u001f");
        until(() -> host.got().length() >= 12);
        assertEquals(IAC + "\u00fb\u001f" + IAC + "\u00fa\u001f\u0000\u0050\u0000\u0018" + IAC + "\u00f0", host.got());

        host.send("\u0005");
        until(() -> host.got().endsWith("myterm"));
        type(session, "\n");
        until(() -> host.got().endsWith("myterm\r\n"));
    }

    @Test
    public void origin_mode_homes_to_the_top_margin_and_an_8_bit_st_ends_a_device_control_string() throws Exception {
        prefs(host.server.getLocalPort()).putBoolean("AUTOCONNECT", true).commit();
        controller = auto_connect();
        MySessionActivity session = controller.get();
        host.send("\u001b[5;20r\u001b[?6h\u001b[HTOP\u0090$q\"p\u009cAFTER");
        until(() -> screen(session).contains("AFTER"));
        assertTrue(screen(session).split("\n")[4].startsWith("TOPAFTER"));
    }

    @Test
    public void lite_session_ends_after_five_minutes() throws Exception {
        assertTrue(myconfig.is_lite2);
        prefs(host.server.getLocalPort()).putBoolean("AUTOCONNECT", true).commit();
        controller = auto_connect();
        MySessionActivity session = controller.get();
        until(() -> session.online);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertTrue(session.online);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(session.online);
        until(() -> host.ended);
        assertTrue(screen(session).contains("5 minutes"));
    }
}
