/*
 * Holds helpers for the processor that drop absent optional methods from a list and strip a name
 * suffix; the class cannot be instantiated.
 */
package net.garbenia.derive.processor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Misc {
    @SafeVarargs
    static <T> List<T> nonnulls(T ...ts) {
        // Arrays.asList wraps the varargs array, so null entries reach the filtering loop.
        return nonnulls(Arrays.asList(ts));
    }

    static <T> List<T> nonnulls(List<T> nullables) {
        var nonnulls = new ArrayList<T>();
        for (var candidate : nullables) {
            if (candidate != null)
                nonnulls.add(candidate);
        }
        return nonnulls;
    }

    /**
     * Only the last match is replaced, so replaceLast("AComponentBComponent", "Component", "")
     * gives "AComponentB"; with no match the input is returned unchanged.
     */
    static String replaceLast(String str, String pattern, String replacement) {
        int index = str.lastIndexOf(pattern);
        if (index == -1)
            return str;
        StringBuilder buf = new StringBuilder();
        buf.append(str, 0, index);
        buf.append(replacement);
        buf.append(str.substring(index + pattern.length()));
        return buf.toString();
    }

    private Misc() {
        throw new UnsupportedOperationException();
    }
}
