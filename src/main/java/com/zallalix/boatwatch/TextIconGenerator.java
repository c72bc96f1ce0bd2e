/*
 * Turns a text label into a bitmap by filling the TextView that is the first child of an inflated
 * container, measuring the container at its natural size and drawing it onto a transparent canvas.
 * configure clears the container's background and padding and applies the text appearance chosen
 * by a style number, plus a text size. measureTextIcon builds a throwaway generator to size a
 * ShipMarker label without drawing it, and the anchor values, fixed at the horizontal centre and
 * bottom edge, are only read through getters.
 */
package com.zallalix.boatwatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TextIconGenerator {
    private final Context context;
    private ViewGroup container;
    private TextView textView;
    private View view;
    private float anchorX;
    private float anchorY;

    /**
     * Styles 3, 4 and 5 each pick their own appearance resource; any other value, including the 1
     * and 2 used in this file, gets the default.
     */
    private static int textAppearanceFor(int style) {
        switch (style) {
        case 3:
            return 2131624182;
        case 4:
            return 2131624183;
        case 5:
            return 2131624184;
        default:
            return 2131624181;
        }
    }

    public TextIconGenerator(Context context) {
        super();
        this.anchorX = 0.5f;
        this.anchorY = 1.0f;
        this.context = context;
        // The inflated layout must have a TextView as its first child, or the cast on the next
        // line fails.
        this.container = (ViewGroup) LayoutInflater.from(context).inflate(2131427401, null);
        this.textView = (TextView) this.container.getChildAt(0);
        this.view = this.textView;
        // Starts with style 1 at size 30, so a generator is usable before any other configure
        // call.
        this.configure(1, 30.0f);
    }

    public static Point measureTextIcon(final Context context, final float density, final String text, final ShipMarker.ShipMarkerStyle shipMarkerStyle) {
        final float textSize = ShipMarker.getLabelTextSize(shipMarkerStyle, density);
        final boolean priority = ShipMarker.isPriority(shipMarkerStyle);
        final TextIconGenerator textIconGenerator = new TextIconGenerator(context);
        // Style 2 falls to the default appearance in textAppearanceFor; priority styles use 3.
        int style = 2;
        if (priority) {
            style = 3;
        }
        textIconGenerator.configure(style, textSize);
        return textIconGenerator.measureText(text);
    }

    public float getAnchorX() {
        return this.anchorX;
    }

    public float getAnchorY() {
        return this.anchorY;
    }

    public Bitmap renderBitmap() {
        // With an UNSPECIFIED spec the container takes its natural size from its content.
        final int makeMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        this.container.measure(makeMeasureSpec, makeMeasureSpec);
        final int measuredWidth = this.container.getMeasuredWidth();
        final int measuredHeight = this.container.getMeasuredHeight();
        // Bitmap.createBitmap rejects a zero dimension, so a label that measures empty returns
        // null instead.
        if (measuredWidth != 0 && measuredHeight != 0) {
            this.container.layout(0, 0, measuredWidth, measuredHeight);
            final Bitmap bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.TRANSPARENT);
            this.container.draw(new Canvas(bitmap));
            return bitmap;
        }
        AppLog.debug("TextIconGenerator", "makeIcon() is returning null due to zero height or width from measure");
        return null;
    }

    public Bitmap renderBitmapWithText(final String text) {
        if (this.textView != null) {
            this.textView.setText(text);
        }
        return this.renderBitmap();
    }

    /**
     * Sets the text, then measures and lays out as renderBitmap does, but returns the size without
     * drawing, and lays out even when a side is zero.
     */
    public Point measureText(final String text) {
        if (this.textView != null) {
            this.textView.setText(text);
        }
        final int makeMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        this.container.measure(makeMeasureSpec, makeMeasureSpec);
        final int measuredWidth = this.container.getMeasuredWidth();
        final int measuredHeight = this.container.getMeasuredHeight();
        this.container.layout(0, 0, measuredWidth, measuredHeight);
        return new Point(measuredWidth, measuredHeight);
    }

    public void configure(final int style, final float textSize) {
        this.container.setBackgroundDrawable(null);
        this.container.setPadding(0, 0, 0, 0);
        this.applyTextStyle(this.context, textAppearanceFor(style), textSize);
    }

    public void applyTextStyle(final Context context, final int textAppearance, final float textSize) {
        if (this.textView != null) {
            this.textView.setTextAppearance(context, textAppearance);
            // setTextSize(float) takes scaled pixels, so the size follows the user's font scale.
            this.textView.setTextSize(textSize);
        }
    }
}
