/*
 * Draws a stack of overlays into an off-screen bitmap that is larger than the map view, then
 * copies that bitmap onto the map each frame. While the map is panned the bitmap is only moved,
 * and while it is zoomed it is scaled with the map's own zoom transformation. It is redrawn only
 * after a gesture or zoom ends, or when an overlay asks for it. Touch events pass through a scale
 * detector and a gesture detector, whose callbacks set the shared drag, fling and scale flags that
 * draw() reads, and which forward each event to the map's own listeners through reflection.
 * setup() reads the map's private scroller, listeners and zoom helper; if that fails, drawing or
 * pinch zoom is switched off.
 */
package com.belronor.android.framework.ui.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.Scroller;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.ui.map.WSIMapView;
import com.belronor.android.framework.ui.utils.MapRect;
import com.belronor.android.framework.ui.utils.MultitouchGestureDetector;
import com.belronor.android.weather.utils.Destroyable;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class renders {@code ManagableOverlay}s.
 * <p>
 * It also enables the following type of zoom:
 * <li>pinch to zoom
 * <li>animation zoom
 * <li>canceled zoom
 * <p>
 * In the implementation, the stored bitmap is bigger than the screen.
 * This enables for faster pan.
 */

public class OverlayController extends AbstractItemizedOverlay implements Destroyable {
  
  /**
    * The tag string.
    */
  private static final String TAG = OverlayController.class.getSimpleName();
  
  /**
   * Values of scaleType, read by checkForScaling. CANCELED_ZOOM is set when a pinch fails to
   * start, PINCH_TO_ZOOM while a pinch runs, and ANIMATION_ZOOM at start and after a pinch ends.
   */
  public static final int CANCELED_ZOOM = 0;
  public static final int PINCH_TO_ZOOM = 1;
  public static final int ANIMATION_ZOOM = 2;
  
  /**
   * Half side, in pixels, of the square used for the fallback tap test. A tap at (100,200) gives
   * bounds from (75,175) to (125,225).
   */
  public static final int TOUCH_PIXEL_RADIUS = 25;
  
  public static final int DOUBLE_FINGER_TAP_TIMEOUT = 300;
  
  /**
   * Translucent colour used to erase the cache when debug rendering is on, so that the cache area
   * can be seen.
   */
  private static final int DEBUG_ERASE_COLOR = 0x3000FF00;
  
  /**
   * MapView maximum latitute
   */
  private static final int MAX_LATITUDE = 80 * 1000000;
  
  /**
   * Static, so initDebug on any instance changes it for every instance. Zero is fully transparent,
   * so an erased cache shows only what the overlays paint.
   */
  private static int ERASE_COLOR = 0;
  
  /** The overlays in the stack */ 
  private final List<ManagableOverlay> overlays 
      = Collections.synchronizedList(new ArrayList<ManagableOverlay>());
  
  /**
   * Zoom level of current rendering
   */
  protected int zoomLevel;
  
  /**
   * Type of zoom cache scaling
   */
  protected int scaleType = ANIMATION_ZOOM;
  
  /** The map */
  protected WSIMapView map;
  
  /** The map's scroller*/
  private Scroller mapScroller;
  
  /** The zoom helper field */
  private Field zoomHelperField;
  
  /** The zoom helper object */
  private Object zoomHelper;

  /** 
   * The transformation that is generated
   * while scalling (pinch) the map
   */
  private Transformation scaleTransformation;
  
  /** The set of animations */
  private AnimationSet animSet;
  
  /** The bitmap ond this Overlay */
  private Bitmap cacheBitmap;
  
  /** The canvas for the cacheBitmap */
  private Canvas cacheCanvas;

  /** Paint for draw debugging utilities */
  private Paint debugPaint;
  
  /** Xtra pixels on left/right values */
  private float xoffset;
  
  /** Xtra pixels on top/bottom values */
  private float yoffset;
  
  /** Checks if a redraw of the rendering cache should be executed on next frame */
  private boolean requiresCacheUpdate;
  
  /** Forces the cache to be prepared on the first frame */
  private boolean firstTime = true;
  
  /**
   * Stores the pixel position of the GeoPoint topLeftPoint<br>
   * topLeftPoint is the GeoPoint which indicate the upper/left position of cacheBitmap <br>
   * p can be reused for other purposes but not recommended <br>
   * default values are meaningless
   */
  private Point p = new Point();
  
  /**
   * If an error is detected through the initalization via reflection process
   * may enable this flag to exclude the overlay functionality
   */
  private boolean minimumInitFailed;
  
  /**
   * If an error is detected through the initalization via reflection process
   * may enable this flag to exclude the zoom scaling (animation, pinch) functionality
   */
  private boolean scaleInitFailed;
  
  /** The minimum zoom level, computed lazily */
  private int minZoomLevel = -1;
  
  /** the matrix  */
  private Matrix drawMatrix = new Matrix();
  
  /** Stores the geopoint to be used in northPole */
  private final GeoPoint geo80 = new GeoPoint(MAX_LATITUDE, 0);
  
  /** A temporary point instance to be used in utilities calculations */
  private Point tmpPoint = new Point();
  
  /** The lat10pixel size */
  private int lat10PixelSize;

  /**
   * The gesture detector
   */
  private GestureDetector gestureDetector;
  
