package com.evlalor.cashew.item.slideshow;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evlalor.cashew.R;

/**
 * Horizontal scroll between pages wrapped each one in a {@link TouchImageView} with the possibility to zoom a scroll on
 * a page.
 */
public class SlideShowLayout extends AdapterView<SingleImageAdapter> {
	/**
	 * Posts the frames of the smooth scroll animation on the UI thread.
	 */
	private Handler				handler		= new Handler();
	private int					widthSpec;
	private int					heightSpec;
	private SingleImageAdapter	adapter;
	/**
	 * Set while onLayout runs, so a nested layout call returns at once instead of building
	 * children again.
	 */
	private boolean				layoutInProgress	= false;

	private TextView			positionText;

	private int					initialPosition		= 0;

	/**
	 * Touch events Listener.
	 * <p>
	 * Scrolls between pages while the current image is at its minimal zoom, and snaps to a page when the action is
	 * finished or the current image is being zoomed or dragged.
	 */
	private OnTouchListener		touchListener		= new OnTouchListener() {
		private PointF	startPoint		= new PointF();
		private int		startScrollX	= 0;

		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				// set start point
				case MotionEvent.ACTION_DOWN:
					startScrollX = getScrollX();
					startPoint.set(event.getX(), event.getY());
					break;

				// snap to page
				case MotionEvent.ACTION_UP:
					snapToCurrentPage();
					break;

				// scroll when image zoom is at its minimal
				case MotionEvent.ACTION_MOVE:
					TouchImageView touchImageView = getCurrentImageView();
					// scroll if there is no image or it is at minimal zoom and untouched, else snap to page
					if (!touchImageView.hasDrawable() || (touchImageView.isAtMinScale() && touchImageView.getTouchMode() == TouchImageView.UNINITIALIZED)) {
						float dx = startPoint.x - event.getX();
						// The page follows the finger from the scroll saved at ACTION_DOWN. Moving
						// left gives a positive dx, toward the next page.
						scrollTo(((int) dx) + startScrollX, 0);
						updatePositionText();
					} else
						snapToCurrentPage();
					break;
			}

