/*
 * Reads and writes Item objects by integer index.
 */
package com.mivorio.dev137436.app215998;

public interface ItemStore {

    public Item getItem(int index);

    public void putItem(int index, Item item);
}
