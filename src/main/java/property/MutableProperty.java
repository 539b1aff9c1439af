package property;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

/**
 * Property that provides a setter in addition to its [getter][PropertyValue.Getter].
 */
public interface MutableProperty<V> extends PropertyValue<V>, PropertyDescriptor<V> {
    /**
     * Returns the setter of this property.
     */
    Setter<V> getSetter();

    /**
     * The setter of a property.
     */
    interface Setter<V> extends Accessible<V>, Function1<V, Unit> {
    }
}
