package com.android.scancenter.scan.fliter;

/**
 * A device that passed a filter. single marks a hit that ends its scan request.
 */
public class FilterResult<E> {

    private final boolean single;

    public FilterResult(E data) {
        this(data, false);
    }

    public FilterResult(E data, boolean single) {
        this.single = single;
    }

    public boolean isSingle() {
        return single;
    }
}
