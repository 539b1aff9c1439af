/*
 * Calls the sequences wrappers from Java on a Kotlin sequence of 1 to 5 and compares their output
 * with what Kotlin's own functions give.
 */
package sequences;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.sequences.Sequence;

import org.junit.Test;

public class SequencesKtTest {

    /**
     * sequenceOf builds a sequence that can be iterated more than once, so each call below starts
     * again from 1.
     */
    private final Sequence<Integer> numbers =
            kotlin.sequences.SequencesKt.sequenceOf(1, 2, 3, 4, 5);

    @Test
    public void takeMapAndToListGiveKotlinResults() {
        Sequence<String> mapped = SequencesKt.map(SequencesKt.take(numbers, 3), n -> "n" + n);
        assertEquals(Arrays.asList("n1", "n2", "n3"), SequencesKt.toList(mapped));

        List<Integer> iterated = new ArrayList<>();
        for (Integer n : SequencesKt.asIterable(numbers)) {
            iterated.add(n);
        }
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), iterated);
    }

    @Test
    public void joinToStringUsesGivenArgumentsOrKotlinDefaults() {
        // Mask 0 means every argument is used as given: limit 3 keeps three elements, and the
        // truncated string "..." follows them before the postfix.
        assertEquals("<1; 2; 3; ...>", SequencesKt.joinToString(
                numbers, "; ", "<", ">", 3, "...", null, 0, null));
        // Every default-argument bit set: Kotlin's ", " separator, no prefix, postfix or limit.
        assertEquals("1, 2, 3, 4, 5", SequencesKt.joinToString(
                numbers, null, null, null, 0, null, null, 0x3F, null));
    }
}
