/*
 * The camera is opened only once both the preview surface exists and the camera permission is
 * held. open_camera is therefore called from both onResume and surfaceCreated, and whichever runs
 * last succeeds. Each preview frame then goes to onPreviewFrame, using the frame size that
 * open_camera stored and the format hints set in onCreate. onPause releases the camera.
 */
package dk.zalnonia.telnetlite.barcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import dk.zalnonia.telnetlite.R;

/**
 * Scans a barcode with the camera. Preview frames (NV21, whose first plane is the luminance) are
 * decoded with ZXing; the first code found finishes the activity with result code 0 and a Barcode
 * under "Barcode". Back, a refused camera permission or a camera that cannot be opened cancel
 * (no data).
 */
public class BarcodeCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder holder;
	private boolean has_surface;
	private int frame_width, frame_height;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode_capture);
		holder = ((SurfaceView) findViewById(R.id.preview)).getHolder();
		holder.addCallback(this);

		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE,
				BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
				BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF,
				BarcodeFormat.CODABAR));
		reader.setHints(hints);

		// After recreation from saved state, the permission is not asked for again.
		if (savedInstanceState == null && !camera_allowed())
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
	}

	private boolean camera_allowed() {
		return checkPermission(Manifest.permission.CAMERA, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * An empty grantResults array, which means the request was interrupted, also finishes the
	 * activity.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// when granted, onResume follows and opens the camera
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
			finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		open_camera();
	}

	@Override
	protected void onPause() {
		// The camera is released whenever the activity leaves the foreground, so other apps can
		// open it.
		close_camera();
		super.onPause();
	}

	public void surfaceCreated(SurfaceHolder surface_holder) {
		// The flag must be set first, because open_camera returns early while it is false.
		has_surface = true;
		open_camera();
	}

	public void surfaceChanged(SurfaceHolder surface_holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder surface_holder) {
		has_surface = false;
	}

	/** The preview needs the surface and the permission; until both are there this waits. */
	private void open_camera() {
		// Repeated calls are harmless: a camera that is already open, a missing surface or a
		// missing permission makes this a no-op.
		if (camera != null || !has_surface || !camera_allowed())
			return;
		try {
			camera = Camera.open(0);
			Camera.Parameters parameters = camera.getParameters();
			// The focus mode is changed only when the camera lists it as supported.
			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			// The preview size tells onPreviewFrame how to read each buffer; at 640x480, the first
			// 307200 bytes are the luminance plane.
			Camera.Size size = parameters.getPreviewSize();
			frame_width = size.width;
			frame_height = size.height;
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			// Any failure, such as a camera already in use, finishes without setResult, so the
			// caller sees a cancel.
			Log.e("bar", "camera cannot be opened", e);
			close_camera();
			finish();
		}
	}

	private void close_camera() {
		if (camera != null) {
			// The callback is cleared before the preview stops, so no frame arrives for a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void onPreviewFrame(byte[] data, Camera frame_camera) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, frame_width, frame_height,
				0, 0, frame_width, frame_height, false);
		Result result;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return; // no code in this frame: the next one is tried
		} finally {
			// The reader is reset after every attempt, whether or not it succeeded, so no state
			// carries over to the next frame.
			reader.reset();
		}
		// The camera is closed before finishing, so no further frames are decoded after the first
		// result.
		close_camera();
		Intent intent = new Intent();
		intent.putExtra("Barcode", new Barcode(result.getText()));
		setResult(0, intent);
		finish();
	}
}
