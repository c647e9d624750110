package dk.zalnonia.telnetlite;

import static dk.zalnonia.telnetlite.SessionTelnetTest.screen;
import static dk.zalnonia.telnetlite.SessionTelnetTest.type;
import static dk.zalnonia.telnetlite.SessionTelnetTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.HorizontalScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SessionControlsTest.print_spy.class)
public class SessionControlsTest {

    SessionTelnetTest.host host;
    ActivityController<MySessionActivity> controller;
    MySessionActivity session;

    /** Under Robolectric PrintManager.print does nothing: this keeps what it was handed. */
    @Implements(PrintManager.class)
    public static class print_spy {
        static PrintDocumentAdapter adapter;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter document, PrintAttributes attributes) {
            adapter = document;
            print_spy.attributes = attributes;
            return null;
        }
    }

    @Before
    public void connect() throws IOException {
        host = new SessionTelnetTest.host();
        host.echo = true;
        SessionTelnetTest.prefs(host.server.getLocalPort()).putBoolean("AUTOCONNECT", true).commit();
    }

    void start() {
        controller = SessionTelnetTest.auto_connect();
        session = controller.get();
        until(() -> session.online);
    }

    @After
    public void stop() throws IOException {
        controller.pause().stop().destroy();
        host.close();
    }

    void press(String label) {
        ViewGroup banner = session.findViewById(R.id.linlayoutButtons);
        for (int i = 0; i < banner.getChildCount(); i++)
            if (((Button) banner.getChildAt(i)).getText().toString().equals(label)) {
                banner.getChildAt(i).performClick();
                return;
            }
        fail("no key " + label);
    }

    /* the action bar builds the menu on the next frame */
    Menu menu() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(session).getOptionsMenu();
    }

    void pick(String title) {
        Menu menu = menu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        fail("no menu entry " + title);
    }

    /* a touch on the terminal cell (col, row), mapped back through DotView's zoom and offsets */
    void touch(int action, int col, int row) {
        DotView t = session.terminal;
        float extra = Math.max(0, (int) (t.getWidth() - session.vt.bmp_width / t.zoom_factor));
        float x = ((col - 0.5f) * session.vt.charWidth - t.x_offset) / t.zoom_factor + extra / 2;
        float y = ((row - 0.5f) * session.vt.charHeight - t.y_offset) / t.zoom_factor + t.extra_y;
        long now = SystemClock.uptimeMillis();
        t.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    boolean marked(int col, int row) {
        return (session.vram.read_line(row)[col] & 0x8000) != 0;
    }

    @Test
    public void banner_keys_send_their_definitions_and_ctrl_makes_a_control_character() throws IOException {
        start();
        press("F5");
        press("\u2190");
        press("\u2191");
        press("pf1");
        press("ctrl");
        assertTrue(session.vt.getdisp25(true).endsWith("ctrl"));
        type(session, "c");
        until(() -> host.got().endsWith("\u0003"));
        assertFalse(session.ctrl_mode);
        // a hardware Ctrl chord ends with its key
        session.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1, 0, KeyEvent.META_CTRL_ON));
        type(session, "a");
        until(() -> host.got().endsWith("\u00031a"));
        assertEquals("\033[15~\033[D\033[A\033OP\u00031a", host.got());

        // a soft key label on the screen is tapped
        host.send("\033[H\033[2J  F7=Back");
        until(() -> screen(session).startsWith("  F7=Back"));
        session.terminal.draw(new Canvas(Bitmap.createBitmap(session.terminal.getWidth(),
                session.terminal.getHeight(), Bitmap.Config.ARGB_8888)));
        touch(MotionEvent.ACTION_DOWN, 4, 1);
        touch(MotionEvent.ACTION_UP, 4, 1);
        until(() -> host.got().endsWith("\u00031a\033[18~"));

        // host text while scrolled back is written to the live screen
        press("scroll");
        touch(MotionEvent.ACTION_DOWN, 10, 5);
        touch(MotionEvent.ACTION_MOVE, 10, 8);
        touch(MotionEvent.ACTION_MOVE, 10, 11);
        touch(MotionEvent.ACTION_UP, 10, 11);
        assertEquals(2, session.vram.scroll_index_pp);
        host.send("\033[24;1HNEWTEXT");
        until(() -> screen(session).contains("NEWTEXT"));
        press("scroll");
        assertTrue(screen(session).split("\n")[23].startsWith("NEWTEXT"));
    }

    @Test
    public void fixed_font_lock_keyboard_print_orientation_and_banner_speed_follow_the_settings() {
        SessionTelnetTest.prefs(host.server.getLocalPort()).putBoolean("FIXEDFONT", true).putInt("FONTSIZER", 12)
                .putBoolean("LOCKSCREEN", true).putBoolean("RAW", false).putBoolean("PRINTLANDSCAPE", true)
                .putString("KEYBANNERSPEED", "High").commit();
        start();
        assertEquals(1.2f, session.terminal.zoom_factor, 0.001f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, session.getRequestedOrientation());
        EditorInfo info = new EditorInfo();
        session.terminal.onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, info.inputType);
        pick("Print screen");
        assertEquals(PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE, print_spy.attributes.getMediaSize());

        int high = fling();
        myconfig.param_banner_speed = "Normal";
        assertTrue(high > fling() * 3 / 2);
    }

    /* how far a fling of 1000 px/s moves the top key banner */
    int fling() {
        HorizontalScrollView banner = session.findViewById(R.id.roottop);
        banner.scrollTo(0, 0);
        banner.fling(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        banner.computeScroll();
        return banner.getScrollX();
    }

    @Test
    public void menu_shows_the_x_entries_and_runs_font_size_and_print() {
        start();
        myconfig.change_menu(4, false);
        session.invalidateOptionsMenu();
        Menu menu = menu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++)
            titles.append(menu.getItem(i).getTitle()).append(',');
        assertEquals("ABC,Keys,Zoom,Select,Disconnect,Barcode scanner,Voice input,Quick guide,Full screen,"
                + "Font size,Print screen,", titles.toString());

        pick("Keys");
        assertEquals(View.GONE, session.findViewById(R.id.roottop).getVisibility());

        pick("Font size");
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        assertTrue(myconfig.param_fixedfont);
        assertEquals(0.5f, session.terminal.zoom_factor, 0.001f);

        pick("Print screen");
        assertSame(session.vram, ((MyPrintDocumentAdapter) print_spy.adapter).vram);
    }

    @Test
    public void select_marks_across_rows_copies_and_pastes() throws IOException {
        start();
        host.send("hello world\r\nsecond line");
        until(() -> screen(session).startsWith("hello world"));
        // a shown terminal has been drawn once, which fits its zoom and margins
        session.terminal.draw(new Canvas(Bitmap.createBitmap(session.terminal.getWidth(),
                session.terminal.getHeight(), Bitmap.Config.ARGB_8888)));
        pick("Select");
        assertTrue(session.mouse_active);
        touch(MotionEvent.ACTION_DOWN, 7, 1);
        touch(MotionEvent.ACTION_MOVE, 3, 2);
        touch(MotionEvent.ACTION_UP, 3, 2);
        assertFalse(marked(6, 1));
        assertTrue(marked(7, 1) && marked(80, 1) && marked(1, 2) && marked(3, 2));
        assertFalse(marked(4, 2) || marked(1, 3));

        pick("Copy");
        ClipboardManager clipboard = (ClipboardManager) session.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("world\nsec", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(session.mouse_active || marked(7, 1));

        pick("Paste");
        until(() -> host.got().endsWith("world\rsec"));
    }

    @Test
    public void aidc_reads_reach_the_host_with_enter_or_tab() {
        start();
        myconfig.param_barcode_enter = true;
        MySessionActivity.bcr.deliver("12345");
        until(() -> host.got().endsWith("12345\r"));
        myconfig.param_barcode_enter = false;
        myconfig.param_barcode_tab = true;
        MySessionActivity.bcr.deliver("678");
        until(() -> host.got().endsWith("12345\r678\t"));
    }
}
