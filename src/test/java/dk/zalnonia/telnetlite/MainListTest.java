/*
 * Checks the main list on a phone and on a large screen, and the rc4 cipher class. main_list, also
 * used by AppStart and ConfigureTest, fetches the ConnectListFragment's ListView. On a phone a
 * pick starts phoneActivity with the entry's id as a string extra, and phoneActivity puts the
 * matching fragment in its container. On a large screen the same fragment goes beside the list,
 * and no activity is started. hex turns a hex string into bytes for the cipher test.
 */
package dk.zalnonia.telnetlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainListTest {

    @Before
    public void device() {
        myconfig.fragment = null;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(RestrictionsManager.class))
                .setApplicationRestrictions(new Bundle());
    }

    static ListView main_list(MainActivity activity) {
        return ((ConnectListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.connect_list)).getListView();
    }

    @Test
    public void phone_lists_the_entries_and_opens_phoneActivity_for_the_pick() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main_list(activity);
        String[] shown = new String[list.getCount()];
        for (int i = 0; i < shown.length; i++)
            shown[i] = list.getItemAtPosition(i).toString();
        assertArrayEquals(new String[] { "Connect", "Configure", "Settings", "Network status", "Help", "About",
                "Lock/unlock" }, shown);
        // The phone layout has no detail container, which is what sends picks to phoneActivity.
        assertNull(activity.findViewById(R.id.connect_detail_container));

        shadowOf(list).performItemClick(5);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(phoneActivity.class.getName(), next.getComponent().getClassName());
        // List position 5, About, travels as the id "9", the value phoneActivity's switch maps to
        // aboutfragment.
        assertEquals("9", next.getStringExtra("item_id"));
        phoneActivity phone = Robolectric.buildActivity(phoneActivity.class, next).setup().get();
        assertTrue(phone.getSupportFragmentManager().findFragmentById(R.id.connect_detail_container) instanceof aboutfragment);
    }

    @Test
    @Config(qualifiers = "large")
    public void large_screen_shows_the_pick_beside_the_list() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main_list(activity)).performItemClick(5);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.connect_detail_container) instanceof aboutfragment);
    }

    @Test
    public void rc4_matches_the_published_vectors_in_each_direction_across_calls() {
        rc4 cipher = new rc4();
        cipher.sesskey_rc4("Key".getBytes(), "Secret".getBytes());
        byte[] out = "Plaintext".getBytes();
        // Encrypting in calls of 4 and 5 bytes must match one continuous pass, because each
        // direction keeps its i, j and state between calls.
        cipher.encrypt_rc4(out, 0, 4);
        cipher.encrypt_rc4(out, 4, 5);
        assertArrayEquals(hex("BBF316E8D940AF0AD3"), out);
        // Decryption uses the second key's own state, so the encryption before it does not disturb
        // it.
        byte[] in = hex("45A01F645FC35B383552544B9BF5");
        cipher.decrypt_rc4(in, 0, in.length);
        assertEquals("Attack at dawn", new String(in));
    }

    static byte[] hex(String s) {
        // Two hex digits make one byte, so an odd trailing digit is dropped. The cast wraps values
        // over 127: "BB" parses to 187 and is stored as -69.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
