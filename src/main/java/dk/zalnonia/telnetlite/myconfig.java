/*
 * Holds the app's settings as static fields shared by the whole process and moves them to and from
 * the default SharedPreferences. load_registry fills the fields, the host table and the
 * key-sequence table; save_registry writes them back, so edits made to the fields in between last
 * only in memory until it runs. The button and menu lists use a null-terminated layout in which an
 * "x" prefix marks a visible item, and the get_, change_ and reset_ helpers keep that layout.
 * Trial-day counting, a licence-key checksum and two dialogs that lock or unlock the configuration
 * with a typed key work on the same fields.
 */
package dk.zalnonia.telnetlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Date;

/**
 * Only static members, so every screen reads and writes one shared copy of the configuration.
 */
public class myconfig {

    /**
     * Bounds every host loop as well as the size of hostary, and so sets which NAME0..NAME59-style
     * preference keys load_registry and save_registry touch.
     */
    public static final int MAX_HOSTS = 60;
    /**
     * Slots stay null until load_registry creates them; load_iplist, delete_all and save_registry
     * dereference every slot without a null check, so load_registry must run before them.
     */
    public static host_list[] hostary = new host_list[MAX_HOSTS];
    public static host_list tmphostary;

    /**
     * Persisted as "lockedstring" and "islocked"; run_lock sets both, and run_unlock clears them
     * when the typed key matches.
     */
    public static String locked_string = "";
    public static boolean is_locked = false;
    public static boolean manuel_lock_password;
    public static boolean scrollscreen;
    public static boolean lockscreen;

    public static int param_my_session = 0;

    /**
     * Colours are ARGB ints and every default here has alpha 0xFF, fully opaque; load_registry
     * passes these initial values as its fallbacks, so they only take effect when no stored colour
     * exists.
     */
    public static int param_color_bg = 0xFF80FFFF;
    public static int param_color_border = 0xFF474747;
    public static int param_color_fg = 0xFF000000;
    public static int param_color_bold = 0xFFFF0000;
    public static int param_color_cursor = 0xFFC0C0C0;
    public static int param_color_button = 0xFFCCCCCC;
    public static int param_color_select = 0xFF808080;
    public static int param_fixed_font_size = 15;

    public static boolean param_fixedfont = false;
    public static int param_font_size = 1;

    public static boolean param_raw_input = true;
    public static boolean param_zxing;
    public static boolean param_socketmobile;

    public static boolean param_confirmexit;
    public static boolean param_backgroundrun;
    public static boolean param_fullscreen = true;
    public static boolean started_own_screen;
    public static boolean param_wifilock;
    public static boolean param_autoconnect = true;
    public static boolean param_key2 = true;
    public static boolean ignore_resume_flag;
    public static boolean param_screenon = true;
    public static boolean print_landscape;
    public static boolean param_application_mode;
    public static boolean param_show_ip;
    public static boolean param_barcode_enter;
    public static boolean param_barcode_tab;
    public static boolean is_tablet;
    public static boolean is_tablet_big;
    public static boolean is_lite2 = true;
    public static boolean is_google_store = true;
    public static boolean param_portrait_keys;
    public static boolean param_bell = true;
    public static boolean param_autokeyboard = true;
    public static boolean param_mdm = true;
    public static boolean param_pzoom;

    public static Bitmap realbmp = null;
    public static boolean using_big_font = true;
    public static int husk_height = 222;

    public static String param_scroll_speed;
    public static String param_search_click;
    public static String param_camera_click;
    public static String param_track_click;
    public static String param_sound_up;
    public static String param_sound_down;
    public static String param_banner_speed = "Normal";

    public static String myhusk_password;

    public static boolean has_camera = true;

    /**
     * Read by check_license, which needs both the name and the key to be at least two characters
     * long.
     */
    public static String param_licensename = "";
    public static String param_licensekey = "";
    /**
     * Holds either text starting with "ESC", meaning no trial start has been recorded, or the
     * trial start time in epoch seconds as decimal text; get_eval_days switches on which form is
     * present.
     */
    public static String param_unregister = "ESC";
    public static boolean negotiate_display = true;

    public static boolean fxx_offset = true;

    public static BroadcastReceiver restriction_modtager;

    /**
     * Filled by get_eval_days, which clamps it to 1..30.
     */
    static int days_used = 0;
    /**
     * -1 when no licence has matched, -2 once get_eval_days reaches day 30, and first key
     * character minus '0' after check_license succeeds; get_eval_days returns "" whenever it is 0
     * or more.
     */
    static int lictype = -1;

    public static Fragment fragment;

    public static android.app.Fragment nativeFragment;

