package com.pribevan.scanner;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.pribevan.scanner.camera.CameraManager;

/**
 * A ScanCallback is the host of scan, which does not necessarily need to
 * do anything with the result.
 * 
 */
public interface ScanCallback {

  /**
   * Receives decode_succeeded and decode_failed; when it returns null, results are dropped.
   */
  Handler getHandler();
  CameraManager getCameraManager();
  void handleDecode(Result rawResult, Bitmap barcode);
  ViewfinderView getViewfinderView();

}