  /**
   * The scale gesture detector
   */
  private ScaleGestureDetector scaleGestureDetector;
  
  /**
   * On Scale listener
   */
  protected ScaleGestureDetector.OnScaleGestureListener mapScaleGestureListener;
  
  /**
   * The gesture listener
   */
  protected Object mapGestureListener;

  /**
   * Used to build the gesture detectors and the debug toast; cleared in onDestroy.
   */
  private Context context;
  
  //method
  protected Method onFlingMethod;
  
  /**
   * Methods of the map's own gesture listener, found by setup(). They are invoked from this
   * class's callbacks so that the map still scrolls and flings. They stay null if setup failed,
   * and invokeMethod then skips them.
   */
  protected Method onScrollMethod;

  protected Method onDownMethod;
  
  /**
   * Interface methods of OnScaleGestureListener, called on the map's own scale listener so that
   * the map's zoom helper still builds the transformation this class reads.
   */
  protected Method mapOnScaleMethod;
  
  protected Method mapOnScaleBeginMethod;
  
  protected Method mapOnScaleEndMethod;
  
  /*
   * Business Logic attributes
   */

  protected boolean ignoreNextTap;
  
  /**
   * Set by onDown when the touch stopped a running fling. checkForPanning then treats the fling as
   * finished once the finger lifts, and ACTION_UP sets ignoreNextTap so that this touch is not
   * sent as a tap.
   */
  protected boolean isFlingInterrupted;
  
  /**
   * True from onFling until checkForPanning sees the map's scroller finished.
   */
  protected boolean isFlinging;
  
  /**
   * Set on ACTION_UP after a drag started. Together with isScrollStarted it tells checkForPanning
   * that the drag is over and the cache must be rebuilt.
   */
  protected boolean isScrollFinished; 
  
  /**
   * Set by onScroll and onShowPress; cleared by onDown, onFling and the end of a pan or zoom.
   */
  protected boolean isScrollStarted;
  
  /**
   * True between onDown and ACTION_UP.
   */
  protected boolean isFingerDown;
  
  /**
   * True between onScaleBegin and onScaleEnd of a pinch.
   */
  protected boolean isScaling;
  
  /**
   * Set by checkForScaling while the map's zoom transformation is active or its zoom animation
   * runs. While it is set, the gesture and zoom methods ignore input.
   */
  protected boolean scalingInProgress;
  
  /**
   * setup() must run before initGestureDetectors, because scaleInitFailed decides whether a scale
   * detector is made at all. The starting zoom level is kept so that checkZoomLevelChanged can
   * detect a change later.
   */
  public OverlayController(Context context, WSIMapView map) {
    this.context = context;
    this.map = map;
    zoomLevel = map.getZoomLevel();
    setup();
    initGestureDetectors();      
    initDebug();
  }
  
