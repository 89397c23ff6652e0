package com.mivorio.dev137436.app215998;

/**
 * An entry of an {@link ItemStore}.
 */
public class Item {
}
