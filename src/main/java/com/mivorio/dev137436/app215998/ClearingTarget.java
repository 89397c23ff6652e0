/*
 * Lets an ImageRequest act as a Glide Target. Whatever request Glide assigns through setRequest is
 * stored in that ImageRequest, and getRequest reads it back from there. Loads aimed at this target
 * never display anything.
 */
package com.mivorio.dev137436.app215998;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;

/**
 * Glide target that only keeps its request in an {@link ImageRequest}; all other callbacks do nothing.
 */
public final class ClearingTarget<Z> implements com.bumptech.glide.request.target.Target<Z> {

    /**
     * Only assigned in the constructor. It must not be null, because getRequest and setRequest
     * both dereference it.
     */
    private ImageRequest request;

    public ClearingTarget(ImageRequest request) {
        this.request = request;
    }

    @Override
    public Request getRequest() {
        // Returns the request held by the ImageRequest.
        return request.getRequest();
    }

    @Override
    public void getSize(com.bumptech.glide.request.target.SizeReadyCallback cb) {
        cb.onSizeReady(Integer.MIN_VALUE, Integer.MIN_VALUE);
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    @Override
    public void setRequest(Request request) {
        // Stores the request into the ImageRequest rather than into this target, so getRequest
        // returns the same value.
        this.request.setRequest(request);
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
    }

    @Override
    public void onResourceReady(Z resource, com.bumptech.glide.request.animation.GlideAnimation<? super Z> glideAnimation) {
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }
}
