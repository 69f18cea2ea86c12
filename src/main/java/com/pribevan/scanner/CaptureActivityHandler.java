/*
 * Runs on the host's thread as the capture state machine. The constructor starts the decode thread
 * and the camera preview, then sends the first frame request and auto-focus request. Frames go to
 * the decode thread's handler under the decode id. Results come back here as decode_succeeded or
 * decode_failed: a failure asks for another frame, and a success hands the result to the host and
 * waits in SUCCESS for restart_preview. quitSynchronously stops the preview, tells the decode
 * thread to quit, waits briefly and then drops queued results.
 */
package com.pribevan.scanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Collection;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.pribevan.scanner.camera.CameraManager;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 * 
 */
public final class CaptureActivityHandler extends Handler {

  private static final String TAG = CaptureActivityHandler.class.getSimpleName();

  /**
   * Receives decoded results and supplies the viewfinder view that the result points and bitmap
   * are drawn on.
   */
  private final ScanCallback host;
  private final DecodeThread decodeThread;
  /**
   * PREVIEW while a frame is out for decoding, SUCCESS after a decode, and DONE after
   * quitSynchronously, which stops both the restart and the auto-focus loop.
   */
  private ScanState state;

  CaptureActivityHandler(ScanCallback activity,
                         Collection<BarcodeFormat> decodeFormats,
                         String characterSet,
                         CameraManager cameraManager) {
    host = activity;
    decodeThread = new DecodeThread(activity,
                                    decodeFormats,
                                    characterSet,
                                    new ViewfinderResultPointCallback(activity.getViewfinderView()));
    decodeThread.start();
    // Starting in SUCCESS lets the restartPreviewAndDecode call below pass its guard and send the
    // first frame request.
    state = ScanState.SUCCESS;

    // Start ourselves capturing previews and decoding.
    this.cameraManager = cameraManager;
    cameraManager.startPreview();
    restartPreviewAndDecode();
  }
  
  private final CameraManager cameraManager;

  @Override
  public void handleMessage(Message message) {
    switch (message.what) {
      // The auto-focus loop goes on only in PREVIEW, so after a success or a quit it stops until
      // restartPreviewAndDecode starts it again.
      case R.id.auto_focus:
        // When one auto focus pass finishes, start another.
        if (state == ScanState.PREVIEW) {
          cameraManager.requestAutoFocus(this, R.id.auto_focus);
        }
        break;
      case R.id.restart_preview:
        Log.d(TAG, "Got restart preview message");
        restartPreviewAndDecode();
        break;
      case R.id.decode_succeeded:
        Log.d(TAG, "Got decode succeeded message");
        // Leaving PREVIEW stops the auto-focus loop; the bitmap is null when the message has no
        // data bundle.
        state = ScanState.SUCCESS;
        Bundle bundle = message.getData();
        Bitmap barcode = bundle == null ? null :
            (Bitmap) bundle.getParcelable("barcode_bitmap");
        host.handleDecode((Result) message.obj, barcode);
        break;
      case R.id.decode_failed:
        // When one decode fails, start another.
        state = ScanState.PREVIEW;
        // getHandler blocks until the decode thread has created its handler.
        cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        break;
      // message.obj must be an Intent; the result is delivered only when the host is an Activity.
      case R.id.return_scan_result:
        Log.d(TAG, "Got return scan result message");
        if (host instanceof Activity) {
          ((Activity) host).setResult(Activity.RESULT_OK, (Intent) message.obj);
          ((Activity) host).finish();
        } else {
          Log.e(TAG, "Scan result message, activity is not Activity. Doing nothing.");
        }
        break;
    }
  }

  /**
   * The join is bounded to 500 ms and an interrupt is ignored, so the decode thread may still be
   * running when this returns.
   */
  public void quitSynchronously() {
    state = ScanState.DONE;
    cameraManager.stopPreview();
    Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
    quit.sendToTarget();
    try {
      // Wait at most half a second
      decodeThread.join(500L);
    } catch (InterruptedException e) {
      // continue
    }

    // Be absolutely sure we don't send any queued up messages
    removeMessages(R.id.decode_succeeded);
    removeMessages(R.id.decode_failed);
  }
  
  /**
   * Acts only from SUCCESS, so a second restart while a frame is already pending sends no
   * duplicate request; the previous result bitmap is cleared from the viewfinder.
   */
  void restartPreviewAndDecode() {
    if (state == ScanState.SUCCESS) {
      state = ScanState.PREVIEW;
      cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
      cameraManager.requestAutoFocus(this, R.id.auto_focus);
      host.getViewfinderView().clearResultBitmap();
    }
  }

  private enum ScanState {
    PREVIEW,
    SUCCESS,
    DONE
  }

}
