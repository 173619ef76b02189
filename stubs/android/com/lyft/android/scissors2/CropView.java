// Stand-in for Lyft Scissors' CropView: an ImageView that shows its bitmap scaled to cover a centred viewport of
// the set width/height ratio (the largest that fits in the view), shades everything outside the viewport, and
// crops to it. The image cannot be moved or zoomed by touch.
package com.lyft.android.scissors2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropView extends ImageView {

    private static final int MASK_COLOR = 0xAA000000;

    private final Paint maskPaint = new Paint();
    private final RectF viewport = new RectF();
    private float viewportRatio = 1f;
    private Matrix imageMatrix;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unlike Scissors, XML attributes for viewport ratio, overlay colour and padding are not
        // read; only setViewportRatio changes the viewport.
        maskPaint.setColor(MASK_COLOR);
        setScaleType(ScaleType.MATRIX);
    }

    /** Width divided by height; 0 or less means the viewport fills the view. */
    public void setViewportRatio(float ratio) {
        viewportRatio = ratio;
        fitImage();
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** The shown bitmap's pixels inside the viewport, or null when no bitmap is shown. */
    public Bitmap crop() {
        Bitmap bitmap = currentBitmap();
        if (bitmap == null || imageMatrix == null || viewport.isEmpty()) {
            return null;
        }
        Matrix inverse = new Matrix();
        if (!imageMatrix.invert(inverse)) {
            return null;
        }
        RectF source = new RectF(viewport);
        inverse.mapRect(source);
        Rect area = new Rect();
        source.round(area);
        if (!area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewport.isEmpty()) {
            return;
        }
        float w = getWidth();
        float h = getHeight();
        canvas.drawRect(0, 0, w, viewport.top, maskPaint);
        canvas.drawRect(0, viewport.bottom, w, h, maskPaint);
        canvas.drawRect(0, viewport.top, viewport.left, viewport.bottom, maskPaint);
        canvas.drawRect(viewport.right, viewport.top, w, viewport.bottom, maskPaint);
    }

    private Bitmap currentBitmap() {
        Drawable drawable = getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** Sizes the viewport to the view and scales the bitmap to cover it, centred. */
    private void fitImage() {
        if (viewport == null) {
            return; // called from ImageView's constructor, before this class's fields exist
        }
        imageMatrix = null;
        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0) {
            viewport.setEmpty();
            return;
        }
        float vw = w;
        float vh = h;
        if (viewportRatio > 0f) {
            vh = w / viewportRatio;
            if (vh > h) {
                vh = h;
                vw = h * viewportRatio;
            }
        }
        viewport.set((w - vw) / 2f, (h - vh) / 2f, (w + vw) / 2f, (h + vh) / 2f);

        Bitmap bitmap = currentBitmap();
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return;
        }
        float scale = Math.max(vw / bitmap.getWidth(), vh / bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(viewport.centerX() - bitmap.getWidth() * scale / 2f,
                viewport.centerY() - bitmap.getHeight() * scale / 2f);
        imageMatrix = matrix;
        setImageMatrix(matrix);
    }
}
