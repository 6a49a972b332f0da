/*
 * Fixed-capacity queue whose add drops the oldest elements until the new one fits, always
 * returning true.
 */
package com.zenvetra.nixsensor_lib;

import java.util.concurrent.ArrayBlockingQueue;

public class BoundedQueue<E> extends ArrayBlockingQueue<E> {
    public BoundedQueue(int capacity) {
        super(capacity);
    }

    @Override
    public synchronized boolean add(E e){
        while (!super.offer(e))
            super.poll();
        return true;
    }
}
