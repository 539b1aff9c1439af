package sequences;

import a6.l_2;

import sequences.c_2;
import sequences.i_2;

import java.util.List;

/**
 * Static entry points that forward unchanged to the inherited i_2 methods.
 */
public final class SequencesKt extends i_2 {
    public static <T> Iterable<T> asIterable(c_2<? extends T> sequence) {
        return i_2.a(sequence);
    }

    public static <T> c_2<T> take(c_2<? extends T> seq, int n) {
        return i_2.b(seq, n);
    }

    public static <T, R> c_2<R> map(c_2<? extends T> seq, l_2<? super T, ? extends R> transform) {
        return i_2.f(seq, transform);
    }

    /**
     * All arguments, including mask and marker, pass to i_2.e unchanged.
     */
    public static String joinToString(c_2 sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, l_2 transform, int mask, Object marker) {
        return i_2.e(sequence, separator, prefix, postfix, limit, truncated, transform, mask, marker);
    }

    public static <T> List<T> toList(c_2<? extends T> sequence) {
        return i_2.h(sequence);
    }

}
