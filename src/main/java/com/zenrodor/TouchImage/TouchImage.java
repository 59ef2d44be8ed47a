/*
 * An ImageView that keeps its own Matrix and applies it with setImageMatrix, so touches and method
 * calls can pan, zoom, rotate and flip the drawable. In MODE_MULTITOUCH one finger drags and two
 * fingers pinch-scale and twist-rotate, each move rebuilt from a snapshot taken at touch start; in
 * MODE_UNITOUCH a single finger drives whichever tool is set. The color setters all replace one
 * shared ColorMatrixColorFilter, so each one undoes the last. pop runs a worker thread that posts
 * small zoom steps back to the UI Handler. Methods that need the image size cast the drawable to
 * BitmapDrawable.
 */
package com.zenrodor.TouchImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class TouchImage extends ImageView implements View.OnTouchListener {

	public static final int MODE_MULTITOUCH = 528;
	public static final int MODE_UNITOUCH = 529;

	public static final int TOOL_ZOOM = 1;
	public static final int TOOL_PAN = 2;
	public static final int TOOL_ROTATE = 3;

	private int touchMode = MODE_MULTITOUCH;
	private int tool = TOOL_PAN;
	/**
	 * The live transform; savedMatrix is a snapshot taken at gesture start, and each move rebuilds
	 * matrix from it so offsets do not pile up.
	 */
	public Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * Gesture state for MODE_MULTITOUCH: DRAG after one finger goes down, ZOOM after a second,
	 * NONE after any finger lifts.
	 */
	int mode = NONE;

	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger spacing when the second finger went down; a pinch scales by the current spacing over
	 * this, e.g. 100 px growing to 150 px gives 1.5.
	 */
	float oldDist = 1f;
	/**
	 * Non-null only from a second finger going down until a lift, and rotation is applied only
	 * then.
	 */
	float[] lastEvent = null;
	/**
	 * Finger-line angle at the second touch; since each move restarts from savedMatrix, the
	 * applied rotation is the whole change since then, e.g. 30 to 45 degrees rotates by 15.
	 */
	float previousRotation = 0f;
	float newRot = 0f;

	public boolean canDrag = true;
	public float currentRotate = 0;

	float dist = 0;
	public boolean useRotate = true;
	public TouchImageListener listener;

	// colors
	private ColorMatrixColorFilter filter;
	/**
	 * Created on the constructing thread; the pop worker posts its zoom steps here so the matrix
	 * changes on that thread.
	 */
	private Handler hand = new Handler();

	/**
	 * Volatile because the UI thread and the pop worker both read and write these flags.
	 */
	private volatile boolean isPopGrow = true;
	private volatile boolean loop = true;
	/**
	 * Scale-x when pop starts and the 12 percent larger peak it grows toward.
	 */
	private float popOriXScale, popXScale;

	public TouchImage(Context context) {
		super(context);
		this.setOnTouchListener(this);
		this.setScaleType(ScaleType.MATRIX);

		matrix.setTranslate(1f, 1f);
		this.setImageMatrix(matrix);
	}

	public TouchImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnTouchListener(this);
		this.setScaleType(ScaleType.MATRIX);

		matrix.setTranslate(1f, 1f);
		this.setImageMatrix(matrix);
	}

	public TouchImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOnTouchListener(this);
		this.setScaleType(ScaleType.MATRIX);

		matrix.setTranslate(1f, 1f);
		this.setImageMatrix(matrix);
	}

	/**
	 * Keeps the caller's Matrix object itself, so later gestures change that same instance until
	 * reset replaces it.
	 */
	public void setMatrix(Matrix _matrix) {
		matrix = _matrix;
		this.setImageMatrix(matrix);
	}

	public void setMode(int m) {
		touchMode = m;
	}

	public void setTool(int t) {
		tool = t;
	}

	public int getMode() {
		return touchMode;
	}

	@Override
	public boolean onTouch(View v, MotionEvent rev) {
		// Returning false leaves the event unconsumed while dragging is off.
		if (!canDrag)
			return false;
		WrapMotionEvent event = WrapMotionEvent.wrap(rev);

		if (touchMode == MODE_MULTITOUCH) {
			// Masking drops the pointer index bits, so POINTER_DOWN and POINTER_UP match whichever
			// finger caused them.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = DRAG;
				lastEvent = null;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Resets the baseline so scale and rotation are measured from the moment the
				// second finger lands.
				oldDist = spacing(event);
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
				lastEvent = new float[4];
				lastEvent[0] = event.getX(0);
				lastEvent[1] = event.getX(1);
				lastEvent[2] = event.getY(0);
				lastEvent[3] = event.getY(1);
				previousRotation = rotation(event);
				break;
			case MotionEvent.ACTION_UP:
			// Lifting any finger ends the gesture; a finger left down does nothing until a new
			// ACTION_DOWN, and the listener hears about every lift.
			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				lastEvent = null;
				if (listener != null)
					listener.didStopTouching();
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					// The offset is the total from the touch-down point, so returning there
					// restores the exact start position.
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - start.x, event.getY()
							- start.y);
				} else if (mode == ZOOM && event.getPointerCount() == 2) {
					if (getDrawable() == null)
						break;
					float newDist = spacing(event);
					matrix.set(savedMatrix);

					float[] _matrix = new float[9];
					matrix.getValues(_matrix);
					Bitmap b = ((BitmapDrawable) getDrawable()).getBitmap();

					// Spacings of 10 px or less are skipped, so the scale is not taken from nearly
					// touching fingers.
					if (newDist > 10f) {
						float scale = newDist / oldDist;
						// The pivot is the saved image's center: translation plus half the bitmap
						// size mapped through the scale and skew entries, e.g. translation 0,
						// scale 2 and a 100x50 bitmap give (100, 50); without rotation the view's
						// center is used.
						if (useRotate)
							matrix.postScale(scale, scale, _matrix[2] + (b.getWidth() * _matrix[0]
									+ b.getHeight() * _matrix[1]) / 2, _matrix[5]
									+ (b.getWidth() * _matrix[3] + b.getHeight() * _matrix[4]) / 2);
						else
							matrix.postScale(scale, scale, this.getWidth() / 2,
									this.getHeight() / 2);
					}
					// Rotates about the center of the image as already scaled in this move.
					if (useRotate && lastEvent != null) {
						newRot = rotation(event);
						float r = newRot - previousRotation;
						rotateCenterImage(r);
					}
				}
				break;
			}

			setImageMatrix(matrix);
			return true;
		} else {
			// No ACTION_MASK here, so pointer down and up actions fall through the switch.
			int action = event.getAction();
			float curX, curY;

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				curX = event.getX();
				curY = event.getY();
				// The zoom reading is the square root of x + y, so moving down or right enlarges
				// and up or left shrinks; e.g. (50, 50) reads 10 and (72, 72) reads 12, scaling by
				// 1.2.
				dist = (float) Math.sqrt(curX + curY);
				break;
			case MotionEvent.ACTION_MOVE:
				if (tool == TOOL_PAN) {
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - start.x, event.getY()
							- start.y);
					setImageMatrix(matrix);
				} else if (tool == TOOL_ZOOM) {
					matrix.set(savedMatrix);
					curX = event.getX();
					curY = event.getY();
					float n = (float) Math.sqrt(curX + curY);
					float s = n / dist;
					matrix.postScale(s, s, this.getWidth() / 2,
							this.getHeight() / 2);
					setImageMatrix(matrix);
					// Saved with its distance, so the next move applies only its own change.
					savedMatrix.set(matrix);
					dist = n;
				} else {
					// Every 10 px of horizontal travel is one degree about the view's center,
					// tallied in currentRotate; integer division drops the rest, e.g. 25 px gives
					// 2 degrees and keeps 5 px toward the next.
					matrix.set(savedMatrix);
					int deltaXUp = (int) (event.getX() - start.x) / 10;
					currentRotate += deltaXUp;
					matrix.postRotate(deltaXUp, v.getWidth() / 2,
							v.getHeight() / 2);
					setImageMatrix(matrix);
					savedMatrix.set(matrix);
					// The degrees applied are consumed, so a finger held still adds nothing more.
					start.x += deltaXUp * 10;
				}
				break;
			}

			// Unlike MODE_MULTITOUCH, lifting the finger here does not notify the listener.
			return true;
		}
	}

	/**
	 * Last filter set by any color setter, or null before one is called.
	 */
	public ColorMatrixColorFilter getCurrentColorFilter() {
		return this.filter;
	}

	/**
	 * Adds bright - 50 to red, green and blue, so 50 leaves colors unchanged and 70 adds 20 to
	 * each channel.
	 */
	public void setBrightness(int bright) {
		final float mat[] = new float[] {
				// R G B A Const
				1, 0, 0, 0, bright - 50, 0, 1, 0, 0, bright - 50, 0, 0, 1, 0,
				bright - 50, 0, 0, 0, 1, 0, };

		ColorMatrix brightness = new ColorMatrix();
		brightness.set(mat);

		this.filter = new ColorMatrixColorFilter(mat);

		this.setColorFilter(null);
		this.setColorFilter(filter);
	}

	/**
	 * Multiplies red, green and blue by cont / 50 with no offset: 50 is unchanged, 100 doubles
	 * each channel, 0 gives black.
	 */
	public void setContrast(int cont) {

		ColorMatrix contrast = new ColorMatrix();

		float v = 1.0f * cont;
		final float mat[] = new float[] {
				// R G B A Const
				v / 50, 0, 0, 0, 0, 0, v / 50, 0, 0, 0, 0, 0, v / 50, 0, 0, 0,
				0, 0, 1, 0, };

		contrast.set(mat);

		this.filter = new ColorMatrixColorFilter(mat);

		this.setColorFilter(null);
		this.setColorFilter(filter);
	}

	/**
	 * The factor is sat * 2 / 100, so 0 gives grayscale, 50 leaves colors as they are and 100
	 * doubles saturation.
	 */
	public void setSaturation(int sat) {
		float v = 2.0f * sat;
		ColorMatrix saturation = new ColorMatrix();

		saturation.setSaturation(v / 100.0f);

		this.filter = new ColorMatrixColorFilter(saturation);
		this.setColorFilter(null);
		this.setColorFilter(filter);
	}

	// Hue rotation; 50 leaves the colors unchanged
	public void setColor(int color) {

		ColorMatrix cm = new ColorMatrix();

		// Integer math runs before the float store: 75 gives 25 * 360 / 100 = 90 degrees, and 51
		// gives 3 rather than 3.6.
		float value = (color - 50) * 360 / 100;

		value = cleanValue(value, 180f) / 180f * (float) Math.PI;
		float cosVal = (float) Math.cos(value);
		float sinVal = (float) Math.sin(value);
		// With these luminance weights the matrix below rotates hue; at 0 degrees cos is 1 and sin
		// is 0, and it reduces to the identity.
		float lumR = 0.213f;
		float lumG = 0.715f;
		float lumB = 0.072f;
		float[] mat = new float[] {
				lumR + cosVal * (1 - lumR) + sinVal * (-lumR),
				lumG + cosVal * (-lumG) + sinVal * (-lumG),
				lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
				lumR + cosVal * (-lumR) + sinVal * (0.143f),
				lumG + cosVal * (1 - lumG) + sinVal * (0.140f),
				lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
				lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)),
				lumG + cosVal * (-lumG) + sinVal * (lumG),
				lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0, 0, 0,
				0, 1, 0, 0, 0, 0, 0, 1 };
		cm.postConcat(new ColorMatrix(mat));

		this.filter = new ColorMatrixColorFilter(cm);

		this.setColorFilter(null);
		this.setColorFilter(filter);
	}

	/**
	 * Clamps p_val into [-p_limit, p_limit], e.g. 200 with limit 180 gives 180.
	 */
	public static float cleanValue(float p_val, float p_limit) {
		return Math.min(p_limit, Math.max(-p_limit, p_val));
	}

	/**
	 * Makes a new Matrix object, so one handed in through setMatrix is no longer shared.
	 */
	public void reset() {
		this.matrix = new Matrix();
		this.savedMatrix.set(this.matrix);
		this.setImageMatrix(matrix);
	}

	/**
	 * Translates by minus the current translation, bringing the bitmap's origin back to the view's
	 * top-left.
	 */
	public void resetPan() {
		this.pan(getPan().x, getPan().y);
	}

	/**
	 * Moves the image by the negated arguments, so positive x shifts it left.
	 */
	public void pan(float x, float y) {
		this.matrix.postTranslate(-x, -y);
		this.setImageMatrix(matrix);
	}

	/**
	 * Reads only the translation entries, which hold where the bitmap's origin lands in view
	 * coordinates.
	 */
	public PointF getPan() {
		PointF p = new PointF();

		float[] _matrix = new float[9];
		matrix.getValues(_matrix);

		p.x = _matrix[Matrix.MTRANS_X];
		p.y = _matrix[Matrix.MTRANS_Y];

		return p;
	}

	/**
	 * Multiplies the bitmap size by the scale entries alone, so it matches the shown size only
	 * without rotation, and flips make it negative.
	 */
	public PointF getImageSize() {
		float[] _matrix = new float[9];
		matrix.getValues(_matrix);

		Bitmap b = ((BitmapDrawable) this.getDrawable()).getBitmap();

		PointF p = new PointF();
		p.x = b.getWidth() * _matrix[0];
		p.y = b.getHeight() * _matrix[4];

		return p;
	}

	public void zoom(float scale) {
		matrix.postScale(scale, scale, this.getWidth() / 2,
				this.getHeight() / 2);
		setImageMatrix(matrix);
	}

	public void zoomanchor(float scale, float x, float y) {
		matrix.postScale(scale, scale, x, y);
		setImageMatrix(matrix);
	}

	/**
	 * The pivot is the translation, the view position of the bitmap's top-left corner, which stays
	 * fixed.
	 */
	public void zoomlefttop(float scale) {
		float[] _matrix = new float[9];
		matrix.getValues(_matrix);
		matrix.postScale(scale, scale, _matrix[2], _matrix[5]);
		setImageMatrix(matrix);
	}

	/**
	 * Rotates about the center of the image's mapped bounding box; it does not call
	 * setImageMatrix, so the caller must.
	 */
	private void rotateCenterImage(float r) {
		Bitmap b = ((BitmapDrawable) this.getDrawable()).getBitmap();
		RectF rect = new RectF(0, 0, b.getWidth(), b.getHeight());

		matrix.mapRect(rect);

		matrix.postRotate(r,
				rect.left + rect.width() / 2F,
				rect.top + rect.height() / 2F);
	}

	public RectF getImageRect() {
		Bitmap b = ((BitmapDrawable) this.getDrawable()).getBitmap();
		RectF rect = new RectF(0, 0, b.getWidth(), b.getHeight());

		matrix.mapRect(rect);

		return rect;
	}

	/**
	 * Scales about the center of the displayed image, so that center stays put.
	 */
	public void zoomcenter(float scale) {
		Bitmap b = ((BitmapDrawable) this.getDrawable()).getBitmap();
		RectF rect = new RectF(0, 0, b.getWidth(), b.getHeight());

		matrix.mapRect(rect);

		matrix.postScale(scale, scale,
				rect.left + rect.width() / 2F,
				rect.top + rect.height() / 2F);

		setImageMatrix(matrix);
	}

	/**
	 * Records the current scale-x and a peak 1.12 times it, then animates on a new thread.
	 */
	public void pop() {
		isPopGrow = true;
		float[] _matrix = new float[9];
		matrix.getValues(_matrix);

		popOriXScale = _matrix[0];
		popXScale = popOriXScale * 1.12f;

		loop = true;
		new Thread(new SizeRunnable()).start();
	}

	/**
	 * Stops the worker and zooms by original over current scale, e.g. 1.0 over 1.1 gives about
	 * 0.909, returning to the starting size.
	 */
	private void cancelPop() {
		loop = false;
		float[] _matrix = new float[9];
		matrix.getValues(_matrix);
		zoomcenter(popOriXScale / _matrix[0]);
	}

	/**
	 * Worker loop: reads the matrix on its own thread and posts x1.02 steps to the UI Handler
	 * every 20 ms until scale-x reaches the peak, then x0.99 steps until it is at or below the
	 * original; from 1.0 that is about six steps up and twelve down.
	 */
	private class SizeRunnable implements Runnable {

		private int sleep;

		public void run() {
			while (loop) {

				float[] _matrix = new float[9];
				matrix.getValues(_matrix);

				if (_matrix[0] < popXScale && isPopGrow) {
					hand.post(new Runnable() {
						public void run() {
							zoomcenter(1.02f);
						}
					});
					sleep = 20;
				} else {
					// Once shrinking starts it never grows again in this run.
					isPopGrow = false;

					if (_matrix[0] > popOriXScale) {
						hand.post(new Runnable() {
							public void run() {
								zoomcenter(.99f);
							}
						});
						sleep = 20;
					} else {
						sleep = 0;
						loop = false;
					}
				}
				try {
					Thread.sleep(sleep);
				} catch (InterruptedException e) {
					loop = false;
				}
			}
		}
	}

	/**
	 * Height from the last size change; 0 before the first layout.
	 */
	public int actualH;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		actualH = h;
	}

	/**
	 * Returns 0 when (x, y) lies outside the image bounds or no cache is available, and also for a
	 * fully transparent pixel, so 0 can mean either.
	 */
	public int getColorTouch(int x, int y) {
		RectF rect = this.getImageRect();
		int color = 0;

		if (!rect.contains(x, y))
			return 0;

		// Destroying the cache before reading forces a fresh snapshot of the current transform and
		// filter.
		this.destroyDrawingCache();
		Bitmap cache = this.getDrawingCache();
		if (cache != null) {
			color = cache.getPixel(x, y);
		}
		this.destroyDrawingCache();

		return color;
	}

	/**
	 * Returns the scale-x entry, which equals the zoom only without rotation and turns negative
	 * after flipH.
	 */
	public float getZoom() {
		float[] _matrix = new float[9];
		matrix.getValues(_matrix);

		return _matrix[0];
	}

	/**
	 * Pre-operations act in bitmap coordinates: each point shifts left by the width and is then
	 * mirrored, so a 100 px bitmap maps x = 0 to 100 and 100 to 0, staying in place.
	 */
	public void flipH() {
		if (this.getDrawable() == null)
			return;
		matrix.preScale(-1, 1);
		matrix.preTranslate(-((BitmapDrawable) this.getDrawable()).getBitmap()
				.getWidth(), 0);
		setImageMatrix(matrix);
	}

	public void flipV() {
		// Same mirroring on the y axis, shifted by the bitmap height.
		matrix.preScale(1, -1);
		matrix.preTranslate(0, -((BitmapDrawable) this.getDrawable())
				.getBitmap().getHeight());
		setImageMatrix(matrix);
	}

	/** Determine the space between the first two fingers */
	private float spacing(WrapMotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, WrapMotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Angle in degrees, from -180 to 180, of the line from the second finger to the first; e.g. dx
	 * 0 and dy 10 give 90.
	 */
	private float rotation(WrapMotionEvent event) {
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

}
