/*
 * Checks the static FilePickers registry. Pickers are asked in ascending priority number until one
 * returns true, and open returns false when none does. The registry outlives a test, so its
 * entries are cleared after each one.
 */
package picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FilePickersTest {
    @After
    public void clear() {
        FilePickers.entries.clear();
    }

    @Test
    public void pickersAreAskedByPriorityUntilOneOpens() {
        List<String> asked = new ArrayList<>();
        // asked.add(...) && false records the call but makes the picker decline; priority 5 is
        // never reached because priority 1 accepts first.
        FilePickers.register((host, code) -> asked.add("late") && false, 5);
        FilePickers.register((host, code) -> asked.add("first") && false, 0);
        FilePickers.register((host, code) -> asked.add("second " + code), 1);
        assertTrue(FilePickers.open(new Object(), 7));
        assertEquals(List.of("first", "second 7"), asked);
    }

    @Test
    public void nothingOpensWhenNoPickerAccepts() {
        FilePickers.register((host, code) -> false, 0);
        assertFalse(FilePickers.open(new Object(), 1));
    }
}