    /**
     * Working copies of the three default lists below, kept in the same layout: visible items
     * carry an "x" prefix, and a null closes the list.
     */
    public static String[] knap_a;
    public static String[] knap_b;
    public static String[] menu_a;
    /**
     * Forty-one entries and a closing null, so length is 42; load_registry and save_registry
     * depend on the null to stop reading.
     */
    public static String[] default_knaps = { "xctrl", "xscroll", "xenter", "x\u2190", "x\u2191", "x\u2193", "x\u2192", "xesc", "xtab", "xins", "xdel", "xpgup", "xpgdn", "xF1", "xF2", "xF3", "xF4", "xF5", "xF6", "xF7", "xF8", "xF9", "xF10", "xF11", "xF12", "xF13", "xF14", "xF15", "xF16", "xF17", "xF18", "xF19", "xF20", "xpf1", "xpf2", "xpf3", "xpf4", "xhome", "xend", "xdelete", "xscan", null };
    public static String[] default_knaps_b = { "xF1", "xF2", "xF3", "xF4", "xF5", "xF6", "xF7", "xF8", "xF9", "xF10", "xF11", "xF12", "xF13",
            "xF14", "xF15", "xF16", "xF17", "xF18", "xF19", "xF20", "xctrl", "xscroll", "xenter", "x\u2190",
            "x\u2191", "x\u2193", "x\u2192", "xesc", "xtab", "xins", "xdel", "xpgup", "xpgdn", "xpf1",
            "xpf2", "xpf3", "xpf4", "xhome", "xend", "xdelete", "xscan", null
    };
    public static String[] default_menu = { "xABC", "xKeys", "xZoom", "xSelect", "xPaste", "xDisconnect", "xBarcode scanner", "xVoice input", "xQuick guide", "xFull screen", "xFont size", "xPrint screen", null };

    /**
     * Only the indices named by tnvt key codes are filled by load_registry; every other slot stays
     * null.
     */
    public static String[] key_array = new String[100];
    public static final String PREFS_NAME = "Mtelnet";
    public static boolean configure_flag = true;

    /**
     * Each value comes from the stored preference, with the hard-coded default used when the key
     * is absent, so a first run gets the defaults listed here.
     */
    public static void load_registry(Context context, boolean flag) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int i;

        // Sized to the defaults so the trailing null slot exists; the second loop stops at the
        // defaults' null, so for 41 entries it reads knap_a_0..knap_a_40 and knap_a[41] stays
        // null.
        knap_a = new String[default_knaps.length];
        for (i = 0; i < default_knaps.length; i++)
            knap_a[i] = null;
        for (i = 0; default_knaps[i] != null; i++)
            knap_a[i] = new String(settings.getString("knap_a_" + i, default_knaps[i]));

        knap_b = new String[default_knaps_b.length];
        for (i = 0; i < default_knaps_b.length; i++)
            knap_b[i] = null;
        for (i = 0; default_knaps_b[i] != null; i++)
            knap_b[i] = new String(settings.getString("knap_b_" + i, default_knaps_b[i]));

        menu_a = new String[default_menu.length];
        for (i = 0; i < default_menu.length; i++)
            menu_a[i] = null;
        for (i = 0; default_menu[i] != null; i++)
            menu_a[i] = settings.getString("menu_a_" + i, default_menu[i]);

        // A fresh host_list is built for every slot on each load, replacing any objects that were
        // edited earlier.
        for (i = 0; i < MAX_HOSTS; i++) {
            hostary[i] = new host_list();
            hostary[i].name = settings.getString("NAME" + i, "");
            hostary[i].ip = settings.getString("IP" + i, "");
            // An empty stored port is also forced to "23", so port is never empty after loading.
            hostary[i].port = settings.getString("PORT" + i, "23");
            if (hostary[i].port.length() == 0)
                hostary[i].port = "23";
            hostary[i].param_local_echo = settings.getBoolean("ECHO" + i, false);
            hostary[i].cr_to_crlf = settings.getBoolean("CRLF" + i, false);
            hostary[i].param_8bit = settings.getBoolean("BIT8" + i, false);
            hostary[i].enable_auto_login = settings.getBoolean("AUTO" + i, false);
            hostary[i].user = settings.getString("USER" + i, "");
            hostary[i].password = settings.getString("PASSWORD" + i, "");
            hostary[i].s_user = settings.getString("S_USER" + i, "ogin");
            hostary[i].s_password = settings.getString("S_PASSWORD" + i, "ssword");
            hostary[i].termtype = settings.getString("TERM_TYPE" + i, "vt220");
            hostary[i].enq_text = settings.getString("ENQ" + i, "mocha");
            hostary[i].use_ssh = settings.getBoolean("SSH" + i, false);
            hostary[i].keepalive = settings.getBoolean("ALIVE" + i, false);
        }

