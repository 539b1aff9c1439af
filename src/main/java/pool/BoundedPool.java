package pool;

/**
 * A {@link Pool} with an additional size query.
 *
 * @param <T> The type of the objects held by the pool.
 */
public interface BoundedPool<T> extends Pool<T> {
    int getMaxSize(int value);
}
