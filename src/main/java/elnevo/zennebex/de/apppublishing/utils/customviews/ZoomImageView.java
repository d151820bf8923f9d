/*
 * A view that lets the user pinch, drag and double-tap to zoom an image, drawing its drawable
 * through one Matrix. onMeasure fits and centres the image and resets the zoom to 1. onTouchEvent
 * first feeds each event to a ScaleGestureDetector and a double-tap detector, which change mScale,
 * mRight and mBottom and scale the matrix. It then pans the matrix within those bounds. The mode
 * and paging_mode fields decide when the parent may intercept touches, and registered
 * OnZoomListeners hear when a pinching or zoomed-panning gesture begins and when it ends.
 */
package elnevo.zennebex.de.apppublishing.utils.customviews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.GestureDetectorCompat;

import elnevo.zennebex.de.apppublishing.utils.AppHelper;
import elnevo.zennebex.de.apppublishing.utils.TrackingManager;

import java.util.ArrayList;

public class ZoomImageView extends AppCompatImageView
{
	/**
	 * Touch modes kept in mode: ACTION_DOWN starts DRAG, a second pointer or onScaleBegin switches
	 * to ZOOM, and lifting any pointer returns to NONE.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int CLICK = 3;
	/**
	 * Values for paging_mode, read in onTouchEvent to decide whether a drag may hand horizontal
	 * swipes to the parent.
	 */
	static final int ZOOMED_TO_NEXT_PAGE = 0;
	static final int ZOOMED_STAY_ON_PAGE = 1;
	private int paging_mode = ZOOMED_STAY_ON_PAGE;
	private int mode = NONE;
	
	private Matrix mMatrix = new Matrix();
	private PointF mLastTouch = new PointF();
	private PointF mStartTouch = new PointF();
	
	/**
	 * Zoom relative to the fitted size set in onMeasure, kept inside the open range (minScale, 4)
	 * by onScale and set to exactly 1 or 2 by a double tap.
	 */
	private float mScale = 1f;
	private float minScale = 1f;
	/**
	 * mRight and mBottom are the largest leftward and upward translations that keep the zoomed
	 * image covering the view. They are updated in onScale and on a double tap.
	 */
	private float mRight, mBottom, mOriginalBitmapWidth, mOriginalBitmapHeight;
	
	/**
	 * Reused buffer for Matrix.getValues, so each touch event can read the current translation
	 * without allocating.
	 */
	private float[] mMatrixValues;
	private ScaleGestureDetector  mScaleDetector;
	private GestureDetectorCompat mDoubleTapDetector;
	private ArrayList<OnZoomListener> mOnZoomListeners;
	/**
	 * Set once listeners have been told a gesture began, so onZoomBegin fires once per gesture and
	 * onZoomEnd only follows a begin.
	 */
	private volatile boolean hasBeenNotified = false;

