/*
 * Runs one terminal session for the host picked by myconfig.param_my_session. A reader thread
 * opens the socket, then either parses telnet commands or frames SSH packets, and hands text and
 * packets to the UI thread through handler. There the tnvt emulator writes into tnvid and DotView
 * draws it. Key presses, banner buttons, menu entries, pastes, voice results and barcode scans all
 * end in send_key, send_text or send_bytes. Outgoing bytes go onto one single-thread executor, so
 * writes keep their order and never block the UI. end_connection runs once, guarded by closed, and
 * close_connection stops the reader by clearing running and closing the socket.
 */
package dk.zalnonia.telnetlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.barcode.Barcode;
import com.intermec.aidc.AidcManager;
import com.intermec.aidc.BarcodeReader;
import com.intermec.aidc.VirtualWedge;
import com.socketmobile.capture.android.Capture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import dk.zalnonia.telnetlite.barcode.BarcodeCaptureActivity;

/**
 * The session screen: connects to myconfig.hostary[param_my_session] over telnet or SSH2 and
 * runs the terminal with its key banners and menu. The socket is read on a thread of its own;
 * the emulator, the screen and ssh are used on the UI thread only, and bytes go out through a
 * single sender thread.
 */
public class MySessionActivity extends Activity {
    public tnvt vt;
    public DotView terminal;
    tnvid vram;
    public boolean online = false;
    /**
     * Set true when the online state or ctrl mode changes, just before a redraw.
     */
    public boolean disp25 = false;
    /**
     * When true, the next typed character from '@' to '~' goes out as its control code and the
     * mode clears; the ctrl banner key toggles it.
     */
    public boolean ctrl_mode = false;
    /**
     * Flipped every 600 ms by blink_task while the screen has blinking cells, giving the blink
     * phase for the redraw.
     */
    public boolean blink_mode = false;
    /**
     * True while text is being selected for copying; it swaps the options menu to copy, copy all
     * and cancel, and makes load_mouse_area mark the selection.
     */
    public boolean mouse_active = false;
    public boolean is_landscape = false;
    /**
     * True when place_banners has put the key banners under the terminal (portrait with
     * param_portrait_keys).
     */
    public boolean bund_active = false;
    public static BarcodeReader bcr;
    public static VirtualWedge wedge;

    /**
     * Telnet command bytes; WILL through DONT are the consecutive values 251..254, which
     * telnet_loop tests as one range.
     */
    private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240;
    /**
     * Telnet option codes this client answers: echo, suppress-go-ahead, terminal type and window
     * size.
     */
    private static final int OPT_ECHO = 1, OPT_SGA = 3, OPT_TTYPE = 24, OPT_NAWS = 31;
    /**
     * Identification line sent with CR LF at the start of ssh_loop, before the server's line is
     * read.
     */
    private static final String SSH_VERSION = "SSH-2.0-TelnetLite_1.0";
    /**
     * Lite session length in milliseconds: 5 * 60 * 1000 = 300000, counted from went_online.
     */
    private static final long LITE_LIMIT = 5 * 60 * 1000L;
    /**
     * Request codes for startActivityForResult, matched again in onActivityResult.
     */
    private static final int REQ_ZXING = 1, REQ_CAMERA = 2, REQ_VOICE = 3;

    private myconfig.host_list host;
    private ssh ssh_session;
    private Handler handler;
    private ExecutorService sender;
    /**
     * Written by the reader thread and read on the UI thread and by the sender, hence volatile.
     */
    private volatile Socket sock;
    private volatile OutputStream out;
    /**
     * Cleared on the UI thread by close_connection; telnet_loop, ssh_loop and run_on_ui stop once
     * they see it false.
     */
    private volatile boolean running = false;
    /**
     * Set once by end_connection; later end_connection calls and host text posted after it are
     * ignored.
     */
    private boolean closed = false;
    /**
     * One flag per option code 0..255, so each DO (and, below, each WILL) of an option is answered
     * only the first time it arrives.
     */
    private final boolean[] answered_do = new boolean[256];
    private final boolean[] answered_will = new boolean[256];
    /**
     * Auto-login progress: 0 waits for the user prompt, 1 for the password prompt, 2 is done.
     */
    private int login_step = 0;
    /**
     * Host text collected since the last prompt match, capped in auto_login so the search stays
     * short.
     */
    private String login_seen = "";
    private WifiManager.WifiLock wifi_lock;
    private ToneGenerator tone;
    private boolean keys_hidden = false;
    private boolean full_screen = false;
    /**
     * True while a scanner, speech recognizer or print dialog is in front, so onStop does not end
     * the session for it.
     */
    private boolean child_activity = false;
    /**
     * sel_started means the first drag point is taken; sel_col1/sel_row1 is the anchor and
     * sel_col2/sel_row2 the latest point, both in 1-based cells.
     */
    private boolean sel_started = false;
    private int sel_col1, sel_row1, sel_col2, sel_row2;

    /**
     * Re-posts itself every 600 ms for the activity's life; onDestroy removes it with all other
     * handler callbacks. The screen is redrawn only when a blinking cell is on it.
     */
    private final Runnable blink_task = new Runnable() {
        public void run() {
            if (terminal.blink_in_use()) {
                blink_mode = !blink_mode;
                terminal.rewrite_screen();
            }
            handler.postDelayed(this, 600);
        }
    };

