package app.events2;

import java.util.Arrays;

/**
 * The positional values that go with an event or a call. A position past the end reads as
 * undefined.
 */
public class Arguments {
    final Object[] variables;

    public Arguments(Object... variables) {
        this.variables = variables == null ? new Object[0] : variables;
    }

    public boolean isVariableDefined(int index) {
        return index >= 0 && index < variables.length;
    }

    public <T> T getVariable(int index) {
        return (T) (isVariableDefined(index) ? variables[index] : null);
    }

    public <T> T optVariable(int index) {
        return getVariable(index);
    }

    /**
     * The value, or defValue when it is undefined or null.
     */
    public <T> T getVariable(int index, T defValue) {
        Object value = getVariable(index);
        return value != null ? (T) value : defValue;
    }

    /**
     * The value when it is of the given type, defValue otherwise.
     */
    public <T> T getVariable(int index, Class<T> type, T defValue) {
        Object value = getVariable(index);
        return type.isInstance(value) ? type.cast(value) : defValue;
    }

    public boolean isVarInstanceOf(int index, Class<?> type) {
        return type.isInstance(getVariable(index));
    }

    public String getStringVariable(int index) {
        Object value = getVariable(index);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * The number at that position, or -1 when there is none.
     */
    public int getIntVariable(int index) {
        Object value = getVariable(index);
        if (value instanceof Number)
            return ((Number) value).intValue();
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    public boolean getBooleanVariable(int index) {
        Object value = getVariable(index);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    public int length() {
        return variables.length;
    }

    public int size() {
        return variables.length;
    }

    public boolean isEmpty() {
        return variables.length == 0;
    }

    public Object[] toArray() {
        return variables.clone();
    }

    @Override
    public String toString() {
        return Arrays.toString(variables);
    }
}
