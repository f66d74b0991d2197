package app.params;

import java.util.ArrayList;
import java.util.List;

import r2.m_2;

public class ParameterHolder {
    public static final Companion Companion = new Companion();
    private final List<Object> values;

    public ParameterHolder() {
        this(new ArrayList<>());
    }

    public ParameterHolder(List<Object> _values) {
        // Keeps the given list itself rather than a copy.
        values = _values;
    }

    @SuppressWarnings("unchecked")
    public <T> T firstOfType(j3.b_2<?> clazz) {
        for (Object value : values) {
            if (clazz.a(value) && value != null) {
                return (T) value;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "DefinitionParameters" + m_2.J(values);
    }

    public static final class Companion {
        private Companion() {}
    }
}
