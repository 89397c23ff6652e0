/*
 * Fixed-capacity circular buffer of chars whose capacity is a power of two, so every index wraps
 * with a bitwise AND against mask. head marks the oldest char and count the number stored. Once
 * the buffer is full, adding at either end overwrites the char at the opposite end instead of
 * growing. endsWith, the peek methods and toString all read the logical sequence from head onward,
 * so each method must keep the same wrap rule.
 */
package com.mivorio.dev137436.app215998;

import java.util.NoSuchElementException;

public final class CharRingBuffer {
    /**
     * Number of stored chars, always from 0 to buffer.length.
     */
    int count;
    private final char[] buffer;
    private int head;
    /**
     * buffer.length minus one, which is all one-bits because the length is a power of two.
     */
    private int mask;

    public CharRingBuffer(int numElements) {
        // Requests below 4 become 4, so a request of 1 still gets four slots.
        if (numElements < 4) {
            numElements = 4;
        } else {
            // Round up to the next power of two.
            numElements -= 1;
            // The shifts copy the highest set bit into every lower bit. For a request of 5: minus
            // one gives 4, the ORs give 7, plus one gives 8. For a request of 8: minus one gives
            // 7, which stays 7, plus one gives 8, so an exact power of two is kept. Requests above
            // 2^30 reach Integer.MIN_VALUE here, and the allocation below then throws
            // NegativeArraySizeException.
            numElements |= (numElements >>> 1);
            numElements |= (numElements >>> 2);
            numElements |= (numElements >>> 4);
            numElements |= (numElements >>> 8);
            numElements |= (numElements >>> 16);
            numElements += 1;
        }
        buffer = new char[numElements];
        mask = buffer.length - 1;
    }

    public final int remainingCapacity() {
        return buffer.length - count;
    }

    public final void addFirst(char c) {
        // When head is 0 this computes -1 & mask, which is length minus one, so the new first char
        // lands in the last array slot.
        head = (head - 1) & mask;
        buffer[head] = c;
        // When the buffer is full the new char has taken the slot of the previous last char, which
        // is dropped, so count stays the same.
        if (count != buffer.length) {
            count++;
        }
    }

    // Compares str with the last str.length() characters in the buffer.
    public boolean endsWith(CharSequence str) {
        boolean matches = false;
        // A str longer than the content gives false, and an empty str gives true because the loop
        // never runs.
        if (count >= str.length()) {
            matches = true;
            final int rem = str.length();
            final int head = this.head;
            final int cntAdv = count - str.length();
            // start is the unmasked index of the first of the last str.length() chars, and it is
            // masked at each access. With capacity 8, head 6, count 4 and a length of 2, start is
            // 8, so slots 0 and 1 are compared.
            final int start = (head + cntAdv);
            for (int i = 0; i < rem; ++i) {
                matches = buffer[(start + i) & mask] == str.charAt(i);
                if (!matches) {
                    break;
                }
            }
        }
        return matches;
    }

    // Compares str with the last str.length characters in the buffer.
    public boolean endsWith(char[] str) {
        boolean matches = false;
        // Same algorithm as the CharSequence overload, applied to an array.
        if (count >= str.length) {
            matches = true;
            final int rem = str.length;
            final int head = this.head;
            final int cntAdv = count - str.length;
            final int start = (head + cntAdv);
            for (int i = 0; i < rem; ++i) {
                matches = buffer[(start + i) & mask] == str[i];
                if (!matches) {
                    break;
                }
            }
        }
        return matches;
    }

    public final char removeFirst() {
        if (count == 0) {
            throw new NoSuchElementException();
        }
        char element = buffer[head];
        // Moves the oldest position forward, wrapping from the last slot back to 0.
        head = (head + 1) & mask;
        count--;
        return element;
    }


    public final boolean addLast(char e) {
        // + binds tighter than &, so this is (head + count) & mask, the slot just after the last
        // char. When the buffer is full that slot is head itself.
        buffer[head + count & mask] = e;
        if (count == buffer.length) {
            // The oldest char was just overwritten, so head moves past it and count stays at
            // capacity.
            head = (head + 1) & mask;
        } else {
            count++;
        }
        return true;

    }

    public final char peekFirst() {
        // Returns char 0 when empty, which cannot be told apart from a stored '\0'.
        return count == 0 ? 0 : buffer[head];
    }

    public final char peekLast() {
        return (count == 0) ? 0 : buffer[(head + count - 1) & mask];
    }

    @Override
    public final String toString() {
        char[] chars = new char[count];
        if (count > 0) {
            int end;
            // end is the slot after the last char. If end is at or before head, the content wraps
            // past the end of the array. With capacity 8, head 6 and count 4, end is 2: two chars
            // are copied from slot 6, then two from slot 0.
            if ((end = head + count & mask) <= head) {
                System.arraycopy(buffer, head, chars, 0, count - end);
                System.arraycopy(buffer, 0, chars, count - end, end);
            } else {
                System.arraycopy(buffer, head, chars, 0, count);
            }
        }
        return new String(chars);
    }

}
