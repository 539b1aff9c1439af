package sequences;

import kotlin.jvm.functions.Function1;

import kotlin.sequences.Sequence;

import java.util.List;

/**
 * Static entry points that forward unchanged to Kotlin's kotlin.sequences.SequencesKt.
 */
public final class SequencesKt {
    public static <T> Iterable<T> asIterable(Sequence<? extends T> sequence) {
        return kotlin.sequences.SequencesKt.asIterable(sequence);
    }

    public static <T> Sequence<T> take(Sequence<? extends T> seq, int n) {
        return kotlin.sequences.SequencesKt.take(seq, n);
    }

    public static <T, R> Sequence<R> map(Sequence<? extends T> seq, Function1<? super T, ? extends R> transform) {
        return kotlin.sequences.SequencesKt.map(seq, transform);
    }

    /**
     * Each bit set in mask puts Kotlin's default in place of its argument, as joinToString$default
     * does (Java can't call that one); marker is unused.
     */
    public static String joinToString(Sequence sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int mask, Object marker) {
        if ((mask & 1) != 0) separator = ", ";
        if ((mask & 2) != 0) prefix = "";
        if ((mask & 4) != 0) postfix = "";
        if ((mask & 8) != 0) limit = -1;
        if ((mask & 16) != 0) truncated = "...";
        if ((mask & 32) != 0) transform = null;
        return kotlin.sequences.SequencesKt.joinToString(sequence, separator, prefix, postfix, limit, truncated, transform);
    }

    public static <T> List<T> toList(Sequence<? extends T> sequence) {
        return kotlin.sequences.SequencesKt.toList(sequence);
    }

}
