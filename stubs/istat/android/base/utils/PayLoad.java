package istat.android.base.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Stands in for istat.android.base's PayLoad: the ordered variables that come with an event.
 */
public class PayLoad {
    private final Object[] variables;

    public PayLoad(Object... variables) {
        this.variables = variables != null ? variables : new Object[0];
    }

    public int getVariableCount() {
        return variables.length;
    }

    public boolean isEmpty() {
        return variables.length == 0;
    }

    public Object[] getVariables() {
        return variables.clone();
    }

    public List<Object> getVariableList() {
        return Arrays.asList(variables);
    }

    public Object getVariable(int index) {
        return index >= 0 && index < variables.length ? variables[index] : null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getVariable(int index, Class<T> cls) {
        Object o = getVariable(index);
        return cls.isInstance(o) ? (T) o : null;
    }

    public String getStringVariable(int index) {
        Object o = getVariable(index);
        return o != null ? o.toString() : null;
    }

    public int getIntVariable(int index) {
        Object o = getVariable(index);
        if (o instanceof Number) return ((Number) o).intValue();
        return o != null ? Integer.parseInt(o.toString().trim()) : 0;
    }

    public boolean getBooleanVariable(int index) {
        Object o = getVariable(index);
        if (o instanceof Boolean) return (Boolean) o;
        return o != null && Boolean.parseBoolean(o.toString().trim());
    }
}
