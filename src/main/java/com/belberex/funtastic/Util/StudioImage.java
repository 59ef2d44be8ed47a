/*
 * Shows an image whose placement is a Matrix edited by touch and by calls such as pan, zoom, flip
 * and pop, with MATRIX scale type so the view draws exactly that matrix. In multitouch mode one
 * finger drags and two fingers pinch-zoom and optionally rotate; in unitouch mode the chosen tool
 * decides what one finger does. A gesture copies matrix into savedMatrix on touch down, rebuilds
 * matrix from it on each move and hands it to setImageMatrix. The colour setters each replace one
 * ColorMatrixColorFilter, so brightness, contrast, saturation and hue do not stack. Many methods
 * cast the drawable to BitmapDrawable, so a bitmap image must be set first.
 */
package com.belberex.funtastic.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import com.zenrodor.TouchImage.WrapMotionEvent;

public class StudioImage extends ImageView implements View.OnTouchListener{

    public final static int MODE_MULTITOUCH = 528;
    public final static int MODE_UNITOUCH = 529;
    /**
     * Multitouch handling is the default; the tool below is read only in unitouch mode.
     */
    private int touchMode = MODE_MULTITOUCH;
    public final static int TOOL_ZOOM = 1;
    public final static int TOOL_PAN = 2;
    public final static int TOOL_ROTATE = 3;
    private int tool = TOOL_PAN;

    /**
     * Changes to it are shown once setImageMatrix is called with it, as each editing method here
     * does.
     */
    public Matrix matrix = new Matrix();
	/**
	 * When null, onDraw draws without clipping.
	 */
	public RectF clipArea;
	
	/**
	 * Told when a finger lifts in multitouch mode; may be null.
	 */
	public StudioListener listener;
	
	
	/**
	 * All three constructors make this view its own touch listener and start from a 1 px
	 * translation on both axes.
	 */
	public StudioImage(Context context) {
		super(context);
		setOnTouchListener(this);
		this.setScaleType(ScaleType.MATRIX);
		matrix.setTranslate(1f, 1f);
		setImageMatrix(matrix);
	}

