package holder;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.engine.Resource;

/**
 * A {@link Resource} that holds the given value.
 */
public class ValueHolder<T> implements Resource<T> {

    protected final T value;

    /**
     * Constructs a holder for the given value.
     *
     * @param value The value to hold.
     */
    public ValueHolder(T value) {
        // The value is stored as returned by Preconditions.checkNotNull and never reassigned.
        this.value = Preconditions.checkNotNull(value);
    }

    /**
     * Always returns 1.
     */
    @Override
    public final int getSize() {
        return 1;
    }

    /**
     * Does nothing.
     */
    @Override
    public void recycle() {
        // Do nothing.
    }

    @Override
    public Class<T> getResourceClass() {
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
