/*
 * A display row of a property list: a name, its value and an optional extra. The fields are public
 * and also exposed through getters.
 */
package com.android.quasatro.core.entities;

/**
 * A named value shown in a property list, with an extra naming what it stands for.
 */
public class Property {
    public String name;
    public String value;
    /**
     * Null when the two-argument create is used.
     */
    public String extra;

    public Property() {
    }

    public Property(String name, String value, String extra) {
        this.name = name;
        this.value = value;
        this.extra = extra;
    }

    public static Property create(String name, String value, String extra) {
        return new Property(name, value, extra);
    }

    public static Property create(String name, String value) {
        return new Property(name, value, null);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public String toString() {
        // The extra is left out. For example, name "Size" and value "2 Kb" give "Size: 2 Kb", and
        // a null name prints as "null".
        return name + ": " + value;
    }
}