			// continue delegation of events
			return false;
		}
	};

	public SlideShowLayout(Context context) {
		this(context, null, 0);
	}

	public SlideShowLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideShowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		this.widthSpec = widthMeasureSpec;
		this.heightSpec = heightMeasureSpec;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (layoutInProgress)
			return;
		else
			layoutInProgress = true;

		super.onLayout(changed, l, t, r, b);

		adapter.load();

		// no adapter items: just clear view
		if (adapter.getCount() == 0)
			removeAllViewsInLayout();

		// one child per item in the adapter
		else if (getChildCount() != adapter.getCount() + 1) {
			int vWidth = getMeasuredWidth();
			int vHeight = getMeasuredHeight();
			// Pages sit side by side with a gutter of a tenth of the width. With a 480 px view the
			// gutter is 48, so page 2 starts at x = 1056.
			int gutterWidth = vWidth / 10;

			for (int i = 0, len = adapter.getCount(); i < len; i++) {
				// create view for item
				View child = adapter.getView(i, null, this);
				// Children keep adapter order, so getChildAt(getCurrentIndex()) returns the page
				// on screen.
				addViewInLayout(child, i, generateDefaultLayoutParams());

				// move view to related x offset
				int offset = (gutterWidth + vWidth) * i;

				// measure view
				int childWidthSpec = getChildMeasureSpec(widthSpec, 0, child.getLayoutParams().width);
				int childHeightSpec = getChildMeasureSpec(heightSpec, 0, child.getLayoutParams().height);
				child.measure(childWidthSpec, childHeightSpec);

				// layout view
				child.layout(offset, 0, offset + vWidth, vHeight);
			}

			// configure text
			positionText = new TextView(getContext());
			positionText.setTextSize(15);
			positionText.setTextColor(Color.WHITE);
			positionText.setPadding(5, 5, 5, 5);
			positionText.setBackgroundResource(R.drawable.bg_slideshow_position);
			// add text
			addViewInLayout(positionText, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			updatePositionText();

			// goto initial position
			scrollTo(pageOffset(initialPosition), 0);
			updatePositionText();
		}

		layoutInProgress = false;
	}

	@Override
	public SingleImageAdapter getAdapter() {
		return adapter;
	}

	@Override
	public View getSelectedView() {
		// The shown page: pages are the first children, in order.
		return getChildAt(getCurrentIndex());
	}

	@Override
	public void setAdapter(SingleImageAdapter adapter) {
		this.adapter = adapter;
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// A relayout rebuilds pages only when the item count no longer matches the
				// children.
				invalidate();
				requestLayout();
			}

			@Override
			public void onInvalidated() {
			}
		});

		/*
		 * The image pager needs to know when an image is being dragged, and its direction : forward or rewind. To do
		 * this, it registers itself as a listener, and scrolls accordingly.
		 */
		adapter.setImageDraggedListener(new TouchImageView.OnImageDraggedListener() {
			public void onDraggedPrevious() {
				scrollToPreviousPage();
			}

			public void onDraggedNext() {
				scrollToNextPage();
			}
		});
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both handlers return false, so children keep getting the gesture while this layout still
		// sees every event to scroll pages.
		return touchListener.onTouch(this, event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return touchListener.onTouch(this, event);
	}

	public void setInitialPosition(int initialPosition) {
		this.initialPosition = initialPosition;
	}

	public int getCurrentIndex() {
		final int vWidth = getWidth();

		// each page takes its width plus a gutter of a tenth
		int index = Math.round(getScrollX() / (vWidth * 1.1f));
		int lastIndex = adapter.getCount() - 1;
		// Clamped to the item range. With an empty adapter lastIndex is -1, and so is the result.
		index = index < 0 ? 0 : (index <= lastIndex ? index : lastIndex);

		return index;
	}

	private TouchImageView getCurrentImageView() {
		// Each page view must contain a TouchImageView with id image.
		return (TouchImageView) getChildAt(getCurrentIndex()).findViewById(R.id.image);
	}

	private int pageOffset(int page) {
		int vWidth = getWidth();
		int gutterWidth = vWidth / 10;

		return (vWidth + gutterWidth) * page;
	}

	public final void snapToCurrentPage() {
		smoothScrollTo(pageOffset(getCurrentIndex()));
	}

	public final void scrollToPreviousPage() {
		int previousIndex = getCurrentIndex() - 1;
		if (previousIndex >= 0) {
			smoothScrollTo(pageOffset(previousIndex));
		}
	}

	public final void scrollToNextPage() {
		int nextIndex = getCurrentIndex() + 1;
		if (nextIndex < adapter.getCount()) {
			smoothScrollTo(pageOffset(nextIndex));
		}
	}

	/**
	 * Linear 250 ms animation that re-posts itself. Each frame places the scroll from elapsed time
	 * capped at the duration, so the last frame lands on xDest. For example, 0 to 528 moves 2.112
	 * px per ms.
	 */
	private void smoothScrollTo(final int xDest) {
		final int duration = 250;

		int vX = getScrollX();
		// No frames are posted when already at the destination.
		if (vX != xDest) {
			final int vStartX = vX;
			final float vDelta = (xDest - vX) / (float) duration;
			final long vStartTime = System.currentTimeMillis();

			handler.post(new Runnable() {
				public void run() {
					float vElapsed = Math.min(duration, System.currentTimeMillis() - vStartTime);
					int vScrollTo = vStartX + (int) (vDelta * vElapsed);
					scrollTo(vScrollTo, 0);

					updatePositionText();

					if (vElapsed < duration)
						handler.post(this);
				}
			});
		}
	}

	private void updatePositionText() {
		// shorthands
		final int scrollX = getScrollX();
		final int vWidth = getMeasuredWidth();
		final int vHeight = getMeasuredHeight();

		// measure
		int positionWidthSpec = getChildMeasureSpec(widthSpec, 0, positionText.getLayoutParams().width);
		int positionHeightSpec = getChildMeasureSpec(heightSpec, 0, positionText.getLayoutParams().height);
		// Refreshed on every scroll frame, so the counter changes as soon as the nearest page
		// changes.
		positionText.setText((getCurrentIndex() + 1) + "/" + adapter.getCount());
		positionText.measure(positionWidthSpec, positionHeightSpec);

		// layout
		int l = scrollX + (vWidth / 2 - positionText.getMeasuredWidth() / 2);
		int r = l + positionText.getMeasuredWidth();
		// The label's top sits at a thirtieth of the view height.
		int t = vHeight / 30;
		int b = t + positionText.getMeasuredHeight();
		positionText.layout(l, t, r, b);
	}
}
