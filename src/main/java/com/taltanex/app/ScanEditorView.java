/*
 * Shows a bitmap fitted inside the view with a four-corner quadrilateral crop overlay that the
 * user drags corner by corner. Corner points are kept in view pixels, and getBitmapCorners
 * converts them to bitmap pixels. updateImageBounds runs from setBitmap and onSizeChanged; it fits
 * the image and places the corners from pending bitmap-pixel values, or at a default inset.
 * Touches pick the nearest corner within a hit radius, move it clamped to the image, and refresh
 * the system gesture exclusion rects near the screen edges.
 */
package com.taltanex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class ScanEditorView extends View {
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF imageBounds = new RectF();
    /**
     * Corners in view pixels, in path order: the default layout puts 0 top-left, 1 top-right, 2
     * bottom-right and 3 bottom-left.
     */
    private final PointF[] corners = new PointF[] {
            new PointF(), new PointF(), new PointF(), new PointF()
    };

    private Bitmap bitmap;
    /**
     * False until updateImageBounds has placed the corners for the current bitmap and size. While
     * false, corners hold stale or zero values.
     */
    private boolean cornersInitialized;
    /**
     * Index into corners of the handle being dragged, or -1 when no drag is active.
     */
    private int activeCorner = -1;
    private boolean cropOverlayVisible = true;
    /**
     * Corners in bitmap pixels, held until the next layout with a real size. They are applied
     * once and then cleared.
     */
    private float[] pendingBitmapCorners;

    ScanEditorView(Context context) {
        this(context, null);
    }

    ScanEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(24, 27, 32));

        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(AppUi.dp(context, 2.0F));
        borderPaint.setStrokeJoin(Paint.Join.ROUND);

        shadePaint.setColor(Color.argb(150, 0, 0, 0));

        handleFillPaint.setColor(AppUi.COLOR_BRAND);
        handleFillPaint.setStyle(Paint.Style.FILL);

        handleStrokePaint.setColor(Color.WHITE);
        handleStrokePaint.setStyle(Paint.Style.STROKE);
        handleStrokePaint.setStrokeWidth(AppUi.dp(context, 2.0F));
    }

    /**
     * Drops any earlier corner placement, so the new image gets the default inset corners once it
     * has a size.
     */
    void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        cornersInitialized = false;
        pendingBitmapCorners = null;
        updateImageBounds(getWidth(), getHeight());
        invalidate();
    }

    /**
     * The array is cloned, so later changes by the caller do not move the corners. A null array or
     * one whose length is not 8 leads to the default inset.
     */
    void setBitmap(Bitmap bitmap, float[] bitmapCorners) {
        this.bitmap = bitmap;
        cornersInitialized = false;
        pendingBitmapCorners = bitmapCorners == null ? null : bitmapCorners.clone();
        updateImageBounds(getWidth(), getHeight());
        invalidate();
    }

    void setCropOverlayVisible(boolean visible) {
        cropOverlayVisible = visible;
        invalidate();
    }

    /**
     * Returns x0, y0 through x3, y3 in bitmap pixels. For example, bounds left 60 and width 960 on
     * a 1000 px wide bitmap map a corner at x 540 to (540 - 60) / 960 * 1000 = 500.
     */
    float[] getBitmapCorners() {
        if (bitmap == null || imageBounds.width() <= 0 || imageBounds.height() <= 0) {
            throw new IllegalStateException("扫描图片尚未加载");
        }
        float[] result = new float[8];
        for (int index = 0; index < corners.length; index++) {
            result[index * 2] = (corners[index].x - imageBounds.left)
                    / imageBounds.width() * bitmap.getWidth();
            result[index * 2 + 1] = (corners[index].y - imageBounds.top)
                    / imageBounds.height() * bitmap.getHeight();
        }
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageBounds(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        // A null source rect draws the whole bitmap scaled into imageBounds, the same rect the
        // corners are clamped to.
        canvas.drawBitmap(bitmap, null, imageBounds, bitmapPaint);
        if (!cropOverlayVisible) {
            return;
        }

        Path cropPath = createCropPath();
        // The clip-out is scoped by save and restore, so only the shade skips the crop area. The
        // border and handles drawn next are not clipped.
        int restoreCount = canvas.save();
        canvas.clipOutPath(cropPath);
        canvas.drawRect(imageBounds, shadePaint);
        canvas.restoreToCount(restoreCount);
        canvas.drawPath(cropPath, borderPaint);

        // Each handle is drawn twice, first filled and then outlined, at the same radius.
        float radius = AppUi.dp(getContext(), 9.0F);
        for (PointF corner : corners) {
            canvas.drawCircle(corner.x, corner.y, radius, handleFillPaint);
            canvas.drawCircle(corner.x, corner.y, radius, handleStrokePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || !cropOverlayVisible) {
            return false;
        }
        // A down event is claimed only when it lands near a corner. Other touches return false and
        // pass through to the views behind.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            activeCorner = findCorner(event.getX(), event.getY());
            if (activeCorner >= 0) {
                // Stops parent views from taking over the gesture while a corner is dragged. It is
                // released again on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && activeCorner >= 0) {
            // Clamped to imageBounds, so a corner never leaves the drawn image and
            // getBitmapCorners stays within 0 to the bitmap size.
            float x = clamp(event.getX(), imageBounds.left, imageBounds.right);
            float y = clamp(event.getY(), imageBounds.top, imageBounds.bottom);
            corners[activeCorner].set(x, y);
            updateGestureExclusions();
            invalidate();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            activeCorner = -1;
            getParent().requestDisallowInterceptTouchEvent(false);
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void updateImageBounds(int viewWidth, int viewHeight) {
        if (bitmap == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        // Fits the image inside the view. For example, a 1000x2000 bitmap in a 1080x1920 view
        // gives scale min(1.08, 0.96) = 0.96, a draw size of 960x1920, and left 60, top 0.
        float scale = Math.min(viewWidth / (float) bitmap.getWidth(),
                viewHeight / (float) bitmap.getHeight());
        float drawWidth = bitmap.getWidth() * scale;
        float drawHeight = bitmap.getHeight() * scale;
        float left = (viewWidth - drawWidth) / 2f;
        float top = (viewHeight - drawHeight) / 2f;
        // On a later size change the corners are kept in bitmap pixels and placed again on the
        // new bounds, so they stay on the same points of the image.
        if (cornersInitialized && imageBounds.width() > 0 && imageBounds.height() > 0) {
            pendingBitmapCorners = getBitmapCorners();
            cornersInitialized = false;
        }
        imageBounds.set(left, top, left + drawWidth, top + drawHeight);
        if (!cornersInitialized) {
            // Pending values can lie outside the bitmap, so they are clamped to the new bounds.
            if (pendingBitmapCorners != null && pendingBitmapCorners.length == 8) {
                for (int index = 0; index < corners.length; index++) {
                    float x = imageBounds.left + pendingBitmapCorners[index * 2]
                            / bitmap.getWidth() * imageBounds.width();
                    float y = imageBounds.top + pendingBitmapCorners[index * 2 + 1]
                            / bitmap.getHeight() * imageBounds.height();
                    corners[index].set(clamp(x, imageBounds.left, imageBounds.right),
                            clamp(y, imageBounds.top, imageBounds.bottom));
                }
                pendingBitmapCorners = null;
            } else {
                // The inset is the larger of 24 dp and 3.5% of the shorter drawn side. For a 960
                // px wide image that side is 960, giving 33.6 px against the 24 dp value.
                float inset = Math.max(AppUi.dp(getContext(), 24.0F), Math.min(drawWidth, drawHeight) * 0.035f);
                corners[0].set(imageBounds.left + inset, imageBounds.top + inset);
                corners[1].set(imageBounds.right - inset, imageBounds.top + inset);
                corners[2].set(imageBounds.right - inset, imageBounds.bottom - inset);
                corners[3].set(imageBounds.left + inset, imageBounds.bottom - inset);
            }
            cornersInitialized = true;
            updateGestureExclusions();
        }
    }

    private void updateGestureExclusions() {
        // Exclusion rects exist only from Android Q on, and are skipped until the view has a
        // width.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || getWidth() <= 0) {
            return;
        }
        int halfHandle = AppUi.dp(getContext(), 32.0F);
        int edgeThreshold = AppUi.dp(getContext(), 48.0F);
        List<Rect> exclusions = new ArrayList<>();
        for (PointF corner : corners) {
            // Only corners within 48 dp of the left or right view edge are excluded. There, a drag
            // would otherwise start the system back gesture.
            if (corner.x <= edgeThreshold || corner.x >= getWidth() - edgeThreshold) {
                exclusions.add(new Rect(
                        Math.max(0, Math.round(corner.x) - halfHandle),
                        Math.max(0, Math.round(corner.y) - halfHandle),
                        Math.min(getWidth(), Math.round(corner.x) + halfHandle),
                        Math.min(getHeight(), Math.round(corner.y) + halfHandle)
                ));
            }
        }
        // Each call replaces the whole list, so an empty list clears the exclusions once no corner
        // is near an edge.
        setSystemGestureExclusionRects(exclusions);
    }

    private Path createCropPath() {
        Path path = new Path();
        path.moveTo(corners[0].x, corners[0].y);
        path.lineTo(corners[1].x, corners[1].y);
        path.lineTo(corners[2].x, corners[2].y);
        path.lineTo(corners[3].x, corners[3].y);
        path.close();
        return path;
    }

    /**
     * Returns the index of the nearest corner strictly closer than 44 dp, or -1. Because the test
     * is strict, a tie keeps the lower index.
     */
    private int findCorner(float x, float y) {
        float hitDistance = AppUi.dp(getContext(), 44.0F);
        int closest = -1;
        float closestDistance = hitDistance;
        for (int index = 0; index < corners.length; index++) {
            float dx = x - corners[index].x;
            float dy = y - corners[index].y;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = index;
            }
        }
        return closest;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
