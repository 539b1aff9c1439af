package property;

import kotlin.jvm.functions.Function0;

/**
 * A property whose value can be retrieved. Properties that are
 * [mutable][MutableProperty] also have a setter.
 */
public interface PropertyValue<V> extends PropertyDescriptor<V>, Function0<V> {
    /**
     * Current value of property.
     */
    V get();

    /**
     * Returns the delegate of this property.
     */
    Object getDelegate();

    /**
     * Returns the getter of this property; mutable properties expose a setter as well.
     */
    Getter<V> getGetter();

    /**
     * The getter of a property.
     */
    interface Getter<V> extends PropertyDescriptor.Field<V>, Function0<V> {
    }
}
