package property;

import kotlin.reflect.KCallable;

/**
 * A property declaration with its modifiers.
 */
public interface PropertyDescriptor<V> extends KCallable<V> {
    /**
     * Returns true if the `const` modifier is specified for this property.
     * @return true if the property is declared as const.
     */
    boolean isConst();

    /**
     * Returns true if the `lateinit` modifier is specified for this property.
     * @return true if the property is declared as lateinit.
     */
    boolean isLateinit();

    /**
     * Base interface of a property accessor such as the [getter][PropertyValue.Getter].
     */
    interface Field<V> extends KCallable {
    }
}
