/*
 * Contract for something that can be cancelled, optionally interrupting work in progress.
 */
package com.mivorio.dev137436.app215998;

public interface Cancelable {

    public boolean cancel(boolean interrupt);
}
