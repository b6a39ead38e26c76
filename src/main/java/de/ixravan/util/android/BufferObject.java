package de.ixravan.util.android;

import java.io.Serializable;

/**
 * An object kept in the PersistentRingBuffer together with the time it was created (SpringMobile
 * passes seconds).
 */
public class BufferObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object object;
    private long createTime;

    public BufferObject(Object object, long createTime) {
        this.object = object;
        this.createTime = createTime;
    }

    public Object getObject() {
        return object;
    }

    public long getCreateTime() {
        return createTime;
    }
}