  /**
   * Only in debug rendering: changes the shared erase colour and makes the paint that
   * drawDebugInfo uses.
   */
  private void initDebug() {
    if (ConfigInfo.DEBUG_RENDERING) {
      ERASE_COLOR = DEBUG_ERASE_COLOR;
      
      debugPaint = new Paint();
      debugPaint.setStrokeWidth(5);
      debugPaint.setColor(0xFF00FF00);
      debugPaint.setTextSize(80);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void addOverlay(ManagableOverlay overlay) {
    // Appends to the top of the stack. Overlays draw in list order, so later ones paint over
    // earlier ones, and taps are tried from the end of the list.
    overlays.add(overlay);
  }
  
  /**
   * {@inheritDoc}
   */
  public void addOverlay(int location, ManagableOverlay overlay) {
    // Inserts at an index of the list, with List.add semantics; an index outside 0..size throws
    // IndexOutOfBoundsException.
    overlays.add(location, overlay);
  }
  
  /**
   * {@inheritDoc}
   */
  public void removeOverlay(ManagableOverlay overlay) {
    // Removes the first overlay equal to the argument; nothing happens if it is absent.
    overlays.remove(overlay);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    // The shadow pass is skipped so that each frame draws once. Nothing is drawn if the minimum
    // reflection setup failed.
    if (!minimumInitFailed && !shadow) {
      checkCacheStatus();
      
      // prepareCache leaves the bitmap null if the map has no size yet or allocation ran out of
      // memory, so every frame tries again.
      if (cacheBitmap == null) {
        prepareCache();
      }

      // During a pinch or a zoom animation, the map's current zoom matrix scales the cached
      // bitmap; otherwise drawCache only translates it.
      drawCache(canvas, (isScaling || scalingInProgress) ? scaleTransformation.getMatrix() : null);
    }
  }
  
  /**
   * Check what is the current state of the map/zoom bitmap
   * And process the result to prepare a new cache
   */
  private void checkCacheStatus() {
    // The first frame always builds the cache. After that, a running pan or zoom keeps the old
    // bitmap, which is moved or scaled instead of redrawn.
    if (firstTime) {
      prepareCache();
      firstTime = false;
    } else if (!checkForScaling() && !checkForPanning()) {
      // A rebuild asked for through invalidate() comes first; otherwise the overlays are polled.
      if (requiresCacheUpdate) {
        prepareCache();
      } else {
        checkForUpdatesInOverlays();
      }
    }
  }
  
  /**
   * Check if any of the overlays require redraw
   */
  private boolean checkForUpdatesInOverlays() {
    // Stops at the first overlay that wants a redraw and is not STATIC, since one prepareCache
    // redraws every cached overlay. STATIC overlays are drawn live and never need the cache
    // rebuilt.
    boolean result = false;

    for (ManagableOverlay overlay : overlays) {
      
      if (overlay.requiresRedraw() 
          && overlay.getActionOnZoom() != ZoomReaction.STATIC) {
        
        prepareCache();
        result = true;
        break;
      }
      
    }
    
    return result;
  }
  
  /**
   * Draws the bitmaps according to relative position in the MapView
   * @param canvas
   * @param matrix 
   */
  private void drawCache(Canvas canvas, Matrix matrix) {
    // No matrix means the frame is a plain pan.
    boolean pan = matrix == null ? true : false;
    
    //Debug
    drawDebugInfo(canvas);

    if (cacheBitmap != null) {

      if (pan) {    
        // Sets p to the screen pixel where the cache's top-left geo corner now falls.
        updateTopLeftPointPixels();
        
        // The map repeats horizontally every getPixelMapSize pixels, so the copy of the corner
        // nearest its unpanned spot (-xoffset) is chosen. With map size 1024, xoffset 120 and p.x
        // 900, newX is -124; |-124+120| = 4 is less than |900+120|, so p.x becomes -124.
        int newX = p.x + (p.x >= 0 ? -map.getPixelMapSize() : map.getPixelMapSize());
        if (Math.abs(newX + xoffset) 
            < Math.abs(p.x + xoffset)) {
          p.x = newX;
        }
        
        // Pan: the bitmap is shifted to p, because cache pixel (0,0) is the top-left corner.
        drawMatrix.setTranslate(p.x, p.y);
      } else {
        
        // Zoom: starts from the map's zoom matrix and adds the last pan offset p scaled by it.
        // mapRadius returns a length without sign, so the sign is put back by hand. At scale 2
        // with p = (-120,-200), the added translation is (-240,-400).
        drawMatrix.set(matrix);
        drawMatrix.postTranslate(
            p.x > 0 ? drawMatrix.mapRadius(p.x) : -drawMatrix.mapRadius(p.x), 
            p.y > 0 ? drawMatrix.mapRadius(p.y) : -drawMatrix.mapRadius(p.y));
      }
      // Draw scale or pan
      canvas.drawBitmap(cacheBitmap, drawMatrix, null);
    }
    
    // STATIC overlays are not in the cache and are drawn live every frame. During a zoom they
    // receive the matrix and the cache's geo corners so that they can follow it.
    for (ManagableOverlay overlay : overlays) {
      if (overlay.getActionOnZoom() == ZoomReaction.STATIC) {
        if (pan) {
          overlay.draw(canvas, map, null, null, null);
        } else {
          overlay.draw(canvas, map, matrix, topLeftPoint, bottomRightPoint);
        }
      }
    }
  }

  /**
   * In debug rendering, marks the cache origin on screen.
   */
  private void drawDebugInfo(Canvas canvas) {

    if (ConfigInfo.DEBUG_RENDERING) {
      canvas.drawPoint(p.x, p.y, debugPaint);
    }
  }
  
  /** 
   * GeoPoint used in prepareCache method of the topLeft point of current Canvas
   */
  private GeoPoint topLeftPoint;
  
  /** 
   * GeoPoint used in prepareCache method of the bottomRight point of current Canvas
   */
  private GeoPoint bottomRightPoint;
  
  /**
   * Prepare the canvas, draw all the ManagableOverlays 
   * on the canvas, and stores it
   */
  void prepareCache() {
    
    if (ConfigInfo.DEBUG) {
      Log.d(TAG, "prepareCache");
    }
    
    // Allocates the bitmap on first use or after cleanCache.
    setupDrawCache();
    
    // Cleared before drawing, so that a later invalidate() posts a new redraw.
    requiresCacheUpdate = false;

    // Save the current canvas GeoPoint points
    topLeftPoint = map.getProjection().fromPixels(
        (int) -xoffset,
        (int) -yoffset);
    
    // The corners lie beyond the view by the margins. For an 800x480 view, xoffset is 200 and
    // yoffset 120, so the cache spans view pixels (-200,-120) to (1000,600).
    bottomRightPoint = map.getProjection().fromPixels(
        (int) (map.getWidth() + xoffset),
        (int) (map.getHeight() + yoffset));
    
    if (cacheBitmap != null) {
      
      // The bitmap is reused between rebuilds, so the old content must be erased first.
      cacheBitmap.eraseColor(ERASE_COLOR);
      
      int diff = 0;
      
      // Only when the cache's top edge is at exactly MAX_LATITUDE are the overlays drawn shifted
      // up, and the shift is undone after the loop.
      if (topLeftPoint.getLatitudeE6() == MAX_LATITUDE) {
        
        //Get the pixel value for 80 latitude 0 longitude
        map.getProjection().toPixels(geo80, tmpPoint);
        // Row of latitude 80 in cache coordinates; adding yoffset turns a view row into a cache
        // row.
        int lat80Pixel = (int) (tmpPoint.y + yoffset);
        
        // lat10PixelSize is one ninth of the map's pixel size.
        if (lat10PixelSize >= 0) {
          lat10PixelSize = calculateLat10PixelSize();
        }
        
        // If the 80° row lies below lat10PixelSize, the canvas moves up so that this row lands on
        // it. With lat80Pixel 300 and map size 1024 (lat10PixelSize 113), diff is 187.
        if (lat80Pixel > lat10PixelSize) {
          diff = lat80Pixel - lat10PixelSize;
          cacheCanvas.translate(0, -diff);
        }
      }
      
      for (ManagableOverlay overlay : overlays) {
        
        // Only SCALE overlays go into the cache; STATIC ones are drawn by drawCache.
        if (overlay.getActionOnZoom() == ZoomReaction.SCALE) {
          
          overlay.draw(cacheCanvas, map, null, topLeftPoint, bottomRightPoint);
          
        }
        
      }
      // Undoes the shift. When diff is 0, both translations do nothing.
      cacheCanvas.translate(0, diff);
    }
  }

  /**
   * Prepare the cache canvas view if not already done.
   */
  private void setupDrawCache() {
    
    // Does nothing while a bitmap exists; cleanCache sets it to null so that the next call builds
    // one at the new size.
    if (cacheBitmap == null) {
      try {
       
        int w = map.getWidth();
        int h = map.getHeight();
        
        // Before layout the map is 0x0. No bitmap is made then, and a later frame tries again.
        if (w != 0 && h != 0) {
         
          // A 25% margin on each side makes the cache 1.5 times the view in each axis, so an
          // 800x480 view gives a 1200x720 bitmap. This lets short pans show drawn content without
          // a rebuild.
          xoffset = 0.25f * w;
          yoffset = 0.25f * h;
          w = (int) (w + 2 * xoffset);
          h = (int) (h + 2 * yoffset);
  
          // Asks for a collection before the large allocation.
          System.gc();
          // Setup the bitmap
          cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
          cacheCanvas = new Canvas(cacheBitmap);
          // Overlays draw in view pixel coordinates; this maps view (0,0) to cache pixel (xoffset,
          // yoffset).
          cacheCanvas.translate(xoffset, yoffset);
        }
      
      } catch (OutOfMemoryError oome) {
        
        // The bitmap stays null, and the map's own handler deals with the error.
        map.processOutOfTileMemoryError(oome);
        
      }
    }
  }
  
  /**
   * Check if the map is being panned and act accordingly
   */
  private boolean checkForPanning() {
    // Returns true while a drag or fling runs, and also on the frame it ends, after rebuilding the
    // cache. checkCacheStatus then skips its other work for that frame.
    boolean result = false;
    // A drag is over once onScroll or onShowPress started it and ACTION_UP finished it.
    boolean isDragFinished = (isScrollStarted && isScrollFinished) ? true : false;
    boolean isFlingFinished = false;
    
    if (isFlinging) {
      // A fling ends when the map's scroller stops; a fling that a touch stopped ends when that
      // finger lifts.
      isFlingFinished = mapScroller.isFinished();
    } else {
      if (isFlingInterrupted) {
        isFlingFinished = !isFingerDown;
      }
    }
    
    // Resets every pan flag and redraws the overlays at the new position.
    if (isDragFinished || isFlingFinished) {
      isScrollStarted = false;
      isScrollFinished = false;
      isFlinging = false;
      isFlingInterrupted = false;
      prepareCache();
      result = true;
    }

    // Otherwise it reports a running drag or fling, so that the cache is moved rather than
    // redrawn.
    if (!isDragFinished && !isFlingFinished) {

      boolean dragOnProgress = isScrollStarted && !isScrollFinished ? true : false;
      boolean flingOnProgress = (isFlinging && !mapScroller.isFinished()) ? true : false;
      
      if (dragOnProgress || flingOnProgress) {
        result = true;
      }
    }
    return result;
  }
  
  /**
   * Check if scaling is active or was finished and act accordingly
   */
  private boolean checkForScaling() {
    // Returns true while a pinch or zoom animation runs, or on the frame an animation ends, after
    // rebuilding the cache.
    boolean result = true;
    
    switch (scaleType) {
    // After a failed pinch start, in-progress is cleared, and the result then follows isScaling
    // alone.
    case CANCELED_ZOOM: 
      scalingInProgress = false;
      break;
      
    case PINCH_TO_ZOOM:
      // A pinch counts as in progress once the map's zoom transformation is no longer the
      // identity.
      if (!scalingInProgress 
          && !scaleTransformation.getMatrix().isIdentity()) {
        scalingInProgress = true;
      }
      break;
      
    case ANIMATION_ZOOM:
      // An animated zoom counts as started when the map's animation set runs and holds exactly one
      // animation.
      if (!scalingInProgress
          && animSet.hasStarted()
          && !animSet.hasEnded()
          && animSet.getAnimations().size() == 1) {
        scalingInProgress = true;
      } 
      // When the animation ends, listeners hear of the new zoom level. Pan state is reset because
      // gestures are ignored during zooms. The cache is then rebuilt at the new scale.
      if (scalingInProgress && animSet.hasEnded()) {
        scalingInProgress = false;
        checkZoomLevelChanged();

        isScrollStarted = false;
        isScrollFinished = false;
        isFlingInterrupted = false;
        isFlinging = false;
        ignoreNextTap = false;
        
        prepareCache();
        return result;
      }
    // ANIMATION_ZOOM falls through to this empty branch when the animation has not just ended.
    default:
    }
    result = (scalingInProgress || isScaling) ? true : false;
    return result;
  }
  
  /**
   * One ninth of the map's pixel size, truncated; a 1024 pixel map gives 113.
   */
  private int calculateLat10PixelSize() {
    return (int) (map.getPixelMapSize() / 9.0);
  }
  
  /**
   * If the zoom level was changed since the last frame
   * invoke the called back functions and send the new
   * zoom level to the listeners
   */
  public void checkZoomLevelChanged() {
    // Runs only outside a zoom, so listeners hear of the final level once. zoomLevel is updated
    // first, so a second call does nothing.
    if (!scalingInProgress && zoomLevel != map.getZoomLevel()) {
      zoomLevel = map.getZoomLevel();
      map.onZoomLevelChanged();
      lat10PixelSize = calculateLat10PixelSize();
      for (ManagableOverlay overlay : overlays) {
        overlay.onZoomLevelChanged(map);
      }
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onTouchEvent(MotionEvent event, MapView mapView) {
    // The scale detector is null when pinch reflection failed.
    if (scaleGestureDetector != null) {
      scaleGestureDetector.onTouchEvent(event);
    }
    gestureDetector.onTouchEvent(event);
    
    //Special case
    if (MotionEvent.ACTION_UP == event.getAction()) {
      
      // ACTION_UP ends a drag and marks the tap that stopped a fling to be ignored.
      if (isScrollStarted) {
        isScrollFinished = true;
      }
      
      if (isFlingInterrupted) {
        ignoreNextTap = true;
      }
      
      isFingerDown = false;
    }
    // Returning true marks every event as handled here, which is why the callbacks drive the map's
    // own gesture and scale listeners through reflection.
    return true;
  }
  
  private void initGestureDetectors() {

    if (!scaleInitFailed && scaleGestureDetector == null) {
      // Made only if pinch reflection succeeded.
      scaleGestureDetector =
          new MultitouchGestureDetector(context,
              new MultitouchGestureDetector.OnMultitouchGestureListener() {

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                  if (ConfigInfo.DEBUG) {
                    Log.d(TAG, "onScale");
                  }
                  // Each pinch step goes to the map's scale listener, which updates the
                  // transformation that draw reads. Overlays are then told.
                  invokeMethod(mapOnScaleMethod, mapScaleGestureListener, detector);

                  for (ManagableOverlay overlay : overlays) {
                    overlay.onMapScale();
                  }

                  return true;
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                  boolean result = false;

                  if (ConfigInfo.DEBUG) {
                    Log.d(TAG, "onScaleBegin");
                  }
                  
                  // A pinch that starts during a zoom is refused and returns false.
                  if (!scalingInProgress) {
                    // Records the level before zooming, for checkZoomLevelChanged.
                    zoomLevel = map.getZoomLevel();
                    scaleType = PINCH_TO_ZOOM;
                    isScaling = true;
                    try {
                      // invokeMethod rethrows OutOfMemoryError, so a failed start is caught here.
                      invokeMethod(mapOnScaleBeginMethod, mapScaleGestureListener, detector);
                    } catch (OutOfMemoryError e) {
                      if (ConfigInfo.DEBUG) {
                        Log.e(TAG, "onTouchEvent: OutOfMemoryError on scalling", e);
                      }
                      if (ConfigInfo.DEBUG_RENDERING) {
                        Toast oomToast = 
                            Toast.makeText(context, "OutOfMemoryError on scalling", Toast.LENGTH_SHORT);
                        oomToast.setGravity(Gravity.LEFT | Gravity.TOP, 0, 0);
                        oomToast.show();
                      }
                      map.processOutOfTileMemoryError(e);
                      
                      // Installs a new zoom helper in the map and reads its transformation and
                      // animation set again. CANCELED_ZOOM then keeps checkForScaling out of the
                      // pinch path.
                      recreateZoomHelper();
                      
                      scaleType = CANCELED_ZOOM;
                    }
                    result = true;
                  }
                  return result;
                }
                
                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                  if (ConfigInfo.DEBUG) {
                    Log.d(TAG, "onScaleEnd");
                  }
                  // After the pinch the map animates to its final level, so the animation path
                  // takes over unless the pinch was cancelled.
                  isScaling = false;
                  if (scaleType != CANCELED_ZOOM) {
                    scaleType = ANIMATION_ZOOM;
                  }
                  invokeMethod(mapOnScaleEndMethod, mapScaleGestureListener, detector);
                  // Keeps the map from staying below the smallest zoom level that fills the view.
                  if (map.getZoomLevel() < getMinZoomLevel()) {
                    map.setZoomLevel(getMinZoomLevel());
                  }
                }
                
                @Override
                public void onDoubleFingerTap() {
                  if (ConfigInfo.DEBUG) {
                    Log.d(TAG, "onDoubleFingerTap");
                  }
                  zoomOutWithPostCorrection();
                }

              });
    }
    
    if (gestureDetector == null) {
      // Every callback ignores input while a pinch or zoom runs.
      gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

          @Override
          public boolean onDoubleTap(MotionEvent e) {
            if (ConfigInfo.DEBUG) {
              Log.d(TAG, "onDoubleTap");
            }
            if (!isScaling && !scalingInProgress) {
              // Passes the tapped pixel to the map's zoomInFixing.
              zoomIn((int) e.getX(), (int) e.getY());
            }
            return true;
          }

          @Override
          public boolean onDown(MotionEvent e) {
            if (ConfigInfo.DEBUG) {
              Log.d(TAG, "onDown");
            }
            if (!isScaling && !scalingInProgress) {
              // Remembers whether this touch stopped a fling, then clears the pan state for a new
              // gesture.
              isFlingInterrupted = isFlinging;
              isFlinging = false;
              isScrollFinished = false;
              isScrollStarted = false;

              isFingerDown = true;
              
              // Forwarded so that the map handles the down itself.
              invokeMethod(onDownMethod, mapGestureListener, e);
            }
            return true;
          }

          @Override
          public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (ConfigInfo.DEBUG) {
              Log.d(TAG, "onFling");
            }
            if (!isScaling && !scalingInProgress) {
              isScrollStarted = false;
              isScrollFinished = false;
              // A fling replaces any drag; checkForPanning waits for the map's scroller to stop.
              isFlinging = true;
              
              invokeMethod(onFlingMethod, mapGestureListener, e1, e2, velocityX, velocityY);
            }
            return true;
          }

          @Override
          public boolean onScroll(
              MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (ConfigInfo.DEBUG) {
              Log.d(TAG, "onScroll");
            }
            if (!isScaling && !scalingInProgress) {
              // Any drag clears a pending ignored tap and ends fling tracking.
              isScrollStarted = true;
              isScrollFinished = false;
              isFlingInterrupted = false;
              isFlinging = false;
              ignoreNextTap = false;

              invokeMethod(onScrollMethod, mapGestureListener, e1, e2, distanceX, distanceY);
            }
            return true;
          }

          @Override
          public boolean onSingleTapConfirmed(MotionEvent e) {
            if (ConfigInfo.DEBUG) {
              Log.d(TAG, "onSingleTapConfirmed");
            }
            if (!isScaling && !scalingInProgress) {
              // A tap that stopped a fling is consumed once here.
              if (ignoreNextTap) {

                ignoreNextTap = false;
              } else {
                
                try {
                  
                  // The exact point is tried first. If no overlay takes it, a 50x50 pixel box
                  // around the tap is tried.
                  GeoPoint touchPoint = map.getProjection().fromPixels(
                      (int) e.getX(), 
                      (int) e.getY());
                  
                  if (!onTap(touchPoint, map)) {
                    
                    map.getProjection().toPixels(touchPoint, tmpPoint);
                    
                    GeoPoint topLeftTouchPoint = map
                        .getProjection()
                        .fromPixels(tmpPoint.x - TOUCH_PIXEL_RADIUS, tmpPoint.y - TOUCH_PIXEL_RADIUS);
                    
                    GeoPoint bottomRightTouchPoint = map
                        .getProjection()
                        .fromPixels(tmpPoint.x + TOUCH_PIXEL_RADIUS, tmpPoint.y + TOUCH_PIXEL_RADIUS);
                    
                    MapRect touchBounds = new MapRect(topLeftTouchPoint, bottomRightTouchPoint);
                    onTap(touchBounds, map);
                  }
                } catch (Throwable t) {
                  Log.e(TAG, "failure onSingleTap");
                  t.printStackTrace();
                }
              }
            }
            return true;
          }

          @Override
          public void onShowPress(MotionEvent e) {
            if (ConfigInfo.DEBUG) {
              Log.d(TAG, "onShowPress");
            }
            if (!isScaling && !scalingInProgress) {
              // A press counts as the start of a drag, so lifting afterwards finishes a drag and
              // rebuilds the cache.
              isScrollStarted = true;
              isScrollFinished = false;
              isFlingInterrupted = false;
              isFlinging = false;
              ignoreNextTap = false;
            }
          }
        });
      // Long press is turned off, so a held finger gives no long-press event.
      gestureDetector.setIsLongpressEnabled(false);
    }
  }

  /**
   * Asks overlays from the top of the stack down and stops at the first that handles the tap.
   */
  @Override
  public boolean onTap(GeoPoint geoPoint, MapView mapView) {
    boolean result;
    
    for (int i = overlays.size() - 1; i >= 0; i--) {
      if (overlays.get(i).onTap(geoPoint, mapView)) {
        result = true;
        return result;
      }
    }
    
    result = false;
    return result;
  }
  
  /**
   * Invoke the onTap(MapRect, MapView) from all the overlays
   * 
   * @param touchBounds
   * @param mapView
   * @return
   */
  public boolean onTap(MapRect touchBounds, MapView mapView) {
    // Same order and early stop as the point version, using the touch bounds.
    boolean result;
    
    for (int i = overlays.size() - 1; i >= 0; i--) {
      if (overlays.get(i).onTap(touchBounds, mapView)) {
        result = true;
        return result;
      }
    }
    
    result = false;
    return result;
    
  }
  
  /**
   * Release the cache canvas and recycle its bitmap
   */
  public void cleanCache() {
    if (ConfigInfo.DEBUG) {
      Log.d(TAG, "cleanCache");
    }
    // The canvas is dropped and the bitmap freed; the next draw builds a new bitmap through
    // prepareCache.
    cacheCanvas = null;
    if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
      cacheBitmap.recycle();
      cacheBitmap = null;
    }
    System.gc();
  }

  /**
   * Update the zoom of the class
   */
  public void updateZoomLevel() {
    // Brings the stored level in line with the map, so that checkZoomLevelChanged does not report
    // a change.
    zoomLevel = map.getZoomLevel();
  }
  
  /**
   * Click listeners for zoom buttons; zoom out keeps the minimum level.
   */
  public View.OnClickListener getZoomIn() {
    return zoomIn;
  }

  public View.OnClickListener getZoomOut() {
    return zoomOut;
  }
  
  private View.OnClickListener zoomIn = new View.OnClickListener() {
    
    @Override
    public void onClick(View v) {
      zoomIn();
    }
  };
  
  private View.OnClickListener zoomOut = new View.OnClickListener() {
    
    @Override
    public void onClick(View v) {
      zoomOutWithPostCorrection();
    }
  };
  
  /**
   * Ignored during a zoom; the level is recorded first for change detection.
   */
  void zoomIn() {
    if (!isScaling && !scalingInProgress) {
      zoomLevel = map.getZoomLevel();
      try {
        map.zoomIn();
      } catch (OutOfMemoryError oome) {
        map.processOutOfTileMemoryError(oome);
      }
    }
  }
  
  void zoomIn(int x, int y) {
    if (!isScaling && !scalingInProgress) {
      zoomLevel = map.getZoomLevel();
      
      try {
        map.zoomInFixing(x, y);
      } catch (OutOfMemoryError oome) {
        map.processOutOfTileMemoryError(oome);
      }
    }
  }
  
  /**
   * Zooms out only above the minimum, then clamps. With minimum 2 and the map at 3, this zooms to
   * 2; at 2 nothing happens.
   */
  void zoomOutWithPostCorrection() {
    if (!isScaling && !scalingInProgress) {
      int curMapZoomLevel = map.getZoomLevel();
      
      if (curMapZoomLevel > getMinZoomLevel()) {
        zoomLevel = map.getZoomLevel();
        try {
          map.zoomOut();
        } catch (OutOfMemoryError oome) {
          map.processOutOfTileMemoryError(oome);
        }
        if (map.getZoomLevel() < getMinZoomLevel()) {
          map.setZoomLevel(getMinZoomLevel());
        }
      }
    }
  }
  
  /**
   * Two independent steps. The first (zoom helper, scroller, map gesture listener) is needed for
   * drawing and panning and sets minimumInitFailed on failure. The second (map scale listener) is
   * needed for pinch and sets scaleInitFailed.
   */
  private void setup() {

    // Access configuration reflection
    try {
      // If this throws, the rest of the first step is skipped.
      setupZoomHelperFields();
      
      Field scrollerField = MapView.class.getDeclaredField("mScroller");
      scrollerField.setAccessible(true);
      mapScroller = (Scroller) scrollerField.get(map);
      
      Field gestureDetectorField = MapView.class.getDeclaredField("mGestureDetector");
      gestureDetectorField.setAccessible(true);
      Object mapGestureDetector = gestureDetectorField.get(map);
      
      // The listener is read from the detector's own runtime class.
      Field gestureListenerField = mapGestureDetector.getClass().getDeclaredField("mListener");
      gestureListenerField.setAccessible(true);
      mapGestureListener = gestureListenerField.get(mapGestureDetector);
      
      Class<? extends Object> mapGestureDetectorListenerClazz = mapGestureListener.getClass();
      
      // Looked up on the listener's concrete class, as declared methods.
      onDownMethod = mapGestureDetectorListenerClazz.getDeclaredMethod("onDown",
          MotionEvent.class);

      onFlingMethod = mapGestureDetectorListenerClazz.getDeclaredMethod("onFling",
          MotionEvent.class, MotionEvent.class, float.class, float.class);

      onScrollMethod = mapGestureDetectorListenerClazz.getDeclaredMethod("onScroll",
          MotionEvent.class, MotionEvent.class, float.class, float.class);
      
    } catch (Exception e) {
      Log.e(TAG, "setup: minimum initialization failed", e);
      minimumInitFailed = true;
    }
    
    try {
      
      Field scaleGestureDetectorField = MapView.class.getDeclaredField("mScaleGestureDetector");
      scaleGestureDetectorField.setAccessible(true);
      Object mapScaleGestureDetectorOld = scaleGestureDetectorField.get(map);

      Field listenerField = mapScaleGestureDetectorOld.getClass().getDeclaredField("mListener");
      listenerField.setAccessible(true);
      mapScaleGestureListener =
          (ScaleGestureDetector.OnScaleGestureListener) listenerField
              .get(mapScaleGestureDetectorOld);

      Class<ScaleGestureDetector.OnScaleGestureListener> scaleGestureListenerClazz =
          ScaleGestureDetector.OnScaleGestureListener.class;
      Class<ScaleGestureDetector> scaleGestureDetectorClazz = ScaleGestureDetector.class;

      // Looked up on the public interface, so invoking them on the map's listener reaches its
      // implementation.
      mapOnScaleMethod = scaleGestureListenerClazz.getMethod("onScale", scaleGestureDetectorClazz);
      mapOnScaleBeginMethod =
          scaleGestureListenerClazz.getMethod("onScaleBegin", scaleGestureDetectorClazz);
      mapOnScaleEndMethod =
          scaleGestureListenerClazz.getMethod("onScaleEnd", scaleGestureDetectorClazz);

    } catch (Exception e) {
      Log.e(TAG, "setup: can't access required member", e);
      scaleInitFailed = true;
    }
  }
  
  /**
   * Reflects the current zoom helper values
   * throws SecurityException
   * @throws NoSuchFieldException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException 
   */
  private void setupZoomHelperFields() throws SecurityException, NoSuchFieldException,
      IllegalArgumentException, IllegalAccessException {
    // The field lookup is cached; the helper object and its members are read again on each call,
    // so recreateZoomHelper can refresh them.
    if (zoomHelperField == null) {
      zoomHelperField = MapView.class.getDeclaredField("mZoomHelper");
      zoomHelperField.setAccessible(true);
    }
    zoomHelper = zoomHelperField.get(map);
    
    // The last drawn scale is read as the shared transformation whose matrix draw uses while
    // zooming.
    Field lastTras = zoomHelperField.getType().getDeclaredField("mLastDrawnScale");
    lastTras.setAccessible(true);
    scaleTransformation = (Transformation) lastTras.get(zoomHelper);
    
    // The animation set is read so that checkForScaling can see when an animated zoom starts and
    // ends.
    Field animField = zoomHelperField.getType().getDeclaredField("mAnimations");
    animField.setAccessible(true);
    animSet = (AnimationSet) animField.get(zoomHelper);
  }

  /**
   * Recreates the map's internal zoom helper and reflects
   * its values again
   */
  private void recreateZoomHelper() {
    // Builds a new helper from the map and the map's controller and stores it in the map. On
    // failure the error is only logged, and the old references stay.
    try {
      
      Field mapControllerField = MapView.class.getDeclaredField("mController");
      mapControllerField.setAccessible(true);
      
      Constructor<? extends Object> zoomHelperContructor =
          zoomHelperField.getType().getDeclaredConstructor(MapView.class, mapControllerField.getType());
      zoomHelperContructor.setAccessible(true);
      zoomHelper = zoomHelperContructor.newInstance(map, mapControllerField.get(map));
      zoomHelperField.set(map, zoomHelper);
      
      setupZoomHelperFields();
      
    } catch (Exception e) {
      Log.e(TAG, "recreateZoomHelper: unable to reinit map's ZoomHelper", e);
    }
  }
  
  /**
   * Invoke the corresponding method defined by the parameter
   * @param method
   * @param receiver
   * @param args
   */
  protected void invokeMethod(Method method, Object receiver, Object... args) {

    // A null method is skipped, so the callbacks work even when reflection found nothing.
    if (method == null) {

      if (ConfigInfo.DEBUG) {
        Log.e(TAG, "invokeMethod: the method is *null*. Skipping...");
      }
    } else {
      try {
        method.invoke(receiver, args);
      } catch (IllegalArgumentException e) {
        Log.e(TAG, "invokeMethod: wrong parameter for the method", e);
      } catch (IllegalAccessException e) {
        Log.e(TAG, "invokeMethod: access denied to the method", e);
      } catch (InvocationTargetException e) {
        // OutOfMemoryError from the target is unwrapped and rethrown for onScaleBegin to handle;
        // every other failure is only logged.
        if (e.getCause() instanceof OutOfMemoryError) {
          throw (OutOfMemoryError) e.getCause();
        }
        Log.e(TAG, "invokeMethod: error while executing method", e);
      }
    }

  }
  
  /**
   * Smallest level at which the map's tiles cover the view, computed once and then cached. An
   * 800x480 view gives 800/256 = 3, plus 1 = 4 tiles, so level 2 across; 480/256 = 1, plus 1 = 2
   * tiles, so level 1 down. The larger value, 2, is used.
   */
  private int getMinZoomLevel() {
    
    if (minZoomLevel < 0) {
      double xTiles = Math.ceil((map.getWidth()/ 256)) + 1;
      double yTiles = Math.ceil((map.getHeight()/ 256)) + 1;
      
      int minXZoomLevel = (int) Math.ceil(Math.log(xTiles) / Math.log(2));
      int minYZoomLevel = (int) Math.ceil(Math.log(yTiles) / Math.log(2));
      
      minZoomLevel = Math.max(minXZoomLevel, minYZoomLevel);
    }
    return minZoomLevel;
  }

  public void invalidate() {
    // Posts only one redraw until prepareCache clears the flag, so repeated calls merge.
    if (!requiresCacheUpdate) {
      map.postInvalidate();
      requiresCacheUpdate = true;
    }
  }
  
  public void removeAllOverlays() {
    overlays.clear();
  }

  /**
   * Frees the old bitmap, makes one sized to the map's current size, asks for a rebuild, then
   * tells each overlay.
   */
  public void onSizeChanged(int w, int h) {
    cleanCache();
    setupDrawCache();
    invalidate();
    for (ManagableOverlay overlay : overlays) {
      overlay.onSizeChanged();
    }
  }

  @Override
  public void onDestroy() {
    // Frees the bitmap and overlays and drops the map and detectors.
    cleanCache();
    removeAllOverlays();
    context = null;
    map = null;
    scaleGestureDetector = null;
    gestureDetector = null;
  }
  
  /**
   * Needs topLeftPoint, which prepareCache sets; draw builds the cache before drawCache calls
   * this.
   */
  protected void updateTopLeftPointPixels() {
    map.getProjection().toPixels(topLeftPoint, p);
  }
}
