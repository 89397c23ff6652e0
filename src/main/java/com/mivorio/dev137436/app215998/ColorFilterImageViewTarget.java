package com.mivorio.dev137436.app215998;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ColorFilterImageViewTarget extends com.bumptech.glide.f.b.c {
    private com.bumptech.glide.load.resource.a.b drawable;
    private ColorMatrix colorMatrix;
    private int loopCount = -1;

    public ColorFilterImageViewTarget(ImageView view, ColorMatrix colorMatrix) {
        super(view);
        this.colorMatrix = colorMatrix;
    }

    @Override
    public void a(Drawable placeholder) {
        super.a(placeholder);
    }

    @Override
    public void a(Exception e, Drawable errorDrawable) {
        super.a(e, errorDrawable);
    }

    public void a(com.bumptech.glide.load.resource.a.b resource, com.bumptech.glide.f.a.c<? super com.bumptech.glide.load.resource.a.b> animation) {
        // Only when resource.a() is false, and both the view and the image are within 0.05 of
        // square, is the drawable wrapped with the view width.
        if (!resource.a()) {
            // A view height of 0 gives an infinite or NaN ratio, which fails the square test.
            float aspectRatio = (float) h.getWidth() / (float) h.getHeight();
            float bitmapAspectRatio = (float) resource.getIntrinsicWidth() / (float) resource.getIntrinsicHeight();
            if ((Math.abs(aspectRatio - 1f) <= 0.05f) && (Math.abs(bitmapAspectRatio - 1f) <= 0.05f)) {
                resource = new com.bumptech.glide.f.b.h(resource, h.getWidth());
            }
        }

        if (resource != null && colorMatrix != null) {
            ColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
            // mutate() keeps the color filter from spreading to other drawables sharing the same
            // constant state.
            resource.mutate();
            resource.setColorFilter(colorFilter);
        }

        super.a(resource, animation);
        this.drawable = resource;
        // loopCount -1 is passed on each time the drawable is shown before it starts.
        resource.a(loopCount);
        resource.start();
    }

    private ColorFilterImageViewTarget(ImageView view, ColorMatrix colorMatrix, byte placeholder) {
        super(view);
        this.colorMatrix = colorMatrix;
    }

    @Override
    protected final void a(Object resource) {
        com.bumptech.glide.load.resource.a.b anim = (com.bumptech.glide.load.resource.a.b) resource;
        showDrawable(anim);
    }

    @Override
    public final void b(Drawable errorDrawable) {
        super.b(errorDrawable);
    }

    @Override
    public void a(Object resource, com.bumptech.glide.f.a.c glideAnimation) {
        a((com.bumptech.glide.load.resource.a.b) resource, glideAnimation);
    }

    @Override
    public final void b() {
        // Resumes and pauses animation with the target's lifecycle; nothing happens before a
        // resource has loaded.
        if (drawable != null) {
            drawable.start();
        }
    }

    @Override
    public final void c() {
        if (drawable != null) {
            drawable.stop();
        }
    }

    @Override
    public final void c(Drawable background) {
        // The same color matrix is applied to placeholder backgrounds so they match the loaded
        // image.
        if (background != null && this.colorMatrix != null) {
            ColorFilter colorFilter = new ColorMatrixColorFilter(this.colorMatrix);
            background.mutate();
            background.setColorFilter(colorFilter);
        }
        ((ImageView) this.h).setImageDrawable(background);

    }

    private void showDrawable(com.bumptech.glide.load.resource.a.b anim) {
        ((ImageView) h).setImageDrawable(anim);
    }

    /**
     * A null matrix is stored but leaves the current drawable's filter unchanged.
     */
    public final void setColorMatrix(ColorMatrix colorMatrix) {
        this.colorMatrix = colorMatrix;
        if (drawable != null && colorMatrix != null) {
            ColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
            drawable.mutate();
            drawable.setColorFilter(colorFilter);
            drawable.a(loopCount);
            showDrawable((com.bumptech.glide.load.resource.a.b) drawable);
        }
    }
}
