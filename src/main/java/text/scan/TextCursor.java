/*
 * A position in text with an index, a length, start and end marks, and capped sibling lists.
 */
package text.scan;

import marks.Mark;

public interface TextCursor {

    Iterable getLeftSiblings(int maxCount);

    int getIndex();

    Iterable getRightSiblings(int maxCount);

    boolean isBeginning();

    Mark getStartMark();

    boolean isEnd();

    Mark getEndMark();

    int length();

}
