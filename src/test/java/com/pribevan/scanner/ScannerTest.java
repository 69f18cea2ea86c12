/*
 * Tests CaptureActivity from end to end. A QR code or Code 128 barcode is drawn into a synthetic
 * camera preview frame and fed through the shadow camera's preview callback. The test then waits
 * for the scanner to finish and reads the Intent it started, whose target depends on whether the
 * scanner was opened from the driver menu or the business menu. Further tests check that pausing
 * releases the camera and stops the decode thread, and that the stamp screen's QR image decodes
 * back to the business ucid.
 */
package com.pribevan.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pribevan.scanner.qrcode.Stamp_qr;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The scanner, from the menu's scan button to the screen that gets the code, and the screen
 * that shows a code.
 */
public class ScannerTest extends AppTestSupport {

	/** Opens the scanner's camera, as the preview surface does once it exists. */
	static Camera openCamera(CaptureActivity scanner) {
		SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.preview_view);
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		// The fake holder does not call its callbacks by itself, so each one is told
		// surfaceCreated; the camera the manager then opened is read from its private "camera"
		// field.
		return ReflectionHelpers.getField(scanner.getCameraManager(), "camera");
	}

	/** Shows the camera a preview frame with the code, in black on white, inside the viewfinder. */
	static void showCode(CaptureActivity scanner, BitMatrix code) {
		Camera camera = openCamera(scanner);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The buffer holds 12 bits per pixel: width * height luma bytes, then half as many again.
		// A 640 x 480 preview, for example, gives 307200 + 153600 = 460800 bytes. Only the luma
		// part is set to white (255).
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
		Rect inside = scanner.getCameraManager().getPreviewFrameRect();
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// Each dark module becomes a 0 luma byte, shifted 5 pixels right and down from
					// the viewfinder rectangle's top-left corner, so a white margin stays around
					// the code.
					frame[(inside.top + 5 + y) * size.width + inside.left + 5 + x] = 0;
				}
			}
		}
		ShadowCamera shadowCamera = shadowOf(camera);
		shadowCamera.invokePreviewCallback(frame);
		// Decoding happens on the scanner's decode thread, so the test polls until the scanner is
		// finishing, which follows the start of the next screen.
		waitFor("the decoded code", scanner::isFinishing);
	}

	static void showCode(CaptureActivity scanner, String text) throws Exception {
		// With the 5-pixel shift, a 230 x 230 code stays inside the viewfinder only if that
		// rectangle is at least 235 pixels wide and high.
		showCode(scanner, new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 230, 230));
	}

	static CaptureActivity businessScanner() {
		storeBusiness("BAKE2024", "Corner Bakery");
		Main_Menu_Activity menu = next(launch(), Main_Menu_Activity.class);
		click(menu, R.id.scan);
		return next(menu, CaptureActivity.class);
	}

	@Test
	public void aDriversScanReachesTheDeliveryScreen() throws Exception {
		storeDriver("DRV4711", "Dan Driver");
		driver_main_activity menu = next(launch(), driver_main_activity.class);
		click(menu, R.id.scan);
		CaptureActivity scanner = next(menu, CaptureActivity.class);
		// The test expects this '#'-separated text to be passed on unchanged as the qrcode extra.
		showCode(scanner, "CUST12345#BAKE2024#A17");
		Intent result = shadowOf(scanner).getNextStartedActivity();
		assertEquals(deliveryDetails.class.getName(), result.getComponent().getClassName());
		assertEquals("CUST12345#BAKE2024#A17", result.getStringExtra("qrcode"));
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void aBusinessScanReachesTheBusinessMenu() throws Exception {
		CaptureActivity scanner = businessScanner();
		showCode(scanner, "VBAKE0001");
		Intent result = shadowOf(scanner).getNextStartedActivity();
		assertEquals(Main_Menu_Activity.class.getName(), result.getComponent().getClassName());
		assertEquals("VBAKE0001", result.getStringExtra("qrcode"));
	}

	@Test
	public void aPrintedBarcodeIsReadToo() throws Exception {
		CaptureActivity scanner = businessScanner();
		// A 400 x 80 Code 128 barcode, so the scanner must read one-dimensional formats as well as
		// QR codes.
		showCode(scanner, new Code128Writer().encode("VBAKE0002", BarcodeFormat.CODE_128, 400, 80));
		assertEquals("VBAKE0002", shadowOf(scanner).getNextStartedActivity().getStringExtra("qrcode"));
	}

	@Test
	public void leavingTheScannerFreesTheCameraAndBackReturnsToItsMenu() {
		// The scanner is built directly with from=driver instead of through a menu; that extra
		// decides where the back key leads, as the last assertion shows.
		ActivityController<CaptureActivity> controller =
				Robolectric.buildActivity(CaptureActivity.class, new Intent().putExtra("from", "driver")).setup();
		CaptureActivity scanner = controller.get();
		Camera camera = openCamera(scanner);
		// decodeThread is private to the scanner's handler, so it is read by reflection in order
		// to watch it stop.
		Thread decoder = ReflectionHelpers.getField(scanner.getHandler(), "decodeThread");
		assertTrue(decoder.isAlive());
		// Pausing must release the camera, end the decode thread and clear the handler, so
		// getHandler() gives null afterwards.
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(decoder.isAlive());
		assertNull(scanner.getHandler());
		scanner.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(driver_main_activity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void theStampCodeDecodesToTheBusinessUcid() throws Exception {
		storeBusiness("BAKE2024", "Corner Bakery");
		Main_Menu_Activity menu = next(launch(), Main_Menu_Activity.class);
		click(menu, R.id.stamp);
		Stamp_qr stamp = next(menu, Stamp_qr.class);
		assertEquals("BAKE2024", text(stamp, R.id.ucid_text));
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) stamp.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The stamp image is turned into ARGB ints and decoded directly with ZXing's QRCodeReader,
		// without going through the scanner.
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
		assertEquals("BAKE2024", new QRCodeReader().decode(image).getText());
	}
}
