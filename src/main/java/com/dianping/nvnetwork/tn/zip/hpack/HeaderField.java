/*
 * Holds one header as raw name and value bytes, measures its table cost and orders entries byte by
 * byte. The String constructor encodes as UTF-8, while toString decodes with the platform default
 * charset.
 */
package com.dianping.nvnetwork.tn.zip.hpack;

/**
 * Ordering and equality compare name bytes first, then value bytes.
 */
public class HeaderField implements Comparable<HeaderField> {
    static final int HEADER_ENTRY_OVERHEAD = 32;

    /**
     * Same cost as size(), but computed before a HeaderField exists. Example: name "host" (4
     * bytes) and value "a.b" (3 bytes) gives 4 + 3 + 32 = 39.
     */
    public static int sizeOf(byte[] name, byte[] value) {
        return name.length + value.length + HEADER_ENTRY_OVERHEAD;
    }

    public final byte[] name;
    public final byte[] value;

    public HeaderField(String name, String value) {
        this(name.getBytes(HpackUtil.UTF_8), value.getBytes(HpackUtil.UTF_8));
    }

    public HeaderField(byte[] name, byte[] value) {
        this.name = HpackUtil.requireNonNull(name);
        this.value = HpackUtil.requireNonNull(value);

    }

    // Returns the size of the entry, including the fixed per-entry overhead
    public int size() {
        return name.length + value.length + HEADER_ENTRY_OVERHEAD;

    }

    @Override
    public int compareTo(HeaderField other) {

        int cmp = compareTo(name, other.name);
        if (cmp != 0) {
            return cmp;
        }

        return compareTo(value, other.value);
    }

    /**
     * Bytes compare as signed Java bytes, so values 0x80 and above sort before ASCII. When one
     * array is a prefix of the other, the shorter sorts first: "ab" against "abc" gives 2 - 3 =
     * -1.
     */
    private int compareTo(byte[] b1, byte[] b2) {

        final int len1 = b1.length;
        final int len2 = b2.length;
        final int lim = Math.min(len1, len2);

        for (int k = 0; k < lim; k++) {

            byte b1b = b1[k];
            byte b2b = b2[k];

            if (b1b != b2b) {

                return b1b - b2b;
            }
        }
        return len1 - len2;
    }

    @Override
    public boolean equals(Object another) {
        if (another == this) {
            return true;
        }
        // Only a HeaderField with equal name and value bytes compares equal.
        if (!(another instanceof HeaderField)) {
            return false;
        }
        HeaderField anotherEntry = (HeaderField) another;

        boolean nameEqual = HpackUtil.equals(name, anotherEntry.name);
        boolean valueEqual = HpackUtil.equals(value, anotherEntry.value);

        return (nameEqual && valueEqual);
    }

    @Override
    public String toString() {

        return new String(name) + ": " + new String(value);
    }
}
