package com.android.scancenter.scan.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the most recent elements up to a capacity; offering one more drops the oldest.
 */
public class LruLinkedList<E> {

    private final LinkedList<E> list = new LinkedList<>();
    private final int capacity;

    public LruLinkedList(int capacity) {
        this.capacity = capacity;
    }

    public synchronized void offer(E e) {
        list.offer(e);
        if (list.size() > capacity) {
            list.poll();
        }
    }

    public synchronized boolean contains(E e) {
        return list.contains(e);
    }

    /**
     * A copy, oldest first.
     */
    public synchronized List<E> getList() {
        return new ArrayList<>(list);
    }
}
