package com.evlalor.cashew.item.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An {@link ImageView} which supports zoom + scroll features by touching.
 */
public class TouchImageView extends ImageView {
	/**
	 * A callback that notifies when an image view has been dragged far enough to the left or to the right to trigger
	 * a screen scroll.
	 */
	public interface OnImageDraggedListener {
		void onDraggedPrevious();

		void onDraggedNext();

	}

	private OnImageDraggedListener	listener		= null;

	// Touch modes
	private static final int	NONE			= 0;

	private static final int	DRAG			= 1;

	private static final int	ZOOM			= 2;

	/**
	 * Set when one of two pointers lifts. Until the next ACTION_UP, the remaining finger neither
	 * drags nor zooms, and the layout does not scroll pages.
	 */
	private static final int	INITIALIZED		= 3;

	/**
	 * SlideShowLayout scrolls pages only while the mode equals this value.
	 */
	static final int			UNINITIALIZED	= NONE;

	// Touch related
	Matrix						matrix			= new Matrix();
	private Matrix				savedMatrix		= new Matrix();
	int							touchMode		= NONE;
	private PointF				lastTouchPoint	= new PointF();
	private PointF				midPoint		= new PointF();
	private float				startDistance	= 1f;

	// Zoom related
	private float				imageWidth, imageHeight;
	private float				minScale;
	private float				maxScale;

	Handler						handler;

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setClickable(true);