	public StudioImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
		this.setScaleType(ScaleType.MATRIX);
		matrix.setTranslate(1f, 1f);
		setImageMatrix(matrix);
	}
	
	public StudioImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnTouchListener(this);
		this.setScaleType(ScaleType.MATRIX);
		matrix.setTranslate(1f, 1f);
		setImageMatrix(matrix);
	}
	
	
	/**
	 * Keeps the passed object itself, so later edits by the caller also move this view until
	 * setImageMatrix runs again or reset replaces it.
	 */
	public void setMatrix(Matrix matrix)
	{
		this.matrix = matrix;
		this.setImageMatrix(this.matrix);
	}
	
	public void setMode(int m)
	{
		touchMode = m;
	}
	
	public void setTool(int t)
	{
		tool = t;
	}
	
	public int getMode()
	{
		return touchMode;
	}
	

    // these matrices will be used to move and zoom image
    Matrix savedMatrix = new Matrix();

    // we can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * Gesture state for multitouch mode: DRAG after one finger, ZOOM after a second, NONE after
     * any lift.
     */
    int mode = NONE;

    // remember some things for zooming
    PointF start = new PointF();
    PointF mid = new PointF();
    /**
     * Finger spacing when the second finger went down; pinch scale is measured against it.
     */
    float oldDist = 1f;
    /**
     * Non-null only during a two-finger gesture; rotation is applied only while it is set.
     */
    float[] lastEvent = null;
    /**
     * Angle between the two fingers when the second went down.
     */
    float previousRotation = 0;
    float newRot = 0;
    
    /**
     * When false, onTouch returns false and leaves the events to others.
     */
    public boolean canDrag = true;
    /**
     * Summed degrees from the unitouch rotate tool only; reset sets it back to 0.
     */
    public float currentRotate = 0f;
    /**
     * Reference value for the unitouch zoom tool, updated after each zoom step.
     */
    float dist = 0f;

    public boolean useRotate  = true;
    
    /**
     * Each event is wrapped in WrapMotionEvent, which supplies the pointer accessors used below.
     * Returning true while canDrag holds keeps the rest of the gesture coming to this view.
     */
    @Override
    public boolean onTouch(View view, MotionEvent rawEvent) 
    {
        
    	if (canDrag)
        {
        	WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);
    	
        	if (touchMode == MODE_MULTITOUCH)
        	{
		    	
		        // handle touch events here
		        switch (event.getAction() & MotionEvent.ACTION_MASK) 
		        {
			        case MotionEvent.ACTION_DOWN:
			        	// Moves are measured from this copy, so each one applies the whole offset
			        	// since touch down rather than adding to the last move.
			        	savedMatrix.set(matrix);
			            start.set(event.getX(), event.getY());
			            mode = DRAG;
			            lastEvent = null;
			            break;
			        case MotionEvent.ACTION_POINTER_DOWN:
			        	// Spacing, angle and saved matrix are all taken at the moment the second
			        	// finger lands; later moves compare against them.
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
			        case MotionEvent.ACTION_POINTER_UP:
			        	
			            // Either finger lifting ends the gesture; a finger still down does nothing
			            // until a new ACTION_DOWN starts a drag.
			            mode = NONE;
		            	lastEvent = null;
			            if (listener != null)
			            	listener.didStopTouching();
		            	
			        	break;
			        	
			        case MotionEvent.ACTION_MOVE:
			        	
			        	if (mode == DRAG) 
		                {
			        		matrix.set(savedMatrix);
		                    // Example: down at (100,100) and a move to (130,90) translate the
		                    // saved state by (30,-10).
		                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
		                } 
			        	else if (mode == ZOOM && event.getPointerCount() == 2) 
			        	{
			        		// Zooming needs exactly two pointers; with three or more, moves are
			        		// ignored.
			        		float newDist = spacing(event);
			        		matrix.set(savedMatrix);
			        		
			        		float[] f = new float[9];
			        		matrix.getValues(f);
			        		Bitmap b = ((BitmapDrawable)this.getDrawable()).getBitmap();
			        		// Scaling is skipped while the fingers are 10 px apart or less.
			        		if (newDist > 10) 
			        		{
	                                // Ratio against the starting spacing, applied to the saved
	                                // matrix, e.g. 200 px grown to 300 px gives 1.5 from the start
	                                // state.
	                                float scale = (newDist / oldDist);
	                                if (useRotate) {
	                                	// The pinch scales about the image's centre, mapped
	                                	// through the whole matrix, so it holds once rotated too.
	                                	matrix.postScale(scale, scale, f[Matrix.MTRANS_X] + ((((float)b.getWidth() * f[Matrix.MSCALE_X] + (float)b.getHeight() * f[Matrix.MSKEW_X])/2)), f[Matrix.MTRANS_Y] + ((((float)b.getWidth() * f[Matrix.MSKEW_Y] + (float)b.getHeight() * f[Matrix.MSCALE_Y])/2)));
	                                }
	                                else
	                                {
	                                	// Without rotation the pinch pivots on the centre of the
	                                	// view.
	                                	matrix.postScale(scale, scale, this.getWidth() / 2, this.getHeight() / 2);
	                                }
			        		}
			        		
			        		if (useRotate)
			        		{
				        		if (lastEvent != null) 
				        		{
		                            // Angle change since the second finger landed, applied to a
		                            // matrix already reset to the saved state, so it is the total
		                            // turn, pivoting on the centre of the image's mapped bounds.
		                            newRot = rotation(event);
		                            float r = newRot - previousRotation;
		                            rotateCenterImage(r);
				        	    }
			        		}
			        	}
			        	break;
		        }
		
		        // Pushed for every action, including down and up, which leave matrix unchanged.
		        setImageMatrix(matrix);
        	}
        	else // single touch
        	{
		    	
        		// Not masked with ACTION_MASK, so secondary-pointer actions match no case and are
        		// ignored.
        		int action = event.getAction();
		        float x = event.getX();
		        float y = event.getY();
		        
		        switch (action)
		        {
			        
		        // finger is touching
		        case MotionEvent.ACTION_DOWN:
	
		        	savedMatrix.set(matrix);
		            start.set(event.getX(), event.getY());
		        	// The zoom reference is the square root of the sum of the touch coordinates,
		        	// so moving right or down zooms in; e.g. (50,50) gives 10 and (200,200) gives
		        	// 20, a 2x step.
		        	dist = (float) Math.sqrt(x + y);
		             
		            break;
	
		        // finger is moving
		        case MotionEvent.ACTION_MOVE:
		        	
		            if (tool == TOOL_PAN) 
		            {
		            	matrix.set(savedMatrix);
		                // Pan is cumulative from touch down, like the multitouch drag.
		                matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
		                setImageMatrix(matrix);
		            }
		            else if (tool == TOOL_ZOOM)
		            {
		            	matrix.set(savedMatrix);
		                float d = (float) Math.sqrt(x + y);
		                // Ratio of the new value to the previous one, applied about the view
		                // centre; the next move continues from here.
		                float scale = (d / dist);
		                matrix.postScale(scale, scale, this.getWidth() / 2, this.getHeight() / 2);
		                setImageMatrix(matrix);
		                // Saved with its distance, so the next move applies only its own change.
		                savedMatrix.set(matrix);
		                dist = d;
		            }
		            else // TOOL: ROTATE
		            {
		            	matrix.set(savedMatrix);
		                // Angle in whole degrees, one per 10 px of horizontal travel from the down
		                // point. The degrees applied are consumed, so holding still adds nothing more.
		                int roto = (int) (event.getX() - start.x) / 10;
		                currentRotate += roto;
		            	matrix.postRotate(roto, (view.getWidth() / 2), (view.getHeight() / 2));
		            	setImageMatrix(matrix);
		            	savedMatrix.set(matrix);
		            	// Advances the reference by the pixels consumed, e.g. 37 px of travel
		            	// turns 3 degrees and moves start.x by 30, leaving 7 px toward the next
		            	// degree.
		            	start.x += roto * 10;
		            }
		            break;
		        }
        	}
        	
        	return true; // indicate event was handled
    	}
        
        
        return false;
    }


	/**
	 * The filter most recently set by a colour setter; each setter replaces it, so only the last
	 * adjustment is in effect.
	 */
	private ColorMatrixColorFilter filter;
	
	
	public ColorMatrixColorFilter getCurrentColorFilter()
	{
		return filter;
	}
	
	
	
    @Override
    protected void onDraw(Canvas canvas)
    {
    	
    	// The clip is set before the image draws, so anything outside clipArea is not painted.
    	if (clipArea != null)
    		canvas.clipRect(clipArea.left, clipArea.top, clipArea.right, clipArea.bottom);
    	
        super.onDraw(canvas);
    }
    
    
    /**
     * 50 is neutral: bright-50 is added to red, green and blue, e.g. 80 adds 30 to each channel
     * and 20 subtracts 30; alpha is unchanged.
     */
    public void setBrightness(int bright)
    {
    	ColorMatrix cm = new ColorMatrix();
	    float[] bmValues={1,0,0,0,bright-50,0,1,0,0,bright-50,0,0,1,0,bright-50,0,0,0,1,0};
	    cm.set(bmValues);
	    filter=new ColorMatrixColorFilter(bmValues);
	    this.setColorFilter(null);
	    this.setColorFilter(filter);
    }
    
    /**
     * Multiplies red, green and blue by cont/50 with no offset: 50 leaves colours as they are, 100
     * doubles them and 0 makes the image black.
     */
    public void setContrast(int cont)
    {
    	ColorMatrix cm = new ColorMatrix();
	    float vv=(float)cont*1f;
	    float[] bmValues={vv/50,0,0,0,0,0,vv/50,0,0,0,0,0,vv/50,0,0,0,0,0,1,0};
	    cm.set(bmValues);
	    filter=new ColorMatrixColorFilter(bmValues);
	    this.setColorFilter(null);
	    this.setColorFilter(filter);
    }
	
    
    /**
     * Saturation factor is sat/50: 50 keeps colours, 0 gives greyscale, 100 doubles saturation.
     */
    public void setSaturation(int sat)
    {
    	float vv=(float)sat*2;
    	ColorMatrix cm = new ColorMatrix();
	    cm.setSaturation(vv/100);
	    filter=new ColorMatrixColorFilter(cm);
	    this.setColorFilter(null);
	    this.setColorFilter(filter);
    }
    
    
    public void setColor(int color)
    {
    	ColorMatrix cm = new ColorMatrix();
    	// Integer arithmetic before conversion: color 75 gives 25*360/100 = 90 degrees, color 51
    	// gives 3 rather than 3.6; input 0 to 100 maps to -180 to 180.
    	float value = ((color-50)*360)/100;
    	
    	// Clamped to at most 180 degrees either way, then turned into radians.
    	value = cleanValue(value, 180) / 180 * 3.1415927f;
        float cos = (float) Math.cos(value);
        float sin = (float) Math.sin(value);
        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
        // Hue-rotation matrix built from the luminance weights above and the cosine and sine of
        // the angle; an angle of 0 gives the identity.
        float[] mat = 
        	{
	            lumR + cos * (1 - lumR) + sin * (-lumR), lumG + cos * (-lumG) + sin * (-lumG), lumB + cos * (-lumB) + sin * (1 - lumB), 0, 0, 
	            lumR + cos * (-lumR) + sin * (0.143f), lumG + cos * (1 - lumG) + sin * (0.140f), lumB + cos * (-lumB) + sin * (-0.283f), 0, 0, 
	            lumR + cos * (-lumR) + sin * (-(1 - lumR)), lumG + cos * (-lumG) + sin * (lumG), lumB + cos * (1 - lumB) + sin * (lumB), 0, 0,
	            0, 0, 0, 1, 0,
	            0, 0, 0, 0, 1
            };

        // cm starts as identity, so after this it equals the rotation matrix.
        cm.postConcat(new ColorMatrix(mat));
        filter = new ColorMatrixColorFilter(cm);
    	this.setColorFilter(null);
	    this.setColorFilter(filter);
    }
    

    /**
     * Clamps p into [-limit, limit], e.g. 200 with limit 180 gives 180.
     */
    public static float cleanValue(float p, float limit) {   
        return Math.min(limit, Math.max(-limit, p));    
    }

	    
    
    /**
     * Starts from identity, dropping the constructors' 1 px offset, any flip and any shared matrix
     * given to setMatrix.
     */
    public void reset()
    {
    	matrix = new Matrix();
    	currentRotate = 0;
    	setImageMatrix(matrix);
    }
    
    /**
     * Moves by the negated amounts, so pan(10,0) shifts the image 10 px to the left.
     */
    public void pan(float x, float y)
    {
    	matrix.postTranslate(-x, -y);
    	setImageMatrix(matrix); 
    }
    
    /**
     * Returns only the translation entries: where the bitmap's origin lands, which after a
     * rotation or flip is not the top-left of its visible bounds.
     */
    public PointF getPan()
    {
    	float[] f = new float[9];
        matrix.getValues(f); 
        Bitmap b = ((BitmapDrawable)this.getDrawable()).getBitmap();
        PointF point = new PointF();
        point.x=f[Matrix.MTRANS_X];
        point.y=f[Matrix.MTRANS_Y];
    	return point;
    }
    
    
    /**
     * Uses only the scale entries, so a 90 degree turn gives 0 for both and a horizontal flip
     * makes the width negative.
     */
    public PointF getImageSize()
    {
    	float[] f = new float[9];
        matrix.getValues(f); 
        Bitmap b = ((BitmapDrawable)this.getDrawable()).getBitmap();
        PointF point = new PointF();
        point.x=(float)b.getWidth() * f[Matrix.MSCALE_X];
        point.y=(float)b.getHeight() * f[Matrix.MSCALE_Y];
    	return point;
    }
    
    /**
     * Scales about the centre of the view.
     */
    public void zoom(float scale)
    {
    	matrix.postScale(scale, scale, this.getWidth() / 2, this.getHeight() / 2);
        setImageMatrix(matrix); 
    }
	  
	  
    public void zoomanchor(float scale, float x, float y)
    {
    	matrix.postScale(scale, scale, x, y);
    	setImageMatrix(matrix);
    }
	  
    /**
     * Pivots on the point where the bitmap's origin is drawn, which stays fixed.
     */
    public void zoomlefttop(float scale)
    {
    	float[] f = new float[9];
        matrix.getValues(f);
        matrix.postScale(scale, scale, f[Matrix.MTRANS_X], f[Matrix.MTRANS_Y]);
        setImageMatrix(matrix);
    }
    
    
    /**
     * Pivots on the centre of the image's mapped bounds, which is the image centre at any
     * rotation. Does not call setImageMatrix; onTouch does that after the move.
     */
    private void rotateCenterImage(float r)
    {
    	Bitmap b = ((BitmapDrawable)this.getDrawable()).getBitmap();
	    RectF rect = new RectF(0,0,b.getWidth(),b.getHeight());
	    matrix.mapRect(rect);
	    matrix.postRotate(r, rect.left + (rect.width() /2), rect.top + (rect.height() /2)); 

    }
    

	/**
	 * Axis-aligned bounds of the bitmap in view coordinates under the current matrix.
	 */
	public RectF getImageRect()
    {
		Bitmap b = ((BitmapDrawable)this.getDrawable()).getBitmap();
        RectF rect = new RectF(0,0,b.getWidth(),b.getHeight());
        matrix.mapRect(rect);
        return rect;
    }
	
	  /**
	   * Keeps the centre of the image's on-screen bounds fixed while scaling.
	   */
	  public void zoomcenter(float scale)
	  {
		    Bitmap b = ((BitmapDrawable)this.getDrawable()).getBitmap();
		    RectF rect = new RectF(0,0,b.getWidth(),b.getHeight());
		    matrix.mapRect(rect);
		    matrix.postScale(scale, scale, rect.left + (rect.width() /2), rect.top + (rect.height() /2) ); 
		    setImageMatrix(matrix);
	  }
	  
		/**
		 * Target scale of a pop, 12% above the scale it started from.
		 */
		private float popXScale;
		private float popOriXScale;
		
		
		/**
		 * Grows the image by 12% and shrinks it back on a background SizeRunnable; each step is
		 * posted through hand, which belongs to the thread that built the view, so zoomcenter runs
		 * there. Example: a scale of 2.0 aims for 2.24.
		 */
		public void pop()
		{
			// A pop still running keeps its original scale and its thread.
			if (loop)
				return;
			isPopGrow = true;
			float[] f = new float[9];
	        matrix.getValues(f);
	        popOriXScale = f[Matrix.MSCALE_X];
	        popXScale = 1.12f * popOriXScale;
	        loop = true;
	        new Thread(new SizeRunnable()).start();
		}
		
		/**
		 * Stops the pop loop and undoes its effect by the ratio back to the starting scale, e.g.
		 * 2.2 back to 2.0 scales by about 0.909.
		 */
		private void cancelPop()
		{
			loop = false;
			float[] f = new float[9];
			matrix.getValues(f);
			zoomcenter(popOriXScale / f[Matrix.MSCALE_X]);
		}
		
		/**
		 * Returns 0 when the point lies outside the image's mapped bounds or no drawing cache is
		 * available; otherwise the pixel at that view position. The cache is destroyed first so
		 * the read reflects the current drawing.
		 */
		public int getColorTouch(int x, int y)
		{
			RectF rect = getImageRect();
			int color = 0;
			if (rect.contains(x, y))
			{
				float[] f = new float[9];
				matrix.getValues(f);
				destroyDrawingCache();
				Bitmap cache = getDrawingCache();
				if (cache != null)
					color = cache.getPixel(x, y);
				destroyDrawingCache();
			}
			return color;
		}
		
		/**
		 * Reads the scale entry only, so rotation and flips change it as described for
		 * getImageSize.
		 */
		public float getZoom()
		{
			float[] f = new float[9];
			matrix.getValues(f);
			return f[Matrix.MSCALE_X];
		}
		
		/**
		 * Mirrors in bitmap space, then shifts by the bitmap width so it covers the same area:
		 * bitmap x maps to w-x, so 0 and w trade places.
		 */
		public void flipH()
		{
			matrix.preScale(-1f, 1f);
			float[] f = new float[9];
			matrix.getValues(f);
			matrix.preTranslate(-((BitmapDrawable)this.getDrawable()).getBitmap().getWidth(), 0f);
			setImageMatrix(matrix);
		}
		
		/**
		 * Same as flipH along y, using the bitmap height.
		 */
		public void flipV()
		{
			matrix.preScale(1f, -1f);
			float[] f = new float[9];
			matrix.getValues(f);
			matrix.preTranslate(0f, -((BitmapDrawable)this.getDrawable()).getBitmap().getHeight());
			setImageMatrix(matrix);
		}
		
		/**
		 * Straight-line distance between the first two pointers, e.g. (0,0) and (30,40) give 50.
		 */
		private float spacing(WrapMotionEvent event) {
		   float x = event.getX(0) - event.getX(1);
		   float y = event.getY(0) - event.getY(1);
		   return (float) Math.sqrt(x * x + y * y);
		}
		
		/**
		 * Midpoint of the first two pointers, written into point.
		 */
		private void midPoint(PointF point, WrapMotionEvent event) {
		   float x = event.getX(0) + event.getX(1);
		   float y = event.getY(0) + event.getY(1);
		   point.set(x / 2, y / 2);
		}
		
		/**
		 * Angle in degrees, from -180 to 180, of the line from the second pointer to the first.
		 */
		private float rotation(WrapMotionEvent event) {
		   double delta_x = (event.getX(0) - event.getX(1));
		   double delta_y = (event.getY(0) - event.getY(1));
		   double radians = Math.atan2(delta_y, delta_x);
		   return (float) Math.toDegrees(radians);
		}
		
		
		/**
		 * True while the pop is growing; SizeRunnable sets it false once the target is reached.
		 */
		private boolean isPopGrow = true;
		private Handler hand = new Handler();
		/**
		 * Written by the UI thread and by the pop thread, hence volatile.
		 */
		private volatile boolean loop = false;
		
		// grows the image up to popXScale, then shrinks it back to popOriXScale
		private class SizeRunnable implements Runnable 
		{

			private int sleep;

			/**
			 * Each pass reads the scale on this thread, posts one step and sleeps 20 ms: 1.02 per
			 * step up to popXScale (from 1.0 about 6 steps, reaching about 1.126), then 0.99 per
			 * step until at or just below the starting scale.
			 */
			@Override
			public void run() {
				while (loop) {

					float[] f = new float[9];
					matrix.getValues(f);
					if (f[Matrix.MSCALE_X] < popXScale && isPopGrow ) {
						sleep = 20;
						final float val = 1.02f;
						
						hand.post(new Runnable() {
                            public void run()
                            {
                                zoomcenter(val);
                            }
                        });
					} 
					else {
						isPopGrow = false;
						// Shrink phase; once the scale is no longer above the original, the loop
						// ends.
						if (f[Matrix.MSCALE_X] > popOriXScale) {
							
							final float val = 0.99f;
							sleep = 20;
							hand.post(new Runnable() {
	                            public void run()
	                            {
	                                zoomcenter(val);
	                            }
	                        });
						} else {
							sleep = 0;
							loop=false;
						}
					}

					try {
						Thread.sleep(sleep);
					} catch (InterruptedException e) {
						// An interrupt also ends the pop, wherever the scale is.
						loop = false;
					}
				}
			}
		}
}
