/*
 * Holds an ordered list of arbitrary values and lets callers fetch the first value of a given
 * Kotlin class.
 */
package app.params;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public class ParameterHolder {
    public static final Companion Companion = new Companion();
    private final List<Object> values;

    public ParameterHolder() {
        this(new ArrayList<>());
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes to that list are seen by
     * lookups.
     */
    public ParameterHolder(List<Object> _values) {
        values = _values;
    }

    /**
     * Scans in list order and returns null when nothing matches, including for an empty list.
     */
    @SuppressWarnings("unchecked")
    public <T> T firstOfType(kotlin.reflect.KClass<?> clazz) {
        for (Object value : values) {
            if (clazz.isInstance(value) && value != null) {
                return (T) value;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "DefinitionParameters" + CollectionsKt.toList(values);
    }

    public static final class Companion {
        private Companion() {}
    }
}
