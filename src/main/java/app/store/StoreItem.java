/*
 * Marks store items as comparable, for sorting on commit, and serializable, for writing to the
 * mapped file.
 */
package app.store;

import java.io.Serializable;

public interface StoreItem<T> extends Comparable<T>, Serializable {}
