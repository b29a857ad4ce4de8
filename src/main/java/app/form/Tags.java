package app.form;

/**
 * A view tag names a form field; a null tag or one whose text is empty names none.
 */
final class Tags {
    private Tags() {
    }

    static boolean isEmpty(Object tag) {
        return tag == null || tag.toString().trim().isEmpty();
    }
}
