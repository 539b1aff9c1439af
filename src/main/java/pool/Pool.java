package pool;

/**
 * A pool of objects.
 *
 * @param <T> The type of the objects held by the pool.
 */
public interface Pool<T> {
    T acquire();

    boolean release(T instance);

    void clear();

    boolean isEmpty();
}
