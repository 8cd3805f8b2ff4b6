/*
 * Keeps header entries in a ring buffer bounded by a byte budget, where each entry costs its name
 * and value lengths plus 32. add writes at head and evicts the oldest entries from tail until the
 * new one fits. getEntry counts back from the newest entry. setCapacity sizes the array from the
 * budget divided by that 32-byte minimum and re-packs live entries to start at index 0.
 */
package com.dianping.nvnetwork.tn.zip.hpack;

final class DynamicTable {

    // Ring buffer holding the entries.
    HeaderField[] headerFields;

    // Index where the next entry will be written.
    int head;

    // Index of the oldest entry.
    int tail;

    private int size;
    private int capacity = -1;

    DynamicTable(int maxHeaderTableSize) {

        setCapacity(maxHeaderTableSize);
    }

    /**
     * When head has wrapped below tail, the count spans the end of the array. Example: array
     * length 4, tail 3 and head 1 gives 4 - 3 + 1 = 2. head == tail reads as 0.
     */
    public int length() {

        int length;

        if (head < tail) {
            length = headerFields.length - tail + head;

        } else {
            length = head - tail;
        }

        return length;
    }

    public int size() {

        return size;
    }

    public int capacity() {

        return capacity;
    }

    /**
     * Index 1 is the most recent entry. Example: head 1, array length 4 and index 2 gives i = -1,
     * so slot 3 is returned.
     */
    public HeaderField getEntry(int index) {

        if ((index <= 0) || (index > length())) {
            throw new IndexOutOfBoundsException();
        }
        int i = head - index;
        if (i < 0) {
            return headerFields[i + headerFields.length];
        } else {
            return headerFields[i];
        }
    }

    public void add(HeaderField header) {

        int headerSize = header.size();
        // An entry larger than the whole budget empties the table and is not itself stored.
        if (headerSize > capacity) {
            clear();

            return;
        }
        // Evicts oldest entries first until the new entry's bytes fit within capacity.
        while (size + headerSize > capacity) {
            remove();
        }
        headerFields[head++] = header;
        size += header.size();
        if (head == headerFields.length) {
            head = 0;
        }
    }

    public HeaderField remove() {

        HeaderField removed = headerFields[tail];
        // On an empty table the tail slot is null, so nothing changes and null is returned.
        if (removed == null) {
            return null;
        }
        size -= removed.size();
        headerFields[tail++] = null;
        if (tail == headerFields.length) {
            tail = 0;
        }

        return removed;
    }

    public void clear() {

        while (tail != head) {
            headerFields[tail++] = null;

            if (tail == headerFields.length) {
                tail = 0;
            }
        }
        head = tail = 0;
        size = 0;
    }

    public void setCapacity(int capacity) {

        if (capacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: " + capacity);
        }

        // initially capacity will be -1 so init won't return here
        if (this.capacity == capacity) {
            return;
        }
        this.capacity = capacity;

        if (capacity == 0) {
            clear();
        } else {
            // initially size will be 0 so remove won't be called
            while (size > capacity) {
                remove();
            }
        }

        // Ceiling division: capacity 100 gives 100 / 32 = 3 with remainder 4, so 4 slots.
        int maxEntries = capacity / HeaderField.HEADER_ENTRY_OVERHEAD;
        if (capacity % HeaderField.HEADER_ENTRY_OVERHEAD != 0) {
            maxEntries++;
        }

        // check if capacity change requires us to reallocate the array
        if (headerFields != null && headerFields.length == maxEntries) {

            return;
        }

        // Copies live entries oldest first into the new array, so tail becomes 0 and head equals
        // the count.
        HeaderField[] tmp = new HeaderField[maxEntries];

        // initially length will be 0 so nothing is copied
        int len = length();

        int cursor = tail;
        for (int i = 0; i < len; i++) {
            HeaderField entry = headerFields[cursor++];
            tmp[i] = entry;
            if (cursor == headerFields.length) {
                cursor = 0;
            }
        }

        tail = 0;
        head = 0 + len;
        headerFields = tmp;
    }
}