        // The defaults are plain text with a literal backslash and octal digits, not the control
        // bytes themselves. key_array slots are addressed by tnvt's key codes, KEY_F1 (22) to KEY_END
        // (65), within its 100 entries.
        key_array[tnvt.KEY_DELETE] = settings.getString("key_DELETE", "\\033[3~");
        key_array[tnvt.KEY_UP] = settings.getString("key_UP", "\\033[A");
        key_array[tnvt.KEY_DOWN] = settings.getString("key_DOWN", "\\033[B");
        key_array[tnvt.KEY_RIGHT] = settings.getString("key_RIGHT", "\\033[C");
        key_array[tnvt.KEY_LEFT] = settings.getString("key_LEFT", "\\033[D");

        key_array[tnvt.KEY_PF1] = settings.getString("key_pf1", "\\033OP");
        key_array[tnvt.KEY_PF2] = settings.getString("key_pf2", "\\033OQ");
        key_array[tnvt.KEY_PF3] = settings.getString("key_pf3", "\\033OR");
        key_array[tnvt.KEY_PF4] = settings.getString("key_pf4", "\\033OS");

        key_array[tnvt.KEY_F1] = settings.getString("key_f1", "\\033[11~");
        key_array[tnvt.KEY_F2] = settings.getString("key_f2", "\\033[12~");
        key_array[tnvt.KEY_F3] = settings.getString("key_f3", "\\033[13~");
        key_array[tnvt.KEY_F4] = settings.getString("key_f4", "\\033[14~");
        key_array[tnvt.KEY_F5] = settings.getString("key_f5", "\\033[15~");
        key_array[tnvt.KEY_F6] = settings.getString("key_f6", "\\033[17~");
        key_array[tnvt.KEY_F7] = settings.getString("key_f7", "\\033[18~");
        key_array[tnvt.KEY_F8] = settings.getString("key_f8", "\\033[19~");
        key_array[tnvt.KEY_F9] = settings.getString("key_f9", "\\033[20~");
        key_array[tnvt.KEY_F10] = settings.getString("key_f10", "\\033[21~");
        key_array[tnvt.KEY_F11] = settings.getString("key_f11", "\\033[23~");
        key_array[tnvt.KEY_F12] = settings.getString("key_f12", "\\033[24~");
        key_array[tnvt.KEY_F13] = settings.getString("key_f13", "\\033[25~");
        key_array[tnvt.KEY_F14] = settings.getString("key_f14", "\\033[26~");
        key_array[tnvt.KEY_F15] = settings.getString("key_f15", "\\033[28~");
        key_array[tnvt.KEY_F16] = settings.getString("key_f16", "\\033[29~");
        key_array[tnvt.KEY_F17] = settings.getString("key_f17", "\\033[31~");
        key_array[tnvt.KEY_F18] = settings.getString("key_f18", "\\033[32~");
        key_array[tnvt.KEY_F19] = settings.getString("key_f19", "\\033[33~");
        key_array[tnvt.KEY_F20] = settings.getString("key_f20", "\\033[34~");

        key_array[tnvt.KEY_HOME] = settings.getString("key_HOME", "\\033[1~");
        key_array[tnvt.KEY_END] = settings.getString("key_END", "\\033[4~");
        key_array[tnvt.KEY_PGUP] = settings.getString("key_PGUP", "\\033[5~");
        key_array[tnvt.KEY_PGDN] = settings.getString("key_PGDN", "\\033[6~");
        key_array[tnvt.KEY_INSERT] = settings.getString("key_INSERT", "\\033[2~");
        key_array[tnvt.KEY_TAB] = settings.getString("key_TAB", "\\011");
        key_array[tnvt.KEY_ESC] = settings.getString("key_ESC", "\\033");
        key_array[tnvt.KEY_DEL] = settings.getString("key_DEL", "\\177");

