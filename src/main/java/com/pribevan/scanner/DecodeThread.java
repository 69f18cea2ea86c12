/*
 * A background thread that builds decode hints and then runs a Looper with a DecodeHandler on it.
 * The formats come from the caller, or from the preference flags when none are given. getHandler
 * blocks on a one-count latch until run has created the handler, so other threads can send frame
 * and quit messages only once it exists. An interrupted wait returns whatever handler is set at
 * that moment, possibly null.
 */
package com.pribevan.scanner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;
import com.pribevan.scanner.settings.PreferenceFlags;

/**
 * This thread does all the heavy lifting of decoding the images.
 * 
 */
final class DecodeThread extends Thread {

  private final ScanCallback host;
  private final Map<DecodeHintType,Object> hints;
  private Handler handler;
  /**
   * Counted down once in run, right after the handler is assigned.
   */
  private final CountDownLatch handlerLatch;

  private static final String TAG = DecodeThread.class.getSimpleName();

  DecodeThread(ScanCallback activity,
               Collection<BarcodeFormat> formats,
               String characterSet,
               ResultPointCallback resultPointCallback) {
    
    host = activity;
    handlerLatch = new CountDownLatch(1);
    hints = new EnumMap<DecodeHintType,Object>(DecodeHintType.class);

    // Without given formats, pick them from the preference flags.
    if (formats == null || formats.isEmpty()) {
      if (activity instanceof Activity) {
        formats = EnumSet.noneOf(BarcodeFormat.class);
        if (PreferenceFlags.decodeOneD) {
          formats.addAll(BarcodeFormats.oneDFormats);
        }
        if (PreferenceFlags.decodeQr) {
          formats.addAll(BarcodeFormats.qrFormats);
        }
        if (PreferenceFlags.decodeDataMatrix) {
          formats.addAll(BarcodeFormats.dataMatrixFormats);
        }
      } else {
        Log.e(TAG, "activity is not an Activity, not handling preferences.");
      }
    }

    hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);

    if (characterSet != null) {
      hints.put(DecodeHintType.CHARACTER_SET, characterSet);
    }

    // The callback lets the reader report candidate points to the viewfinder while it decodes.
    hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
  }

  Handler getHandler() {
    try {
      handlerLatch.await();
    } catch (InterruptedException ie) {
      // continue
    }
    return handler;
  }

  @Override
  public void run() {
    // prepare must come first so the new handler binds to this thread's looper. countDown follows
    // the assignment so waiting callers see the handler. loop runs until DecodeHandler quits the
    // looper on R.id.quit.
    Looper.prepare();
    handler = new DecodeHandler(host, hints);
    handlerLatch.countDown();
    Looper.loop();
  }

}
