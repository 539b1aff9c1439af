package property;

import a6.l_2;

import s5.o_2;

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
    interface Setter<V> extends Accessible<V>, l_2<V, o_2> {
    }
}