        // Some fallbacks here differ from the field initialisers: param_autoconnect, param_key2
        // and param_fullscreen start true but load as false when no key is stored.
        param_zxing = settings.getBoolean("paramZXING", false);
        param_mdm = settings.getBoolean("MDM", true);
        param_scroll_speed = settings.getString("SCROLLSPEED", "Normal");
        param_banner_speed = settings.getString("KEYBANNERSPEED", "Normal");
        param_confirmexit = settings.getBoolean("CONFIRMEXIT", true);
        param_autoconnect = settings.getBoolean("AUTOCONNECT", false);
        param_autokeyboard = settings.getBoolean("AUTOKEYBOARD", true);
        param_key2 = settings.getBoolean("KEY2", false);
        param_raw_input = settings.getBoolean("RAW", true);
        param_fixed_font_size = settings.getInt("FONTSIZER", 15);
        param_my_session = settings.getInt("SESSION", 0);
        param_color_bg = settings.getInt("COLOR_BG", param_color_bg);
        param_color_border = settings.getInt("COLOR_BORDER", param_color_border);
        param_socketmobile = settings.getBoolean("paramSOCKET", false);
        print_landscape = settings.getBoolean("PRINTLANDSCAPE", false);
        param_color_fg = settings.getInt("COLOR_FG", param_color_fg);
        param_color_bold = settings.getInt("COLOR_BOLD", param_color_bold);
        param_color_select = settings.getInt("COLOR_SELECT", param_color_select);
        param_color_cursor = settings.getInt("COLOR_CURSOR", param_color_cursor);
        param_color_button = settings.getInt("COLOR_BUTTON", param_color_button);
        param_licensename = settings.getString("COMPANY", "");
        param_licensekey = settings.getString("COMPANYKEY", "");
        // The "ESC2" fallback starts with "ESC", so get_eval_days treats a fresh install as having
        // no recorded trial start.
        param_unregister = settings.getString("ESC2011", "ESC2");
        param_wifilock = settings.getBoolean("WIFIACTIVE", true);
        param_fixedfont = settings.getBoolean("FIXEDFONT", false);
        param_screenon = settings.getBoolean("SCREENON", true);
        lockscreen = settings.getBoolean("LOCKSCREEN", false);
        scrollscreen = settings.getBoolean("SCROLLLOCK", false);
        is_locked = settings.getBoolean("islocked", false);
        locked_string = settings.getString("lockedstring", "");
        param_bell = settings.getBoolean("BELL", true);
        param_application_mode = settings.getBoolean("APPLICATIONMODE", true);
        param_show_ip = settings.getBoolean("SHOWIP", false);
        param_barcode_enter = settings.getBoolean("BARCODEENTER", false);
        param_barcode_tab = settings.getBoolean("BARCODETAB", false);
        param_portrait_keys = settings.getBoolean("PORTRAITKEYS", false);
        param_pzoom = settings.getBoolean("PZOOM", false);
        param_backgroundrun = settings.getBoolean("BACKGROUNDRUN", true);
        param_fullscreen = settings.getBoolean("FULL", false);
        negotiate_display = settings.getBoolean("NEGO_TELNET", false);
    }

    /**
     * Counts the slots with a non-empty ip and then copies the ips of the first that many slots,
     * so it relies on used hosts sitting at the front, which save_registry's compaction and
     * load_registry's reload give.
     */
    public static String[] load_iplist() {
        int i;
        int summa = 0;
        for (i = 0; i < MAX_HOSTS; i++) {
            if ((hostary[i].ip != null) && (hostary[i].ip.length() > 0))
                summa++;
        }
        String[] res = new String[summa];
        for (i = 0; i < summa; i++) {
            res[i] = hostary[i].ip;
        }
        return res;
    }

    /**
     * Blanks only name and ip; the other fields stay in memory, but save_registry skips slots
     * whose ip is empty, so those hosts disappear from storage on the next save.
     */
    public static void delete_all() {

        for (int i = 0; i < MAX_HOSTS; i++) {
            hostary[i].name = "";
            hostary[i].ip = "";
        }

    }

    /**
     * Builds the host picker list; unlike load_iplist it tolerates a null table or null slots and
     * never returns an empty array.
     */
    public static String[] load_iplist_advanced() {
        int i;

        if (myconfig.hostary == null) {
            myconfig.hostary = new host_list[MAX_HOSTS];
            for (int j = 0; j < MAX_HOSTS; j++) {
                myconfig.hostary[j] = new host_list();
            }
        }

        // count the hosts in use to size the array
        int summa = 0;
        for (i = 0; i < MAX_HOSTS; i++) {
            if (myconfig.hostary[i] != null) {
                if ((myconfig.hostary[i].ip != null) && (myconfig.hostary[i].ip.length() > 0))
                    summa++;
            }
        }
        // With no host configured, slot 0's ip is set to "New..." so the picker always shows one
        // entry.
        if (summa == 0) {
            if (myconfig.hostary[0] == null)
                myconfig.hostary[0] = new host_list();
            myconfig.hostary[0].ip = "New...";
            summa = 1;
        }

        // Any copied slot that is null or has an empty ip shows "New..." in place of a blank
        // entry.
        String[] res = new String[summa];
        for (i = 0; i < summa; i++) {
            if ((hostary[i] != null) && (hostary[i].ip != null) && (hostary[i].ip.length() > 0)) {
                res[i] = myconfig.hostary[i].ip;
            }
            else {
                res[i] = "New...";
            }
        }

        return res;
    }

    /**
     * Non-null entries are contiguous from index 0 up to the closing null, so the count doubles as
     * a prefix length; with the defaults this returns 12 entries and drops the null.
     */
    public static String[] get_menu_a_list() {
        int i;
        int summa = 0;
        for (i = 0; i < default_menu.length; i++) {
            if (menu_a[i] != null)
                summa++;
        }
        String[] res = new String[summa];
        for (i = 0; i < summa; i++) {
            res[i] = menu_a[i];
        }
        return res;
    }

    /**
     * Hiding strips a leading "x" and showing adds one, and repeating either call changes nothing;
     * for example "xZoom" hidden becomes "Zoom" and shown again becomes "xZoom". i must point at a
     * non-null entry, so the closing null slot cannot be passed.
     */
    public static void change_menu(int i, boolean shown) {
        String tmp;
        tmp = menu_a[i];
        if (!shown) {
            if (tmp.startsWith("x"))
                tmp = tmp.substring(1, tmp.length());
            menu_a[i] = tmp;
        }
        else {
            if (!tmp.startsWith("x"))
                tmp = "x" + tmp;
            menu_a[i] = tmp;
        }
    }

    /**
     * Restores the default list, closing null included, and drops customisations in memory only;
     * save_registry is needed to make the reset persist.
     */
    public static void reset_menus() {
        menu_a = new String[default_menu.length];
        for (int i = 0; i < default_menu.length; i++)
            menu_a[i] = null;

        for (int i = 0; i < default_menu.length; i++)
            menu_a[i] = default_menu[i];
    }

    /**
     * Same prefix-count scheme as get_menu_a_list, applied to the first button row.
     */
    public static String[] get_knap_a_list() {
        int i;
        int summa = 0;
        for (i = 0; i < default_knaps.length; i++) {
            if (knap_a[i] != null)
                summa++;
        }
        String[] res = new String[summa];
        for (i = 0; i < summa; i++) {
            res[i] = knap_a[i];
        }
        return res;
    }

    /**
     * Same "x"-prefix toggle as change_menu, on knap_a.
     */
    public static void change_knap_a(int i, boolean shown) {
        String tmp;
        tmp = knap_a[i];
        if (!shown) {
            if (tmp.startsWith("x"))
                tmp = tmp.substring(1, tmp.length());
            knap_a[i] = tmp;
        }
        else {
            if (!tmp.startsWith("x"))
                tmp = "x" + tmp;
            knap_a[i] = tmp;
        }
    }

    /**
     * Same restore as reset_menus, on knap_a.
     */
    public static void reset_knaps_a() {
        knap_a = new String[default_knaps.length];
        for (int i = 0; i < default_knaps.length; i++)
            knap_a[i] = null;

        for (int i = 0; i < default_knaps.length; i++)
            knap_a[i] = default_knaps[i];
    }

    /**
     * Same prefix-count scheme, applied to knap_b.
     */
    public static String[] get_knap_b_list() {
        int i;
        int summa = 0;
        for (i = 0; i < default_knaps_b.length; i++) {
            if (knap_b[i] != null)
                summa++;
        }
        String[] res = new String[summa];
        for (i = 0; i < summa; i++) {
            res[i] = knap_b[i];
        }
        return res;
    }

    /**
     * Same "x"-prefix toggle as change_menu, on knap_b.
     */
    public static void change_knap_b(int i, boolean shown) {
        String tmp;
        tmp = knap_b[i];
        if (!shown) {
            if (tmp.startsWith("x"))
                tmp = tmp.substring(1, tmp.length());
            knap_b[i] = tmp;
        }
        else {
            if (!tmp.startsWith("x"))
                tmp = "x" + tmp;
            knap_b[i] = tmp;
        }
    }

    /**
     * Same restore as reset_menus, on knap_b.
     */
    public static void reset_knaps_b() {
        knap_b = new String[default_knaps_b.length];
        for (int i = 0; i < default_knaps_b.length; i++)
            knap_b[i] = null;

        for (int i = 0; i < default_knaps_b.length; i++)
            knap_b[i] = default_knaps_b[i];
    }

    /**
     * One saved connection; each field maps to a preference key suffixed with the slot number, for
     * example ip to "IP3" for slot 3, and load_registry sets every field.
     */
    static class host_list {
        public String name;
        public String ip;
        public String port;
        public String user;
        public String password;
        public String s_user;
        public String s_password;
        public String termtype;
        public String enq_text;
        public boolean use_ssh;
        public boolean keepalive;
        public boolean enable_auto_login;
        public boolean param_local_echo;
        public boolean cr_to_crlf;
        public boolean param_8bit;

    }

    /**
     * Writes every field back into the same keys load_registry reads, so the two methods must stay
     * in step when a setting is added or renamed.
     */
    public static void save_registry(Context context) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        editor = settings.edit();

        int i;
        int j;

        // The closing null slot is written too; putString with a null value removes that key, and
        // load_registry never reads that index anyway.
        for (i = 0; i < knap_a.length; i++)
            editor.putString("knap_a_" + i, knap_a[i]);

        for (i = 0; i < knap_b.length; i++)
            editor.putString("knap_b_" + i, knap_b[i]);

        for (i = 0; i < menu_a.length; i++)
            editor.putString("menu_a_" + i, menu_a[i]);

        // Every slot's main keys are reset first, so stored hosts above the new count do not
        // survive after hosts are deleted or compacted.
        for (i = 0; i < MAX_HOSTS; i++) {
            editor.putString("NAME" + i, "");
            editor.putString("IP" + i, "");
            editor.putString("PORT" + i, "23");
            editor.putString("DEVICE" + i, "");
            editor.putString("USER" + i, "");
            editor.putString("PASSWORD" + i, "");
            editor.putBoolean("SSH" + i, false);
            editor.putBoolean("SIZE" + i, true);
            editor.putBoolean("ALIVE" + i, false);
            editor.putInt("CODEPAGE" + i, 37);
            editor.putBoolean("AUTO" + i, false);
        }

        // Used hosts are written to consecutive indices j, so hosts in slots 0 and 5 are stored as
        // 0 and 1; this keeps the front-packed order that load_iplist depends on.
        j = 0;
        for (i = 0; i < MAX_HOSTS; i++) {
            if (hostary[i].ip.length() > 0) {
                editor.putString("NAME" + j, hostary[i].name);
                editor.putString("IP" + j, hostary[i].ip);
                editor.putString("PORT" + j, hostary[i].port);
                editor.putString("USER" + j, hostary[i].user);
                editor.putString("PASSWORD" + j, hostary[i].password);
                editor.putString("S_USER" + j, hostary[i].s_user);
                editor.putString("S_PASSWORD" + j, hostary[i].s_password);
                editor.putString("TERM_TYPE" + j, hostary[i].termtype);
                editor.putString("ENQ" + j, hostary[i].enq_text);
                editor.putBoolean("SSH" + j, hostary[i].use_ssh);
                editor.putBoolean("ALIVE" + j, hostary[i].keepalive);
                editor.putBoolean("AUTO" + j, hostary[i].enable_auto_login);
                editor.putBoolean("ECHO" + j, hostary[i].param_local_echo);
                editor.putBoolean("CRLF" + j, hostary[i].cr_to_crlf);
                editor.putBoolean("BIT8" + j, hostary[i].param_8bit);
                j++;
            }
        }

        editor.putInt("FONTSIZER", param_fixed_font_size);
        editor.putString("KEYBANNERSPEED", param_banner_speed);
        editor.putBoolean("paramZXING", param_zxing);

        editor.putString("COMPANY", param_licensename);
        editor.putString("COMPANYKEY", param_licensekey);
        editor.putInt("SESSION", param_my_session);
        editor.putInt("COLOR_BG", param_color_bg);
        editor.putInt("COLOR_BORDER", param_color_border);
        editor.putBoolean("PORTRAITKEYS", param_portrait_keys);
        editor.putBoolean("SCROLLLOCK", scrollscreen);
        editor.putBoolean("LOCKSCREEN", lockscreen);
        editor.putBoolean("MDM", param_mdm);

        editor.putBoolean("KEY2", param_key2);
        editor.putBoolean("RAW", param_raw_input);

        editor.putInt("COLOR_FG", param_color_fg);
        editor.putInt("COLOR_BOLD", param_color_bold);
        editor.putInt("COLOR_SELECT", param_color_select);
        editor.putInt("COLOR_CURSOR", param_color_cursor);
        editor.putInt("COLOR_BUTTON", param_color_button);

        editor.putString("ESC2011", param_unregister);
        editor.putBoolean("NEGO_TELNET", negotiate_display);
        editor.putBoolean("FULL", param_fullscreen);
        editor.putBoolean("AUTOKEYBOARD", param_autokeyboard);
        editor.putBoolean("AUTOCONNECT", param_autoconnect);
        editor.putBoolean("CONFIRMEXIT", param_confirmexit);
        editor.putBoolean("SCREENON", param_screenon);
        editor.putBoolean("BELL", param_bell);
        editor.putBoolean("APPLICATIONMODE", param_application_mode);
        editor.putBoolean("SHOWIP", param_show_ip);
        editor.putBoolean("BARCODEENTER", param_barcode_enter);
        editor.putBoolean("BARCODETAB", param_barcode_tab);
        editor.putBoolean("PRINTLANDSCAPE", print_landscape);
        editor.putBoolean("paramSOCKET", param_socketmobile);
        editor.putBoolean("LOCKSCREEN", lockscreen);
        editor.putBoolean("islocked", is_locked);

        editor.putString("SCROLLSPEED", param_scroll_speed);
        editor.putBoolean("CONFIRMEXIT", param_confirmexit);
        editor.putBoolean("WIFIACTIVE", param_wifilock);
        editor.putBoolean("SCREENON", param_screenon);
        editor.putBoolean("FIXEDFONT", param_fixedfont);
        editor.putBoolean("PZOOM", param_pzoom);
        editor.putBoolean("BACKGROUNDRUN", param_backgroundrun);

        editor.putString("key_DELETE", key_array[tnvt.KEY_DELETE]);
        editor.putString("key_UP", key_array[tnvt.KEY_UP]);
        editor.putString("key_DOWN", key_array[tnvt.KEY_DOWN]);
        editor.putString("key_RIGHT", key_array[tnvt.KEY_RIGHT]);
        editor.putString("key_LEFT", key_array[tnvt.KEY_LEFT]);

        editor.putString("key_pf1", key_array[tnvt.KEY_PF1]);
        editor.putString("key_pf2", key_array[tnvt.KEY_PF2]);
        editor.putString("key_pf3", key_array[tnvt.KEY_PF3]);
        editor.putString("key_pf4", key_array[tnvt.KEY_PF4]);

        editor.putString("key_f1", key_array[tnvt.KEY_F1]);
        editor.putString("key_f2", key_array[tnvt.KEY_F2]);
        editor.putString("key_f3", key_array[tnvt.KEY_F3]);
        editor.putString("key_f4", key_array[tnvt.KEY_F4]);
        editor.putString("key_f5", key_array[tnvt.KEY_F5]);
        editor.putString("key_f6", key_array[tnvt.KEY_F6]);
        editor.putString("key_f7", key_array[tnvt.KEY_F7]);
        editor.putString("key_f8", key_array[tnvt.KEY_F8]);
        editor.putString("key_f9", key_array[tnvt.KEY_F9]);
        editor.putString("key_f10", key_array[tnvt.KEY_F10]);
        editor.putString("key_f11", key_array[tnvt.KEY_F11]);
        editor.putString("key_f12", key_array[tnvt.KEY_F12]);
        editor.putString("key_f13", key_array[tnvt.KEY_F13]);
        editor.putString("key_f14", key_array[tnvt.KEY_F14]);
        editor.putString("key_f15", key_array[tnvt.KEY_F15]);
        editor.putString("key_f16", key_array[tnvt.KEY_F16]);
        editor.putString("key_f17", key_array[tnvt.KEY_F17]);
        editor.putString("key_f18", key_array[tnvt.KEY_F18]);
        editor.putString("key_f19", key_array[tnvt.KEY_F19]);
        editor.putString("key_f20", key_array[tnvt.KEY_F20]);

        editor.putString("key_HOME", key_array[tnvt.KEY_HOME]);
        editor.putString("key_END", key_array[tnvt.KEY_END]);
        editor.putString("key_PGUP", key_array[tnvt.KEY_PGUP]);
        editor.putString("key_PGDN", key_array[tnvt.KEY_PGDN]);
        editor.putString("key_INSERT", key_array[tnvt.KEY_INSERT]);
        editor.putString("key_TAB", key_array[tnvt.KEY_TAB]);
        editor.putString("key_ESC", key_array[tnvt.KEY_ESC]);
        editor.putString("key_DEL", key_array[tnvt.KEY_DEL]);
        // Skipped when null, since the lock dialogs and load_registry otherwise keep it as a
        // string.
        if (locked_string != null)
            editor.putString("lockedstring", locked_string);

        // commit writes synchronously, so the values are on disk when this method returns.
        editor.commit();
    }

    /**
     * Returns the trial banner text, or "" when there is no store build or a licence is active;
     * the first call records the start time, but only in memory until save_registry stores it
     * under "ESC2011".
     */
    public static String get_eval_days() {
        long thedate;
        if (!is_google_store)
            return "";

        if (lictype >= 0)
            return "";

        // Date.getTime is in milliseconds; dividing by 1000 gives seconds, matching the stored
        // start value.
        thedate = new Date().getTime();
        thedate /= 1000l;

        if (param_unregister.startsWith("ESC")) {
            days_used = 0;
            param_unregister = "" + thedate;
        }
        else {
            try {
                // Whole days since the start: if stored is 1000000 and now is 1172800, the
                // difference 172800 divided by 86400 gives day 2.
                long tmp_value3 = Long.parseLong(param_unregister);
                tmp_value3 = thedate - tmp_value3;
                tmp_value3 /= 86400L;
                days_used = (int) tmp_value3;
            }
            catch (Exception ee) {
                // Unparseable text counts as expired; 31 is then clamped to 30 below.
                days_used = 31;
            }
        }

        // A negative value, such as a clock set back, also clamps to 30, so the result is always
        // 1..30 and day 0 is shown as day 1.
        if (days_used < 0 || days_used > 29)
            days_used = 30;

        if (days_used == 0)
            days_used = 1;

        String my_string2 = "Day " + days_used + " of 30 day trial";

        // Marks the trial as expired; since -2 is still below 0, later calls keep returning the
        // banner text.
        if (days_used >= 30) {
            lictype = -2;
        }
        return my_string2;

    }

    /**
     * Validates the licence key against the licence name with a checksum; on success it sets
     * lictype from the key's first character and clears is_lite2.
     */
    public static boolean check_license() {

        int i, j;
        long val = 0;
        long val2 = 0;
        byte[] mytemp = new byte[1 + 254];
        byte[] mytemp2 = new byte[1 + 254];

        if (myconfig.param_licensename.length() < 2)
            return false;

        if (myconfig.param_licensekey.length() < 2)
            return false;

        // Copies the key's characters truncated to bytes into a 255-byte buffer; only mytemp2[0]
        // is used later.
        for (i = 0; i < myconfig.param_licensekey.length(); i++)
            mytemp2[i] = (byte) myconfig.param_licensekey.charAt(i);

        // Lower-cases ASCII A to Z by adding 32, so the checksum ignores letter case in the name.
        for (i = 0; i < myconfig.param_licensename.length(); i++) {
            mytemp[i] = (byte) myconfig.param_licensename.charAt(i);
            if (myconfig.param_licensename.charAt(i) >= 'A' && myconfig.param_licensename.charAt(i) <= 'Z')
                mytemp[i] += 32;
        }

        // Only bytes from 65 to 122 count, each plus 150; a name "ab" contributes
        // (97+150)+(98+150)=495, while spaces and digits add nothing.
        for (i = 0; i < myconfig.param_licensename.length(); i++) {
            j = mytemp[i];
            if (j < 65 || j > 122)
                continue;
            j += 150;
            val += (long) j;
        }

        // checksum of the lower-cased name, scaled by the key's first character
        val *= (long) (byte) mytemp2[0];

        // The product is multiplied by its own low byte and then cut to its low 16 bits, so val2
        // ranges from 0 to 65535.
        val2 = (long) (val & 0xFF);
        val *= val2;

        val2 = (long) (val & 0xFFFF);

        // A result under 100 is replaced by a fixed value, so the expected decimal suffix always
        // has at least three digits.
        if (val2 < 100)
            val2 = 2728;

        String temp_string;
        String temp_string2;
        // A valid key starts with its own first character followed by val2 in decimal; any
        // characters after that prefix are ignored.
        temp_string2 = myconfig.param_licensekey.charAt(0) + "";
        temp_string = temp_string2 + val2;

        if (myconfig.param_licensekey.startsWith(temp_string)) {
            // A digit as the first character gives lictype 0..9, which makes get_eval_days return
            // "".
            lictype = mytemp2[0] - '0';
            is_lite2 = false;
            return true;
        }
        lictype = -1;
        return false;
    }

    /**
     * One entry point for a lock toggle: it opens the unlock prompt when locked and the lock
     * prompt otherwise.
     */
    public static void run_lock_unlock(final FragmentActivity activity, final boolean is_phone_final) {
        if (is_locked)
            run_unlock(activity, is_phone_final);
        else
            run_lock(activity);
    }

    /**
     * Prompts for a key and locks the configuration with it; Cancel leaves all state unchanged.
     */
    public static void run_lock(final Activity activity) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle("Lock with key");
        alert.setMessage("Lock the configuration, useful for a system administrator");

        // Set an EditText view to get user input
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String my_value = input.getText().toString();

                // Any text is accepted, even an empty string, and unlocking later needs the exact
                // same text.
                locked_string = my_value;
                is_locked = true;
                // Saving at once keeps the lock in force after a restart.
                save_registry(activity);
                // The soft keyboard opened for the EditText is hidden on both buttons so it does
                // not stay up after the dialog closes.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        alert.show();
    }

    /**
     * Prompts for the key; is_phone_final makes every outcome also call onBackPressed on the
     * activity.
     */
    public static void run_unlock(final FragmentActivity activity, final boolean is_phone_final) {

        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle("Unlock with key");
        alert.setMessage("The configuration is locked.");

        // Set an EditText view to get user input
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String my_value = input.getText().toString();

                // contentEquals is an exact, case-sensitive match of the typed text with the
                // stored key.
                if (locked_string != null && (locked_string.contentEquals(my_value))) {
                    is_locked = false;
                    // Sets manuel_lock_password, then clears the key and saves at once so the
                    // unlocked state survives a restart.
                    manuel_lock_password = true;
                    locked_string = "";
                    save_registry(activity);
                    if (is_phone_final) {
                        activity.onBackPressed();
                    }
                    return;
                }
                else   {
                    // A wrong key leaves is_locked unchanged and does not reopen the prompt; the
                    // user has to start the unlock again.
                    AlertDialog.Builder error_alert = new AlertDialog.Builder(activity);

                    error_alert.setTitle("Error");
                    error_alert.setMessage("Wrong key");
                    error_alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) {
                        if (is_phone_final) {
                            activity.onBackPressed();
                        }
                    } });

                    error_alert.show();
                }
            }
        });

        // Cancel changes no state; it only leaves the screen on phones.
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (is_phone_final) {
                    activity.onBackPressed();
                }
            }
        });
        alert.show();

    }
}
