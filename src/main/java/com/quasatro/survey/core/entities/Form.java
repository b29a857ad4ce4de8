/*
 * Describes a fillable form as an ordered list of fields, each with a name, label, optional regex
 * pattern, required flag and a value set later. Callers fill values through getField or getFields,
 * then checkup walks every field and gathers its validation errors, while getEmptyFields and
 * getContentMap read the current values. Validation errors are exceptions returned in a list, not
 * thrown.
 */
package com.quasatro.survey.core.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Fields to fill (who answers a survey, the identity a repository needs).
 */
public class Form implements Serializable {
    String name;
    List<Field> fields = new ArrayList<>();

    public Form() {
    }

    /**
     * Copies the given fields into the form's own list; a null list leaves the form empty.
     */
    public Form(List<Field> fields) {
        if (fields != null)
            this.fields.addAll(fields);
    }

    public Form(String name, List<Field> fields) {
        this(fields);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list, so adding or removing here changes the form.
     */
    public List<Field> getFields() {
        return fields;
    }

    /**
     * Returns the first field with that name; fields without a name never match, and no match
     * gives null.
     */
    public Field getField(String name) {
        for (Field field : fields)
            if (field.name != null && field.name.equals(name))
                return field;
        return null;
    }

    public List<Field> getEmptyFields() {
        List<Field> empty = new ArrayList<>();
        for (Field field : fields)
            if (field.isEmpty())
                empty.add(field);
        return empty;
    }

    public boolean hasEmptyFields() {
        return !getEmptyFields().isEmpty();
    }

    public boolean isEmpty() {
        return fields.isEmpty();
    }

    /**
     * Field name to value.
     */
    public Map<String, Object> getContentMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        // On duplicate names the later value wins, but the key keeps the first one's position,
        // since LinkedHashMap keeps insertion order on replace.
        for (Field field : fields)
            map.put(field.name, field.value);
        return map;
    }

    /**
     * The errors of every field.
     */
    public List<FieldValidationError> checkup() {
        List<FieldValidationError> errors = new ArrayList<>();
        for (Field field : fields)
            errors.addAll(field.checkup());
        return errors;
    }

    public static class Field implements Serializable {
        String name;
        String label;
        String hint;
        String type;
        String pattern;
        boolean required;
        Object value;

        public Field() {
        }

        public Field(String name, String label, boolean required) {
            this.name = name;
            this.label = label;
            this.required = required;
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }

        public String getHint() {
            return hint;
        }

        public String getType() {
            return type;
        }

        public boolean isRequired() {
            return required;
        }

        public Object getValue() {
            return value;
        }

        public String getValueString() {
            return value != null ? value.toString() : null;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        /**
         * A value counts as empty when null or when its text is only whitespace, so " " is empty
         * but 0 is not.
         */
        public boolean isEmpty() {
            return value == null || value.toString().trim().isEmpty();
        }

        /**
         * A required field left empty, a value not matching the field's pattern.
         */
        public List<FieldValidationError> checkup() {
            List<FieldValidationError> errors = new ArrayList<>();
            // An empty optional field gets no error, and its pattern is not checked.
            if (isEmpty()) {
                if (required)
                    errors.add(new RequiredFieldError(this));
            } else if (pattern != null && !Pattern.compile(pattern).matcher(getValueString()).matches()) {
                // Messages name the label, or the name when no label is set.
                errors.add(new FieldValidationError(this, "The value of " + (label != null ? label : name) + " is not valid"));
            }
            return errors;
        }
    }

    public static class FieldValidationError extends Exception {
        final transient Field field;

        public FieldValidationError(Field field, String message) {
            super(message);
            this.field = field;
        }

        public Field getField() {
            return field;
        }
    }

    public static class RequiredFieldError extends FieldValidationError {
        public RequiredFieldError(Field field) {
            super(field, "The field " + (field.label != null ? field.label : field.name) + " is required");
        }
    }
}
