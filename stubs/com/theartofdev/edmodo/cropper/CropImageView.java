// Stand-in for ArthurHub's Android-Image-Cropper CropImageView: shows the image with a crop window
// (rectangle or oval, of a fixed aspect ratio when one is set) that the user drags over it, and
// cuts that window out of the image; an oval cut keeps its rectangle with the outside transparent.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public enum CropShape {
        RECTANGLE,
        OVAL
    }

    private final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /** Crop window in the bitmap's pixels. */
    private final RectF window = new RectF();
    private Bitmap bitmap;
    private CropShape shape = CropShape.RECTANGLE;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        shade.setColor(Color.argb(0x99, 0, 0, 0));
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** Shows bitmap with the largest centred window of aspectX:aspectY (the whole image if either is 0). */
    void setImage(Bitmap bitmap, CropShape shape, int aspectX, int aspectY) {
        this.bitmap = bitmap;
        this.shape = shape;
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            float ratio = (float) aspectX / aspectY;
            if (w / h > ratio) {
                w = h * ratio;
            } else {
                h = w / ratio;
            }
        }
        // The library starts its crop window with a padding around it, a tenth of the image per
        // side by default; this window starts as large as the ratio allows.
        float left = (bitmap.getWidth() - w) / 2;
        float top = (bitmap.getHeight() - h) / 2;
        window.set(left, top, left + w, top + h);
        setImageBitmap(bitmap);
    }

    /** The part of the image under the crop window. */
    Bitmap getCroppedImage() {
        int left = Math.round(window.left);
        int top = Math.round(window.top);
        int width = Math.max(1, Math.min(Math.round(window.width()), bitmap.getWidth() - left));
        int height = Math.max(1, Math.min(Math.round(window.height()), bitmap.getHeight() - top));
        Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, width, height);
        if (shape != CropShape.OVAL) {
            return cropped;
        }
        Bitmap oval = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(oval);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawOval(new RectF(0, 0, width, height), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(cropped, 0, 0, paint);
        return oval;
    }

    CropShape getShape() {
        return shape;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF onScreen = new RectF();
        getImageMatrix().mapRect(onScreen, window);
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (shape == CropShape.OVAL) {
            path.addOval(onScreen, Path.Direction.CW);
            canvas.drawPath(path, shade);
            canvas.drawOval(onScreen, border);
        } else {
            path.addRect(onScreen, Path.Direction.CW);
            canvas.drawPath(path, shade);
            canvas.drawRect(onScreen, border);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            // Dragging only moves the window; the library also lets the user resize it by its
            // edges and corners and zoom the image.
            case MotionEvent.ACTION_MOVE:
                // screen movement back into bitmap pixels, then kept inside the bitmap
                Matrix inverse = new Matrix();
                getImageMatrix().invert(inverse);
                float[] d = {event.getX() - lastX, event.getY() - lastY};
                inverse.mapVectors(d);
                lastX = event.getX();
                lastY = event.getY();
                float dx = Math.max(-window.left, Math.min(bitmap.getWidth() - window.right, d[0]));
                float dy = Math.max(-window.top, Math.min(bitmap.getHeight() - window.bottom, d[1]));
                window.offset(dx, dy);
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
