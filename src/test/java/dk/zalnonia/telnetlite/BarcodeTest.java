/*
 * Tests BarcodeCaptureActivity by feeding synthetic camera preview frames to the camera it opens.
 * show fires the preview surface's callbacks and reads the activity's private camera field; frame
 * paints a QR code into an NV21 buffer; and scan pushes a frame and collects the result intent.
 * The tests cover a decoded code and the camera's release, a refused permission and a back press,
 * and MainActivity's configure import taking a scanned configuration URL or refusing other text.
 * Before each test, device clears the static myconfig.fragment, supplies empty managed
 * configuration and declares a camera.
 */
package dk.zalnonia.telnetlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import dk.zalnonia.telnetlite.barcode.BarcodeCaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {

    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        // myconfig is static and outlives one activity, so a fragment left by an earlier test is
        // cleared.
        myconfig.fragment = null;
        shadowOf(context.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(new Bundle());
        // Declares that the emulated device has a camera.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    /** The window makes the preview's surface, as on a device; the camera opened on it is returned. */
    static Camera show(BarcodeCaptureActivity activity) {
        SurfaceView preview = activity.findViewById(R.id.preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Robolectric makes no real surface. Calling each registered surfaceCreated plays the
        // window's part, and the activity opens its camera there.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        // Null when the activity opened no camera, as in the refused-permission test.
        return ReflectionHelpers.getField(activity, "camera");
    }

    /** A 640x480 NV21 preview frame (the camera's default size) showing a QR code of text, or nothing. */
    static byte[] frame(String text) throws Exception {
        int w = 640, h = 480;
        // NV21 is w*h luma bytes followed by w*h/2 interleaved chroma bytes: 307200 + 153600 =
        // 460800 for 640x480.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // The luma is set light and the chroma to the neutral 128, giving a plain grey-scale
        // picture with no colour.
        java.util.Arrays.fill(nv21, (byte) 0xE0);
        java.util.Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        if (text != null) {
            // The 400x400 matrix is offset by 120 and 40, which centres it: (640-400)/2 = 120 and
            // (480-400)/2 = 40. Dark modules get luma 0x10 against the light background.
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            for (int y = 0; y < qr.getHeight(); y++)
                for (int x = 0; x < qr.getWidth(); x++)
                    if (qr.get(x, y))
                        nv21[(y + 40) * w + x + 120] = 0x10;
        }
        return nv21;
    }

    /** Shows text to the scanner's camera and returns what the scanner hands back. */
    static Intent scan(BarcodeCaptureActivity scanner, String text) throws Exception {
        // A frame with a code must finish the scanner with result code 0 at once.
        shadowOf(show(scanner)).invokePreviewCallback(frame(text));
        assertTrue(scanner.isFinishing());
        assertEquals(0, shadowOf(scanner).getResultCode());
        return shadowOf(scanner).getResultIntent();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void a_qr_code_in_a_camera_frame_is_returned_and_the_camera_freed() throws Exception {
        // The permission is granted before the activity is built, so it opens the camera without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        Camera camera = show(scanner);
        assertTrue(shadowOf(camera).isPreviewing());
        // A blank frame decodes nothing, and the scanner must keep running.
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertFalse(scanner.isFinishing());

        Intent result = scan(scanner, "TEST-4711 scanned");
        // The result carries the decoded Barcode parcelable under the extra "Barcode", and its
        // displayValue must hold the text exactly.
        assertEquals("TEST-4711 scanned", ((Barcode) result.getParcelableExtra("Barcode")).displayValue);
        // The camera must be released once a code has been read.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void a_refused_camera_and_back_cancel_without_data_and_pausing_frees_the_camera() {
        ActivityController<BarcodeCaptureActivity> refused = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup();
        // Without the grant, the activity requests CAMERA and opens no camera, so show returns
        // null.
        assertEquals(Manifest.permission.CAMERA, shadowOf(refused.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(show(refused.get()));
        // A denial must finish the scanner with no result intent.
        refused.get().onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(refused.get().isFinishing());
        assertNull(shadowOf(refused.get()).getResultIntent());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<BarcodeCaptureActivity> backed = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup();
        Camera camera = show(backed.get());
        backed.get().onBackPressed();
        // Back plus pause must also give no data, and the pause must release the camera.
        backed.pause();
        assertTrue(backed.get().isFinishing());
        assertNull(shadowOf(backed.get()).getResultIntent());
        assertTrue(shadowOf(camera).isReleased());
    }

    /**
     * The large qualifier gives the two-pane layout, so Configure opens inside MainActivity and
     * its import menu item is reachable there.
     */
    @Test
    @Config(qualifiers = "large")
    public void configure_import_loads_a_scanned_configuration_url_and_refuses_other_text() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView main_list = ((ConnectListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.connect_list)).getListView();
        shadowOf(main_list).performItemClick(1); // "2" Configure
        idle();

        shadowOf(activity).clickMenuItem(R.id.import_item);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BarcodeCaptureActivity.class.getName(), started.getComponent().getClassName());
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, started).setup().get();
        // The scanner's result intent goes back to MainActivity as the result of the intent it
        // started.
        shadowOf(activity).receiveResult(started, 0, scan(scanner, "http://zalnonia.telnet/config?ip=127.0.0.1&port=2323"));
        idle();
        assertEquals("127.0.0.1", myconfig.hostary[0].ip);
        // The port is kept as a string.
        assertEquals("2323", myconfig.hostary[0].port);
        assertEquals("127.0.0.1", ((ListView) activity.findViewById(R.id.ListView1)).getItemAtPosition(0));

        shadowOf(activity).clickMenuItem(R.id.import_item);
        started = shadowOf(activity).getNextStartedActivity();
        scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, started).setup().get();
        // A URL on another host is refused with a dialog, and the first host keeps the address it
        // had.
        shadowOf(activity).receiveResult(started, 0, scan(scanner, "http://example.invalid/config?ip=10.0.0.9"));
        idle();
        String message = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
        assertTrue(message.startsWith("QR code is not a telnet configuration URL"));
        assertEquals("127.0.0.1", myconfig.hostary[0].ip);
    }
}
