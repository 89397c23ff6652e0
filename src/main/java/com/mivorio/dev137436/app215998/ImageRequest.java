package com.mivorio.dev137436.app215998;

import com.bumptech.glide.request.Request;

/**
 * Holds the Glide request of a {@link ClearingTarget}.
 */
public class ImageRequest {

    private Request request;

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }
}
