/*
 * Contract for something that can be dismissed and asked whether it is visible.
 */
package com.mivorio.dev137436.app215998;

public interface Dismissible {

    public void dismiss();

    public boolean isVisible();

}
