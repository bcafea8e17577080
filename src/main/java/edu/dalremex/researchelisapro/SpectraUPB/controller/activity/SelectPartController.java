/*
 * Lets the user drag, pinch-resize and rotate a rectangle drawn over the camera preview to choose
 * an image region. Touches on the camera view move the RectangleSelector shared through
 * ApplicationData. A ScaleGestureDetector resizes that selector around its centre, and turnRect
 * swaps its width and height. Each move and resize is checked by evaluatePointsInsideRectangle,
 * and the result is redrawn on a transparent SurfaceView kept above the camera. The overlay size
 * recorded in surfaceChanged bounds every check; the selector is created there only if
 * ApplicationData does not already hold one.
 */
package edu.dalremex.researchelisapro.SpectraUPB.controller.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import edu.dalremex.researchelisapro.SpectraUPB.controller.calibration.ApplicationData;
import edu.dalremex.researchelisapro.SpectraUPB.controller.helper.RectangleSelector;
import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.ISelectPartActivity;

import org.opencv.core.Point;
import org.opencv.core.Rect;

public class SelectPartController implements SurfaceHolder.Callback,View.OnTouchListener {

	private static final String TAG = "**" ;
	static int idCamera = -1;

	ISelectPartActivity selectPartActivity;

	SurfaceView transparentView, cameraView;
	ApplicationData applicationData;
	private RectangleSelector rectSelector;

	// Variables para SurfaceView transparente
	SurfaceHolder holderTransparent;
	private Canvas canvas;
	Context context;
	/**
	 * Last finger position accepted for a drag; each move measures its offset from here.
	 */
	private Point pointerRect;

	private int colorRect = Color.BLUE;
	private Paint paint;
	/**
	 * Overlay width taken from surfaceChanged. It stays zero until then, which onTouch treats as
	 * "not ready".
	 */
	private int wTransparent;
	private int hTransparent;

	// Variables para resize-zoom
	private ScaleGestureDetector SGD;
	private boolean rectTouched = false;
	/**
	 * Cumulative pinch factor applied to the rectangle's first-defined size, clamped between 0.3
	 * and maxSizeProportion.
	 */
	private float scale = (float)1;

	boolean surfaceTransparentCreated = false;

