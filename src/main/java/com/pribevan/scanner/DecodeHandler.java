package com.pribevan.scanner;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Map;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Class to handle the image decoding and returning the result if successful. This runs the image
 * through the reader on a background thread and sends back any successful results.
 * 
 */
final class DecodeHandler extends Handler {

  private static final String TAG = DecodeHandler.class.getSimpleName();

  private final ScanCallback host;
  private final MultiFormatReader reader;
  /**
   * Once quit has arrived this is false, and every later message is ignored.
   */
  private boolean running = true;

  DecodeHandler(ScanCallback activity, Map<DecodeHintType,Object> hints) {
    reader = new MultiFormatReader();
    reader.setHints(hints);
    host = activity;
  }

  @Override
  public void handleMessage(Message message) {
    if (!running) {
      return;
    }
    switch (message.what) {
      case R.id.decode:
        decodeFrame((byte[]) message.obj, message.arg1, message.arg2);
        break;
      case R.id.quit:
        running = false;
        // Stops the looper of the decode thread this handler runs on, which ends DecodeThread.run.
        Looper.myLooper().quit();
        break;
    }
  }

  /**
   * Decode the data within the viewfinder rectangle, and time how long it took. The same
   * reader object is reused from one decode to the next.
   *
   * @param data The YUV preview frame.
   * @param width The width of the preview frame.
   * @param height The height of the preview frame.
   */
  private void decodeFrame(byte[] data, int width, int height) {
    long start = System.currentTimeMillis();
    Result result = null;
    CroppedLuminanceSource source = host.getCameraManager().buildLuminanceSource(data, width, height);
    // A null source is reported as decode_failed, just like an unreadable frame.
    if (source != null) {
      BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
      try {
        // This exception leaves result null, so decode_failed is sent.
        result = reader.decodeWithState(bitmap);
      } catch (ReaderException re) {
        // continue
      } finally {
        // Runs on success and failure alike, so no state from this frame carries into the next.
        reader.reset();
      }
    }

    Handler handler = host.getHandler();
    if (result != null) {
      // Don't log the barcode contents.
      long end = System.currentTimeMillis();
      Log.d(TAG, "Found barcode in " + (end - start) + " ms");
      // With no host handler, the result is dropped silently.
      if (handler != null) {
        Message message = Message.obtain(handler, R.id.decode_succeeded, result);
        Bundle bundle = new Bundle();
        bundle.putParcelable("barcode_bitmap", source.renderCroppedBitmap());
        message.setData(bundle);
        message.sendToTarget();
      }
    } else {
      if (handler != null) {
        Message message = Message.obtain(handler, R.id.decode_failed);
        message.sendToTarget();
      }
    }
  }
}
