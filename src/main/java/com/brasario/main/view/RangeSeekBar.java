package com.brasario.main.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that selects a range between a fixed minimum and maximum. Dragging a
 * thumb moves the selected minimum or maximum; the two thumbs cannot pass each other. The listener
 * hears every change made by dragging, but not changes made through the setters.
 */
public class RangeSeekBar<T extends Number> extends View {

	private static final int ACTIVE_COLOR = Color.rgb(51, 181, 229);
	private static final int INACTIVE_COLOR = Color.GRAY;

	private final T absoluteMinValue, absoluteMaxValue;
	private final double absoluteMin, absoluteMax;

	/**
	 * The selected values as fractions of the bar, 0 at the minimum and 1 at the maximum.
	 */
	private double normalizedMinValue = 0d;
	private double normalizedMaxValue = 1d;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float thumbRadius;
	private final float lineHeight;

	private enum Thumb {
		MIN, MAX
	}

	private Thumb pressedThumb = null;

	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		this.absoluteMaxValue = absoluteMaxValue;
		absoluteMin = absoluteMinValue.doubleValue();
		absoluteMax = absoluteMaxValue.doubleValue();

		float density = context.getResources().getDisplayMetrics().density;
		thumbRadius = 12 * density;
		lineHeight = 4 * density;

		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public T getSelectedMinValue() {
		return normalizedToValue(normalizedMinValue);
	}

	public T getSelectedMaxValue() {
		return normalizedToValue(normalizedMaxValue);
	}

	/**
	 * Values outside the range, or above the selected maximum, are clamped.
	 */
	public void setSelectedMinValue(T value) {
		normalizedMinValue = Math.max(0d, Math.min(valueToNormalized(value), normalizedMaxValue));
		invalidate();
	}

	/**
	 * Values outside the range, or below the selected minimum, are clamped.
	 */
	public void setSelectedMaxValue(T value) {
		normalizedMaxValue = Math.min(1d, Math.max(valueToNormalized(value), normalizedMinValue));
		invalidate();
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) (thumbRadius * 20);
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
			width = MeasureSpec.getSize(widthMeasureSpec);

		int height = (int) (thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
			height = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		int color = isEnabled() ? ACTIVE_COLOR : INACTIVE_COLOR;

		// whole line
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.LTGRAY);
		canvas.drawRect(thumbRadius, centerY - lineHeight / 2, getWidth() - thumbRadius, centerY + lineHeight / 2, paint);

		// selected part of the line
		float minX = normalizedToScreen(normalizedMinValue);
		float maxX = normalizedToScreen(normalizedMaxValue);
		paint.setColor(color);
		canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);

		// thumbs; the pressed one is drawn a little larger
		canvas.drawCircle(minX, centerY, pressedThumb == Thumb.MIN ? thumbRadius : thumbRadius * 0.8f, paint);
		canvas.drawCircle(maxX, centerY, pressedThumb == Thumb.MAX ? thumbRadius : thumbRadius * 0.8f, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressedThumb = evalPressedThumb(event.getX());
			if (pressedThumb == null)
				return super.onTouchEvent(event);
			setPressed(true);
			getParent().requestDisallowInterceptTouchEvent(true);
			trackTouchEvent(event);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			if (pressedThumb != null)
				trackTouchEvent(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pressedThumb != null) {
				trackTouchEvent(event);
				pressedThumb = null;
				setPressed(false);
				invalidate();
			}
			break;
		}
		return true;
	}

	/**
	 * The thumb nearest to x, if x is within twice the thumb radius of it. When both thumbs sit
	 * on the same spot, the side of the touch decides, so they can always be pulled apart.
	 */
	private Thumb evalPressedThumb(float x) {
		float minDistance = Math.abs(x - normalizedToScreen(normalizedMinValue));
		float maxDistance = Math.abs(x - normalizedToScreen(normalizedMaxValue));
		boolean minInRange = minDistance <= thumbRadius * 2;
		boolean maxInRange = maxDistance <= thumbRadius * 2;

		if (minInRange && maxInRange) {
			if (minDistance == maxDistance)
				return x < normalizedToScreen(normalizedMinValue) ? Thumb.MIN : Thumb.MAX;
			return minDistance < maxDistance ? Thumb.MIN : Thumb.MAX;
		} else if (minInRange) {
			return Thumb.MIN;
		} else if (maxInRange) {
			return Thumb.MAX;
		}
		return null;
	}

	private void trackTouchEvent(MotionEvent event) {
		T oldMin = getSelectedMinValue();
		T oldMax = getSelectedMaxValue();

		double value = screenToNormalized(event.getX());
		if (pressedThumb == Thumb.MIN)
			normalizedMinValue = Math.max(0d, Math.min(value, normalizedMaxValue));
		else
			normalizedMaxValue = Math.min(1d, Math.max(value, normalizedMinValue));
		invalidate();

		if (listener != null && (!oldMin.equals(getSelectedMinValue()) || !oldMax.equals(getSelectedMaxValue())))
			listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
	}

	/**
	 * Converts a fraction of the bar back to a value of the same number type as the bounds;
	 * whole-number types are rounded.
	 */
	@SuppressWarnings("unchecked")
	private T normalizedToValue(double normalized) {
		double v = absoluteMin + normalized * (absoluteMax - absoluteMin);
		if (absoluteMinValue instanceof Integer)
			return (T) Integer.valueOf((int) Math.round(v));
		if (absoluteMinValue instanceof Long)
			return (T) Long.valueOf(Math.round(v));
		if (absoluteMinValue instanceof Short)
			return (T) Short.valueOf((short) Math.round(v));
		if (absoluteMinValue instanceof Byte)
			return (T) Byte.valueOf((byte) Math.round(v));
		if (absoluteMinValue instanceof Float)
			return (T) Float.valueOf((float) v);
		return (T) Double.valueOf(v);
	}

	private double valueToNormalized(T value) {
		if (absoluteMax == absoluteMin)
			return 0d;
		return (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
	}

	private float normalizedToScreen(double normalized) {
		return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
	}

	private double screenToNormalized(float screenX) {
		float width = getWidth();
		if (width <= 2 * thumbRadius)
			return 0d;
		double result = (screenX - thumbRadius) / (width - 2 * thumbRadius);
		return Math.min(1d, Math.max(0d, result));
	}

	/**
	 * Told the selected minimum and maximum each time a drag changes either of them.
	 */
	public interface OnRangeSeekBarChangeListener<T> {
		public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}
}
