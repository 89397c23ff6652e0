package com.mivorio.dev137436.app215998;

/**
 * Utility class for doing bitwise operations and making them much easier to read.
 */
public final class BitFlags {

    /**
     * @return true if bit 8 is set in {@code mask}.
     */
    public static boolean isFlagSet(int mask) {
        // Tests only the bit with value 8; all other bits of mask are ignored.
        return (mask & 8) != 0;
    }
}
