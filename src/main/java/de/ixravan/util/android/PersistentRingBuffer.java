package de.ixravan.util.android;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.NoSuchElementException;

/**
 * Bounded queue of BufferObjects, kept in the file ".ringbuffer.ser" inside the given directory so
 * the objects survive a restart. The comparator keeps the order (oldest first); when the buffer is
 * full, push drops the oldest object. The whole list is written to the file on every change.
 */
public class PersistentRingBuffer {

    private int capacity;
    private File bufferFile;
    private Comparator<BufferObject> comparator;
    private ArrayList<BufferObject> objects = new ArrayList<BufferObject>();

    @SuppressWarnings("unchecked")
    public PersistentRingBuffer(int capacity, File bufferDir, Comparator<BufferObject> comparator) throws IOException, ClassNotFoundException {
        this.capacity = capacity;
        this.comparator = comparator;
        bufferDir.mkdirs();
        bufferFile = new File(bufferDir, ".ringbuffer.ser");
        if (bufferFile.exists()) {
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(bufferFile));
            try {
                objects = (ArrayList<BufferObject>) ois.readObject();
            } finally {
                ois.close();
            }
        }
    }

    /**
     * Adds the object behind every object that does not come after it, so objects with the same
     * time keep their push order.
     */
    public synchronized void push(BufferObject o) {
        if (objects.size() >= capacity)
            objects.remove(0);
        int i = objects.size();
        while (i > 0 && comparator.compare(objects.get(i - 1), o) > 0)
            i--;
        objects.add(i, o);
        write();
    }

    /**
     * Returns the oldest object without removing it.
     *
     * @throws NoSuchElementException when the buffer is empty
     */
    public synchronized BufferObject peek() {
        if (objects.isEmpty())
            throw new NoSuchElementException("buffer is empty");
        return objects.get(0);
    }

    /**
     * Removes the given object (the one peek returned).
     */
    public synchronized void pop(BufferObject o) {
        if (objects.remove(o))
            write();
    }

    public synchronized int size() {
        return objects.size();
    }

    private void write() {
        try {
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(bufferFile));
            oos.writeObject(objects);
            oos.flush();
            oos.close();
        } catch (IOException e) {
            Log.e("PersistentRingBuffer", "write - Exception while writing the buffer.", e);
        }
    }
}
