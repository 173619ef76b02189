/*
 * An ImageView whose picture the user can drag, pinch-scale and twist with two fingers, and which
 * can apply brightness, contrast, hue or saturation filters and an optional clip rectangle. All
 * geometry lives in one shared Matrix. Touch handling and the public zoom, pan, flip and rotate
 * helpers each post a transform onto it and then push it to the view with setImageMatrix. During a
 * gesture, savedMatrix holds the transform captured when a finger went down, and each move
 * rebuilds the result from that snapshot instead of adding to the previous frame. Each color
 * method replaces the one stored filter, so only the most recent one is active.
 */
package com.selribex.common.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class TouchImage extends ImageView implements View.OnTouchListener {

    /**
     * Read only by centerImage and assigned by setViewSize. It stays (0,0) until setViewSize is
     * called.
     */
    private Point viewSize = new Point();

    /**
     * Called when any finger lifts, whether the last one or an extra pointer.
     */
    public TouchImageListener listener;

    public static interface TouchImageListener {
        public void didStopTouching();
    }

    /**
     * The live image transform. setMatrix and reset replace this reference rather than copying
     * into it.
     */
    public Matrix matrix = new Matrix();

    /**
     * Snapshot of matrix taken at ACTION_DOWN or ACTION_POINTER_DOWN. Moves restart from it.
     */
    Matrix savedMatrix = new Matrix();

    static final int NONE = 0;

    static final int DRAG = 1;

    static final int ZOOM = 2;

    int touchMode = NONE;

    PointF lastTouch = new PointF();

    PointF midPoint = new PointF();

    /**
     * Finger spacing at the second finger's down event. Each move scales by the new spacing
     * divided by this value.
     */
    float oldDistance = 1f;

    /**
     * Non-null only between a second finger going down and any finger lifting. Only its null check
     * is read, as a gate for rotation.
     */
    float[] touchPoints = null;

    /**
     * Two-finger angle at ACTION_POINTER_DOWN. Moves rotate by the change from this angle.
     */
    float startRotation = 0f;

    float rotation = 0f;

    /**
     * Clip in view coordinates. Null means the view draws unclipped.
     */
    private RectF clip;

    /**
     * When false, onTouch returns false and leaves the event to other handlers.
     */
    public boolean canDrag = true;

    public boolean useRotate = true;

    private ColorMatrixColorFilter colorFilter;

    public TouchImage(final Context context) {
        super(context);

        this.setOnTouchListener(this);
        this.setScaleType(ScaleType.MATRIX);

        // The view starts with a one-pixel offset on both axes. reset() drops this to identity.
        this.matrix.setTranslate(1.0f, 1.0f);
        this.setImageMatrix(this.matrix);

    }

    public TouchImage(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.setOnTouchListener(this);
        this.setScaleType(ScaleType.MATRIX);

        this.matrix.setTranslate(1.0f, 1.0f);
        this.setImageMatrix(this.matrix);

    }

    public TouchImage(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        this.setOnTouchListener(this);
        this.setScaleType(ScaleType.MATRIX);

        this.matrix.setTranslate(1.0f, 1.0f);
        this.setImageMatrix(this.matrix);

    }

    private void calculateMidPoint( final PointF point, final MotionEvent event ) {

        // Averages the first two pointers, so the event must carry at least two.
        final float x = event.getX(0) + event.getX(1);
        final float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);

    }

    private float calculateRotation( final MotionEvent event ) {

        // atan2 gives the angle of the line from pointer 1 to pointer 0, between -180 and 180
        // degrees.
        final double delta_x = event.getX(0) - event.getX(1);
        final double delta_y = event.getY(0) - event.getY(1);
        final double radians = Math.atan2(delta_y, delta_x);

        return (float) Math.toDegrees(radians);
    }

    private float calculateSpacing( final MotionEvent event ) {
        final float x = event.getX(0) - event.getX(1);
        final float y = event.getY(0) - event.getY(1);

        return (float) Math.sqrt(x * x + y * y);
    }

    public static float cleanValue(final float p_value, final float p_limit) {
        // Clamps to [-limit, limit]. For example, cleanValue(250, 180) gives 180 and
        // cleanValue(-20, 180) gives -20.
        return Math.min(p_limit, Math.max(-p_limit, p_value));

    }

    public void centerImage() {
        RectF rect = this.getImageRect();

        // For example, with a view 1000 wide and the image 600 wide at left 100, this shifts by
        // (1000-600)/2-100 = 100. The image then sits at 200, with equal 200 margins.
        this.matrix.postTranslate( (this.viewSize.x - rect.width()) / 2 - rect.left,
                (this.viewSize.y - rect.height()) / 2 - rect.top);
        this.setImageMatrix(this.matrix);

    }

    public void clearClip() {
        this.clip = null;
    }

    public void flipH() {
        if (this.getDrawable() == null)
            return;
        // Mirroring about x=0 puts the image at negative x. Shifting by the view width brings it
        // back, so a point at 0 lands at getWidth().
        this.matrix.postScale(-1, 1);
        this.matrix.postTranslate(this.getWidth(), 0);
        this.setImageMatrix(this.matrix);

    }

    public void flipV() {
        this.matrix.postScale(1, -1);
        this.matrix.postTranslate(0, this.getHeight());
        this.setImageMatrix(this.matrix);
    }

    public RectF getClip() {
        return this.clip;
    }

    public int getColorTouch(int x, int y) {
        // Returns the on-screen pixel at view coordinates. It gives 0 when the point is outside
        // the transformed image or no drawing cache is produced. Destroying the cache first forces
        // a rebuild that reflects the current matrix and filter.
        if (!this.getImageRect().contains(x, y))
            return 0;
        else {
            float[] arrayOfFloat = new float[9];
            this.matrix.getValues(arrayOfFloat);
            destroyDrawingCache();
            Bitmap localBitmap = getDrawingCache();
            int color = 0;
            if (localBitmap != null) {
                color = localBitmap.getPixel(x, y);
            }
            destroyDrawingCache();
            return color;
        }
    }

    public ColorMatrixColorFilter getCurrentColorFilter() {
        return this.colorFilter;
    }

    public RectF getImageRect() {
        RectF returnRect = new RectF(0, 0, 0, 0);

        if (this.getDrawable() == null)
            return returnRect;

        // Precondition for this and other helpers: the drawable must be a BitmapDrawable.
        Bitmap bitmap = ( (BitmapDrawable) this.getDrawable() ).getBitmap();

        returnRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Maps the bitmap bounds through the matrix, giving the image's box in view coordinates.
        this.matrix.mapRect(returnRect);

        return returnRect;
    }

    public PointF getImageSize() {
        final float[] matrixValues = new float[9];
        this.matrix.getValues(matrixValues);

        final Bitmap bitmap = ( (BitmapDrawable) this.getDrawable() ).getBitmap();
        final PointF rect = new PointF();
        // Multiplies the bitmap size by the MSCALE_X and MSCALE_Y entries. After a flip those
        // entries are negative, and so is the result.
        rect.x = bitmap.getWidth() * matrixValues[0];
        rect.y = bitmap.getHeight() * matrixValues[4];

        return rect;
    }

    public PointF getPan() {
        final PointF pan = new PointF();
        final float[] matrixValues = new float[9];

        this.matrix.getValues(matrixValues);

        // Reads the translation entries, which tell where the bitmap's origin lands after scale
        // and rotation.
        pan.x = matrixValues[Matrix.MTRANS_X];
        pan.y = matrixValues[Matrix.MTRANS_Y];

        return pan;
    }

    public float getZoom() {

        final float[] matrixValues = new float[9];
        this.matrix.getValues(matrixValues);

        return matrixValues[0];

    }

    @Override
    protected void onDraw( final Canvas canvas ) {

        if (this.clip != null) {
            // Clipping before super.onDraw confines both the image and its color filter to the
            // rectangle.
            canvas.clipRect(this.clip.left, this.clip.top, this.clip.right, this.clip.bottom);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged( final int w, final int h, final int oldw, final int oldh ) {

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouch( final View view, final MotionEvent motionEvent ) {

        if (!this.canDrag)
            return false;

        final int action = motionEvent.getAction();

        // Masking drops the pointer-index bits, so extra fingers match ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP.
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                this.savedMatrix.set(this.matrix);
                this.lastTouch.set(motionEvent.getX(), motionEvent.getY());
                this.touchMode = TouchImage.DRAG;
                this.touchPoints = null;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Captures spacing, snapshot, midpoint and angle of the first two pointers. Later
                // moves measure against these.
                this.oldDistance = this.calculateSpacing(motionEvent);

                this.savedMatrix.set(this.matrix);
                this.calculateMidPoint(this.midPoint, motionEvent);
                this.touchMode = TouchImage.ZOOM;
                this.touchPoints = new float[] { motionEvent.getX(0), motionEvent.getX(1),
                        motionEvent.getY(0), motionEvent.getY(1) };
                this.startRotation = this.calculateRotation(motionEvent);
                break;

            case MotionEvent.ACTION_POINTER_UP:
            // Lifting any finger ends the gesture. The remaining finger does nothing until a new
            // ACTION_DOWN.
            case MotionEvent.ACTION_UP:
                this.touchMode = TouchImage.NONE;
                this.touchPoints = null;
                if (this.listener != null) {
                    this.listener.didStopTouching();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (this.touchMode == TouchImage.DRAG) {
                    // Rebuilding from the snapshot plus the total offset since the down event
                    // keeps each frame from accumulating error.
                    this.matrix.set(this.savedMatrix);
                    this.matrix.postTranslate(motionEvent.getX() - this.lastTouch.x,
                            motionEvent.getY() - this.lastTouch.y);
                    this.setImageMatrix(this.matrix);
                    return true;
                }
                // The spacing and rotation helpers read pointer indices 0 and 1, so exactly two
                // pointers are required.
                if (this.touchMode == TouchImage.ZOOM && motionEvent.getPointerCount() == 2) {
                    if (this.getDrawable() != null) {
                        float newDistance = this.calculateSpacing(motionEvent);

                        this.matrix.set(this.savedMatrix);

                        float[] matrixValues = new float[9];
                        this.matrix.getValues(matrixValues);

                        final Bitmap bitmap = ( (BitmapDrawable) this.getDrawable() ).getBitmap();

                        // Spacing of 10 px or less leaves scale unchanged. Otherwise, with an old
                        // spacing of 200 and a new one of 300, the image scales 1.5 times about
                        // the first pointer.
                        if (newDistance > 10.0f) {
                            float scale = newDistance / this.oldDistance;
                            this.matrix.postScale(scale, scale, motionEvent.getX(),
                                    motionEvent.getY());
                        }

                        if (this.useRotate && this.touchPoints != null) {
                            // Rotation is applied after scaling, about the scaled image's center.
                            // For example, a start angle of 30 and a current angle of 45 rotate by
                            // 15 degrees.
                            this.rotation = calculateRotation(motionEvent);
                            rotateCenterImage(this.rotation - this.startRotation);
                        }
                    }
                }
        }

        // Reached by every path except drag-move. It pushes the matrix after each event, which is
        // then consumed.
        this.setImageMatrix(this.matrix);

        return true;
    }

    public void pan( final float x, final float y ) {

        // Subtracts the given offsets. resetPan passes the current translation, which brings it
        // back to zero.
        this.matrix.postTranslate(-x, -y);
        this.setImageMatrix(this.matrix);

    }

    public void reset() {

        // A fresh object replaces the reference. A matrix handed in through setMatrix or read from
        // the public field stops tracking the view.
        this.matrix = new Matrix();
        this.savedMatrix.set(this.matrix);
        this.setImageMatrix(this.matrix);

    }

    public void resetPan() {
        this.pan(this.getPan().x, this.getPan().y);

    }

    public void rotateCenterImage( final float degrees ) {

        Bitmap bitmap = ( (BitmapDrawable) this.getDrawable() ).getBitmap();

        RectF imageRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

        this.matrix.mapRect(imageRect);

        // The pivot is the center of the current on-screen image box, so the picture spins in
        // place.
        this.matrix.postRotate(degrees, imageRect.left + imageRect.width() / 2, imageRect.top
                + imageRect.height() / 2);
        this.setImageMatrix(this.matrix);

    }

    public void setBrightness( final int intensity ) {

        ColorMatrix colorMatrix = new ColorMatrix();

        // A 4x5 color matrix that adds intensity-50 to red, green and blue. So 50 is neutral, 0
        // subtracts 50 and 100 adds 50 on the 0-255 channel scale.
        float[] values = new float[] { 1, 0, 0, 0, intensity - 50, 0, 1, 0, 0, intensity - 50, 0, 0,
                1, 0, intensity - 50, 0, 0, 0, 1, 0 };
        colorMatrix.set(values);

        this.colorFilter = new ColorMatrixColorFilter(values);

        this.setColorFilter(null);
        this.setColorFilter(this.colorFilter);

    }

    public void setClip( final Rect clip ) {
        // Copies the integer Rect into a new RectF.
        this.clip = new RectF(clip.left, clip.top, clip.right, clip.bottom);
    }

    public void setClip( final RectF clip ) {
        // Stores the caller's RectF itself, so later edits to it change the clip.
        this.clip = clip;
    }

    public void setColor( int colorValue ) {

        ColorMatrix matrix = new ColorMatrix();

        // Integer arithmetic maps 0..100 to -180..180 degrees. For example, 75 gives 25*360/100 =
        // 90, and 51 gives 3.
        float hValue = cleanValue((colorValue - 50) * 360 / 100, 180);
        double hueRadians = hValue / 180 * (float) Math.PI;
        float cosVal = (float) Math.cos(hueRadians);
        float sinVal = (float) Math.sin(hueRadians);
        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
        // Hue rotation around the luminance weights
        ColorMatrix matrix1 = new ColorMatrix(new float[] { lumR + cosVal * (1 - lumR ) + sinVal
                * ( -lumR ), lumG + cosVal * ( -lumG ) + sinVal * ( -lumG ), lumB + cosVal
                * ( -lumB ) + sinVal * (1 - lumB ), 0, 0, lumR + cosVal * ( -lumR ) + sinVal
                * 0.143f, lumG + cosVal * (1 - lumG ) + sinVal * 0.14f, lumB + cosVal * ( -lumB )
                + sinVal * ( -0.283f ), 0, 0, lumR + cosVal * ( -lumR ) + sinVal
                * ( -(1 - lumR )), lumG + cosVal * ( -lumG ) + sinVal * (lumG), lumB + cosVal
                * (1 - lumB ) + sinVal * (lumB), 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1 });

        // Post-concatenating onto an identity matrix makes the result equal to matrix1.
        matrix.postConcat(matrix1);

        this.colorFilter = new ColorMatrixColorFilter(matrix);

        this.setColorFilter(null);
        this.setColorFilter(this.colorFilter);
    }

    public void setContrast( final int intensity ) {

        ColorMatrix colorMatrix = new ColorMatrix();

        // 50 maps to 1.0, which is unchanged. 100 gives 2.0, doubling each color channel, and 0
        // gives black. The alpha row stays at 1.
        float intensityValue = intensity * 1.0f / 50f;

        float[] values = new float[] { intensityValue, 0, 0, 0, 0, 0, intensityValue, 0, 0, 0, 0, 0,
                intensityValue, 0, 0, 0, 0, 0, 1, 0 };
        colorMatrix.set(values);

        this.colorFilter = new ColorMatrixColorFilter(values);

        this.setColorFilter(null);
        this.setColorFilter(this.colorFilter);
    }

    public void setMatrix( final Matrix matrix ) {
        this.matrix = matrix;
        this.setImageMatrix(this.matrix);
    }

    public void setSaturation( final int level ) {

        ColorMatrix colorMatrix = new ColorMatrix();

        // 50 maps to 1.0, which is unchanged. 0 gives grayscale and 100 doubles saturation.
        float saturation = 2.0f * level / 100.0f;
        colorMatrix.setSaturation(saturation);

        this.colorFilter = new ColorMatrixColorFilter(colorMatrix);

        this.setColorFilter(null);
        this.setColorFilter(this.colorFilter);
    }

    public void setViewSize( final Point p_viewSize ) {
        // Keeps the caller's Point itself rather than a copy.
        this.viewSize = p_viewSize;
    }

    public void zoom( final float zoom ) {

        // The pivot is the view's center, using integer halves of width and height.
        this.matrix.postScale(zoom, zoom, this.getWidth() / 2, this.getHeight() / 2);
        this.setImageMatrix(this.matrix);

    }

    public void zoomanchor( final float zoom, final float x, final float y ) {

        // The pivot is the given view point, which stays fixed while the image scales around it.
        this.matrix.postScale(zoom, zoom, x, y);
        this.setImageMatrix(this.matrix);

    }

    public void zoomcenter( final float zoom ) {

        Bitmap bitmap = ( (BitmapDrawable) this.getDrawable() ).getBitmap();

        RectF imageRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

        this.matrix.mapRect(imageRect);

        // The pivot is the center of the image's current box, not of the view.
        this.matrix.postScale(zoom, zoom, imageRect.left + imageRect.width() / 2, imageRect.top
                + imageRect.height() / 2);
        this.setImageMatrix(this.matrix);

    }

    public void zoomlefttop( final float zoom ) {

        final float[] matrixValues = new float[9];
        this.matrix.getValues(matrixValues);

        // Entries 2 and 5 are the translations, so the corner where the bitmap origin lands stays
        // fixed while scaling.
        this.matrix.postScale(zoom, zoom, matrixValues[2], matrixValues[5]);
        this.setImageMatrix(this.matrix);

    }
}
