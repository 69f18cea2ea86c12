/*
 * Paints the scan overlay on top of the frame rectangle taken from the CameraManager, so
 * setCameraManager must be called before the first draw. When there is no result bitmap, it draws
 * the frame border and the candidate points. addPossibleResultPoint and onDraw both synchronize on
 * the point list itself.
 */
package com.pribevan.scanner;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.pribevan.scanner.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;

import com.google.zxing.ResultPoint;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the result points.
 */
public final class ViewfinderView extends View 
{

	private static final int[] ALPHA_STEPS = {0, 64, 128, 192, 255, 192, 128, 64};
	private int scanCount;
	private CameraManager cameraManager;
	 private final Paint paint;
	    private Bitmap resultBitmap;
	    private final int maskColor;
	    private final int resultColor;
	    private final int frameColor;

	private final int pointColor;
	 private List<ResultPoint> possiblePoints;
	 private List<ResultPoint> lastPoints;
	    
	// This constructor is used when the class is built from an XML resource.
	public ViewfinderView(Context context, AttributeSet attrs) 
	{
	    super(context, attrs);

	    this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    Resources resources = getResources();
	    this.maskColor = resources.getColor(R.color.viewfinder_mask);
	    this.resultColor = resources.getColor(R.color.result_view);
	    this.frameColor = resources.getColor(R.color.viewfinder_frame);
	    this.pointColor = resources.getColor(R.color.possible_result_points);
	    this.scanCount = 0;
	    this.possiblePoints = new ArrayList<ResultPoint>(5);
        this.lastPoints = null;
	}
	
	public void setCameraManager(CameraManager cameraManager) 
	{
	    this.cameraManager = cameraManager;
	}

	@Override
	public void onDraw(Canvas canvas) 
	{
	    // With no frame rectangle, nothing is drawn, not even the mask, and no repeat redraw is
	    // scheduled.
	    Rect frame = cameraManager.getFrameRect();
	    if (frame == null) {
	      return;
	    }
	    int width = canvas.getWidth();
	    int height = canvas.getHeight();

	    // Draw the exterior (i.e. outside the framing rect) darkened
	    paint.setColor(resultBitmap != null ? resultColor : maskColor);
	    canvas.drawRect(0, 0, width, frame.top, paint);
	    // The frame counts as inclusive on all four sides, so the mask strips stop at frame.left
	    // and start at frame.right + 1 and frame.bottom + 1.
	    canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
	    canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
	    canvas.drawRect(0, frame.bottom + 1, width, height, paint);

	    // While a result bitmap is shown, the else branch is skipped, so the delayed redraw stops
	    // until something invalidates the view.
	    if (resultBitmap != null) {
	      // Draw the result bitmap over the scanning rectangle
	      paint.setAlpha(160);
	      canvas.drawBitmap(resultBitmap, null, frame, paint);
	    } else {

	      // Draw the border of the framing rect
	      paint.setColor(frameColor);
	      
	      // The border is two pixels thick: rows top to top+1, columns left to left+1, columns
	      // right-1 to right, and rows bottom-1 to bottom.
	      canvas.drawRect(frame.left, frame.top, frame.right+1, frame.top+2, paint);
	      canvas.drawRect(frame.left, frame.top + 2, frame.left+2, frame.bottom-1, paint);
	      canvas.drawRect(frame.right-1, frame.top, frame.right+1, frame.bottom-1, paint);
	      canvas.drawRect(frame.left, frame.bottom-1, frame.right+1, frame.bottom+1, paint);

	      Rect previewFrame = cameraManager.getPreviewFrameRect();
	      // Points are in preview-frame coordinates. For example, a 400-pixel-wide frame over a
	      // 200-pixel-wide preview frame gives scaleX 2, so a point at x 50 is drawn 100 pixels
	      // right of frame.left.
	      float scaleX = frame.width() / (float) previewFrame.width();
	      float scaleY = frame.height() / (float) previewFrame.height();

	      List<ResultPoint> currentPossible = possiblePoints;
          List<ResultPoint> currentLast = lastPoints;
	      int frameLeft = frame.left;
	      int frameTop = frame.top;
	      if (currentPossible.isEmpty()) 
	      {
	        lastPoints = null;
	      } 
	      else 
	      {
	        // Points added during this draw go to the fresh list and appear on the next frame; the
	        // list being drawn becomes lastPoints.
	        possiblePoints = new ArrayList<ResultPoint>(5);
	        lastPoints = currentPossible;
	        paint.setAlpha(160);
	        paint.setColor(pointColor);
	        synchronized (currentPossible) 
	        {
	          for (ResultPoint point : currentPossible) {
	            canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX),
	                              frameTop + (int) (point.getY() * scaleY),
	                              6.0f, paint);
	          }
	        }
	      }
	      // These are the previous frame's points. They are drawn once more, smaller and fainter,
	      // because lastPoints has already been cleared or replaced above.
	      if (currentLast != null) {
	          paint.setAlpha(80);
	          paint.setColor(pointColor);
	          synchronized (currentLast) {
	            for (ResultPoint point : currentLast) {
	              canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX),
	                                frameTop + (int) (point.getY() * scaleY),
	                                3.0f, paint);
	            }
	          }
	        }

	      // Request another update at the animation interval, but only repaint the framing rect area,
	      // not the entire viewfinder mask.
	      postInvalidateDelayed(80L,
	    		  frame.left - 6,
	    		  frame.top - 6,
	              frame.right + 6,
	              frame.bottom + 6);
	    }
	}
	

	public void clearResultBitmap() {
	    Bitmap bit = resultBitmap;
	    // The field is cleared before recycling so that no draw can use the recycled bitmap;
	    // invalidate then restarts the border-and-points loop.
	    resultBitmap = null;
	    if(bit!=null)
	    {
	    	bit.recycle();
	    }
	    invalidate();
	  }
	
	/**
	   * Adds a point to be drawn on the next repaint; keeps the list at no more than 20 points.
	   * @param point
	   */
	  public void addPossibleResultPoint(ResultPoint point) 
	  {
	    List<ResultPoint> points = possiblePoints;
	    synchronized (points) 
	    {
	      points.add(point);
	      int size = points.size();
	      // For example, adding the 21st point gives size 21, so the oldest 11 points are dropped
	      // and the newest 10 are kept.
	      if (size > 20) 
	      {
	        // trim it
	    	  size = size - 10 ;
	        points.subList(0, size).clear();
	      }
	    }
	  }
}
