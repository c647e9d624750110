/*
 * Drives MainActivity through Robolectric the way a user would: it picks entries in the connect
 * list, taps preferences on the settings screen and answers the dialogs that follow, then checks
 * the myconfig statics and what the screens show. Each static helper acts on a view and then idles
 * the main looper, so that posted work and new dialogs exist before the next step. Tests with the
 * "large" qualifier get the two-pane layout, where settings open as a fragment in the detail
 * container. The other tests run as a phone, where the list starts phoneActivity and the test
 * builds it from the captured intent.
 */
package dk.zalnonia.telnetlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.RestrictionsManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    @Before
    public void device() {
        // The myconfig fields are static, so the ones these tests depend on are set here before
        // each test instead of being carried over from an earlier one.
        myconfig.fragment = null;
        myconfig.nativeFragment = null;
        myconfig.is_lite2 = true;
        // An empty Bundle gives the app no application restrictions to read.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(RestrictionsManager.class))
                .setApplicationRestrictions(new Bundle());
    }

    /**
     * Each round runs the main looper first and then checks the condition, sleeping 20 ms between
     * rounds so background threads can post results. After 10 seconds it returns without failing,
     * which leaves the caller's assertion to report the timeout.
     */
    static void idle_until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end)
                return;
            Thread.sleep(20);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of MainActivity's list as a finger would. */
    static void pick(MainActivity activity, String entry) {
        ListView list = ((ConnectListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.connect_list)).getListView();
        // Every item whose text matches is clicked, so a label listed twice would be clicked
        // twice.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().equals(entry))
                shadowOf(list).performItemClick(i);
        // The final idle lets the click's posted work run and any dialog it opens appear.
        idle();
    }

    static Settingsfragment open_settings(MainActivity activity) {
        pick(activity, "Settings");
        // On a large screen the Settings entry puts a Settingsfragment in the detail container.
        // When nothing is placed there, as while locked, this returns null.
        return (Settingsfragment) activity.getFragmentManager().findFragmentById(R.id.connect_detail_container);
    }

    static void tap(Settingsfragment settings, String key) {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        // Preferences are matched by identity with findPreference, so the key must name a
        // preference that is shown in the list.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == settings.findPreference(key))
                shadowOf(list).performItemClick(i);
        idle();
    }

    /** Types into the latest dialog's text field (or the field id inside its view) and presses Ok. */
    static void answer(int id, String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View view = shadowOf(dialog).getView();
        ((EditText) (id == 0 ? view : view.findViewById(id))).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static MainActivity start() {
        // setup runs the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    @Config(qualifiers = "large")
    public void settings_bell_off_and_scroll_speed_high_reach_the_statics_and_stay_saved() {
        MainActivity activity = start();
        Settingsfragment settings = open_settings(activity);
        assertTrue(myconfig.param_bell);

        tap(settings, "BELL");
        assertFalse(myconfig.param_bell);
        tap(settings, "SCROLLSPEED");
        // Item 2 is the third choice in the scroll speed list, which the next assertion expects to
        // be High.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals("High", myconfig.param_scroll_speed);

        // Saving and then reloading shows that the values reached storage and not only the
        // statics.
        myconfig.save_registry(activity);
        myconfig.load_registry(activity, true);
        assertFalse(myconfig.param_bell);
        assertEquals("High", myconfig.param_scroll_speed);
    }

    @Test
    @Config(qualifiers = "large")
    public void settings_keep_int_types_and_what_only_the_statics_hold() {
        MainActivity activity = start();
        Settingsfragment settings = open_settings(activity);
        myconfig.param_unregister = "1000";    // a trial start get_eval_days keeps in memory

        tap(settings, "COLOR_SELECT");
        answer(0, "102030");
        // Six hex digits come back with an opaque alpha byte added: "102030" is stored as
        // 0xFF102030.
        assertEquals(0xFF102030, myconfig.param_color_select);
        tap(settings, "FONTSIZER");
        // A non-numeric size is answered here, and the static is expected to hold 15 afterwards.
        answer(0, "ten");
        assertEquals(15, myconfig.param_fixed_font_size);
        tap(settings, "keys");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        answer(0, "\\033[99~");
        // Choosing item 0 of the key list and answering its dialog is expected to set
        // key_array[22].
        assertEquals("\\033[99~", myconfig.key_array[22]);
        tap(settings, "menu_a");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals("ABC", myconfig.menu_a[0]);
        tap(settings, "SHOWIP");
        // After SHOWIP is tapped, the trial value set above must still be there.
        assertEquals("1000", myconfig.param_unregister);

        // the next start reads every key with the type it expects
        myconfig.load_registry(activity, true);
        assertEquals(0xFF102030, myconfig.param_color_select);
        assertEquals("\\033[99~", myconfig.key_array[22]);
        assertEquals("ABC", myconfig.menu_a[0]);
        assertTrue(myconfig.param_show_ip);
        assertEquals("1000", myconfig.param_unregister);
    }

    @Test
    public void network_status_shows_the_wifi_addresses_and_pings_on_a_phone() throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0201A8C0;
        dhcp.netmask = 0x00FFFFFF;
        dhcp.gateway = 0x0101A8C0;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        MainActivity activity = start();
        pick(activity, "Network status");
        // Without the large qualifier the list starts a separate activity, which is built here
        // from the intent that MainActivity tried to start.
        phoneActivity phone = Robolectric.buildActivity(phoneActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();

        assertEquals("Wi-Fi IP: 192.168.1.2", ((TextView) phone.findViewById(R.id.wifiip)).getText().toString());
        assertEquals("Netmask: 255.255.255.0", ((TextView) phone.findViewById(R.id.wifimask)).getText().toString());
        assertEquals("Gateway: 192.168.1.1", ((TextView) phone.findViewById(R.id.wifigateway)).getText().toString());
        final TextView pingres = (TextView) phone.findViewById(R.id.pingres);
        phone.findViewById(R.id.bping).performClick();
        // While the host field is empty, the button only shows this prompt.
        assertEquals("Type a host name or IP address to ping", pingres.getText().toString());

        ((EditText) phone.findViewById(R.id.pingip)).setText("127.0.0.1");
        phone.findViewById(R.id.bping).performClick();
        // The ping runs off the main thread and shows a text ending in "..." until it finishes, so
        // the looper is polled until that text changes.
        idle_until(() -> !pingres.getText().toString().endsWith("..."));
        assertEquals("127.0.0.1 is reachable", pingres.getText().toString());
    }

    @Test
    @Config(qualifiers = "large")
    public void help_shows_the_quick_guide() {
        pick(start(), "Help");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The help dialog's WebView is expected to have loaded the quick guide from the app's
        // assets.
        assertEquals("file:///android_asset/helpquick.htm",
                shadowOf((WebView) dialog.findViewById(R.id.myweb)).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "large")
    public void about_keeps_the_five_minute_text_after_a_wrong_license_key() {
        MainActivity activity = start();
        tap(open_settings(activity), "COMPANY");
        View license = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) license.findViewById(R.id.company)).setText("Some Company");
        answer(R.id.key, "X1");    // too short for the checksum, which has at least 3 digits
        assertEquals("Some Company", myconfig.param_licensename);
        assertEquals("X1", myconfig.param_licensekey);

        pick(activity, "About");
        assertEquals("The lite version has a 5 minutes session limitation.",
                ((TextView) activity.findViewById(R.id.licinfo1)).getText().toString());
    }

    @Test
    @Config(qualifiers = "large")
    public void lock_closes_configure_and_settings_until_the_right_key() {
        MainActivity activity = start();
        pick(activity, "Lock/unlock");
        // The first key given to Lock/unlock locks the configuration and is the key that later
        // unlocks it.
        answer(0, "k1");
        assertTrue(myconfig.is_locked);

        pick(activity, "Configure");
        assertEquals("The configuration is locked.", message());
        pick(activity, "Settings");
        assertEquals("The configuration is locked.", message());
        // While locked, nothing was placed in the detail pane.
        assertNull(activity.getFragmentManager().findFragmentById(R.id.connect_detail_container));

        pick(activity, "Lock/unlock");
        // A different key shows an error and leaves the lock on.
        answer(0, "k2");
        assertEquals("Wrong key", message());
        assertTrue(myconfig.is_locked);

        pick(activity, "Lock/unlock");
        answer(0, "k1");
        assertFalse(myconfig.is_locked);
        assertTrue(open_settings(activity) instanceof Settingsfragment);
    }

    @Test
    public void wrong_key_on_a_phone_keeps_settings_locked_and_goes_back_to_the_list() {
        // The lock and its key are stored in the default preferences before the activity starts,
        // so the app starts locked with k1 as the key.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("islocked", true).putString("lockedstring", "k1").commit();
        MainActivity activity = start();
        pick(activity, "Settings");
        phoneActivity phone = Robolectric.buildActivity(phoneActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        // On a phone the locked settings screen asks for the key as soon as it opens.
        answer(0, "k2");
        assertEquals("Wrong key", message());
        // Dismissing the error with the negative button finishes the phone screen instead of
        // opening settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(myconfig.is_locked);
        assertTrue(phone.isFinishing());
        assertNull(phone.getFragmentManager().findFragmentById(R.id.connect_detail_container));
    }
}
