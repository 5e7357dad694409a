/*
 * onDraw picks a path on each frame. A bitmap drawable with a non-empty content area is painted as
 * a circle, filled through a BitmapShader scaled to cover it, and the border is stroked on top.
 * Anything else is drawn by ImageView.
 */
package com.valronix.fastore.decor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that draws a bitmap as a circle (centre-cropped) with a white border. Other
 * drawables, such as vector placeholders, are drawn as a plain ImageView would.
 */
public class CircleView extends ImageView {

    private Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Matrix shaderMatrix = new Matrix();
    private int borderWidth;

    public CircleView(Context context) {
        super(context);
        init();
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
    }

    /**
     * The width is kept both for insetting the border in onDraw and as the stroke width; zero
     * draws no border.
     */
    public void setBorderWidth(int px) {
        borderWidth = px;
        borderPaint.setStrokeWidth(px);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // A zero-size bitmap would make the scale below infinite, and an empty content area has
        // nothing to draw, so both fall back to ImageView.
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0 || width <= 0 || height <= 0) {
            super.onDraw(canvas);
            return;
        }

        float radius = Math.min(width, height) / 2f;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;

        // Cover scaling: a 200 by 100 bitmap in a circle 100 across scales by max(0.5, 1) = 1, so
        // the height fills the circle and the sides are cut off.
        float scale = Math.max(2 * radius / bitmap.getWidth(), 2 * radius / bitmap.getHeight());
        shaderMatrix.setScale(scale, scale);
        // Centres the scaled bitmap on the circle by moving it to the centre minus half its scaled
        // size.
        shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        imagePaint.setShader(shader);
        // The shader paint bypasses the drawable, so the view's colour filter is applied to it by
        // hand.
        imagePaint.setColorFilter(getColorFilter());
        canvas.drawCircle(cx, cy, radius, imagePaint);

        if (borderWidth > 0) {
            // A stroke is centred on its path, so moving the radius in by half the width keeps the
            // whole border inside the image.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }
}
