/*
 * Compares two text cursors and exposes start and end characters plus an offset.
 */
package text.scan;

public interface TextComparator {

    int compare(TextCursor left, TextCursor right);

    char getStartChar();
    int getOffset();
    char getEndChar();
}
