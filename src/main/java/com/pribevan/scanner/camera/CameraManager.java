/*
 * Wraps the device camera for the scanner. open binds the camera to a surface and records the
 * screen and preview sizes, and startPreview and stopPreview toggle the preview. The request
 * methods each deliver one frame or one focus result to a Handler, and they do nothing unless the
 * camera is open and previewing. The viewfinder rectangle is computed lazily from the screen size,
 * then scaled into preview coordinates. Both rectangles are cached until close, which releases the
 * camera and resets them.
 */
package com.pribevan.scanner.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.pribevan.scanner.CroppedLuminanceSource;

import java.io.IOException;

/**
 * The device camera of the scanner. It previews on a surface, hands single preview frames and
 * finished focus passes to handlers, and places the viewfinder rectangle on the screen and in the
 * preview frame.
 */
public final class CameraManager {

	/**
	 * A focus result is delivered after this delay, so a handler that asks again each time gets at
	 * most one focus pass every 1.5 seconds.
	 */
	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	private final Context context;
	private Camera camera;
	private boolean previewing;
	private int screenWidth, screenHeight, previewWidth, previewHeight;
	private Rect frameRect;
	private Rect previewFrameRect;

	public CameraManager(Context context) {
		this.context = context;
	}

	/**
	 * Opens the camera, if it is not open yet, and shows its preview on the holder's surface.
	 */
	public void open(SurfaceHolder holder) throws IOException {
		// A camera kept from an earlier open is reused, so calling open again only rebinds the
		// preview surface and re-reads the sizes.
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("No camera to open");
			}
		}
		camera.setPreviewDisplay(holder);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// The preview size comes from the camera's current parameters, which this class never
		// changes.
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
	}

	public void close() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
			frameRect = null;
			previewFrameRect = null;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			// Any pending one-shot frame request is cleared before the preview stops.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * The next preview frame reaches the handler as message what, with arg1 the width, arg2 the
	 * height and obj the frame's bytes.
	 */
	public void requestPreviewFrame(final Handler handler, final int what) {
		if (camera != null && previewing) {
			// The callback fires for one frame only, so the decoder must ask again for each
			// further frame. The width and height it reports are the ones recorded at open, not
			// read from the frame.
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					handler.obtainMessage(what, previewWidth, previewHeight, data).sendToTarget();
				}
			});
		}
	}

	/**
	 * After one focus pass, message what reaches the handler, which may ask for the next pass.
	 */
	public void requestAutoFocus(final Handler handler, final int what) {
		if (camera != null && previewing) {
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					handler.sendMessageDelayed(handler.obtainMessage(what, success), AUTO_FOCUS_INTERVAL_MS);
				}
			});
		}
	}

	/**
	 * The viewfinder on the screen: a centred square of three quarters of the shorter side, or null
	 * while the camera is not open.
	 */
	public Rect getFrameRect() {
		// screenWidth stays 0 until open, so before then this returns null and caches nothing.
		// Example: a 1080 by 1920 screen gives side 810, left 135 and top 555, so the square spans
		// 135 to 945 across and 555 to 1365 down.
		if (frameRect == null && screenWidth > 0) {
			int side = Math.min(screenWidth, screenHeight) * 3 / 4;
			int left = (screenWidth - side) / 2;
			int top = (screenHeight - side) / 2;
			frameRect = new Rect(left, top, left + side, top + side);
		}
		return frameRect;
	}

	/**
	 * The viewfinder in the coordinates of the preview frame.
	 */
	public Rect getPreviewFrameRect() {
		if (previewFrameRect == null) {
			Rect frame = getFrameRect();
			if (frame == null) {
				return null;
			}
			// Each edge is scaled on its own axis with truncating integer division. Example: with
			// the screen above and a 1920 by 1080 preview, left 135 becomes 135*1920/1080 = 240,
			// and top 555 becomes 555*1080/1920 = 312.
			previewFrameRect = new Rect(frame.left * previewWidth / screenWidth,
					frame.top * previewHeight / screenHeight,
					frame.right * previewWidth / screenWidth,
					frame.bottom * previewHeight / screenHeight);
		}
		return previewFrameRect;
	}

	/**
	 * The luminance of the viewfinder's part of a preview frame.
	 */
	public CroppedLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		Rect rect = getPreviewFrameRect();
		if (rect == null) {
			return null;
		}
		// The crop uses the cached rectangle rather than the width and height passed in, so each
		// frame is assumed to have the preview size read at open.
		return new CroppedLuminanceSource(data, width, height, rect.left, rect.top,
				rect.width(), rect.height(), false);
	}
}
