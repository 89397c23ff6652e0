package com.mivorio.dev137436.app215998;

/**
 * The binding helper of screens that need no special binding.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {
}
