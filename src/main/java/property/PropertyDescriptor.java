package property;

import property.b_2;

/**
 * A property declaration with its modifiers.
 */
public interface PropertyDescriptor<V> extends b_2<V> {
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
    interface Field<V> extends b_2 {
    }
}
