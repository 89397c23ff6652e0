package com.mivorio.dev137436.app215998;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.b_2;

/**
 * Glide target that only keeps its request in an {@link ImageRequest}; all other callbacks do nothing.
 */
public final class ClearingTarget<Z> implements com.bumptech.glide.f.b.i<Z> {

    private ImageRequest request;

    public ClearingTarget(ImageRequest request) {
        this.request = request;
    }

    @Override
    public b_2 a() {
        // Glide calls these single-letter methods; this one returns the request held by the
        // ImageRequest.
        return request.getRequest();
    }

    @Override
    public void a(com.bumptech.glide.f.b.g cb) {
        // Reports a size and then throws, so any load that asks this target for its size fails.
        cb.a(Integer.MIN_VALUE, Integer.MIN_VALUE);
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    @Override
    public void a(b_2 request) {
        // Stores the request Glide assigns into the shared ImageRequest.
        this.request.setRequest(request);
    }

    @Override
    public void a(Exception e, Drawable errorDrawable) {
    }

    @Override
    public void a(Z resource, com.bumptech.glide.f.a.c<? super Z> glideAnimation) {
    }

    @Override
    public void a(Drawable placeholder) {
    }

    @Override
    public void b(Drawable errorDrawable) {
    }

    @Override
    public void b() {
    }

    @Override
    public void c() {
    }

    @Override
    public void e_() {
    }
}
