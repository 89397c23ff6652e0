/*
 * Glide target that shows a loaded GlideDrawable in an ImageView with an optional ColorMatrix
 * tint. When a load finishes, onResourceReady may wrap a near-square still image in a
 * SquaringDrawable, tints it and passes it to the superclass. It then keeps the drawable and
 * starts it, and onStart and onStop later start and stop that kept drawable. setColorMatrix
 * reapplies a new matrix to the kept drawable, and setDrawable tints any drawable it is given
 * before showing it.
 */
package com.mivorio.dev137436.app215998;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ColorFilterImageViewTarget extends com.bumptech.glide.request.target.ImageViewTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable> {
    /**
     * The last loaded resource, null until the first onResourceReady. onStart, onStop and
     * setColorMatrix act on it.
     */
    private com.bumptech.glide.load.resource.drawable.GlideDrawable drawable;
    private ColorMatrix colorMatrix;
    /**
     * Only assigned here, so every drawable is told to loop forever.
     */
    private int loopCount = com.bumptech.glide.load.resource.drawable.GlideDrawable.LOOP_FOREVER;

    public ColorFilterImageViewTarget(ImageView view, ColorMatrix colorMatrix) {
        super(view);
        this.colorMatrix = colorMatrix;
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        super.onLoadStarted(placeholder);
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        super.onLoadFailed(e, errorDrawable);
    }

    public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> animation) {
        // Only when resource.isAnimated() is false, and both the view and the image are within 0.05 of
        // square, is the drawable wrapped with the view width.
        if (!resource.isAnimated()) {
            // A view that has not been laid out yet has a width and height of 0, which gives NaN.
            // NaN fails the 0.05 test, so no squaring happens then. A 100 by 104 view gives 0.96,
            // which is within 0.05 of 1 and passes.
            float aspectRatio = (float) view.getWidth() / (float) view.getHeight();
            float bitmapAspectRatio = (float) resource.getIntrinsicWidth() / (float) resource.getIntrinsicHeight();
            if ((Math.abs(aspectRatio - 1f) <= 0.05f) && (Math.abs(bitmapAspectRatio - 1f) <= 0.05f)) {
                resource = new com.bumptech.glide.request.target.SquaringDrawable(resource, view.getWidth());
            }
        }

        if (resource != null && colorMatrix != null) {
            ColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
            // Calling mutate first keeps the filter on this drawable's own state rather than on
            // state shared with other drawables.
            resource.mutate();
            resource.setColorFilter(colorFilter);
        }

        super.onResourceReady(resource, animation);
        // Kept after the superclass call, so later lifecycle calls act on the drawable that was
        // shown, squared and tinted.
        this.drawable = resource;
        // loopCount is passed on each time the drawable is shown before it starts.
        resource.setLoopCount(loopCount);
        resource.start();
    }

    private ColorFilterImageViewTarget(ImageView view, ColorMatrix colorMatrix, byte placeholder) {
        super(view);
        this.colorMatrix = colorMatrix;
    }

    @Override
    protected final void setResource(com.bumptech.glide.load.resource.drawable.GlideDrawable resource) {
        // Shows the resource as given. The tint was already applied in onResourceReady.
        showDrawable(resource);
    }

    @Override
    public final void onLoadCleared(Drawable placeholder) {
        super.onLoadCleared(placeholder);
    }

    @Override
    public final void onStart() {
        // No-op before the first load, while drawable is still null.
        if (drawable != null) {
            drawable.start();
        }
    }

    @Override
    public final void onStop() {
        if (drawable != null) {
            drawable.stop();
        }
    }

    @Override
    public final void setDrawable(Drawable background) {
        // A null drawable is passed through and clears the view. Without a matrix the drawable is
        // shown untinted.
        if (background != null && this.colorMatrix != null) {
            ColorFilter colorFilter = new ColorMatrixColorFilter(this.colorMatrix);
            background.mutate();
            background.setColorFilter(colorFilter);
        }
        this.view.setImageDrawable(background);

    }

    private void showDrawable(com.bumptech.glide.load.resource.drawable.GlideDrawable anim) {
        view.setImageDrawable(anim);
    }

    public final void setColorMatrix(ColorMatrix colorMatrix) {
        this.colorMatrix = colorMatrix;
        // If nothing has loaded yet, the matrix is only stored and is used on the next load or
        // setDrawable. A null matrix is stored too, but the kept drawable keeps its old filter.
        if (drawable != null && colorMatrix != null) {
            ColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
            drawable.mutate();
            drawable.setColorFilter(colorFilter);
            // The loop count is set again and the drawable is re-shown, so the view picks up the
            // new filter.
            drawable.setLoopCount(loopCount);
            showDrawable(drawable);
        }
    }
}
