/*
 * Drives TextInputField.handleKey with timed phone-key presses and checks the resulting text and
 * input state. The class setup loads the key table once through the Phone and ResourceLoader
 * statics. Each test builds fresh fields with field and feeds them keys with press, which advances
 * a shared clock by a fixed gap before every key.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Phone-key text entry in TextInputField.handleKey. */
public class TextInputFieldTest {
    /**
     * Shared fake clock in milliseconds that only grows, so timestamps keep increasing across
     * tests and fields.
     */
    static int now = 10000;

    @BeforeClass
    public static void begin() throws Exception {
        startAtLogin();
        exit();
        String[] keys = new String[11];
        for (int i = 0; i < keys.length; i++) {
            // The eleven key-table strings come from consecutive text ids starting at 16.
            keys[i] = ResourceLoader.getText(16 + i);
        }
        TextInputField.setKeyTable(keys);
    }

    @AfterClass
    public static void end() {
        stopServer();
    }

    static TextInputField field(int capacity, int mode) {
        return new TextInputField(new StyledFont(0, null, 0), "", capacity, mode);
    }

    /** Presses the keys one after another, each the given milliseconds after the one before. */
    static TextInputField press(TextInputField field, int gap, int... keys) {
        for (int key : keys) {
            now += gap;
            field.handleKey(now, 0, key, 0);
        }
        return field;
    }

    @Test
    public void aKeyRepeatedWithinTwoSecondsCyclesItsLettersAndASentenceEndCapitalisesTheNext() {
        // Five presses 500 ms apart stay within one cycle, so the single letter wraps back to its
        // first choice.
        TextInputField field = press(field(20, 0), 500, '4', '4', '4', '4', '4');
        assertEquals("the cycle ghi4 wraps, the first letter capital", "G", field.getText());
        // A 2100 ms gap is longer than the two-second window, so this '4' starts a new letter
        // instead of cycling the last one.
        press(field, 2100, '4');
        press(field, 500, '4', '1', '0', '2', '3', '3', '1', '2');
        assertEquals("Gh. Ae.A", field.getText());
        assertEquals("email addresses: key 0 types @, no capitals", "a@a.a", press(field(20, 1), 500, '2', '0', '2', '1',
            '2').getText());
        assertEquals("masked: no capitals", "a. a", press(field(20, 0x10000), 500, '2', '1', '0', '2').getText());
    }

    @Test
    public void hashStepsTheInputStatesAndDigitsAreTypedAsThemselves() {
        TextInputField field = field(20, 0);
        int[] states = new int[4];
        for (int i = 0; i < states.length; i++) {
            states[i] = press(field, 100, '#').inputState;
        }
        // Four '#' presses step through the states 1, 2 and 3, then back to 1.
        assertArrayEquals(new int[] {1, 2, 3, 1}, states);
        press(field, 100, '2', '#', '2', '#', '7', '7', '0');
        assertEquals("aA770", field.getText());
        // In mode 2 a single '#' reaches the digit state.
        TextInputField digits = press(field(20, 2), 100, '#', '5', '5', '0');
        assertEquals(3, digits.inputState);
        assertEquals("550", digits.getText());
    }

    @Test
    public void aFullFieldOnlyCyclesItsLastLetterUntilBackspaceMakesRoom() {
        // With capacity 3, '2', '3', '4', '4' fill "Adh", and the following '5' adds nothing.
        TextInputField field = press(field(3, 0), 100, '2', '3', '4', '4', '5');
        assertEquals("Adh", field.getText());
        // -8 is passed as the backspace key; it frees the third place, so '5' can then type 'j'.
        press(field, 100, -8, '5');
        assertEquals("Adj", field.getText());
    }
}