    /**
     * Posted LITE_LIMIT after going online; it ends the connection and finishes the activity when
     * Ok is pressed. close_connection removes it if the session ends earlier.
     */
    private final Runnable lite_end = new Runnable() {
        public void run() {
            String msg = "The lite version has a 5 minutes session limitation";
            end_connection(msg);
            new AlertDialog.Builder(MySessionActivity.this).setTitle("Lite version").setMessage(msg)
                    .setNeutralButton("Ok", (d, w) -> finish()).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the saved hosts only when slot 0 is empty, so an already loaded config is kept.
        if (myconfig.hostary[0] == null)
            myconfig.load_registry(this, true);
        host = myconfig.hostary[myconfig.param_my_session];
        // Main-looper handler: every post from the reader thread and every timer runs on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
        // A single thread, so outgoing writes go out in the order they were queued.
        sender = Executors.newSingleThreadExecutor();
        setContentView(R.layout.mysession);
        is_landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        vram = new tnvid();
        vram.init(this);
        vt = new tnvt();
        vt.default_bitmode8_flag = host.param_8bit;
        vt.init(this, vram);
        vt.enq_name = host.enq_text;
        vt.set_local_echo(host.param_local_echo);
        vt.set_new_line_mode(host.cr_to_crlf);

        // An anonymous DotView so the terminal counts as a text editor for the soft keyboard and
        // takes committed text itself.
        terminal = new DotView(this, vram, vt, this) {
            @Override
            public boolean onCheckIsTextEditor() {
                return true;
            }

            // raw: the soft keyboard sends key events; else a text field; committed text goes straight to the host
            @Override
            public InputConnection onCreateInputConnection(EditorInfo info) {
                info.inputType = myconfig.param_raw_input ? InputType.TYPE_NULL
                        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                info.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
                // With fullEditor false there is no editable buffer, so each commit goes to
                // type_text at once, one code point at a time.
                return new BaseInputConnection(this, false) {
                    @Override
                    public boolean commitText(CharSequence text, int newCursorPosition) {
                        type_text(text.toString());
                        return true;
                    }
                };
            }
        };
        terminal.setFocusable(true);
        terminal.setFocusableInTouchMode(true);
        ((ViewGroup) findViewById(R.id.linlayoutBase)).addView(terminal,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Focus lets the soft keyboard attach to the terminal and hardware keys reach onKeyDown.
        terminal.requestFocus();
        // a fixed font size needs the terminal's size, as fit_screen does
        if (myconfig.param_fixedfont)
            terminal.post(this::fit_screen);

        // knap_a fills linlayoutButtons and knap_b fills root2; show_banners and place_banners
        // then set their visibility and position.
        make_banner((LinearLayout) findViewById(R.id.linlayoutButtons), myconfig.knap_a);
        make_banner((LinearLayout) findViewById(R.id.root2), myconfig.knap_b);
        show_banners();
        place_banners();

        if (myconfig.lockscreen)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        if (myconfig.param_screenon)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (myconfig.param_fullscreen)
            set_full_screen(true);
        // With auto keyboard the soft keyboard is kept visible and the window resizes for it;
        // show_keyboard_flag records that it is up, so toggle_keyboard hides it next.
        if (myconfig.param_autokeyboard) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            terminal.show_keyboard_flag = true;
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // The service is disconnected, and bcr closed, in onDestroy.
        AidcManager.connectService(this, new AidcServiceListener(this));
        // runOnUiThread makes sure send_barcode runs on the UI thread whatever thread delivers the
        // scan; onDestroy clears the listener.
        if (myconfig.param_socketmobile)
            Capture.setDataListener(data -> runOnUiThread(() -> send_barcode(data)));

        // The blink timer starts before connecting and runs whether or not the session is online.
        handler.postDelayed(blink_task, 600);
        connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back in front, so any child screen has closed.
        child_activity = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // without background run the connection ends when the session leaves the screen
        if (!myconfig.param_backgroundrun && !child_activity && !isChangingConfigurations() && !isFinishing()) {
            end_connection(null);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // close_connection rather than end_connection: no message and no redraw while the views go
        // away; the reader thread ends on the closed socket.
        close_connection();
        // Drops blink_task, lite_end and any host text or end_connection still queued from the
        // reader.
        handler.removeCallbacksAndMessages(null);
        // After shutdown, execute throws RejectedExecutionException, which send_to_net catches, so
        // late sends are dropped.
        sender.shutdown();
        AidcManager.disconnectService();
        if (bcr != null) {
            bcr.close();
            bcr = null;
        }
        if (myconfig.param_socketmobile)
            Capture.setDataListener(null);
        if (tone != null)
            tone.release();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Updates is_landscape so place_banners moves the banners for the new orientation.
        is_landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        place_banners();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same confirm as the Disconnect menu entry.
        ask_disconnect();
    }

    /* ---------------- connection ---------------- */

    private void connect() {
        // Set before the thread starts; if close_connection clears it while connect still blocks,
        // the thread closes the new socket and returns with no message.
        running = true;
        if (host.use_ssh) {
            // The ssh object exists before the socket, so ssh_session != null picks the SSH path
            // in the reader.
            ssh_session = new ssh(this);
            ssh_session.ssh_user = host.user;
            ssh_session.ssh_password = myconfig.myhusk_password;
        }
        final String ip = host.ip;
        final String port = host.port;
        // The reader thread connects, then runs the protocol loop until the socket ends; every
        // exit posts end_connection with a reason.
        new Thread(() -> {
            String why;
            try {
                Socket s = new Socket();
                // 15000 ms connect timeout; parseInt throws NumberFormatException, an
                // IllegalArgumentException, for a port that is not a number, and InetSocketAddress
                // throws one for a port outside 0..65535.
                s.connect(new InetSocketAddress(ip, Integer.parseInt(port.trim())), 15000);
                s.setKeepAlive(host.keepalive);
                s.setTcpNoDelay(true);
                // telnet's Synch sends IAC as urgent data: in the stream, telnet_loop drops IAC DM
                s.setOOBInline(true);
                sock = s;
                out = s.getOutputStream();
                // running may have been cleared while connect blocked.
                if (!running) {
                    s.close();
                    return;
                }
                if (ssh_session != null) {
                    ssh_loop(s.getInputStream());
                    why = "Connection closed by host";
                } else {
                    // Telnet is online as soon as the socket is; SSH instead waits for
                    // ssh_we_are_online.
                    handler.post(this::on_connected);
                    telnet_loop(s.getInputStream());
                    why = "Connection closed by host";
                }
            } catch (IllegalArgumentException e) {
                why = "Port is not valid: " + port;
            } catch (IOException e) {
                // out is set only after connect succeeds, so the two texts tell a failed connect
                // from a dropped line.
                why = (out == null ? "Unable to connect to " + ip + ":" + port.trim() + " " : "Connection lost ") + e.getMessage();
            }
            final String msg = why;
            // end_connection ignores this when the session was already ended on the UI side.
            handler.post(() -> end_connection(msg));
        }, "session-reader").start();
    }

    private void on_connected() {
        // on_connected runs later than it was posted; a session ended in between must not go
        // online again.
        if (!closed)
            went_online();
    }

    /* the lite limit and the Wi-Fi lock count from the moment the session is online */
    private void went_online() {
        online = true;
        disp25 = true;
        if (myconfig.is_lite2)
            handler.postDelayed(lite_end, LITE_LIMIT);
        if (myconfig.param_wifilock) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // High performance lock, released in close_connection.
            wifi_lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "telnetlite");
            wifi_lock.acquire();
        }
        terminal.rewrite_screen();
    }

    private void close_connection() {
        // Clearing running stops the read loops and run_on_ui; closing the socket wakes a read
        // blocked in the reader thread.
        running = false;
        online = false;
        handler.removeCallbacks(lite_end);
        try {
            if (sock != null)
                sock.close();
        } catch (IOException e) {
            // already closed
        }
        // isHeld keeps a second close_connection, such as the one from onDestroy, from releasing
        // the lock again.
        if (wifi_lock != null && wifi_lock.isHeld())
            wifi_lock.release();
    }

    /** Ends the connection once, shows the status OFFLINE and the reason (if any). */
    void end_connection(String message) {
        // One-shot: the first reason shown is kept, and later calls from the reader or ssh_close
        // are dropped.
        if (closed)
            return;
        closed = true;
        close_connection();
        disp25 = true;
        if (message != null) {
            // The reason is written into the terminal too, so it stays visible after the toast.
            vt.write("\r\n" + message + "\r\n");
            do_toast(message);
        }
        terminal.rewrite_screen();
    }

    private void end_session() {
        end_connection(null);
        finish();
    }

    private void ask_disconnect() {
        // Asks only when online and confirm is set; an offline session closes at once.
        if (online && myconfig.param_confirmexit) {
            new AlertDialog.Builder(this).setTitle("Disconnect").setMessage("End the session with " + host.ip + "?")
                    .setPositiveButton("Yes", (d, w) -> end_session())
                    .setNegativeButton("No", null).show();
        } else {
            end_session();
        }
    }

    private void send_to_net(byte[] data, int len) {
        // Copies the first len bytes now, since callers may reuse their array before the sender
        // runs.
        final byte[] copy = Arrays.copyOf(data, len);
        // out is read once; null means not connected yet, and the bytes are dropped.
        final OutputStream o = out;
        if (o == null)
            return;
        try {
            sender.execute(() -> {
                try {
                    o.write(copy);
                    o.flush();
                } catch (IOException e) {
                    // the reader sees the broken connection and ends the session
                }
            });
        } catch (RejectedExecutionException e) {
            // the session has ended
        }
    }

    /** Bytes for the host: through ssh, or on telnet with IAC doubled. */
    void send_bytes(byte[] data) {
        // Drops data while offline; telnet negotiation answers skip this check by calling
        // send_to_net directly.
        if (data == null || data.length == 0 || !online)
            return;
        // SSH takes the plain bytes and does its own framing.
        if (ssh_session != null) {
            ssh_session.ssh2_send_it(data, data.length);
            return;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte x : data) {
            b.write(x);
            // A data byte 255 would read as IAC on the host, so it is sent twice: {0x41, 0xFF}
            // goes out as {0x41, 0xFF, 0xFF}.
            if (x == (byte) IAC)
                b.write(x);
        }
        send_to_net(b.toByteArray(), b.size());
    }

    /* ---------------- telnet ---------------- */

    private void telnet_loop(InputStream in) throws IOException {
        // state: 0 text, 1 after IAC, 2 after a verb and awaiting its option, 3 inside SB, 4 after
        // IAC inside SB. state and sub live across reads, so a command split between two reads is
        // still parsed.
        byte[] buf = new byte[4096];
        ByteArrayOutputStream sub = new ByteArrayOutputStream();
        int state = 0, verb = 0, n;
        // End of stream (-1) ends the loop; an IOException from a closed socket leaves through
        // connect's catch.
        while (running && (n = in.read(buf)) > 0) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < n; i++) {
                // Each byte becomes the char with the same value 0..255.
                int b = buf[i] & 0xff;
                switch (state) {
                    case 0:
                        if (b == IAC)
                            state = 1;
                        else
                            text.append((char) b);
                        break;
                    // Any other command after IAC, such as NOP or DM, is dropped with no reply.
                    case 1:
                        state = 0;
                        // IAC IAC is one data byte 255.
                        if (b == IAC) {
                            text.append((char) b);
                        } else if (b >= WILL && b <= DONT) {
                            verb = b;
                            state = 2;
                        } else if (b == SB) {
                            sub.reset();
                            state = 3;
                        }
                        break;
                    case 2:
                        // IAC verb option: 255 253 24 is DO TTYPE and gets WILL TTYPE back.
                        negotiate(verb, b);
                        state = 0;
                        break;
                    case 3:
                        if (b == IAC)
                            state = 4;
                        else
                            sub.write(b);
                        break;
                    case 4:
                        // IAC SE closes the subnegotiation; IAC followed by any other byte keeps
                        // only that byte, so IAC IAC yields one 255.
                        if (b == SE) {
                            subnegotiate(sub.toByteArray());
                            state = 0;
                        } else {
                            sub.write(b);
                            state = 3;
                        }
                        break;
                }
            }
            // Each read's text goes to the UI thread as one string; a read holding only commands
            // posts nothing.
            if (text.length() > 0) {
                final String s = text.toString();
                handler.post(() -> on_host_text(s));
            }
        }
    }

    /*
     * Accepts terminal type, window size (when negotiate_display), and the host's echo and
     * suppress-go-ahead; refuses the rest. Each option is answered once, so no loop can start.
     */
    private void negotiate(int verb, int opt) {
        // opt comes from a masked byte, 0..255, so it always indexes the 256-slot arrays; WONT and
        // DONT from the host get no reply at all.
        if (verb == DO && !answered_do[opt]) {
            answered_do[opt] = true;
            if (opt == OPT_TTYPE) {
                send_to_net(new byte[] { (byte) IAC, (byte) WILL, (byte) opt }, 3);
            } else if (opt == OPT_NAWS && myconfig.negotiate_display) {
                // WILL NAWS is followed at once by the window size, width and height as two bytes
                // each, high byte first: 0,80 and 0,24 give 80 columns by 24 rows.
                send_to_net(new byte[] { (byte) IAC, (byte) WILL, (byte) opt, (byte) IAC, (byte) SB, (byte) OPT_NAWS,
                        0, 80, 0, 24, (byte) IAC, (byte) SE }, 12);
            } else {
                send_to_net(new byte[] { (byte) IAC, (byte) WONT, (byte) opt }, 3);
            }
        } else if (verb == WILL && !answered_will[opt]) {
            answered_will[opt] = true;
            int answer = (opt == OPT_ECHO || opt == OPT_SGA) ? DO : DONT;
            send_to_net(new byte[] { (byte) IAC, (byte) answer, (byte) opt }, 3);
        }
    }

    private void subnegotiate(byte[] data) {
        // SB TTYPE SEND is answered with SB TTYPE IS <termtype>
        if (data.length >= 2 && data[0] == OPT_TTYPE && data[1] == 1) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(IAC);
            b.write(SB);
            b.write(OPT_TTYPE);
            b.write(0);
            byte[] t = host.termtype.getBytes(StandardCharsets.ISO_8859_1);
            b.write(t, 0, t.length);
            b.write(IAC);
            b.write(SE);
            send_to_net(b.toByteArray(), b.size());
        }
    }

    private void on_host_text(String s) {
        // Text posted before end_connection can arrive after it; closed drops it.
        if (closed)
            return;
        to_live_screen();
        // When vt.write returns true, the bytes vt.read hands out go back to the host.
        if (vt.write(s))
            send_bytes(vt.read());
        auto_login(s);
        terminal.rewrite_screen();
    }

    private void auto_login(String s) {
        // Stops for good after step 2, or when auto login is off.
        if (!host.enable_auto_login || login_step > 1)
            return;
        login_seen = login_seen + s;
        // Past 400 chars only the last 200 are kept, so a prompt split over two posts is still
        // found while the buffer stays small.
        if (login_seen.length() > 400)
            login_seen = login_seen.substring(login_seen.length() - 200);
        // Prompts match by substring; the buffer is cleared after the user prompt, so the password
        // prompt has to arrive after it.
        if (login_step == 0 && login_seen.contains(host.s_user)) {
            login_step = 1;
            login_seen = "";
            // Goes through send_bytes, so nothing is sent unless online.
            send_bytes(host.user.getBytes(StandardCharsets.ISO_8859_1));
            send_key(tnvt.KEY_ENTER);
        } else if (login_step == 1 && login_seen.contains(host.s_password)) {
            login_step = 2;
            send_bytes(host.password.getBytes(StandardCharsets.ISO_8859_1));
            send_key(tnvt.KEY_ENTER);
        }
    }

    /* ---------------- SSH ---------------- */

    private void ssh_loop(InputStream in) throws IOException {
        byte[] own = (SSH_VERSION + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        send_to_net(own, own.length);
        // lines before the server's version line are skipped
        byte[] line = new byte[256];
        int len;
        do {
            len = 0;
            int c;
            // Bytes past 256 in a line are read but not kept.
            while ((c = in.read()) >= 0 && c != '\n')
                if (len < line.length)
                    line[len++] = (byte) c;
            // End of stream before a version line ends the session with this reason.
            if (c < 0)
                throw new IOException("no SSH version from the server");
        } while (!new String(line, 0, Math.min(len, 4), StandardCharsets.ISO_8859_1).equals("SSH-"));
        // The '\n' is not stored, but a CR before it is, and len counts it.
        ssh_session.init_ssh2(own, line, len);

        // Each packet: 8 bytes are read and given to get_first_8_bytes_with_cipher, the length
        // taken from them sizes the rest, and the whole packet with its MAC goes to the UI thread.
        byte[] head = new byte[8];
        while (running) {
            read_fully(in, head, 0, 8);
            ssh_session.get_first_8_bytes_with_cipher(head);
            int length = ssh_session.get32(head, 0);
            // MAC length: 32 bytes with HMAC-SHA256, 20 otherwise, and none before cipher2 is set.
            int mac = ssh_session.cipher2 ? (ssh_session.has_hmac_sha256 ? 32 : 20) : 0;
            // The length counts bytes after its own 4, so the array is 4 + length + mac: length 28
            // with a 32-byte MAC gives 64 bytes. Values under 4 or above 196600 are refused before
            // allocating.
            if (length < 4 || length > 196600)
                throw new IOException("bad SSH packet length " + length);
            final byte[] packet = new byte[4 + length + mac];
            // The 8 bytes already read go in first, and the rest is read after them.
            System.arraycopy(head, 0, packet, 0, 8);
            read_fully(in, packet, 8, packet.length - 8);
            // The UI thread handles the packet while this thread waits, so keys it sets are in
            // place before the next read; false means the session ended.
            if (!run_on_ui(() -> ssh_session.ssh_gotdata_ssh2(packet, packet.length)))
                return;
        }
    }

    private static void read_fully(InputStream in, byte[] buf, int off, int len) throws IOException {
        // Loops because read may return fewer bytes than asked; -1 before len bytes throws.
        while (len > 0) {
            int n = in.read(buf, off, len);
            if (n < 0)
                throw new IOException("connection closed");
            off += n;
            len -= n;
        }
    }

    /* runs r on the UI thread and waits for it, so the next packet is read with its keys */
    private boolean run_on_ui(Runnable r) {
        final CountDownLatch done = new CountDownLatch(1);
        handler.post(() -> {
            try {
                // A post that runs after the session ended skips r.
                if (running)
                    r.run();
            } finally {
                done.countDown();
            }
        });
        try {
            // Waits in 200 ms steps so a cleared running ends the wait even if the post never
            // runs, as after onDestroy removes the handler's messages; after r ran, running is
            // returned, so a packet that ended the session stops the loop.
            while (running)
                if (done.await(200, TimeUnit.MILLISECONDS))
                    return running;
        } catch (InterruptedException e) {
            return false;
        }
        return false;
    }

    /**
     * Bytes from ssh go out as they are, with no IAC doubling and no online check.
     */
    public void ssh_send_to_net(byte[] data, int len) {
        send_to_net(data, len);
    }

    /**
     * Same path as telnet text, but an emulator answer goes back through ssh2_send_it rather than
     * send_bytes.
     */
    public void ssh_onterminaldata(byte[] data, int offset, int len) {
        to_live_screen();
        if (vt.write(new String(data, offset, len, StandardCharsets.ISO_8859_1))) {
            byte[] answer = vt.read();
            ssh_session.ssh2_send_it(answer, answer.length);
        }
        terminal.rewrite_screen();
    }

    /* host text is written to the live screen, not to the lines scrolled back to */
    private void to_live_screen() {
        terminal.change_scroll(vram.scroll_index_pp);
    }

    public void ssh_we_are_online() {
        went_online();
    }

    public void ssh_close(String message) {
        end_connection(message);
    }

    /* ---------------- keyboard ---------------- */

    /** A virtual key through the user's key definitions to the host. */
    void send_key(int key) {
        // The key's bytes are taken from the emulator with vt.read after keypressed.
        vt.keypressed(key);
        send_bytes(vt.read());
        // With local echo the screen moves to a new line itself on Enter.
        if (key == tnvt.KEY_ENTER && vt.get_local_echo()) {
            vt.write("\r\n");
            terminal.rewrite_screen();
        }
    }

    /** Text as typed: a new line is Enter, other characters go as bytes (UTF-8 above 255). */
    void send_text(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        s.codePoints().forEach(c -> {
            // New line mode picks CR or CR LF: "a\nb" sends 61 0D 62, or 61 0D 0A 62 in new line
            // mode.
            if (c == '\n') {
                b.write(13);
                if (vt.get_new_line_mode())
                    b.write(10);
            } else if (c < 256 && c != '\r') {
                b.write(c);
            } else if (c >= 256) {
                byte[] u = new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8);
                b.write(u, 0, u.length);
            }
        });
        send_bytes(b.toByteArray());
        // Local echo writes the text itself, with \n as \r\n, not the bytes sent.
        if (vt.get_local_echo()) {
            vt.write(s.replace("\n", "\r\n"));
            terminal.rewrite_screen();
        }
    }

    void type_text(String s) {
        s.codePoints().forEach(this::type_char);
    }

    private void type_char(int c) {
        if (c == '\n') {
            send_key(tnvt.KEY_ENTER);
        } else if (ctrl_mode && c >= '@' && c < 0x7f) {
            ctrl_mode = false;
            send_bytes(new byte[] { (byte) (c & 0x1f) });
            terminal.rewrite_screen();
        } else {
            // Everything else goes through send_text, one code point at a time.
            send_text(new String(Character.toChars(c)));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Special keys map to virtual keys first; other keys are read as characters.
        int key = hardware_key(keyCode);
        if (key != 0) {
            send_key(key);
            return true;
        }
        // The Ctrl bit is masked out so getUnicodeChar gives the plain character, which ctrl_mode
        // then turns into a control code.
        int c = event.getUnicodeChar(event.getMetaState() & ~KeyEvent.META_CTRL_MASK);
        // A dead key (COMBINING_ACCENT set) or a key with no character falls through to the
        // default handling.
        if (c != 0 && (c & KeyCharacterMap.COMBINING_ACCENT) == 0) {
            // A held hardware Ctrl acts as the ctrl banner for this one key.
            if (event.isCtrlPressed())
                ctrl_mode = true;
            type_char(c);
            // a chord's Ctrl ends with its key
            if (event.isCtrlPressed())
                ctrl_mode = false;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private static int hardware_key(int keyCode) {
        // F1..F12 map in order: KEYCODE_F5 gives KEY_F1 + 4.
        if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12)
            return tnvt.KEY_F1 + keyCode - KeyEvent.KEYCODE_F1;
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return tnvt.KEY_ENTER;
            case KeyEvent.KEYCODE_DEL:
                return tnvt.KEY_DEL;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                return tnvt.KEY_DELETE;
            case KeyEvent.KEYCODE_TAB:
                return tnvt.KEY_TAB;
            case KeyEvent.KEYCODE_ESCAPE:
                return tnvt.KEY_ESC;
            case KeyEvent.KEYCODE_DPAD_UP:
                return tnvt.KEY_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return tnvt.KEY_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return tnvt.KEY_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return tnvt.KEY_RIGHT;
            case KeyEvent.KEYCODE_MOVE_HOME:
                return tnvt.KEY_HOME;
            case KeyEvent.KEYCODE_MOVE_END:
                return tnvt.KEY_END;
            case KeyEvent.KEYCODE_PAGE_UP:
                return tnvt.KEY_PGUP;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return tnvt.KEY_PGDN;
            case KeyEvent.KEYCODE_INSERT:
                return tnvt.KEY_INSERT;
        }
        // 0 means not a special key.
        return 0;
    }

    /**
     * name is not used; the key goes the same way as a banner key.
     */
    public void do_function_key(int key, String name) {
        send_key(key);
    }

    public void mybell() {
        if (!myconfig.param_bell)
            return;
        try {
            // The ToneGenerator is made on first use and released in onDestroy.
            if (tone == null)
                tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        } catch (RuntimeException e) {
            // no audio on this device
        }
    }

    /* ---------------- key banners ---------------- */

    private void make_banner(LinearLayout row, String[] knaps) {
        for (String k : knaps) {
            // Only entries starting with "x" become buttons; the rest is label and key name, so
            // "xF5" gives a button F5 that sends KEY_F1 + 4.
            if (k == null || !k.startsWith("x"))
                continue;
            final String name = k.substring(1);
            Button b = new Button(this);
            b.setText(name);
            b.setAllCaps(false);
            // Not focusable, so a tap does not take focus, and with it the soft keyboard, from the
            // terminal.
            b.setFocusable(false);
            b.setMinWidth(0);
            b.setMinimumWidth(0);
            b.setBackground(button_background());
            int c = myconfig.param_color_button;
            // Perceived brightness with weights 299/587/114 per 1000: for 0x3366CC it is (51*299 +
            // 102*587 + 204*114) / 1000 = 98, so the text is white.
            int light = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            b.setTextColor(light > 128 ? Color.BLACK : Color.WHITE);
            b.setOnClickListener(v -> do_banner_key(name));
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            gap.setMargins(2, 2, 2, 2);
            row.addView(b, gap);
        }
    }

    private Drawable button_background() {
        // mutate gives this button its own copy, so setColor does not change other users of mybut.
        GradientDrawable normal = (GradientDrawable) getDrawable(R.drawable.mybut).mutate();
        normal.setColor(myconfig.param_color_button);
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[] { android.R.attr.state_pressed }, getDrawable(R.drawable.btnpressed));
        // States match in order, so pressed must come before the empty set, which matches
        // everything.
        s.addState(new int[0], normal);
        return s;
    }

    void do_banner_key(String name) {
        switch (name) {
            // ctrl, scroll and scan act locally; any other name is looked up as a key.
            case "ctrl":
                ctrl_mode = !ctrl_mode;
                disp25 = true;
                terminal.rewrite_screen();
                return;
            case "scroll":
                // Leaving scroll back jumps to the live screen.
                vram.scroll_back_mode = !vram.scroll_back_mode;
                if (!vram.scroll_back_mode)
                    terminal.change_scroll(vram.scroll_index_pp);
                do_toast(vram.scroll_back_mode ? "Scroll back: drag over the screen" : "Scroll back off");
                terminal.rewrite_screen();
                return;
            case "scan":
                start_scan();
                return;
        }
        int key = banner_key(name);
        // Names with no key are ignored.
        if (key != 0)
            send_key(key);
    }

    private static int banner_key(String name) {
        switch (name) {
            case "enter": return tnvt.KEY_ENTER;
            case "\u2190": return tnvt.KEY_LEFT;
            case "\u2191": return tnvt.KEY_UP;
            case "\u2193": return tnvt.KEY_DOWN;
            case "\u2192": return tnvt.KEY_RIGHT;
            case "esc": return tnvt.KEY_ESC;
            case "tab": return tnvt.KEY_TAB;
            case "ins": return tnvt.KEY_INSERT;
            case "del": return tnvt.KEY_DEL;
            case "pgup": return tnvt.KEY_PGUP;
            case "pgdn": return tnvt.KEY_PGDN;
            case "home": return tnvt.KEY_HOME;
            case "end": return tnvt.KEY_END;
            case "delete": return tnvt.KEY_DELETE;
        }
        // "F10" gives KEY_F1 + 9.
        if (name.matches("F[0-9]+"))
            return tnvt.KEY_F1 + Integer.parseInt(name.substring(1)) - 1;
        // "pf3" gives KEY_PF1 + 2.
        if (name.matches("pf[1-4]"))
            return tnvt.KEY_PF1 + Integer.parseInt(name.substring(2)) - 1;
        return 0;
    }

    private void show_banners() {
        findViewById(R.id.roottop).setVisibility(keys_hidden ? View.GONE : View.VISIBLE);
        // The second banner shows only with param_key2; the Keys menu entry hides both.
        findViewById(R.id.roottop2).setVisibility(keys_hidden || !myconfig.param_key2 ? View.GONE : View.VISIBLE);
    }

    /* with param_portrait_keys the banners sit under the terminal in portrait (rootbund) */
    private void place_banners() {
        ViewGroup root = findViewById(R.id.root);
        ViewGroup bund = findViewById(R.id.rootbund);
        View top = findViewById(R.id.roottop);
        View top2 = findViewById(R.id.roottop2);
        boolean below = myconfig.param_portrait_keys && !is_landscape;
        // The views move only when on the wrong side, so repeated calls change nothing; both are
        // removed first so each has one parent when added.
        if ((top.getParent() == bund) != below) {
            ((ViewGroup) top.getParent()).removeView(top);
            ((ViewGroup) top2.getParent()).removeView(top2);
            if (below) {
                bund.addView(top);
                bund.addView(top2);
            } else {
                // Back at the top: roottop at index 0, roottop2 under it at 1.
                root.addView(top, 0);
                root.addView(top2, 1);
            }
        }
        bund_active = below;
        if (below) {
            reset_bund();
        } else {
            View base = findViewById(R.id.linlayoutBase);
            // With banners on top the terminal takes all space left (weight 1); below, reset_bund
            // fixes its height instead.
            base.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    /** The terminal takes the height it draws (myconfig.husk_height); the banners follow it. */
    public void reset_bund() {
        final View base = findViewById(R.id.linlayoutBase);
        // Posted, so husk_height is read when the post runs rather than now.
        handler.post(() -> base.setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, myconfig.husk_height, 0)));
    }

    /** A key banner (roottop, roottop2): a fling moves at the speed KEYBANNERSPEED sets, as SCROLLSPEED does for the terminal. */
    public static class BannerScrollView extends HorizontalScrollView {
        public BannerScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void fling(int velocityX) {
            // Low halves the fling and High doubles it; any other value keeps it, so velocity 3000
            // with Low flings at 1500.
            float speed = myconfig.param_banner_speed.equals("Low") ? 0.5f : myconfig.param_banner_speed.equals("High") ? 2.0f : 1.0f;
            super.fling((int) (velocityX * speed));
        }
    }

    /* ---------------- menu ---------------- */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In select mode the menu is sess_menu's copy, copy all and cancel; otherwise the user's
        // entries marked "x", with their index as item id.
        if (mouse_active) {
            getMenuInflater().inflate(R.menu.sess_menu, menu);
        } else {
            String[] entries = myconfig.get_menu_a_list();
            for (int i = 0; i < entries.length; i++)
                if (entries[i].startsWith("x"))
                    menu.add(Menu.NONE, i, i, entries[i].substring(1));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.copy_item) {
            copy_text(selection_text(false));
            stop_clipboard_mode();
        } else if (id == R.id.copyall_item) {
            copy_text(selection_text(true));
            stop_clipboard_mode();
        } else if (id == R.id.cancel_item) {
            stop_clipboard_mode();
        } else {
            // Other items run by their title, so a user entry works only when its label matches a
            // case in do_menu.
            do_menu(item.getTitle().toString());
        }
        return true;
    }

    void do_menu(String name) {
        switch (name) {
            case "ABC":
                toggle_keyboard();
                break;
            case "Keys":
                keys_hidden = !keys_hidden;
                show_banners();
                break;
            case "Zoom":
                fit_screen();
                break;
            case "Select":
                start_clipboard_mode(true);
                break;
            case "Paste":
                ClipData clip = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip();
                // Only the clipboard's first item is pasted, through send_text like typed text.
                if (clip != null && clip.getItemCount() > 0)
                    send_text(clip.getItemAt(0).coerceToText(this).toString());
                break;
            case "Disconnect":
                ask_disconnect();
                break;
            case "Barcode scanner":
                start_scan();
                break;
            case "Voice input":
                Intent voice = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                voice.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                start_child(voice, REQ_VOICE, "No speech recognizer on this device");
                break;
            case "Quick guide":
                MainActivity.do_help(this);
                break;
            case "Full screen":
                set_full_screen(!full_screen);
                break;
            case "Font size":
                pick_font_size();
                break;
            case "Print screen":
                // The print dialog is a screen of its own; child_activity keeps onStop from ending
                // the session.
                child_activity = true;
                PrintAttributes.MediaSize media = myconfig.print_landscape ? PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE
                        : PrintAttributes.MediaSize.UNKNOWN_PORTRAIT;
                ((PrintManager) getSystemService(Context.PRINT_SERVICE)).print("Terminal screen",
                        new MyPrintDocumentAdapter(this, vram), new PrintAttributes.Builder().setMediaSize(media).build());
                break;
        }
    }

    public void rightclick_menu() {
        openOptionsMenu();
    }

    private void toggle_keyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (terminal.show_keyboard_flag) {
            imm.hideSoftInputFromWindow(terminal.getWindowToken(), 0);
            terminal.show_keyboard_flag = false;
        } else {
            // Focus first, so the keyboard attaches to the terminal.
            terminal.requestFocus();
            imm.showSoftInput(terminal, InputMethodManager.SHOW_FORCED);
            terminal.show_keyboard_flag = true;
        }
    }

    private void set_full_screen(boolean on) {
        full_screen = on;
        if (on)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /* back to the whole screen in view: DotView.check_zoom shrinks a too large zoom to the fit */
    private void fit_screen() {
        // Offsets of 0 bring back the top-left corner.
        terminal.x_offset = 0;
        terminal.y_offset = 0;
        if (myconfig.param_fixedfont) {
            terminal.change_fixed_zoom();
        } else {
            terminal.zoom_factor = 100;
            terminal.reload_screen();
        }
    }

    private static final int[] FONT_SIZES = { 5, 7, 10, 12, 15, 20, 25 };

    private void pick_font_size() {
        String[] labels = new String[FONT_SIZES.length + 1];
        labels[0] = "Fit to screen";
        // Labels are 1000 / size percent with integer division: 7 gives "142 %", 15 gives "66 %".
        for (int i = 0; i < FONT_SIZES.length; i++)
            labels[i + 1] = (1000 / FONT_SIZES[i]) + " %";
        new AlertDialog.Builder(this).setTitle("Font size").setItems(labels, (d, which) -> {
            // Choice 0 is Fit to screen and turns the fixed font off; choice i uses FONT_SIZES[i -
            // 1]. The setting is saved before fit_screen applies it.
            myconfig.param_fixedfont = which > 0;
            if (which > 0)
                myconfig.param_fixed_font_size = FONT_SIZES[which - 1];
            myconfig.save_registry(this);
            fit_screen();
        }).show();
    }

    private void start_child(Intent intent, int request, String missing) {
        try {
            // Set before the start so the onStop that follows does not end the session; cleared
            // again if nothing could start.
            child_activity = true;
            startActivityForResult(intent, request);
        } catch (ActivityNotFoundException e) {
            child_activity = false;
            do_toast(missing);
        }
    }

    /* ---------------- select, copy ---------------- */

    public void start_clipboard_mode(boolean from_menu) {
        mouse_active = true;
        sel_started = false;
        if (from_menu)
            do_toast("Drag over the text, then pick Copy");
        // Rebuilds the menu so onCreateOptionsMenu shows the copy items.
        invalidateOptionsMenu();
        terminal.rewrite_screen();
    }

    public void clipboard_newpos(int col, int row) {
        // Positions are capped at the screen size; the first call of a drag sets the anchor and
        // every call moves the other end.
        col = Math.min(col, vram.WIDTH);
        row = Math.min(row, vram.HEIGHT);
        if (!sel_started) {
            sel_started = true;
            sel_col1 = col;
            sel_row1 = row;
        }
        sel_col2 = col;
        sel_row2 = row;
        terminal.rewrite_screen();
    }

    public void stop_clipboard_mode() {
        mouse_active = false;
        sel_started = false;
        invalidateOptionsMenu();
        terminal.rewrite_screen();
    }

    /* the selection runs in reading order from one corner to the other */
    private boolean in_selection(int row, int col) {
        // The corners are put in reading order first: from (row 5, col 10) to (row 3, col 4)
        // covers row 3 from col 4, all of row 4, and row 5 up to col 10.
        boolean first_is_start = sel_row1 < sel_row2 || (sel_row1 == sel_row2 && sel_col1 <= sel_col2);
        int row_s = first_is_start ? sel_row1 : sel_row2, col_s = first_is_start ? sel_col1 : sel_col2;
        int row_e = first_is_start ? sel_row2 : sel_row1, col_e = first_is_start ? sel_col2 : sel_col1;
        if (row < row_s || row > row_e)
            return false;
        if (row == row_s && col < col_s)
            return false;
        return !(row == row_e && col > col_e);
    }

    public void load_mouse_area() {
        // Rows and columns are 1-based, so line[col - 1] at col 1 reads index 0, and col + 1 is
        // read only below WIDTH.
        for (int row = 1; row <= vram.HEIGHT; row++) {
            int[] line = vram.read_line(row);
            for (int col = 1; col <= vram.WIDTH; col++) {
                // Sets or clears the reverse bit on every cell, so cells outside a shrunk
                // selection lose it again.
                if (mouse_active && sel_started && in_selection(row, col))
                    line[col] |= vram.DISPLAY_MOUSE_REVERSE;
                else
                    line[col] &= ~vram.DISPLAY_MOUSE_REVERSE;
                // a soft key label, F and its digits, answers a tap (DotView looks for HOTSPOT)
                int c = line[col] & 0xff;
                boolean digit_next = col < vram.WIDTH && Character.isDigit((char) (line[col + 1] & 0xff));
                // A label starts at F with a digit after it and no letter or digit before; each
                // later digit joins because the cell left of it, handled just before, has HOTSPOT.
                // "F12" marks all three cells, "OF1" none.
                boolean label_start = c == 'F' && digit_next && !Character.isLetterOrDigit((char) (line[col - 1] & 0xff));
                if (label_start || (Character.isDigit((char) c) && (line[col - 1] & vram.HOTSPOT) != 0))
                    line[col] |= vram.HOTSPOT;
                else
                    line[col] &= ~vram.HOTSPOT;
            }
        }
    }

    private String selection_text(boolean all) {
        StringBuilder text = new StringBuilder();
        for (int row = 1; row <= vram.HEIGHT; row++) {
            StringBuilder line = new StringBuilder();
            // With all, every row counts even when empty; otherwise only rows the selection
            // touches.
            boolean used = all;
            int[] cells = vram.read_line(row);
            for (int col = 1; col <= vram.WIDTH; col++) {
                if (all || (sel_started && in_selection(row, col))) {
                    // The character is the low 8 bits of the cell, as load_mouse_area also reads
                    // it.
                    line.append((char) (cells[col] & 0xff));
                    used = true;
                }
            }
            if (used) {
                if (text.length() > 0)
                    text.append('\n');
                // Trailing spaces go from each line, and trailing blank lines from the whole text
                // below.
                text.append(line.toString().replaceAll("\\s+$", ""));
            }
        }
        return text.toString().replaceAll("\\s+$", "");
    }

    private void copy_text(String text) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("terminal", text));
        do_toast("Copied to the clipboard");
    }

    /* ---------------- barcodes ---------------- */

    public void init_bcr(BarcodeReader reader) {
        // Scans pass to the UI thread before send_barcode, as with Capture.
        reader.addBarcodeReadListener(event -> {
            final String data = event.getBarcodeData();
            runOnUiThread(() -> send_barcode(data));
        });
    }

    /** A scan goes to the host as typed text, then Enter and/or Tab as set. */
    void send_barcode(String data) {
        if (data == null)
            return;
        // Sent as text, so the scan goes through IAC doubling and the online check like typing.
        send_text(data);
        if (myconfig.param_barcode_enter)
            send_key(tnvt.KEY_ENTER);
        if (myconfig.param_barcode_tab)
            send_key(tnvt.KEY_TAB);
    }

    private void start_scan() {
        // param_zxing picks an external app by its SCAN intent; otherwise the in-app camera
        // screen.
        if (myconfig.param_zxing)
            start_child(new Intent("com.google.zxing.client.android.SCAN"), REQ_ZXING, "No barcode scanner app found");
        else
            start_child(new Intent(this, BarcodeCaptureActivity.class), REQ_CAMERA, "No barcode scanner app found");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no data is ignored for every request.
        if (data == null)
            return;
        if (requestCode == REQ_ZXING && resultCode == RESULT_OK) {
            send_barcode(data.getStringExtra("SCAN_RESULT"));
        } else if (requestCode == REQ_CAMERA && resultCode == 0) {
            // The camera screen's result is read when it returns result code 0.
            Barcode barcode = data.getParcelableExtra("Barcode");
            if (barcode != null)
                send_barcode(barcode.displayValue);
        } else if (requestCode == REQ_VOICE && resultCode == RESULT_OK) {
            // Only the first recognition result is sent.
            ArrayList<String> said = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (said != null && !said.isEmpty())
                send_text(said.get(0));
        }
    }

    /* ---------------- toasts ---------------- */

    public void do_a_toast(String text, int x, int y) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xE0303030);
        view.setPadding(16, 8, 16, 8);
        Toast toast = new Toast(this);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        // x and y are offsets from the top-left corner, so the caller places the hint near a point
        // of its choice.
        toast.setGravity(Gravity.TOP | Gravity.START, x, y);
        toast.show();
    }

    private void do_toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
