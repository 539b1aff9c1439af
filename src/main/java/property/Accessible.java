package property;

import property.b_2;

/**
 * Interface of a property [setter][MutableProperty.Setter].
 */
public interface Accessible<V> extends b_2 {
}
