package com.mivorio.dev137436.app215998;

public final class ObjectUtil {

	private ObjectUtil() {
	}

	/**
	 * Null-safe equality: two nulls are equal, and otherwise the first object's equals decides.
	 */
	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
