/*
 * Runs the camera scan screen. Each onResume builds a fresh CameraManager and opens it once a
 * preview surface exists: at once if a surface is already up, or later from surfaceCreated.
 * Opening creates a CaptureActivityHandler that gets this activity as its ScanCallback and later
 * calls handleDecode. onPause stops that handler before closing the camera. The hasSurface flag,
 * kept by the surface callbacks, decides whether the next resume opens directly or waits. The from
 * extra, read once in onCreate, picks where both a decode and the back key lead.
 */
package com.pribevan.scanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.Result;
import com.pribevan.scanner.camera.CameraManager;

import java.io.IOException;

/**
 * The scanner screen. It shows the camera preview under the viewfinder, and hands the decoded
 * text as the "qrcode" extra to deliveryDetails when "from" is "driver", or to Main_Menu_Activity
 * for a business.
 */
public class CaptureActivity extends Activity implements ScanCallback, SurfaceHolder.Callback {

	private static final String TAG = CaptureActivity.class.getSimpleName();

	private CameraManager cameraManager;
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	private SurfaceView previewView;
	/**
	 * This is true between surfaceCreated and surfaceDestroyed, and it survives onPause, so a
	 * resume with a live surface opens the camera directly.
	 */
	private boolean hasSurface;
	String from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		previewView = (SurfaceView) findViewById(R.id.preview_view);
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		from = getIntent().getStringExtra("from");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new manager is needed on each resume because onPause closed the previous one. The
		// viewfinder must get this instance before it draws.
		cameraManager = new CameraManager(getApplication());
		viewfinderView.setCameraManager(cameraManager);
		SurfaceHolder holder = previewView.getHolder();
		// The camera opens once the preview surface exists.
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		// The handler is stopped and cleared first, so that initCamera builds a new one on the
		// next resume. The camera closes only after that.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		cameraManager.close();
		// With no surface yet, the callback added in onResume is still waiting, and removing it
		// stops a late surfaceCreated from opening the camera while paused. With a surface, the
		// callback stays so that surfaceDestroyed can still clear hasSurface.
		if (!hasSurface) {
			previewView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			cameraManager.open(holder);
			// If open throws IOException, the handler stays null, so no decoding starts and only a
			// warning is logged.
			if (handler == null) {
				// Null formats: DecodeThread takes them from PreferenceFlags.
				handler = new CaptureActivityHandler(this, null, null, cameraManager);
			}
		} catch (IOException e) {
			Log.w(TAG, "Camera not opened: " + e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// This guard stops a second open if the surface is reported as created twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void handleDecode(Result rawResult, Bitmap barcode) {
		// Any from other than exactly "driver", a missing extra included, sends the text to the
		// business menu. The scanner then finishes itself.
		Intent intent = new Intent(this, "driver".equals(from) ? deliveryDetails.class : Main_Menu_Activity.class);
		intent.putExtra("qrcode", rawResult.getText());
		startActivity(intent);
		finish();
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public CameraManager getCameraManager() {
		return cameraManager;
	}

	@Override
	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to the menu that opened the scanner, which finished itself.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, "driver".equals(from) ? driver_main_activity.class : Main_Menu_Activity.class));
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
