package com.mivorio.dev137436.app215998;

/**
 * The presenter a {@link SlideInBanner} holds.
 */
public interface Presenter {
}