	public SelectPartController(ISelectPartActivity activity, Context context,
								ApplicationData applicationData, SurfaceView transparentView,
								SurfaceView cameraView) {
		this.selectPartActivity = activity;
		this.applicationData = applicationData;

		// May be null at this point; setProportionalWHRect creates it when the overlay first
		// reports its size.
		rectSelector = applicationData.getRectangleSelector();

		this.transparentView = transparentView;
		this.cameraView = cameraView;

		surfaceTransparentCreated = false;
		holderTransparent = transparentView.getHolder();
		holderTransparent.setFormat(PixelFormat.TRANSPARENT);
		// A transparent pixel format combined with top z-order lets the outline show over the
		// camera preview.
		transparentView.setZOrderOnTop(true);
		holderTransparent.addCallback(this);
		holderTransparent.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		this.context = context;
		// Touches are taken from the camera view, and their coordinates are used directly against
		// the overlay's bounds.
		this.cameraView.setOnTouchListener(this);
		SGD = new ScaleGestureDetector(context, new ScaleListener());

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {

		if (holder.equals(holderTransparent)) {

			// Must run before drawing, because it may create the selector that the drawing call
			// reads.
			setProportionalWHRect(width, height);

			drawFocusRect(rectSelector.getRectX(), rectSelector.getRectY(),
					rectSelector.getRectX() + rectSelector.getRectWidth(),
					rectSelector.getRectY() + rectSelector.getRectHeight(), colorRect);
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Until the overlay reports its size there is no rectangle to move or surface to draw on.
		if (wTransparent == 0) return true;
		// Manejo del primer touch screen para escalar el rectSelector
		SGD.onTouchEvent(event);

		// Manejo del segundo touch screen para mover el rectSelector
		final int x = 0,	y = 0;
		double pointX, pointY;

		// x,y diference factor rootView-cameraView
		pointX = event.getX() - x;
		pointY = event.getY() - y;

		// Get pointer index from the event object
		int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

		// Get pointer ID
		int pointerId = event.getPointerId(pointerIndex);

		// Get masked (not specific to a pointer) action
		int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;

		switch (maskedAction) {
		// A new touch only records the anchor point; nothing moves until ACTION_MOVE.
		case MotionEvent.ACTION_DOWN: {

			Point punteroAux = new Point(pointX, pointY);
			rectTouched = true;
			pointerRect = punteroAux;

			break;
		}

		case MotionEvent.ACTION_MOVE:

			int pointerCount = event.getPointerCount();

			for (int j = 0; j < pointerCount; j++) {

				pointerIndex = j;
				pointerId = event.getPointerId(pointerIndex);

				// Only pointer id 0 drags, using the event's primary coordinates read above; other
				// fingers only feed the scale detector.
				if (pointerId == 0) {

					Point punteroActual = new Point(pointX, pointY);

					// Example: anchor (100,200) and finger at (110,195) give an offset of (10,-5).
					// The anchor is updated only when the move is accepted, so a rejected offset
					// carries into the next move's difference.
					int difX = (int) (punteroActual.x - pointerRect.x);
					int difY = (int) (punteroActual.y - pointerRect.y);

					int nuevaPosX = rectSelector.getRectX() + difX;
					int nuevaPosY = rectSelector.getRectY() + difY;

					if (evaluatePointsInsideRectangle(nuevaPosX, nuevaPosY,
							rectSelector.getRectWidth(),
							rectSelector.getRectHeight())) {

						rectSelector.setRectX(rectSelector.getRectX() + difX);
						rectSelector.setRectY(rectSelector.getRectY() + difY);
						pointerRect = punteroActual;
					}

				}
			}

			break;

		case MotionEvent.ACTION_UP:

			if (rectTouched) {
				rectTouched = false;
			}

			break;
		default:
			break;
		}

		// Redraws after every event, even when nothing changed.
		drawFocusRect(rectSelector.getRectX(), rectSelector.getRectY(),
				rectSelector.getRectX() + rectSelector.getRectWidth(),
				rectSelector.getRectY() + rectSelector.getRectHeight(), colorRect);

		return true;

	}

	private void drawFocusRect(float RectLeft, float RectTop,
							   float RectRight, float RectBottom, int color) {
		canvas = holderTransparent.lockCanvas();
		// Clearing to transparent erases the previous outline, so only the current rectangle is
		// visible.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// border's properties
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);
		paint.setStrokeWidth(3);

		canvas.drawRect(RectLeft, RectTop, RectRight, RectBottom, paint);
		holderTransparent.unlockCanvasAndPost(canvas);
	}

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			// Factors multiply together: pinches of 1.1 and then 1.1 from 1.0 give 1.21. The
			// clamped value is kept even if the resize below is rejected, so the next pinch starts
			// from it.
			scale *= detector.getScaleFactor();

			// Don't let the object get too small or too large.
			scale = Math.max((float) 0.3,
					Math.min(scale, rectSelector.maxSizeProportion()));

			// El punto medio del rectSelector
			int puntoMedioX = rectSelector.getRectX()
					+ rectSelector.getRectWidth() / 2;
			int puntoMedioY = rectSelector.getRectY()
					+ rectSelector.getRectHeight() / 2;

			// Evaluacion de los nuevos WH y posX,posY para el rectSelector
			int nuevaWidth, nuevaHeight;
			// The size is always derived from the first-defined dimensions, swapped when vertical,
			// so scaling keeps the original aspect in either orientation.
			if (rectSelector.isHorizontal()) {
				nuevaWidth = (int) (rectSelector.getFirstDefinedRectWidth() * scale);
				nuevaHeight = (int) (rectSelector.getFirstDefinedRectHeight() * scale);
			} else {
				nuevaWidth = (int) (rectSelector.getFirstDefinedRectHeight() * scale);
				nuevaHeight = (int) (rectSelector.getFirstDefinedRectWidth() * scale);
			}

			// Keeps the centre fixed: centre (300,400) with a new size of 200×100 gives x 200 and
			// y 350.
			int nuevaRectX = puntoMedioX - nuevaWidth / 2;
			int nuevaRectY = puntoMedioY - nuevaHeight / 2;

			// si se encuentran los 4 puntos dentro .. permitir ese escalado
			if (evaluatePointsInsideRectangle(nuevaRectX, nuevaRectY,
					nuevaWidth, nuevaHeight)) {

				rectSelector.setRectWidth(nuevaWidth);
				rectSelector.setRectHeight(nuevaHeight);
				rectSelector.setRectX(nuevaRectX);
				rectSelector.setRectY(nuevaRectY);
			}

			return true;
		}
	}

	/**
	 * Returns true only when all four corners fall inside the overlay and the top edge is not
	 * above yEstatico. OpenCV's Rect.contains excludes the right and bottom edges, so on a
	 * 1080-wide overlay x+width must be at most 1079.
	 */
	private boolean evaluatePointsInsideRectangle(int nuevaPosX, int nuevaPosY,
												  int width, int height) {
		boolean estaDentro = true;
		Rect rectMatriz = new Rect(0, 0, wTransparent,
				hTransparent);

		Point[] puntos = new Point[4]; // Puntos del rectSelector
		puntos[0] = new Point(nuevaPosX, nuevaPosY);
		puntos[1] = new Point(nuevaPosX, nuevaPosY + height);
		puntos[2] = new Point(nuevaPosX + width, nuevaPosY + height);
		puntos[3] = new Point(nuevaPosX + width, nuevaPosY);

		int xEstatico = applicationData.getScreenWidth();

		 // If the proportion were 0.5 on a 1080-wide screen, yEstatico would be 540, and any
		 // rectangle starting above y=540 would be rejected.
		 int yEstatico = (int)(xEstatico * RectangleSelector
                 .getProportion());

		for (int i = 0; i < puntos.length; i++) {

			/*
			 * No estan dentro si se pierden las proporciones o el rectSelector
			 * sale del Frame
			 */

			if (!(rectMatriz.contains(puntos[i])) || nuevaPosY < yEstatico) {
				estaDentro = false;
				break;
			}

		}

		return estaDentro;

	}

	/**
	 * Stores the overlay size and builds a selector sized from it only when ApplicationData has
	 * none, so an existing selector keeps its position and size.
	 */
	private void setProportionalWHRect(int w, int h) {
		wTransparent = w;
		hTransparent = h;

		// Asignar Ancho y Alto del rectSelector
		if (applicationData.getRectangleSelector() == null) {

			rectSelector = new RectangleSelector(w, h);
			applicationData.setRectangleSelector(rectSelector);
		}
	}

	/**
	 * Rotates the rectangle by swapping width and height. Horizontal to vertical first tries the
	 * same corner, then a shift up by the old width, and finally places it so its bottom sits one
	 * pixel above the screen height; that last placement is applied without a check. For example,
	 * a 300×100 rectangle at (50,900) on a 1000-high overlay does not fit in place, but fits when
	 * shifted up to y=600.
	 */
	public void turnRect() {
		if (rectSelector.isHorizontal()) {

			if (evaluatePointsInsideRectangle(rectSelector.getRectX(),
					rectSelector.getRectY(), rectSelector.getRectHeight(),
					rectSelector.getRectWidth())) {
				rectSelector.setRectXYWH(rectSelector.getRectX(),rectSelector.getRectY(),
						rectSelector.getRectHeight(),rectSelector.getRectWidth());
			} else {
				if (evaluatePointsInsideRectangle(rectSelector.getRectX(),
						rectSelector.getRectY() - rectSelector.getRectWidth(),
						rectSelector.getRectHeight(),
						rectSelector.getRectWidth())) {
					rectSelector.setRectXYWH(rectSelector.getRectX(),
							rectSelector.getRectY() - rectSelector.getRectWidth(),
							rectSelector.getRectHeight(),
							rectSelector.getRectWidth());

				} else {
					rectSelector.setRectXYWH(rectSelector.getRectX(),
							applicationData.getScreenHeight() - 1 - rectSelector.getRectWidth(),
							rectSelector.getRectHeight(),
							rectSelector.getRectWidth());

				}
			}
			// The orientation flag is updated whichever placement was used, so the scaling code
			// picks the swapped base dimensions afterwards.
			rectSelector.setIsHorizontal(false);

		} else {

			if (evaluatePointsInsideRectangle(rectSelector.getRectX(),
					rectSelector.getRectY(), rectSelector.getRectHeight(),
					rectSelector.getRectWidth())) {
				rectSelector.setRectXYWH(rectSelector.getRectX(),rectSelector.getRectY(),
						rectSelector.getRectHeight(),rectSelector.getRectWidth());
			} else {
				// Vertical to horizontal falls back to a left shift by the old height, stopping at
				// the overlay's left edge.
				rectSelector.setRectXYWH(Math.max(0, rectSelector.getRectX() - rectSelector.getRectHeight()),
						rectSelector.getRectY(),rectSelector.getRectHeight(),rectSelector.getRectWidth());
			}

			rectSelector.setIsHorizontal(true);
		}

		// Redraws immediately so the rotated outline appears without waiting for a touch.
		drawFocusRect(rectSelector.getRectX(), rectSelector.getRectY(),
				rectSelector.getRectX() + rectSelector.getRectWidth(),
				rectSelector.getRectY() + rectSelector.getRectHeight(),
				colorRect);
	}

}
