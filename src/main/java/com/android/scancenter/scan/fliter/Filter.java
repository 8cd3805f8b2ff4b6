package com.android.scancenter.scan.fliter;

/**
 * Callers must check for null before using the result.
 */
interface Filter<E> {

  /**
   * Returns the filter result for the input, or null if it is rejected.
   */
  FilterResult<E> accept(E input);
}
