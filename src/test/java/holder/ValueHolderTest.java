/*
 * Checks that ValueHolder returns the exact object it was given, reports a size of 1, and takes
 * its resource class from the value's runtime type rather than from the declared type argument.
 */
package holder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ValueHolderTest {

    @Test
    public void holdsItsValueWithSizeOne() {
        StringBuilder value = new StringBuilder("v");
        ValueHolder<CharSequence> holder = new ValueHolder<>(value);

        assertSame(value, holder.get());
        assertEquals(1, holder.getSize());
        assertEquals(StringBuilder.class, holder.getResourceClass());
    }
}
