/*
 * Custom view that draws a square ring made of a full background arc, a progress arc over it, a
 * filled circle at a pointer position on the ring, and optional centred text. XML attributes are
 * read once in initPaints into sizes and colours, and every paint is built from them. onMeasure
 * then sizes the view, fixes the ring radius and places the pointer. Progress is held in degrees
 * in progressAngle, which setProgress derives from a percent, while the pointer follows the
 * separate radian angle that is saved and restored with the view state. Setters update a paint and
 * invalidate to trigger a redraw.
 */
package com.brabelor.dm.circularprogressbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.brabelor.dm.R;

public class CircularProgressBar extends View {
    public CircularProgressBar(Context context) {
        super(context);
        initPaints(null, 0);
    }

    public CircularProgressBar(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        initPaints(attrs, 0);
    }

    public CircularProgressBar(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        initPaints(attrs, defStyle);
    }

    // styleable properties
    private int maxValue;

    /**
     * Start and end of the ring in degrees measured from twelve o'clock, since onDraw adds 270 to
     * the canvas angle; the defaults of 0 and 360 give a full circle.
     */
    private int startAngle;

    private int endAngle;

    /**
     * Radius of the pointer circle in pixels; onMeasure also subtracts it from half the diameter
     * so the circle fits inside the view.
     */
    private int pointerSize;

    private int wheelSize;

    private int padding;

    private int textSize;

    private int textColor;

    private boolean isIndeterminate;

    private boolean isReversed;

    private boolean showText;

    private String valueText;

    private int pointerColor;

    private String textColorValue;

    private int wheelActiveColor;

    private String wheelActiveColorValue;

    private int wheelUnactiveColor;

    private String wheelUnactiveColorValue;

    private int pointerFillColor;

    private String pointerColorValue;

    private int barColor;

    private String barColorValue;

    /**
     * Starting value on the 0..maxValue scale, read from init_position and converted to degrees in
     * initPaints.
     */
    private int initPosition;

    private Paint textPaint;

    private Paint wheelUnactivePaint;

    private Paint shadowPaint;

    private Paint wheelActivePaint;

    private Paint pointerStrokePaint;

    private Paint pointerFillPaint;

    private Paint highlightPaint;

    private RectF wheelBounds = new RectF();

    /**
     * Pointer position in radians, using the canvas convention where 0 points right and angles
     * grow clockwise.
     */
    private float angle;

    private int value = 0;

    private int totalAngle = 0;

    /**
     * End of the progress arc in degrees from the ring's start; onDraw clamps it to endAngle.
     */
    private int progressAngle = 360;

    private float progressScale;

    private boolean isDragging = false;

    private float centerOffset;

    private float circleRadius;

    private static final String PARENT_STATE_KEY = "parent";

    private static final String ANGLE_STATE_KEY = "angle";

    private SweepGradient sweepGradient;

    private float[] pointerPosition;

    private void initPaints(AttributeSet attrs, int defStyle) {

        final TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.CircularProgressBar, defStyle, 0);
        readAttributes(a);
        a.recycle();

        wheelUnactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // sweepGradient has not been assigned at this point, so the shader is null and the ring is
        // drawn in the plain colour.
        wheelUnactivePaint.setShader(sweepGradient);
        wheelUnactivePaint.setColor(wheelUnactiveColor);
        wheelUnactivePaint.setStyle(Paint.Style.STROKE);
        wheelUnactivePaint.setStrokeWidth(wheelSize);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.BLACK);
        // An alpha of 204 out of 255 gives 80 percent opacity.
        shadowPaint.setAlpha(204);

        pointerFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerFillPaint.setColor(pointerFillColor);
        pointerFillPaint.setStrokeWidth(pointerSize + 10);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(textSize);

        pointerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerStrokePaint.setStrokeWidth(pointerSize);
        pointerStrokePaint.setColor(pointerColor);

        wheelActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wheelActivePaint.setColor(wheelActiveColor);
        wheelActivePaint.setStyle(Paint.Style.STROKE);
        wheelActivePaint.setStrokeWidth(wheelSize);

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(Color.WHITE);
        highlightPaint.setStyle(Paint.Style.FILL);

        // With maxValue 100 and initPosition 25, angleForPosition returns 180, so progressAngle
        // becomes 90 degrees, a quarter of the ring.
        progressAngle = (int) angleForPosition(initPosition) - 90;

        if (progressAngle > endAngle) {
            progressAngle = endAngle;
        }

        // At progressAngle 0 the angle is 3π/2 radians, which toPointerCoordinates turns into (0,
        // -radius), the top of the ring where the arc starts.
        angle = radiansForPosition(progressAngle > endAngle ? endAngle : progressAngle);

        // With the default 0..360 range, progressAngle 90 gives 25, matching initPosition. At 0
        // the result is 0, because the float division by zero yields infinity.
        valueText = String.valueOf(valueForAngle(progressAngle));

        invalidate();
    }

    /**
     * Integer attributes fall back to 5 for the wheel, 36 for the pointer, 100 for max and 95 for
     * text size. Colours arrive as strings, and any missing or unparseable one falls back to
     * black, except the active wheel colour, which falls back to cyan.
     */
    private void readAttributes(TypedArray a) {
        wheelSize = a.getInteger(
                R.styleable.CircularProgressBar_wheel_size, 5);

        pointerSize = a.getInteger(
                R.styleable.CircularProgressBar_pointer_size, 36);
        maxValue = a.getInteger(R.styleable.CircularProgressBar_max,
                100);

        barColorValue = a
                .getString(R.styleable.CircularProgressBar_barcolor);

        wheelActiveColorValue = a
                .getString(R.styleable.CircularProgressBar_wheel_active_color);
        wheelUnactiveColorValue = a
                .getString(R.styleable.CircularProgressBar_wheel_unactive_color);
        pointerColorValue = a
                .getString(R.styleable.CircularProgressBar_pointer_color);
        textColorValue = a
                .getString(R.styleable.CircularProgressBar_text_color);
        textSize = a.getInteger(
                R.styleable.CircularProgressBar_text_size, 95);
        initPosition = a.getInteger(
                R.styleable.CircularProgressBar_init_position, 0);
        startAngle = a.getInteger(
                R.styleable.CircularProgressBar_start_angle, 0);
        endAngle = a.getInteger(
                R.styleable.CircularProgressBar_end_angle, 360);

        showText = a.getBoolean(
                R.styleable.CircularProgressBar_show_text, true);

        totalAngle = endAngle;

        // With startAngle 90 and endAngle 360, scaledValue gives 100 / (270 / 90), which is 33.
        if (initPosition < startAngle) {
            initPosition = scaledValue(startAngle);
        }
        if (barColorValue != null) {
            try {
                barColor = Color.parseColor(barColorValue);
            } catch (IllegalArgumentException e) {
                barColor = Color.BLACK;
            }
        } else {
            barColor = Color.BLACK;
        }

        if (wheelActiveColorValue != null) {
            try {
                wheelActiveColor = Color.parseColor(wheelActiveColorValue);
            } catch (IllegalArgumentException e) {
                wheelActiveColor = Color.CYAN;
            }
        } else {
            wheelActiveColor = Color.CYAN;
        }

        if (wheelUnactiveColorValue != null) {
            try {
                wheelUnactiveColor = Color.parseColor(wheelUnactiveColorValue);
            } catch (IllegalArgumentException e) {
                wheelUnactiveColor = Color.BLACK;
            }
        } else {
            wheelUnactiveColor = Color.BLACK;
        }

        if (textColorValue != null) {
            try {
                textColor = Color.parseColor(textColorValue);
            } catch (IllegalArgumentException e) {
                textColor = Color.BLACK;
            }
        } else {
            textColor = Color.BLACK;
        }

        if (pointerColorValue != null) {
            try {
                pointerColor = Color.parseColor(pointerColorValue);
            } catch (IllegalArgumentException e) {
                pointerColor = Color.BLACK;
            }
        } else {
            pointerColor = Color.BLACK;
        }
        // The pointer circle is drawn with the fill paint, so it takes the configured pointer colour.
        pointerFillColor = pointerColor;

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // After the translate, the origin is the view centre, which is where wheelBounds and
        // pointerPosition are both measured from.
        canvas.translate(centerOffset, centerOffset);
        canvas.drawArc(wheelBounds, startAngle + 270, endAngle - startAngle,
                false, wheelUnactivePaint);
        // The sweep is progressAngle clamped to endAngle, minus startAngle; with the defaults and
        // progress at 50 percent, it sweeps 180 degrees clockwise from the top.
        canvas.drawArc(wheelBounds, startAngle + 270, (progressAngle > endAngle ? endAngle
                : progressAngle) - startAngle, false, wheelActivePaint);

        // pointerPosition is set in onMeasure, so drawing depends on measurement having happened
        // first.
        canvas.drawCircle(pointerPosition[0], pointerPosition[1], pointerSize,
                pointerFillPaint);

        Rect bounds = new Rect();
        textPaint.getTextBounds(valueText, 0, valueText.length(), bounds);

        if (showText) {
            // Text is centred horizontally by its measured width and vertically by adding half its
            // bound height to the centre, which places the baseline below the middle.
            canvas.drawText(valueText, wheelBounds.centerX()
                    - textPaint.measureText(valueText) / 2, wheelBounds
                    .centerY() + bounds.height() / 2, textPaint);
        }

    }

    /**
     * For example, a 400 by 300 spec gives a 300 square, a centerOffset of 150 and, with the
     * default pointer size of 36, a ring radius of 114.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int height = getDefaultSize(getSuggestedMinimumHeight(),
                heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        final int diameter = Math.min(width, height);
        setMeasuredDimension(diameter, diameter);

        centerOffset = diameter * 0.5f;
        circleRadius = centerOffset - pointerSize;

        wheelBounds.set(-circleRadius, -circleRadius, circleRadius,
                circleRadius);
        innerBounds.set(-circleRadius / 2, -circleRadius / 2, circleRadius / 2,
                circleRadius / 2);

        // The pointer is placed here because circleRadius is only known after measuring.
        pointerPosition = toPointerCoordinates(angle);

    }

    private RectF innerBounds = new RectF();

    /**
     * Maps degrees to the value scale by proportion: with a 0..360 range and maxValue 100, 180
     * degrees gives 100 / (360 / 180), which is 50.
     */
    private int valueForAngle(float angle) {
        angle = angle - startAngle;
        float angleScale = (endAngle - startAngle) / angle;
        return (int) (maxValue / angleScale);
    }

    /**
     * Uses the same proportion as valueForAngle but does not subtract startAngle first.
     */
    private int scaledValue(float angle) {
        float angleScale = (endAngle - startAngle) / angle;
        return (int) (maxValue / angleScale);
    }

    /**
     * Returns degrees offset by 90, so a value of 50 out of 100 gives 360 / 2 + 90 = 270;
     * initPaints subtracts the 90 again.
     */
    private double angleForPosition(int value) {
        if (value == 0 || value >= maxValue) {
            return 90;
        } else {
            double angleScale = (double) maxValue / value;
            return (360.0 / angleScale) + 90.0;
        }
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns a point on the ring relative to the centre; because canvas y grows downward,
     * positive angles move clockwise.
     */
    private float[] toPointerCoordinates(float angleRadians) {
        float x = (float) (circleRadius
                                        * Math.cos(angleRadians));
        float y = (float) (circleRadius
                                        * Math.sin(angleRadians));
        return new float[]{x, y};
    }

    /**
     * Only the pointer angle is stored next to the parent state; progressAngle and the text are
     * rebuilt from it on restore.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        Bundle bundle = new Bundle();

        bundle.putParcelable(PARENT_STATE_KEY, superState);

        bundle.putFloat(ANGLE_STATE_KEY, this.angle);

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        // Assumes the state is the Bundle built by onSaveInstanceState; any other Parcelable fails
        // this cast.
        Bundle bundle = (Bundle) state;

        Parcelable superState = bundle.getParcelable(PARENT_STATE_KEY);
        super.onRestoreInstanceState(superState);
        angle = bundle.getFloat(ANGLE_STATE_KEY);
        // angleFromRadians reverses radiansForPosition, so a saved angle of 3π/2 restores
        // progressAngle 0.
        progressAngle = angleFromRadians(angle);

        valueText = String.valueOf(valueForAngle(progressAngle));

        pointerPosition = toPointerCoordinates(angle);
    }

    /**
     * Last percent passed to setProgress; the drawn arc is driven by progressAngle.
     */
    int progress = 0;

    /**
     * Set the progress to a specific value
     */
    public void setProgress(int percent) {
        // Each percent is 3.6 degrees, so 25 gives a 90 degree arc. Only the arc changes; the
        // pointer keeps the position derived from angle.
        progress = percent;
        setProgressAngle((float) (progress * 3.6));
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Set the progress arc angle in degrees
     */
    void setProgressAngle(final float angle) {
        // Fractional degrees are truncated, so setProgress(33) gives 118.8, which is stored as
        // 118.
        progressAngle = (int) angle;
        invalidate();
    }

    /**
     * Sets the text drawn in the centre of the wheel.
     */
    public void setText(String text) {
        valueText = text;
        invalidate();
    }

    /**
     * Sets the colour of the circle drawn at the pointer.
     */
    public void setCircleColor(int color) {
        pointerFillColor = color;
        pointerFillPaint.setColor(color);
        invalidate();
    }

    public void setCircleColor(String color) {
        // Color.parseColor throws IllegalArgumentException for an unrecognised string, and unlike
        // readAttributes nothing falls back here.
        setCircleColor(Color.parseColor(color));
    }

    /**
     * Sets the radius of the circle drawn at the pointer.
     */
    public void setCircleRadius(int radius) {
        // requestLayout is needed because onMeasure derives circleRadius and the pointer position
        // from pointerSize.
        pointerSize = radius;
        pointerStrokePaint.setStrokeWidth(radius);
        pointerFillPaint.setStrokeWidth(radius + 10);
        requestLayout();
        invalidate();
    }

    /**
     * Sets the colour of the arc that shows the progress.
     */
    public void setBarColor(int color) {
        // The colour takes effect through the progress arc's paint; the barColor field only
        // records it.
        barColor = color;
        wheelActivePaint.setColor(color);
        invalidate();
    }

    public void setBarColor(String color) {
        setBarColor(Color.parseColor(color));
    }

    /**
     * Sets the colour of the full ring behind the progress arc.
     */
    public void setRimColor(int color) {
        // The colour takes effect through the background ring's paint.
        wheelUnactiveColor = color;
        wheelUnactivePaint.setColor(color);
        invalidate();
    }

    public void setRimColor(String color) {
        setRimColor(Color.parseColor(color));
    }

    /**
     * Adds 270 degrees before converting so that position 0 lands at the top of the ring: 0 gives
     * 3π/2 and 90 gives 2π, the right side.
     */
    private float radiansForPosition(int value) {
        return (float) ((value + 270) * (Math.PI * 2) / 360.0);
    }

    /**
     * 2π gives a fraction of 1, and 360 - 270 = 90. A negative fraction is wrapped by adding one,
     * and a negative result by adding 360.
     */
    private int angleFromRadians(float angle) {
        float fraction = (float) (angle / (Math.PI * 2f));
        if (fraction < 0f) {
            fraction += 1f;
        }
        int degrees = (int) (fraction * 360f - 270);
        if (degrees < 0) {
            degrees += 360;
        }
        return degrees;
    }

}
