package com.mivorio.dev137436.app215998;

/**
 * The binding helper a screen hands out from getItemBindingUtils().
 */
public interface ItemBindingUtils {
}
