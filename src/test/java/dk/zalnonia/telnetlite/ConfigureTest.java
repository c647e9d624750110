/*
 * Exercises MainActivity's Configure host list and its connect path on a large screen, where picks
 * show beside the main list. Hosts are seeded straight into default shared preferences as IPn and
 * NAMEn keys before an activity is built. pick builds a fresh MainActivity and taps a main entry,
 * so a second pick shows what the first one saved. edit_host and drag act as a user would, through
 * the input dialog and raw touch events. The tests check sorting, drag reordering, deletion,
 * connect errors, export and import links, managed configuration and auto-connect.
 */
package dk.zalnonia.telnetlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class ConfigureTest {

    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        myconfig.fragment = null;
        restrictions(new Bundle());
    }

    void restrictions(Bundle bundle) {
        // Sets what RestrictionsManager hands back as managed configuration; an empty Bundle
        // stands for a device with none.
        shadowOf(context.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(bundle);
    }

    void hosts(String... ips) {
        // For each index i this writes IPi and NAMEi = "host"+i. commit writes synchronously, so
        // the next activity built reads them. Keys above the given count are not touched.
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (int i = 0; i < ips.length; i++)
            e.putString("IP" + i, ips[i]).putString("NAME" + i, "host" + i);
        e.commit();
    }

    /** count hosts named h100, h101, ... */
    void numbered_hosts(int count) {
        // For example, count 3 gives h100, h101 and h102, named host0 to host2.
        String[] ips = new String[count];
        for (int i = 0; i < count; i++)
            ips[i] = "h" + (100 + i);
        hosts(ips);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity with the main list's entry picked, as a tap does. */
    MainActivity pick(Intent intent, int position) {
        // setup runs the activity through resume. The tap's fragment change is posted, so idle
        // must run before the detail pane exists.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(MainListTest.main_list(activity)).performItemClick(position);
        idle();
        return activity;
    }

    ListView host_list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.ListView1);
    }

    String row(ListView list, int i) {
        // The host list's items are the strings its rows show, such as "New..." or an address.
        return (String) list.getItemAtPosition(i);
    }

    void edit_host(MainActivity activity, int position, String ip, String name) {
        shadowOf(host_list(activity)).performItemClick(position);
        idle();
        // A row tap opens the dialog fragment tagged "input dialog"; its fields are filled and
        // Done is pressed.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("input dialog");
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.ip_string)).setText(ip);
        ((EditText) view.findViewById(R.id.name_string)).setText(name);
        view.findViewById(R.id.btnDone).performClick();
        idle();
    }

    /* a finger from the row "from" (on its icon, or at x = 300) to the row "to" */
    void drag(ListView list, int from, int to, boolean on_icon) {
        // Robolectric does not lay lists out by itself, so the list is measured and laid out at
        // 480x800 to give its child rows positions to touch.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The first row's icon fixes the finger's position: x is 5 px into the icon, or 300 away
        // from it, and y is the target row's top plus the icon's offset plus 5.
        View icon = list.getChildAt(0).findViewById(R.id.icon);
        float x = on_icon ? icon.getLeft() + 5 : 300;
        float y0 = list.getChildAt(from).getTop() + icon.getTop() + 5, y1 = list.getChildAt(to).getTop() + icon.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        // A down, a move halfway, a move onto the target row and an up, 50 ms apart.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (y0 + y1) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y1, 0));
        idle();
    }

    @Test
    public void configure_adds_sorts_and_drags_hosts_and_the_order_stands() {
        // Main entry 1 is Configure. With no hosts, the list shows only "New...", and editing that
        // row makes the first host.
        MainActivity activity = pick(new Intent(), 1);
        assertEquals("New...", row(host_list(activity), 0));
        edit_host(activity, 0, "zeta", "first");
        shadowOf(activity).clickMenuItem(R.id.add_item);
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("input dialog");
        ((EditText) dialog.getView().findViewById(R.id.ip_string)).setText("alpha");
        dialog.getView().findViewById(R.id.btnDone).performClick();
        idle();
        // Sorting puts alpha before zeta; dragging row 1 onto row 0 then puts zeta back on top.
        shadowOf(activity).clickMenuItem(R.id.sort_item);
        idle();
        assertEquals("alpha", row(host_list(activity), 0));
        drag(host_list(activity), 1, 0, true);

        // A fresh activity must show the dragged order, and the name "first" must still belong to
        // zeta, so the order and the pairing were saved.
        MainActivity again = pick(new Intent(), 1);
        assertEquals("zeta", row(host_list(again), 0));
        assertEquals("alpha", row(host_list(again), 1));
        assertEquals("first", myconfig.hostary[0].name);
    }

    @Test
    public void sort_orders_addresses_by_value_and_names_by_text_and_a_drop_rotates() {
        hosts("beta", "10.0.0.20", "alpha", "10.0.0.3");
        MainActivity activity = pick(new Intent(), 1);
        shadowOf(activity).clickMenuItem(R.id.sort_item);
        idle();
        ListView list = host_list(activity);
        assertEquals("10.0.0.3 10.0.0.20 alpha beta", row(list, 0) + " " + row(list, 1) + " " + row(list, 2) + " " + row(list, 3));
        drag(list, 0, 2, true);
        list = host_list(activity);
        assertEquals("10.0.0.20 alpha 10.0.0.3 beta", row(list, 0) + " " + row(list, 1) + " " + row(list, 2) + " " + row(list, 3));
        drag(list, 3, 0, true);
        list = host_list(activity);
        assertEquals("beta 10.0.0.20 alpha 10.0.0.3", row(list, 0) + " " + row(list, 1) + " " + row(list, 2) + " " + row(list, 3));
    }

    @Test
    public void sort_takes_a_name_beginning_with_a_digit_and_a_port_suffix() {
        // A name starting with a digit must sort ahead of the addresses. An address with a :2323
        // suffix must still sort by its value, 3 before 20.
        hosts("10.0.0.20", "1and1.example.com", "10.0.0.3:2323");
        MainActivity activity = pick(new Intent(), 1);
        shadowOf(activity).clickMenuItem(R.id.sort_item);
        idle();
        ListView list = host_list(activity);
        assertEquals("1and1.example.com 10.0.0.3:2323 10.0.0.20", row(list, 0) + " " + row(list, 1) + " " + row(list, 2));
    }

    @Test
    public void delete_keeps_the_last_of_sixty_hosts_and_done_or_delete_without_the_list_close() {
        // The hosts are h100 to h159. After the first Delete, 59 rows remain. From then on the
        // dialog loses its link to the list before Done and before the second Delete. Every press
        // must still close the dialog and leave h159 at row 58.
        numbered_hosts(60);
        MainActivity activity = pick(new Intent(), 1);
        for (int button : new int[] { R.id.btnDelete, R.id.btnDone, R.id.btnDelete }) {
            shadowOf(host_list(activity)).performItemClick(0);
            idle();
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("input dialog");
            if (host_list(activity).getCount() == 59)
                iplistDialogFragment.mother = null;    // as when the app is restarted with the dialog open
            dialog.getView().findViewById(button).performClick();
            idle();
            assertTrue(!dialog.isAdded());
            assertEquals("h159", row(host_list(activity), 58));
        }
    }

    @Test
    public void a_swipe_scrolls_a_long_list_and_only_the_icon_drags() {
        // A drag off the icon, from row 7 to row 1, must scroll the list and keep the order. After
        // returning to the top, a drag by the icon moves h102 from row 2 to row 0, and the others
        // shift down.
        numbered_hosts(40);
        ListView list = host_list(pick(new Intent(), 1));
        drag(list, 7, 1, false);
        assertTrue(list.getFirstVisiblePosition() > 0);
        assertEquals("h101", row(list, 1));
        list.setSelection(0);
        drag(list, 2, 0, true);
        assertEquals("h102 h100 h101", row(list, 0) + " " + row(list, 1) + " " + row(list, 2));
    }

    @Test
    public void connect_starts_the_session_or_says_what_is_missing() {
        hosts("127.0.0.1");
        MainActivity activity = pick(new Intent(), 0);
        // With one host, the pick of Connect alone starts MySessionActivity.
        assertEquals(MySessionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // An empty IP0 stops the start, and a tap on that host gives the missing-address message.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IP0", "").commit();
        activity = pick(new Intent(), 0);
        shadowOf(host_list(activity)).performItemClick(0);
        idle();
        assertTrue(message().contains("An IP address has not been defined"));

        hosts("127.0.0.1", "sshhost");
        // SSH1 set for host 1, with no user id stored, gives the missing SSH2 user id message.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SSH1", true).commit();
        activity = pick(new Intent(), 0);
        shadowOf(host_list(activity)).performItemClick(1);
        idle();
        assertTrue(message().contains("SSH2 User id is missing"));
    }

    String message() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void export_link_imports_back_after_delete_all_and_qr_export_loads_the_qr_page() {
        hosts("127.0.0.1");
        MainActivity activity = pick(new Intent(), 1);
        // The export item starts a chooser. The intent it wraps carries the configuration URL as
        // text, with ip, name and the default port 23 in that order.
        shadowOf(activity).clickMenuItem(R.id.export_item);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String url = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(url.startsWith("http://zalnonia.telnet/config?ip=127.0.0.1&name=host0&port=23"));

        // The small export shows a dialog whose WebView loads the bundled qr.htm asset.
        shadowOf(activity).clickMenuItem(R.id.export_item_small);
        idle();
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.myweb);
        assertEquals("file:///android_asset/qr.htm", shadowOf(web).getLastLoadedUrl());

        shadowOf(activity).clickMenuItem(R.id.deleteall_item);
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("New...", row(host_list(activity), 0));

        // Opening the exported URL as a VIEW intent and accepting must restore host 0 with its
        // name.
        MainActivity viewer = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Configuration has been loaded", message());
        assertEquals("127.0.0.1", myconfig.hostary[0].ip);
        assertEquals("host0", myconfig.hostary[0].name);

        // This link still loads: colorbg=red leaves the background colour as it was, and
        // fontsize=12 is applied.
        int bg = myconfig.param_color_bg;
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://zalnonia.telnet/config?ip=10.0.0.9&colorbg=red&fontsize=12"))).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Configuration has been loaded", message());
        assertEquals(bg, myconfig.param_color_bg);
        assertEquals(12, myconfig.param_fixed_font_size);

        // The lock is set both in memory and in saved preferences. A link then gets only the lock
        // message, with no question to answer.
        myconfig.is_locked = true;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("islocked", true).commit();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        assertEquals("The configuration is locked.", message());
    }

    @Test
    public void managed_configuration_becomes_the_first_host() {
        // Managed keys: ip, port as an int, aliasname, colorbg and colortext. colortext without a
        // '#' must become the opaque 0xff00ff00, and the int port must be saved as the string
        // "2323" under PORT0.
        Bundle managed = new Bundle();
        managed.putString("ip", "127.0.0.1");
        managed.putInt("port", 2323);
        managed.putString("aliasname", "lab");
        managed.putString("colorbg", "#80FFFF");
        managed.putString("colortext", "00FF00");
        restrictions(managed);
        MainActivity activity = pick(new Intent(), 1);
        assertEquals("127.0.0.1", row(host_list(activity), 0));
        assertEquals("lab", myconfig.hostary[0].name);
        assertEquals(0xff00ff00, myconfig.param_color_fg);
        assertEquals("2323", PreferenceManager.getDefaultSharedPreferences(context).getString("PORT0", ""));
    }

    @Test
    public void auto_connect_starts_the_session_on_resume_once() {
        hosts("127.0.0.1");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("AUTOCONNECT", true).commit();
        // With AUTOCONNECT and one host, setup alone starts the session. A stop and restart back
        // to resume must not start it again.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(MySessionActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().restart().start().resume();
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
    }
}
