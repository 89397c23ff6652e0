/*
 * An empty package-private class with no members or behavior.
 */
package com.mivorio.dev137436.app215998;

final class PendingAdapter {
}
