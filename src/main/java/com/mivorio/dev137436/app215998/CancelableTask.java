/*
 * Marker subtype of Cancelable that adds no methods of its own.
 */
package com.mivorio.dev137436.app215998;

public interface CancelableTask extends Cancelable {
}