		handler = new Handler();
		matrix.setTranslate(1f, 1f);
		setImageMatrix(matrix);
		// The matrix passed to setImageMatrix is applied only with the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
	}

	public TouchImageView(Context context) {
		this(context, null, 0);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Before the first measure the measured size is 0. The refit in onLayout then sets the
		// real scale.
		fitToView();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Refits on every layout pass, which resets zoom and position to the fitted state.
		fitToView();
	}

	/**
	 * Drags the image when zoomed in and zooms it with two pointers. On release, the image is animated back into the
	 * view bounds, or the listener is notified when it has been dragged far past an edge.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				lastTouchPoint.set(event.getX(), event.getY());
				// At minimal scale the mode stays NONE, so the enclosing layout can scroll pages
				// instead.
				if (!isAtMinScale())
					touchMode = DRAG;

				break;

			case MotionEvent.ACTION_POINTER_UP:
				touchMode = INITIALIZED;
				break;

			case MotionEvent.ACTION_UP:
				PointF currentTrans = getCurrentTranslation();
				int scrollX = getWidth();
				int scrollY = getHeight();
				float scale = getCurrentScale();
				float bWidth = imageWidth * scale;
				float bHeight = imageHeight * scale;
				// Translation bounds. A scaled image narrower than the view gets min = max = its
				// centring offset. A wider one ranges from view minus image up to 0; for example,
				// view 480 and image 960 give minX -480 and maxX 0.
				float maxX = (scrollX - bWidth) /2;
				float maxY = (scrollY - bHeight) /2;
				float minX = maxX > 0 ? maxX : scrollX - bWidth;
				maxX = maxX > 0 ? maxX : 0;
				float minY = maxY > 0 ? maxY : scrollY - bHeight;
				maxY = maxY > 0 ? maxY : 0;
				
				// Dragging past a bound by more than half the view width (240 px on a 480 px view)
				// unzooms and hands off to the listener. A listener must have been set, since it
				// is called without a check.
				if (currentTrans.x >= maxX + scrollX / 2) {
					//animate back to minimal scale
					animateScaleTo(minScale);
					touchMode = NONE;
					listener.onDraggedPrevious();
					return true;
				} else if (currentTrans.x <= minX - scrollX / 2) {
					//animate back to minimal scale
					animateScaleTo(minScale);
					touchMode = NONE;
					listener.onDraggedNext();
					return true;
				}
				
				// Otherwise the translation is animated back inside the bounds over 250 ms.
				PointF dest = new PointF(currentTrans.x, currentTrans.y);
				if(currentTrans.x < minX){
					//right edge beyond min
					dest.x = minX;
				}else if (currentTrans.x > maxX){
					//left edge beyond max
					dest.x = maxX;
				}
				if(currentTrans.y < minY){
					dest.y = minY;
				}else if (currentTrans.y > maxY){
					dest.y = maxY;
				}
				
				final PointF startTranslation = getCurrentTranslation();
				final int duration = 250;
				final float vDeltaX = (dest.x - startTranslation.x) / duration;
				final float vDeltaY = (dest.y - startTranslation.y) / duration;
				final long startTime = System.currentTimeMillis();
				handler.post(new Runnable() {

					public void run() {
						float vElapsed = Math.min(duration, System.currentTimeMillis() - startTime);
						float x = startTranslation.x + vDeltaX * vElapsed;
						float y = startTranslation.y + vDeltaY * vElapsed;
						PointF currentTrans = getCurrentTranslation();
						// postTranslate is relative, so each frame applies only the gap between
						// the target and the current translation.
						x = x - currentTrans.x;
						y = y - currentTrans.y;
						matrix.postTranslate(x, y);
						setImageMatrix(matrix);
						if (vElapsed < duration)
							handler.post(this);
					}
				});

				//click only if the pointer barely moved
				int deltaX = (int) Math.abs(event.getX() - lastTouchPoint.x);
				int deltaY = (int) Math.abs(event.getY() - lastTouchPoint.y);
				// A tap is a release within 8 px of the press on both axes.
				if(deltaX < 8 && deltaY < 8)
					performClick();

				// Back to NONE, so the next gesture at minimal scale can scroll pages.
				touchMode = NONE;
				break;

			case MotionEvent.ACTION_MOVE:
				if (touchMode == DRAG) {
					// drag only when zoomed in, so that at minimal scale the images behind can scroll
					float cScale = getCurrentScale();
					if (cScale != minScale) {
						matrix.set(savedMatrix);
						float dx = event.getX() - lastTouchPoint.x;
						float dy = event.getY() - lastTouchPoint.y;
						matrix.postTranslate(dx, dy);
					}
				} else if (touchMode == ZOOM) {
					float newDist = distance(event);

					// Pointers closer than 10 px give an unstable ratio and are ignored.
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						float cScale = getCurrentScale();
						// The ratio to the pinch start is applied to the matrix saved then,
						// clamped. With cScale 1, limits 0.5 to 2.5 and a pinch ratio of 3, dScale
						// is 3, so tScale becomes 2.5.
						float tScale = (newDist / startDistance);
						float dScale = cScale * tScale;

						if (dScale < minScale)
							tScale = minScale / cScale;
						else if (dScale > maxScale)
							tScale = maxScale / cScale;

						matrix.postScale(tScale, tScale, midPoint.x, midPoint.y);
					}
				}

				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				startDistance = distance(event);
				// The same 10 px threshold must be met before entering ZOOM.
				if (startDistance > 10f) {
					savedMatrix.set(matrix);
					midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
					touchMode = ZOOM;
				}

				break;
		}

		setImageMatrix(matrix);
		return true; // indicate event was handled
	}
	
	public int getTouchMode(){
		return touchMode;
	}

	/**
	 * The image matrix holds an array of float values using which we can get the current zoom level by getting the
	 * value present in the first index.
	 * 
	 * @return currentZoom
	 */
	public float getCurrentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		// Index 0 equals the scale only because this matrix is only scaled and translated, never
		// rotated or skewed.
		return values[0];
	}
	
	/**
	 * The image matrix holds an array of float values using which we can get the current scrolling by getting the
	 * values present at indexes 2 and 5.
	 * 
	 * @return currentScrolling
	 */
	public PointF getCurrentTranslation(){
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);
		return new PointF(matrixValues[2], matrixValues[5]);
	}

	public final boolean isAtMinScale() {
		return getCurrentScale() == minScale;
	}

	public final boolean hasDrawable() {
		return getDrawable() != null;
	}

	// Determine the space between the first two fingers
	private static float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void fitToView() {
		Drawable d = getDrawable();
		if (d == null)
			return;

		// Only bitmap drawables are supported; the cast fails for any other type.
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		if (b == null)
			return;

		imageWidth = b.getWidth();
		imageHeight = b.getHeight();

		savedMatrix.reset();
		matrix.reset();

		matrix.setTranslate(1f, 1f);

		int vWidth = getMeasuredWidth();
		int vHeight = getMeasuredHeight();
		float bWidth = b.getWidth();
		float bHeight = b.getHeight();

		// Picks the smaller ratio so the whole image fits. A 480x800 view and a 1000x1000 image
		// give 0.8 and 0.48, so the scale is 0.48.
		float scale = vHeight / bHeight >= vWidth / bWidth ? (float) vWidth / bWidth : (float) vHeight / bHeight;

		savedMatrix.set(matrix);
		matrix.set(savedMatrix);
		// setScale replaces the whole matrix, including the earlier translation; it scales about
		// the origin, so the translation below alone centres the image.
		matrix.setScale(scale, scale);
		setImageMatrix(matrix);

		float redundantYSpace = (float) vHeight - (scale * bHeight);
		float redundantXSpace = (float) vWidth - (scale * bWidth);

		savedMatrix.set(matrix);
		matrix.set(savedMatrix);
		// Centres the image. In that example it is 480 px high, leaving 320 px, so it moves down
		// 160.
		matrix.postTranslate(redundantXSpace / (float) 2, redundantYSpace / (float) 2);
		minScale = scale;
		// Zoom is limited to five times the fitted scale.
		maxScale = 5 * minScale;

		setImageMatrix(matrix);
	}
	
	public void setOnImageDraggedListener(OnImageDraggedListener l) {
		listener = l;
	}

	private void animateScaleTo(float dest) {
		final float startScale = getCurrentScale();
		final int duration = 250;
		// Linear change of scale over 250 ms, computed from elapsed wall time.
		final float vDelta = (dest - startScale) / duration;
		final long startTime = System.currentTimeMillis();
		handler.post(new Runnable() {

			public void run() {
				float vElapsed = Math.min(duration, System.currentTimeMillis() - startTime);
				// postScale multiplies, so each frame applies the target divided by the current
				// scale.
				float scale = (startScale + vDelta * vElapsed) / getCurrentScale();
				matrix.postScale(scale, scale);
				setImageMatrix(matrix);

				// center the scaled image in the view
				Matrix m = getImageMatrix();
				RectF rect = new RectF(0, 0, imageWidth, imageHeight);
				m.mapRect(rect);

				float height = rect.height();
				float width = rect.width();

				float deltaX = 0, deltaY = 0;
				int viewHeight = getHeight();
				if (height < viewHeight) {
					deltaY = (viewHeight - height) / 2 - rect.top;
				} else {
					deltaY = (height - viewHeight) / 2 - rect.top;
				}
				int viewWidth = getWidth();
				if (width < viewWidth) {
					deltaX = (viewWidth - width) / 2 - rect.left;
				} else {
					deltaX = (width - viewWidth) / 2 - rect.left;
				}
				matrix.postTranslate(deltaX, deltaY);
				setImageMatrix(matrix);

				if (vElapsed < duration)
					handler.post(this);
			}
		});
	}
}
