/*
 * Orders BufferObjects by creation time, oldest first, which is the order PersistentRingBuffer
 * keeps.
 */
package de.ixravan.util.android;

import java.util.Comparator;

/**
 * Orders BufferObjects by their creation time, oldest first.
 */
public class StandardComparator implements Comparator<BufferObject> {

    @Override
    public int compare(BufferObject a, BufferObject b) {
        // Compares the values directly instead of subtracting them, which avoids int truncation of
        // the long difference.
        if (a.getCreateTime() < b.getCreateTime())
            return -1;
        if (a.getCreateTime() > b.getCreateTime())
            return 1;
        return 0;
    }
}
