package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

/** Stand-in for the support library's ArraySet, handing on to the framework's android.util.ArraySet. */
public final class ArraySet<E> extends AbstractSet<E> {

    /**
     * Needs API level 23, unlike the support library's class, which runs earlier.
     */
    private final android.util.ArraySet<E> set = new android.util.ArraySet<E>();

    @Override
    public boolean add(E e) {
        return set.add(e);
    }

    @Override
    public boolean contains(Object o) {
        return set.contains(o);
    }

    @Override
    public boolean remove(Object o) {
        return set.remove(o);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
