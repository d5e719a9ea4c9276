/*
 * Edits one line of text held in a fixed-size char buffer, using multi-tap entry: repeated presses
 * of one digit key within 2000 ms cycle through that key's letters from the static keyTable.
 * handleKey is called for key presses and, with code 0, as a periodic tick; it changes chars,
 * caret and inputState, then calls onChanged, which moves scrollOffset so the caret stays inside
 * the content rectangle. paintContent draws from the same state, showing stars instead of text
 * when bit 65536 of mode is set. setKeyTable must run before the first key that reads the table.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextInputField extends Widget {

    /**
     * Shared by every field. Entries 0 to 9 are the letters cycled by each digit key, and entry 10
     * lists the characters after which autoCase capitalizes the next letter.
     */
    private static String[] keyTable;

    private StyledFont renderer;
    private char[] chars;
    public int mode;
    private int length;
    private int caret;
    private boolean charOpen;
    private boolean blinkOn;
    private int lastBlinkTime;
    private int lastKey;
    private int lastKeyTime;
    public boolean locked;
    public int inputState; //0 - capitalize next char 1 - lower case 2 - upper case 3 - digits
    private boolean autoCase;
    private int scrollOffset;

    public TextInputField(StyledFont renderer, String text, int maxLength, int mode) {
        super.borderSize = 1;
        super.padSize = 1;
        super.paddingPacked = 0x02020202;
        super.focusColor =  0xFFffffff;
        super.normalColor = 0xFFffffff;
        super.focusable = true;

        this.renderer = renderer;
        this.mode = mode;
        // autoCase stays off when bit 65536 is set or the low 16 bits equal 1, and it is fixed
        // here for the field's lifetime.
        if (((mode & 65536) != 0) || ((mode & 65535) == 1)) {
            ;
        } else {
            this.autoCase = true;
        }
        this.chars = new char[maxLength];
        setText(text);
        this.scrollOffset = 0;
    }

    public static void setKeyTable(String[] keys) {
        keyTable = keys;
    }

    public final int getCapacity() {
        return this.chars.length;
    }

    public final String getText() {
        return new String(this.chars, 0, this.length);
    }

    public final void setInputState(int value) {
        if ((this.mode & 65535) != 2)
            this.inputState = value;
    }

    public final void setText(String text) {
        if (text != null) {
            // Text longer than the buffer is cut to its capacity and the caret moves to the end; a
            // null text keeps the current buffer but still resets inputState below.
            this.length = Math.min(text.length(), this.chars.length);
            this.caret = this.length;
            this.lastKeyTime = 0;
            this.charOpen = false;
            text.getChars(0, this.length, this.chars, 0);
            onChanged();
        }
        if ((this.mode & 65535) == 2) {
            this.inputState = 3;
        } else if (this.autoCase) {
            this.inputState = 0;
            // With autoCase, empty text or text ending in '.' keeps state 0 so the next letter is
            // capitalized, while "Hi" gives state 1.
            if ((this.length > 0 && this.chars[this.length - 1] != '.') || (this.mode & 65536) > 0) {
                this.inputState = 1;
            }
        } else { this.inputState = 1; }
    }

    public final void setBounds(int x, int y, int w, int h) {
        layout(x, y, w, Math.min(h, this.renderer.getHeight()));
    }

    public final void onChanged() {
        if (!locked) {
            // caretEnd is the pixel width of the text before the caret. Example: innerWidth 50,
            // caretEnd 70 and scrollOffset 0 put the caret past the last column, so scrollOffset
            // becomes 21 and the caret lands on the last visible column. A caret left of the view
            // is scrolled so that it sits at innerX.
            int caretEnd = this.renderer.getCharsWidth(this.chars, 0, this.caret);
            int right = this.innerX + caretEnd - this.scrollOffset;
            if (right > this.innerX + this.innerWidth - 1) {
                this.scrollOffset = caretEnd - this.innerWidth + 1;
            } else if (right < this.innerX) {
                this.scrollOffset = caretEnd;
            }
        }
    }

    public final void paintContent(Graphics g) {
        setClipRect(g, this.innerX, this.innerY, this.innerWidth, this.innerHeight);
        int drawX = this.innerX - this.scrollOffset;
        int top = this.innerY;
        int caretX;
        int lastCharWidth;

        String shown = null;
        // Example: length 5 and caret 3 give two stars, then either the open char itself or a
        // star, then two more stars, so only a char still in its multi-tap window appears in
        // clear.
        if ((this.mode & 65536) > 0) {
            StringBuffer sb = new StringBuffer();
            for (int trailing = this.caret - 2; trailing >= 0; trailing--) {
                sb.append('*');
            }
            caretX = drawX + this.renderer.getStringWidth(sb.toString());
            if (super.focused && (this.charOpen)) {
                sb.append(this.chars[this.caret - 1]);
                lastCharWidth = this.renderer.getCharsWidth(this.chars, this.caret - 1, 1);
            } else {
                int lastCharWidth0 = 0;
                if (this.caret - 1 >= 0 && this.length > 0) {
                    sb.append('*');
                    caretX += this.renderer.getCharWidth('*');
                }
                lastCharWidth = lastCharWidth0;
            }
            for (int leading = this.length - this.caret - 1; leading >= 0; leading--) {
                sb.append('*');
            }
            shown = sb.toString();
        } else {
            // While a char is open, caretX marks its left edge and lastCharWidth its width, so the
            // highlight covers that char and the cursor line is drawn just after it.
            if (super.focused && (this.charOpen)) {
                caretX = drawX + this.renderer.getCharsWidth(this.chars, 0, this.caret - 1);
                lastCharWidth = this.renderer.getCharsWidth(this.chars, this.caret - 1, 1);
            } else {
                caretX = drawX + this.renderer.getCharsWidth(this.chars, 0, this.caret);
                lastCharWidth = 0;
            }
        }

        {
            // paint selection when caret over char
            if (!this.locked && super.focused && this.charOpen) {
                g.setColor(super.focusBorder);
                g.fillRect(caretX, top, lastCharWidth, this.renderer.getHeight());
            }

            // paint text
            if ((this.mode & 65536) > 0) {
                this.renderer.drawString(g, shown, drawX, top);
            } else {
                this.renderer.drawChars(g, this.chars, 0, this.length, drawX, top);
            }

            if (!this.locked && super.focused && this.blinkOn) {
                // paint line cursor
                caretX = caretX + lastCharWidth;
                g.setColor(this.renderer.color);
                g.drawLine(caretX, top, caretX, top + this.renderer.getHeight() - 1);
            }
            if (this.locked) {
                // paint triangle marker at the right edge
                int bottom = this.innerX + this.innerWidth;
                int top2 = this.innerY + (this.innerHeight >> 2);
                g.setColor(0xff000000);
                for (int count = this.innerHeight >> 1; count > 0; count--) {
                    g.drawLine(bottom - ((count << 1) - 1), top2, bottom - 1, top2);
                    bottom--;
                    top2++;
                }
            }
        }
        restoreClip(g);
    }

    /**
     * Also serves as a tick: with code 0 it only updates charOpen and the blink. A locked field
     * returns false without updating either.
     */
    public final boolean handleKey(int now, int elapsed, int code, int action) { //returns true if the text, caret or input state changed
        boolean sizeChanged = false;
        if (this.locked) return sizeChanged;
        // A zero code, or a key that GameScreenCanvas treats as custom, skips all editing but
        // still runs the char-open and blink updates below.
        if (code != 0 && !GameScreenCanvas.isCustomKey(code)) {
            char ch = 0; //typed char
            if (code == 35) { //cycle through modes
                int modeBits = this.mode & 65535;
                // In modes 0 and 1 the state cycles 1, 2, 3 and back to 1, skipping 0; in other
                // modes a change is still reported.
                if (modeBits == 0 || modeBits == 1) {
                    this.inputState = (this.inputState + 1) % 4;
                    if (this.inputState == 0)
                        this.inputState++;
                }
                this.lastKeyTime = 0;
                sizeChanged = true;
            } else if (code == 35 && this.inputState < 3) { //unreachable, 35 is handled above
                this.inputState = (this.inputState + 1) % 3;
                this.lastKeyTime = 0;
                sizeChanged = true;
            } else if (code == 48 && this.inputState < 3) { //zero
                // Mode 1 types '@' and other modes a space. After a char listed in keyTable[10]
                // the state returns to 0, so the next letter is capitalized. In state 3 this key
                // falls through to the digit branch and types '0'.
                ch = ((this.mode & 65535) == 1) ? '@' : ' ';
                this.lastKeyTime = 0;
                if (this.autoCase && (this.length > 0)) {
                    char last = this.chars[this.length - 1];
                    if (keyTable[10].indexOf(last) >= 0) {
                        this.inputState = 0;
                    }
                }
            } else if (code >= 48 && code <= 57) { //keys [0..9]
                char[] buf = this.chars;
                int rep = 0;
                boolean repeated = false;
                if (this.inputState == 3) {
                    ch = (char) ((48 + (code - 48)));
                    this.lastKeyTime = 0;
                } else {
                    String k = keyTable[code - 48];
                    // A repeat is the same key within 2000 ms, with the char before the caret
                    // found in this key's string, and it advances to the next letter with
                    // wrap-around. Example: string "abc" with 'b' before the caret gives 'c',
                    // which then overwrites the 'b'.
                    if ((code == this.lastKey) && (now - this.lastKeyTime <= 2000)) { // repeat
                        int pos = this.caret - 1;
                        if (pos >= 0 && pos < this.length) {
                            char c = buf[pos];
                            int i = k.indexOf(Character.toLowerCase(c));
                            int length = k.length();
                            if (length > 1 && i >= 0) {
                                rep = (i + 1) % length;
                                repeated = true;
                            }
                        }
                    }
                    if (!repeated) { //new char
                        this.lastKeyTime = 0;
                        // When a new char starts, a previous char from keyTable[10] selects state
                        // 0 (capital). Otherwise state 0 ends unless the last char is a space, so
                        // a capital stays pending across spaces after a sentence end.
                        if (this.autoCase && (this.length > 0)) {
                            char last = this.chars[this.length - 1];
                            if (keyTable[10].indexOf(last) >= 0) {
                                this.inputState = 0;
                            } else if (this.inputState == 0 && last != ' ') {
                                this.inputState = 1;
                            }
                        }
                    }
                    ch = k.charAt(rep);
                    if (this.inputState != 1)
                        ch = Character.toUpperCase(ch);
                }
            } else if (code == -8) { //backspace
                // Removes the char before the caret by moving the tail of the text left one place.
                if (this.length > 0 && this.caret > 0) {
                    if (this.caret < this.length)
                        System.arraycopy(this.chars, this.caret, this.chars, this.caret - 1, this.length - this.caret);
                    this.length--;
                    this.caret--;
                    this.lastKeyTime = 0;
                    sizeChanged = true;
                }
            } else { //other
                int newCaret = this.caret;
                switch (action) {
                    case 2: // left
                        newCaret = Math.max(0, this.caret - 1);
                        break;
                    case 5: // right
                    case 8: // fire
                        newCaret = Math.min(this.length, this.caret + 1);
                        // Right or fire within 2000 ms of a typed char closes the multi-tap window
                        // and reports a change even when the caret cannot move.
                        if (now - this.lastKeyTime <= 2000) {
                            this.lastKeyTime = 0;
                            sizeChanged = true;
                        }
                        break;
                }
                if (newCaret != this.caret) {
                    sizeChanged = true;
                    this.caret = newCaret;
                    this.lastKeyTime = 0;
                    if (this.autoCase && this.inputState == 0) {
                        this.inputState = 1;
                    }
                }
            }
            // a full buffer only accepts replacing the char being cycled
            if (ch != 0 && ((this.caret < this.chars.length && this.length < this.chars.length) || now - this.lastKeyTime <= 2000)) {
                // Every branch that starts a new char sets lastKeyTime to 0. So once now is past
                // 2000, a new char is inserted by shifting the array tail right one place, which
                // the guard allows only when there is room. Only a repeat inside the window steps
                // the caret back to overwrite the char being cycled.
                if (now - this.lastKeyTime > 2000) {
                    System.arraycopy(this.chars, this.caret, this.chars, this.caret + 1, this.chars.length - this.caret - 1);
                    this.length++;
                } else {
                    this.caret--;
                }
                this.chars[this.caret] = ch;
                this.caret++;
                this.lastKeyTime = now;
                sizeChanged = true;
            }
            this.lastKey = code;
            onChanged();
        }
        boolean open = true;
        // charOpen is recomputed on every call, key or tick, so it drops 2000 ms after the last
        // typed char or right away on an empty text.
        if (!(now - this.lastKeyTime < 2000 && (this.length > 0)))
            open = false;
        if (open != this.charOpen) {
            this.charOpen = open;
        }
        // The cursor toggles at most once per call, after more than 500 ms since the last toggle,
        // so it blinks only while the owner keeps calling handleKey.
        if (now - this.lastBlinkTime > 500) {
            this.blinkOn = !this.blinkOn;
            this.lastBlinkTime = now;
        }
        return sizeChanged;
    }
}