	public ZoomImageView(Context context)
	{
		super(context);
		init(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Runs on every measure pass and rebuilds the matrix from scratch, so any zoom or pan is
		// discarded and mScale goes back to 1.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int bmHeight = getBmHeight();
		int bmWidth = getBmWidth();
		float scale = 1f;
		float width = getMeasuredWidth();
		float height = getMeasuredHeight();
		
		// Images larger than the view in either dimension are shrunk; smaller ones keep scale 1
		// and are only centred. Example: a 2000x1000 bitmap in a 1000x1000 view gives ratios 0.5
		// and 1, so scale is 0.5 and the fitted image is 1000x500.
		if(width < bmWidth || height < bmHeight)
		{
			// The side that needs the smaller scale decides, so the whole image fits.
			if(width / bmWidth > height / bmHeight)
			{
				scale = height / bmHeight;
			}
			else
			{
				scale = width / bmWidth;
			}
		}
		mMatrix.setScale(scale, scale);
		mScale = 1f;
		mOriginalBitmapWidth  = bmWidth * scale;
		mOriginalBitmapHeight = bmHeight * scale;
		// Centres the fitted image; in the example above it is shifted 250 down.
		mMatrix.postTranslate((width - mOriginalBitmapWidth) / 2, (height - mOriginalBitmapHeight) / 2);
		setImageMatrix(mMatrix);
	}
	
	public interface OnZoomListener 
	{
		void onZoomBegin();
		void onZoomEnd();
	};
	
	public void addOnZoomListener(OnZoomListener listener) 
	{
		mOnZoomListeners.add(listener);
	}
	
	public void removeOnZoomListener(OnZoomListener listener) 
	{
		mOnZoomListeners.remove(listener);
	}
	
	private void notifyOnZoomBegin() 
	{
		for(OnZoomListener listener : mOnZoomListeners)listener.onZoomBegin();
	}

	private void notifyOnZoomEnd() 
	{
		for(OnZoomListener listener : mOnZoomListeners)listener.onZoomEnd();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The detectors run first so onScaleBegin can switch mode to ZOOM before the switch below
		// reads it.
		mScaleDetector.onTouchEvent(event);
		mDoubleTapDetector.onTouchEvent(event);
		// transX and transY are the offset of the image's top-left corner, which the clamping
		// below keeps between -mRight or -mBottom and 0.
		mMatrix.getValues(mMatrixValues);
		float transX = mMatrixValues[Matrix.MTRANS_X];
		float transY = mMatrixValues[Matrix.MTRANS_Y];
		PointF touchPoint = new PointF(event.getX(), event.getY());

		switch(event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				mLastTouch.set(event.getX(), event.getY());
				mStartTouch.set(mLastTouch);
				mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				mLastTouch.set(event.getX(), event.getY());
				mStartTouch.set(mLastTouch);
				mode = ZOOM;
				break;
			case MotionEvent.ACTION_MOVE:
				// Panning happens while pinching, or during a one-finger drag when the image is
				// zoomed in; at the fitted scale a drag leaves the matrix alone.
				if(mode == ZOOM ||(mode == DRAG && mScale > minScale))
				{
					if(! hasBeenNotified) 
					{
						notifyOnZoomBegin();
						hasBeenNotified = true;
					}
					float deltaX   = touchPoint.x - mLastTouch.x;
					float deltaY   = touchPoint.y - mLastTouch.y;
					float scaledHeight   = Math.round(mOriginalBitmapHeight * mScale);
					float scaledWidth    = Math.round(mOriginalBitmapWidth * mScale);

					// Clamps the move so no image edge comes inside the view. Example: with mRight
					// 1000, transX -900 and deltaX -200 would reach -1100, so deltaX becomes -100
					// and the image stops at -1000. An axis where the image is no wider than the
					// view gets no pan.
					if(scaledWidth > getWidth()) 
					{
						if(transX + deltaX > 0) 
						{
							deltaX = - transX;
						}
						else if(transX + deltaX < - mRight) 
						{
							deltaX = - (transX + mRight);	
						}
					}
					else deltaX = 0;
					if(scaledHeight > getHeight()) 
					{
						if(transY + deltaY > 0) 
						{
							deltaY = - transY;
						}
						else if(transY + deltaY < - mBottom) 
						{
							deltaY = - (transY + mBottom);
						}
					}
					else deltaY = 0;
					// A drag whose horizontal move was clamped to zero, at an edge or on a narrow
					// image, lets the parent take the swipe; a pinch keeps the touches here.
					if(paging_mode == ZOOMED_TO_NEXT_PAGE)
					{
						if(mode == DRAG)
						{
							if(deltaX == 0) 
							{
								getParent().requestDisallowInterceptTouchEvent(false);
							}
							else getParent().requestDisallowInterceptTouchEvent(true);
						}
						else getParent().requestDisallowInterceptTouchEvent(true);
					}
					mMatrix.postTranslate(deltaX, deltaY);
					mLastTouch.set(touchPoint.x, touchPoint.y);
				}
				break;
			case MotionEvent.ACTION_UP:
				mode = NONE;
				if(hasBeenNotified) 
				{
					notifyOnZoomEnd();
					hasBeenNotified = false;
				}
				// A finger that ends less than 3 pixels from where it went down on both axes
				// counts as a click.
				int xDiff = (int) Math.abs(touchPoint.x - mStartTouch.x);
				int yDiff = (int) Math.abs(touchPoint.y - mStartTouch.y);
				if(xDiff < 3 && yDiff < 3) 
				{
					performClick();
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				if(hasBeenNotified) 
				{
					notifyOnZoomEnd();
					hasBeenNotified = false;
				}
				break;
		}
		
		// The parent is blocked while the rounded scale exceeds 1, that is from 1.5 upward, so a
		// swipe pans instead of changing page.
		if(paging_mode == ZOOMED_STAY_ON_PAGE) 
		{
			if(Math.round(mScale) > 1) 
			{
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			else getParent().requestDisallowInterceptTouchEvent(false);
		}

		// Returning true keeps this view receiving the rest of the gesture.
		setImageMatrix(mMatrix);
		invalidate();
		return true;
	}
	
	private void init(Context context)
	{
		super.setClickable(true);
		mOnZoomListeners  = new ArrayList<OnZoomListener>();
		mScaleDetector    = new ScaleGestureDetector(context, new ScaleListener());
		mDoubleTapDetector = new GestureDetectorCompat(context, new DoubleTapListener());
		mMatrixValues     = new float[9];
		setImageMatrix(mMatrix);
		// With MATRIX scale type the view draws through the matrix passed to setImageMatrix, which
		// onMeasure and onTouchEvent keep replacing.
		setScaleType(ImageView.ScaleType.MATRIX);
	}
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			mode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			// An analytics event is sent on every scale callback, not once per pinch.
			TrackingManager.getInstance().trackEvent(getContext(), "gallery_scale", AppHelper.createAnalyticsMap("","",""));
			float scaleFactor = detector.getScaleFactor();
			float originScale = mScale;
			mScale *= scaleFactor;
			// A step that would leave the open range (minScale, 4) is refused and mScale is
			// restored, so the image never shrinks below the fitted size or grows to 4x.
			if(mScale < 4 && mScale > minScale)
			{
				float width  = getWidth();
				float height = getHeight();
				mRight       = mOriginalBitmapWidth * mScale - width;
				mBottom      = mOriginalBitmapHeight * mScale - height;
				float scaledWidth     = mOriginalBitmapWidth * mScale;
				float scaledHeight     = mOriginalBitmapHeight * mScale;
				
				// While the image still fails to cover the view on one axis, it grows from the
				// view centre and stays centred; once it covers both axes, it grows around the
				// fingers' focus point.
				if(scaledWidth <= width || scaledHeight <= height) 
				{
					mMatrix.postScale(scaleFactor, scaleFactor, width / 2f, height / 2f);
				}
				else mMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
			}
			else mScale = originScale;
			return true;
		}
	}
	
	private class DoubleTapListener implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener
	{
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			// Acts only when the second tap lifts, so one double tap toggles once.
			if(e.getAction() == MotionEvent.ACTION_UP) 
			{
				float oldScale = mScale;
				// A scale below 1.5 rounds to 1 and zooms to 2; a scale of 1.5 or more zooms back
				// out to 1.
				if(Math.round(mScale) == 1)  // zoom in
				{
					mScale = 2;
				}
				else  // zoom out
				{
					mScale  =   1;
				}
				float scaledHeight	  = mScale * mOriginalBitmapHeight;
			    float scaledWidth      = mScale * mOriginalBitmapWidth;
			    int   pivotX      = Math.round(getWidth() / 2f);
			    int   pivotY      = Math.round(getHeight() / 2f);
			    // Scaling by the ratio makes the result absolute: going from 1.3 to 2 multiplies
			    // by about 1.54, around the view centre.
			    mMatrix.postScale(mScale / oldScale, mScale / oldScale, pivotX , pivotY);
			    mRight  = scaledWidth - getWidth();
			    mBottom = scaledHeight - getHeight();
			    if(mScale == 1)  // the fitted image sits centred again, as onMeasure placed it
			    {
			        // Subtracting the current offset lands the translation exactly on the centring
			        // offset from onMeasure, undoing any pan made while zoomed.
			        mMatrix.getValues(mMatrixValues);
			        mMatrix.postTranslate((getWidth() - mOriginalBitmapWidth) / 2 - mMatrixValues[Matrix.MTRANS_X], (getHeight() - mOriginalBitmapHeight) / 2 - mMatrixValues[Matrix.MTRANS_Y]);
			    }
			}
			return true;
			
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return false;
		}
	}

	/**
	 * Intrinsic size of the drawable, or 0 when none is set.
	 */
	private int getBmWidth()
	{
		Drawable drawable = getDrawable();
		return drawable != null ? drawable.getIntrinsicWidth() : 0;
	}
	
	private int getBmHeight()
	{
		Drawable drawable = getDrawable();
		return drawable != null ? drawable.getIntrinsicHeight() : 0;
	}
}
