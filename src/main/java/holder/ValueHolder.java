package holder;

import t2.j_2;

import z1.v_2;

/**
 * A {@link v_2} that holds the given value.
 */
public class ValueHolder<T> implements v_2<T> {

    protected final T value;

    /**
     * Constructs a holder for the given value.
     *
     * @param value The value to hold.
     */
    public ValueHolder(T value) {
        // The value is stored as returned by j_2.d and never reassigned.
        this.value = j_2.d(value);
    }

    /**
     * Always returns 1.
     */
    @Override
    public final int b() {
        return 1;
    }

    /**
     * Does nothing.
     */
    @Override
    public void d() {
        // Do nothing.
    }

    @Override
    public Class<T> c() {
        // This is the runtime class of the held value, which may be a subclass of T, so the cast
        // is unchecked.
        return (Class<T>) value.getClass();
    }

    /**
     * Returns the held value.
     */
    @Override
    public final T get() {
        return value;
    }
}
