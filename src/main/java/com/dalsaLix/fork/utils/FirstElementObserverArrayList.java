/*
 * An ArrayList that caches the element at index 0 and calls onFirstElementChanged whenever a
 * mutation changes that element. Each overridden mutator first delegates to ArrayList and then
 * runs checkFirstElementChanged. That method compares the cached element with the new first
 * element by null checks and equals. ArrayList mutators not overridden here, such as removeIf,
 * retainAll or removal through an iterator, skip the check and leave the cache stale until the
 * next overridden call.
 */
package com.dalsaLix.fork.utils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;

public abstract class FirstElementObserverArrayList<T> extends ArrayList<T> {

    /**
     * This is null when the list is empty. A null element stored at index 0 looks the same, so it
     * is reported as a change to null.
     */
    private T firstElement;

    protected abstract void onFirstElementChanged(T prevElement, T currentElement);

    public T getFirstElement() {
        return firstElement;
    }

    public FirstElementObserverArrayList() {
        super();
    }

    protected void checkFirstElementChanged() {
        T prevFirstElement = this.firstElement;
        this.firstElement = this.isEmpty() ? null : get(0);

        // Equal elements do not count as a change. For [a, b], remove(0) reports (a, b), while
        // add(c) at the end reports nothing.
        if (
                (prevFirstElement == null && firstElement != null) || //changed from null
                        (prevFirstElement != null && firstElement == null) || //changed to null
                        (prevFirstElement != null && !prevFirstElement.equals(this.firstElement)) //changed
        ) {
            this.onFirstElementChanged(prevFirstElement, this.firstElement);
        }
    }

    @Override
    public boolean add(T item) {
        boolean result = super.add(item);
        checkFirstElementChanged();
        return result;
    }

    @Override
    public void add(int index, T item) {
        super.add(index, item);
        checkFirstElementChanged();
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends T> items) {
        boolean result = super.addAll(items);
        checkFirstElementChanged();
        return result;
    }

    @Override
    public boolean addAll(int index, @NonNull Collection<? extends T> items) {
        boolean result = super.addAll(index, items);
        checkFirstElementChanged();
        return result;
    }

    @Override
    public T set(int i, T t) {
        T result = super.set(i, t);
        checkFirstElementChanged();
        return result;
    }

    @Override
    public T remove(int index) {
        T result = super.remove(index);
        checkFirstElementChanged();
        return result;
    }

    @Override
    public boolean remove(Object o) {
        boolean result = super.remove(o);
        checkFirstElementChanged();
        return result;
    }

    /**
     * Clearing a non-empty list reports (old first, null). Clearing an empty list reports nothing.
     */
    @Override
    public void clear() {
        super.clear();
        checkFirstElementChanged();
    }
}
