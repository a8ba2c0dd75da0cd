package com.allefen.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.allefen.ui.ResourceIds;
import com.allefen.util.DateUtils2;
import com.allefen.util.AppUtils;

/**
 * A range picker over five fixed steps. Thumbs snap to step x-coordinates in pixels, and the
 * listener receives step indices 0 to 4.
 */
public class RangeSeekBar extends ImageView {

    private final Bitmap pinBitmap;
	private final float pinWidth;
	private final float pinHalfWidth;
	private final float pinHeight;
	
    private int pinRadius;
    private int textSize;
    private int stepWidth;
    
    private final int segments = 2;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
	private Resources resources;

    public final static int DEFAULT_COLOR = Color.argb(255, 111, 205, 10);

    private Thumb pressedThumb = null;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<Integer> listener;

	private float textY = 0;


	private float lineHeight;

    /**
     * Vertical distance of the labels below the pins.
     */
    private int labelOffset;
    
	private float lastTouchX;
    
    private int thumbPadding;
    private int touchSlop;

    private boolean dragging;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        pinBitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableIds.setting_silder_pin_01);
        pinWidth = pinBitmap.getWidth();
        pinHalfWidth = 0.5f * pinWidth;
        pinHeight = pinBitmap.getHeight();
        init(context, attrs);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pinBitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableIds.setting_silder_pin_01);
        pinWidth = pinBitmap.getWidth();
        pinHalfWidth = 0.5f * pinWidth;
        pinHeight = pinBitmap.getHeight();
        init(context, attrs);
    }

    public RangeSeekBar(Context context) {
        super(context);
        pinBitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableIds.setting_silder_pin_01);
        pinWidth = pinBitmap.getWidth();
        pinHalfWidth = 0.5f * pinWidth;
        pinHeight = pinBitmap.getHeight();
        init(context, null);
    }
    
    private void init(Context context, AttributeSet attrs) {

    	resources = context.getResources();
    	
    	textSize = (int)AppUtils.dpToPx(resources, 11);
    	lineHeight = AppUtils.dpToPx(resources, 2);
    	// Only top and bottom of this rect are kept. Here thumbPadding is still 0 and the view has
    	// no width, and onDraw overwrites left and right on every pass.
    	trackRect = new RectF(thumbPadding, pinHeight - lineHeight/2f, getWidth() - thumbPadding, pinHeight + lineHeight/2f);
    	
    	pinRadius = (int)AppUtils.dpToPx(resources, 5); 
		// pinRadius/2 is integer division, so an odd radius such as 13px adds 6px.
		textY = pinHeight + pinRadius/2;
		
        setFocusable(true);
        setFocusableInTouchMode(true);
        this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        
        // The thumb padding is half the width of the pin + 15dp
        thumbPadding = (int)((int) pinHalfWidth + AppUtils.dpToPx(resources, 15));

        // labels needs at least five entries, because onDraw indexes 0 to 4.
        labels = DateUtils2.localizeTimes(context.getString(ResourceIds.StringIds.time_pattern), context.getResources().getStringArray(ResourceIds.ArrayIds.lockscreen_time_range));
        labelOffset = (int) AppUtils.dpToPx(resources, 15);
    }

    private int minValue;
    private int maxValue;
    
    /**
     * Returns the current value selected for the lower thumb.
     */
    
    public int getSelectedMinValue() {
        return minValue;
    }

    /**
     * Returns the current value selected for the upper thumb.
     */
    public int getSelectedMaxValue() {
    	return maxValue;
    }

    /**
     * Registers given listener callback to notify about changed selected
     * values.
     */
    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<Integer> listener) {
        this.listener = listener;
    }

    private int activePointerId = 255;
	private int minIndex = -1;
	private int maxIndex = -1;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
    	if (!isEnabled())
            return false;
    	
    	int pointerIndex;
        
    	final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // Remember where the motion event started
            activePointerId = event.getPointerId(event.getPointerCount() - 1);
            lastTouchX = event.getX(event.findPointerIndex(activePointerId));

            // A touch away from both pins, or near both at once, goes to ImageView and no thumb is
            // taken.
            pressedThumb = getThumbAt(lastTouchX);
            if (pressedThumb == null)
                return super.onTouchEvent(event);
            setPressed(true);
            invalidate();
            startDragging();
            moveThumb(event);
            disallowParentIntercept();
            break;
        case MotionEvent.ACTION_MOVE:
            if (pressedThumb != null) {

                if (dragging) {
                    moveThumb(event);
                } else {
                    pointerIndex = event.findPointerIndex(activePointerId);
                    final float x = event.getX(pointerIndex);
                    // The thumb stays put until the finger has moved past the touch slop, so small
                    // jitter does not move it.
                    if (Math.abs(x - lastTouchX) > touchSlop) {
                        setPressed(true);
                        invalidate();
                        startDragging();
                        moveThumb(event);
                        disallowParentIntercept();                        
                    }
                }

                /*
                 * Listener updates while dragging only happen when
                 * notifyWhileDragging is set.
                 */
                if (notifyWhileDragging && listener != null) {
                    listener.onRangeSeekBarValuesChanged(this,
                            positionToIndex(getSelectedMinValue()),
                            positionToIndex(getSelectedMaxValue()));
                }

            }
            break;
        case MotionEvent.ACTION_UP:
            if (dragging) {
                moveThumb(event);
                stopDragging();
                setPressed(false);
            } else {
                // Touch up when we never crossed the touch slop
                // threshold, should be interpreted as a tap-seek to that
                // location.
            	startDragging();
            	moveThumb(event);
                stopDragging();
            }
            pressedThumb = null;
            invalidate();
            if (listener != null) {
                // The listener gets step indices, not pixels, and is called on every up even when
                // the thumbs did not change.
                listener.onRangeSeekBarValuesChanged(this,
                        positionToIndex(getSelectedMinValue()),
                        positionToIndex(getSelectedMaxValue()));
            }
            break;
        case MotionEvent.ACTION_POINTER_DOWN: {
            final int index = event.getPointerCount() - 1;
            lastTouchX = event.getX(index);
            activePointerId = event.getPointerId(index);
            invalidate();
            break;
        }
        case MotionEvent.ACTION_POINTER_UP:
            handlePointerUp(event);
            invalidate();
            break;
        case MotionEvent.ACTION_CANCEL:
            if (dragging) {
                stopDragging();
                setPressed(false);
            }
            invalidate();
            break;
        }
        return true;
    }

    private final void handlePointerUp(MotionEvent ev) {
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastTouchX = ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * The strict comparisons keep the min thumb at least one step left of the max thumb. A move
     * that would meet or cross the other thumb is ignored, and the thumb keeps its old step.
     */
    private final void moveThumb(MotionEvent event) {
    	float x = event.getX(event.findPointerIndex(activePointerId));
    	int minIdx = positionToIndex(minValue);
    	int maxIdx = positionToIndex(maxValue);
        if (Thumb.MIN.equals(pressedThumb)) {
        	if (positionToIndex(x) < maxIdx) {
        		setNormalizedMinValue(x);
        	}
        } else if (Thumb.MAX.equals(pressedThumb)) {
        	if (positionToIndex(x) > minIdx) {
        		setNormalizedMaxValue(x);
        	}
        }
    }

    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }        
    }

    void startDragging() {
        dragging = true;
    }

    void stopDragging() {
        dragging = false;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int mode = MeasureSpec.getMode(widthMeasureSpec);
        final int measuredWidth;

        if (mode != MeasureSpec.UNSPECIFIED)
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        else {
            // In pixels.
            measuredWidth = 200; // pretty large default size
        }

        int measuredHeight = (int)(pinBitmap.getHeight() + AppUtils.dpToPx(resources, 40));

        /*
         * Use the pin height plus room for the labels, limited by the
         * available height.
         */
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            measuredHeight = Math.min(measuredHeight, MeasureSpec.getSize(heightMeasureSpec));

        setMeasuredDimension(measuredWidth, measuredHeight);
        // Integer division drops the remainder. Width 450 with padding 50 gives stepWidth 87 and
        // steps at 50, 137, 224, 311 and 398, so the last step sits 2px short of 400.
        stepWidth = (measuredWidth - thumbPadding * 2)/4;
        stepPositions[0] = thumbPadding;
        stepPositions[1] = stepWidth + thumbPadding;
        stepPositions[2] = stepWidth * 2 + thumbPadding;
        stepPositions[3] = stepWidth * 3 + thumbPadding;
        stepPositions[4] = stepWidth * 4 + thumbPadding;

        // Every measure pass derives both values again from the stored step indices, or uses
        // the full range 0 to 4 if none were set.
        if (minIndex == -1) {
        	this.minValue = stepPositions[0];
        } else {
        	this.minValue = stepPositions[minIndex];
        }
        
        if (maxIndex == -1) {
        	this.maxValue = stepPositions[stepPositions.length - 1];
        } else {
        	this.maxValue = stepPositions[maxIndex];
        }
    }

    private RectF trackRect;

    @Override
    protected synchronized void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        paint.setAntiAlias(true);

        /*
         * Draw the track and the selected range.
         */
        trackRect.left = thumbPadding;
        // The track runs from step 0 to step 4, not to width - thumbPadding, so it ends exactly on
        // the last circle.
        trackRect.right = thumbPadding + stepWidth * 4;
        
        canvas.drawRect(trackRect, paint);
        
        trackRect.left = getSelectedMinValue();
        trackRect.right = getSelectedMaxValue();
        
        paint.setColor(DEFAULT_COLOR);
        canvas.drawRect(trackRect, paint);
        
        for (int i = 0; i < segments + 3; i++) {
        	// The bounds are inclusive, so the circles under both thumbs are coloured as selected.
        	if (getSelectedMinValue() <= stepPositions[i] && getSelectedMaxValue() >= stepPositions[i]) {
        		paint.setColor(DEFAULT_COLOR);
        	} else {
        		paint.setColor(Color.GRAY);
        	}
        	// Circles are centred on the top edge of the track: centerY is pinHeight, and half the
        	// line height is taken off.
        	canvas.drawCircle((stepWidth * i) + thumbPadding, trackRect.centerY() - lineHeight/2f, pinRadius, paint);
        }
        
        paint.setColor(Color.GRAY);
        // Labels are left-aligned at stepWidth * i, which is thumbPadding to the left of their
        // step circle.
        canvas.drawText(labels[0], 0f, textY + labelOffset, paint);
        canvas.drawText(labels[1], stepWidth, textY + labelOffset, paint);
        canvas.drawText(labels[2], stepWidth*2, textY + labelOffset, paint);
        canvas.drawText(labels[3], stepWidth*3, textY + labelOffset, paint);
        canvas.drawText(labels[4], stepWidth*4, textY + labelOffset, paint);
        
        /*
         * Draw minimum and maximum thumbs.
         */
        drawPin(getSelectedMinValue(), canvas);
        drawPin(getSelectedMaxValue(), canvas);
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        // The saved values are pixel x-coordinates. The step indices are saved too, and the next
        // onMeasure replaces the pixels with positions taken from them.
        bundle.putInt("MIN", minValue);
        bundle.putInt("MAX", maxValue);
        bundle.putInt("MIN_INDEX", minIndex);
        bundle.putInt("MAX_INDEX", maxIndex);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcel) {
        final Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        minValue = bundle.getInt("MIN");
        maxValue = bundle.getInt("MAX");
        minIndex = bundle.getInt("MIN_INDEX", -1);
        maxIndex = bundle.getInt("MAX_INDEX", -1);
    }

    /**
     * Draws the "thumb" image (i.e. the pin) on-screen.
     * 
     * @param value
     *            X-coordinate in screen space where the pin is centred.
     * @param canvas
     *            Canvas to draw to.
     */
    private void drawPin(float value, Canvas canvas) {

    	// Pins are drawn from the top edge of the view and centred horizontally on the value.
    	canvas.drawBitmap(pinBitmap, value - pinHalfWidth, 0, paint);
    }
    
    private Thumb getThumbAt(float x) {
    	Thumb result = null;

        boolean minThumb = isNear(x, minValue);
    	boolean maxThumb = isNear(x, maxValue);
    	
        // Both are near when the thumbs are less than one pin width apart.
        if (minThumb && maxThumb) {
            // Ambiguous touch: neither thumb is picked
        } else if (minThumb) {
            result = Thumb.MIN;
        } else if (maxThumb) {
            result = Thumb.MAX;
        }
        	
        return result;
    }

    /**
     * Decides if given x-coordinate in screen space needs to be interpreted as
     * "within" the thumb at the given x-coordinate.
     * 
     * @param screenCoord
     *            The x-coordinate in screen space to check.
     * @param normalizedThumbValue
     *            The x-coordinate of the thumb to check.
     * @return true if x-coordinate is in thumb range, false otherwise.
     */
    private boolean isNear(float screenCoord, double normalizedThumbValue) {
        return Math.abs(screenCoord - normalizedThumbValue) <= pinHalfWidth;
    }

    /**
     * Sets the lower (min) thumb to the step nearest the given x-value.
     * 
     * @param value
     *            The new minimum-thumb value to set.
     */
    private void setNormalizedMinValue(float value) {
    	minIndex = positionToIndex(value);
    	minValue = snapToStep( value );
        invalidate();
    }

    /**
     * Sets the higher (max) thumb to the step nearest the given x-value.
     * 
     * @param value
     *            The new maximum-thumb value to set.
     */
    private void setNormalizedMaxValue(float value) {
    	maxIndex = positionToIndex(value);
    	maxValue = snapToStep( value );
        invalidate();
    }
 
    /**
     * Five steps (segments + 3). Labels match the steps one to one.
     */
    private int[] stepPositions = new int[segments+3];
    private String[] labels = new String[segments+3];

    private int snapToStep(float value) {
        return stepPositions[positionToIndex(value)];
    }

    private int positionToIndex(float value) {
		// Maps x to the nearest step by taking its fraction of the span times 4, rounded and
		// clamped to 0..4. With the steps above, x = 200 gives 150/348 * 4 = 1.72, which is index
		// 2. Before the first measure all positions are 0, the ratio is NaN, and Math.round
		// returns 0.
		int index = Math.round((value - stepPositions[0]) / (stepPositions[stepPositions.length - 1] - stepPositions[0]) * 100f / 25f);
		if (index > stepPositions.length - 1)
			index = stepPositions.length - 1;
		if (index < 0)
			index = 0;
		return index;
	}

    private static enum Thumb {
        MIN, MAX
    }

    /**
     * Callback listener interface to notify about changed range values.
     * 
     */
    public interface OnRangeSeekBarChangeListener<T> {
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Integer minValue, Integer maxValue);
    }
	
	/**
	 * Indices are steps 0 to 4 and must be valid once the view has width. Before layout they are
	 * only stored, and onMeasure applies them.
	 */
	public void setRange(final int minIdx, final int maxIdx) {
		this.minIndex = minIdx;
		this.maxIndex = maxIdx;
		if (getWidth() > 0) {
			this.minValue = stepPositions[minIndex];
			this.maxValue = stepPositions[maxIndex];
			invalidate();
		}
	}

}
