package property;

import kotlin.reflect.KCallable;

/**
 * Interface of a property [setter][MutableProperty.Setter].
 */
public interface Accessible<V> extends KCallable {
}
