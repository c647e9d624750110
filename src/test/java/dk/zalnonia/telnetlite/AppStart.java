/*
 * Drives MainActivity under Robolectric the way a launcher tap or an opened link starts it. System
 * properties steer the run: app.qualifiers sets the device configuration, app.url gives a link to
 * open, app.connect goes on to a session, and app.seconds and app.keys set the wait and the
 * typing. Along the way it prints dialog messages and the session's 24 screen rows, and screen
 * writes PNG snapshots. Between steps, run pumps the main looper so posted work and the session's
 * threads get time.
 */
package dk.zalnonia.telnetlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs MainActivity in Robolectric as Android launches it (see README, "Start").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // An empty property keeps Robolectric's default device; a value such as "large" gives the
        // two-pane layout, so the phoneActivity hop below does not happen.
        String qualifiers = System.getProperty("app.qualifiers", "");
        if (qualifiers.length() > 0)
            RuntimeEnvironment.setQualifiers(qualifiers);
        // a device without managed configuration gives an empty Bundle
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(RestrictionsManager.class))
                .setApplicationRestrictions(new Bundle());

        String url = System.getProperty("app.url", "");
        // With a URL the activity gets a VIEW intent, which MainActivity answers with a question
        // dialog; otherwise it gets the launcher's MAIN intent.
        Intent intent = url.length() > 0 ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        if (url.length() > 0) {
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            run(0);
            System.out.println(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
            ShadowAlertDialog.getLatestDialog().dismiss();
        }
        screen(main, "main");
        // Boolean.getBoolean reads the system property, so the run stops after the main snapshot
        // unless app.connect is exactly "true".
        if (!Boolean.getBoolean("app.connect"))
            return;

        // Position 0 of the main list is Connect.
        shadowOf(MainListTest.main_list(main)).performItemClick(0);
        run(0);
        Activity list = main;
        Intent next = shadowOf(main).getNextStartedActivity();
        // On a phone the pick only opens phoneActivity, which must be built itself to get the
        // session intent; on a large screen that intent comes straight from main.
        if (next != null && next.getComponent().getClassName().equals(phoneActivity.class.getName())) {
            list = Robolectric.buildActivity(phoneActivity.class, next).setup().get();
            run(0);
            next = shadowOf(list).getNextStartedActivity();
        }
        // If no activity was started, the connect was refused, and the reason is in the latest
        // dialog.
        if (next == null) {
            System.out.println("No session started: " + shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
            return;
        }
        MySessionActivity session = Robolectric.buildActivity(MySessionActivity.class, next).setup().get();
        // Long.getLong falls back to 5, so the connection gets 5000 ms before typing.
        run(Long.getLong("app.seconds", 5) * 1000);
        // A literal backslash-n in the property becomes a newline, which the virtual keyboard map
        // turns into an Enter key event.
        String keys = System.getProperty("app.keys", "").replace("\\n", "\n");
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(keys.toCharArray()))
            session.dispatchKeyEvent(key);
        run(2000);
        // Rows and columns are read 1-based, only the low byte of each cell is printed as the
        // character, and trailing blanks are cut.
        for (int row = 1; row <= 24; row++) {
            StringBuilder line = new StringBuilder();
            int[] cells = session.vram.read_line(row);
            for (int col = 1; col <= session.vram.WIDTH; col++)
                line.append((char) (cells[col] & 0xff));
            System.out.println(line.toString().replaceAll("\\s+$", ""));
        }
        screen(session, "session");
        session.finish();
    }

    /** Lets the UI thread and the session's threads run for about that many milliseconds. */
    static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // do-while makes at least one idle pass and one 20 ms sleep, even for run(0).
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    static void screen(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A view that was never laid out has zero size, and createBitmap rejects zero, so each
        // side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens under the working directory on the first write.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file);
    }
}
