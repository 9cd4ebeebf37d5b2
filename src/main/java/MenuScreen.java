/*
 * Shows a scrolling list of MenuItem rows in a window that fits above the soft-key strip, and
 * turns key presses into selection moves, value cycling, multi-tap text entry and soft-key
 * commands. Items are added with addItem or newItem, then reset sizes the window and picks the
 * first selectable row; this must run before keys or paint use the window and selection. onKey
 * either opens another screen through the shared display or passes the chosen item to
 * listener.handleCommand. paint draws the labels, arrows, rows, popup and text cursor. While
 * animating, paint also starts the shared static thread, whose run method repaints every 150 ms.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling list of MenuItem rows for a MIDP canvas: keeps a window of rows that fit above the
 * soft-key bar, moves the selection between selectable rows, edits text rows with multi-tap keypad
 * input and draws soft-key labels and scroll arrows.
 */
public final class MenuScreen implements Runnable {
    /**
     * Row types stored in MenuItem.type; the code below only branches on these six.
     */
    private static final int MIDLET_STRING = 0;
    private static final int MIDLET_TEXT_LINE = 1;
    private static final int MIDLET_STRING_LIST = 2;
    private static final int MIDLET_STRING_REF = 3;
    private static final int MIDLET_COMMAND = 5;
    private static final int MIDLET_CHECK = 8;
    /**
     * Bit flags tested against MenuItem.flags of a text row.
     */
    private static final int CLEAR_BEFORE_EDIT = 2;
    private static final int NUMERIC_ONLY = 4;
    /**
     * Indexes into GMIDlet.keyCodes, not key codes themselves.
     */
    private static final int SOFT_RIGHT = 1;
    private static final int OK_KEY = 3;
    private static final int FIRE = 4;
    private static final int POUND = 6;
    private static final int UP = 7;
    private static final int DOWN = 8;
    private static final int LEFT = 9;
    private static final int RIGHT = 10;
    private static final int LEFT_KEY = 11;
    private static final int RIGHT_KEY = 12;
    private static final int DELETE_KEY = 13;
    private static final int PLUS_KEY = 14;
    /**
     * Raw character codes; digit keys are compared by value, which is also how the multi-tap
     * mapping computes letters.
     */
    private static final int KEY_NUM0 = '0';
    private static final int KEY_NUM1 = '1';
    private static final int KEY_NUM7 = '7';
    private static final int KEY_NUM8 = '8';
    private static final int KEY_NUM9 = '9';
    private static final int KEY_STAR = '*';
    private static final int KEY_POUND = '#';
    /**
     * Indexes into GameScreen.texts for soft-key labels.
     */
    private static final int TEXT_OK = 0;
    private static final int TEXT_BACK = 15;
    private static final int TEXT_SELECT = 17;
    private static final int TEXT_ENTER = 18;
    private static final int TEXT_CLEAR = 19;
    /**
     * Milliseconds a multi-tap character stays pending before it is committed and the cursor
     * advances.
     */
    private static final int KEY_TIMEOUT = 1000;

    /**
     * Shared by every screen: paint starts it, and setting it to null makes run return.
     */
    public static Thread thread;
    public static GameScreen display;
    public static Sprite popup;
    /**
     * onKey compares items to this one by identity to go back to parent.
     */
    public static final MenuItem backItem = new MenuItem(MIDLET_STRING, GameScreen.texts[TEXT_BACK]);
    public GameScreen listener;
    public MenuScreen parent;
    public MenuItem leftCommand;
    public MenuItem rightCommand;
    public int textAlign = Graphics.TOP | Graphics.HCENTER;
    public final Font font = GMIDlet.mediumFont;
    public int centerX;
    public int topPad = 4;
    public final Vector items = new Vector();
    public MenuItem selected;
    /**
     * -1 until reset finds a row.
     */
    public int selectedIndex = -1;
    public boolean animating;
    public boolean editing;
    /**
     * Snapshot of the buffer taken when editing starts, so Back can restore it.
     */
    public String originalText;
    public final int width, height;
    /**
     * The visible window is rows firstVisible up to firstVisible + visibleCount - 1.
     */
    private int firstVisible;
    private int visibleCount = -1;
    /**
     * When false, typed letters are lowered. Editing starts with it true, so letters start
     * uppercase, and the pound key flips it.
     */
    private boolean lowerCase;
    private int blinkCounter;
    /**
     * lastKey is the key whose character is still pending, or 0 if none. lastKeyTime holds
     * milliseconds masked to a non-negative int so differences stay comparable.
     */
    private int lastKey, lastKeyTime;
    private String leftLabel, rightLabel;


    public MenuScreen(int w, int h) {
	width = w;
	height = h;
	centerX = w / 2;
    }

    public final void addItem(MenuItem i) {
	items.addElement(i);
	i.owner = this;
    }

    public final MenuItem newItem(int type, Object value) {
	// A string list is split into paragraphs at newlines, and each paragraph is wrapped to the
	// screen width as TEXT_LINE rows. A trailing newline adds no row, because the loop ends once
	// start reaches the length. A String[] is handled by recursing on each element. No single item
	// exists in this case, so null is returned.
	if (type == MIDLET_STRING_LIST && value != null) {
	    if (value instanceof String) {
		int start = 0;
		int end;
		if ((end = ((String) value).indexOf("\n")) < 0) {
		    end = ((String)value).length();
		}
		while (start < ((String)value).length()) {
		    String[] tempValue = wrapText(((String)value).substring(start, end), width, font);
		    for (int j = 0; j < tempValue.length; j++) {
			    items.addElement(new MenuItem(MIDLET_TEXT_LINE, tempValue[j]));
		    }
		    // Skip the newline itself; two newlines in a row give an empty paragraph, one blank
		    // line.
		    start = end + 1;
		    if ((end = ((String)value).indexOf("\n", start))<0) {
			end = ((String)value).length();
		    }
		}
	    } else {
		int count = ((String[]) value).length;
		for (int i = 0; i < count; i++) {
		    newItem(MIDLET_STRING_LIST, ((String[])value)[i]);
		}
	    }
	    return null;
	}
	MenuItem item = new MenuItem(type, value);
	items.addElement(item);
	item.owner = this;
	return item;
    }

    /**
     * The selection goes to the first selectable row in the window. For example, rows [text, text,
     * string] with count 3 give index 2. If none is selectable, the last visible row is chosen.
     * With no rows, selectedIndex ends at -1 and selected keeps its old value.
     */
    public final void reset() {
	computeVisible();
	firstVisible = 0;
	selectedIndex = -1;
	int count = Math.min(visibleCount, items.size());
	while (++selectedIndex < count) {
	    MenuItem i = (MenuItem) items.elementAt(selectedIndex);
	    if (i.isSelectable()) {
		break;
	    }
	}
	if (selectedIndex == count) {
	    selectedIndex = count - 1;
	}
	if (selectedIndex >= 0) {
	    selected = (MenuItem) items.elementAt(selectedIndex);
	}
	updateLabels();
    }

    /**
     * Row heights are added from firstVisible until the running bottom passes the area above the
     * small-font label strip. textY is added as spacing only after a row fits. Example: height
     * 100, font 12 gives a limit of 88; with topPad 4 and rows of 20 plus textY 2, bottoms are 24,
     * 46 and 68, and the fourth reaches 90, so three rows are visible.
     */
    private final void computeVisible() {
	int y = topPad;
	int size = items.size();
	int h = height - GMIDlet.smallFont.getHeight();
	int i = firstVisible;
	for (; i < size; ++i) {
	    MenuItem item = (MenuItem) items.elementAt(i);
	    if ((y += item.getHeight()) > h) {
		break;
	    }
	    y += item.textY;
	}
	visibleCount = i - firstVisible;
    }

    /**
     * The scan may step one row past either edge of the window, and the window then scrolls by
     * exactly one row. If no selectable row is found, the scan stops on the bound row anyway. Rows
     * must exist, because the final elementAt reads selectedIndex.
     */
    private final void moveSelection(boolean up) {
	MenuItem item;
	if (up) {
	    int min = Math.max(0, firstVisible - 1);
	    while (selectedIndex > min) {
		item = (MenuItem) items.elementAt(--selectedIndex);
		if (item.isSelectable()) {
		    break;
		}
	    }
	    if (selectedIndex < firstVisible) {
		--firstVisible;
		computeVisible();
	    }
	} else {
	    int max = Math.min(items.size() - 1, firstVisible + visibleCount);
	    while (selectedIndex < max) {
		item = (MenuItem) items.elementAt(++selectedIndex);
		if (item.isSelectable()) {
		    break;
		}
	    }
	    if (selectedIndex >= firstVisible + visibleCount) {
		++firstVisible;
		computeVisible();
	    }
	}
	selected = (MenuItem) items.elementAt(selectedIndex);
	updateLabels();
    }

    /**
     * Plain string rows whose value is a String or MenuItem show Select, and other value types
     * show Enter; the right label appears only while the selected row is not focused.
     */
    public final void updateLabels() {
	leftLabel = null;
	rightLabel = null;
	if (selected != null) {
	    if (selected.type == MIDLET_STRING) {
		if ((selected.value instanceof String) || (selected.value instanceof MenuItem)) {
		    leftLabel = GameScreen.texts[TEXT_SELECT];
		} else {
		    leftLabel = GameScreen.texts[TEXT_ENTER];
		}
	    } else if (selected.type == MIDLET_CHECK) {
		leftLabel = GameScreen.texts[TEXT_SELECT];
	    } else if (selected.type == MIDLET_STRING_REF) {
		leftLabel = GameScreen.texts[TEXT_ENTER];
	    }
	}
	// Text rows fall back to the left command's label, and so do rows of other types.
	if (leftLabel == null) {
	    leftLabel = labelOf(leftCommand);
	}
	if (rightLabel == null && selected != null && !selected.focused) {
	    rightLabel = labelOf(rightCommand);
	}
    }

    /**
     * A COMMAND item's value is an Object[] holding a label at element 0, plus the target screen
     * at element 1 that onKey opens.
     */
    private static final String labelOf(MenuItem command) {
	if (command != null) {
	    if (command.type == MIDLET_STRING) {
		if (command.value instanceof String) {
		    return (String) command.value;
		}
	    } else if (command.type == MIDLET_COMMAND) {
		return (String) ((Object[]) command.value)[0];
	    }
	}
	return null;
    }

/**
 * Keys are compared with the device key codes in GMIDlet.keyCodes, indexed by the constants
 * above; UP and DOWN move the selection only while not editing, and every other branch reads
 * selected, so a row must be selected.
 */
public final void onKey(int key) {
    MenuItem item = null;
    if (key == GMIDlet.keyCodes[DOWN] && !editing) {
        moveSelection(false);
        if (selected != null  && selected.type == MIDLET_STRING_REF) editing = false;
        display.repaint();
    } else if (key == GMIDlet.keyCodes[UP] && !editing) {
        moveSelection(true); 
        if (selected != null  && selected.type == MIDLET_STRING_REF) editing = false;
        display.repaint();
    } else if (selected.type == MIDLET_STRING || selected.type == MIDLET_CHECK) {
        if (key == GMIDlet.keyCodes[LEFT] || key == GMIDlet.keyCodes[RIGHT] || key == GMIDlet.keyCodes[FIRE] || key == GMIDlet.keyCodes[LEFT_KEY] || key == GMIDlet.keyCodes[OK_KEY]) {
            if ((selected.type == MIDLET_STRING || selected.type == MIDLET_CHECK)) {
                // A STRING row whose value is an Object[] is a choice list. LEFT steps back and
                // every other accepted key steps forward, both wrapping. For example, length 3 at
                // index 0 goes to index 2 on LEFT. The row then becomes item, so it reaches the
                // listener below.
                if ((selected.value instanceof Object[]) &&  selected.type == MIDLET_STRING) {
                    if (key == GMIDlet.keyCodes[LEFT]) {
                        if (--selected.index < 0) {
                            selected.index = ((Object[]) selected.value).length - 1;
                        }
                    } else if (++selected.index == ((Object[]) selected.value).length) {
                        selected.index = 0;
                    }
                }
                item = selected;
            }
        }
        display.repaint();
    } else if (selected.type == MIDLET_STRING_REF) {
        if (editing) {
            int timer = (int) (System.currentTimeMillis() & Integer.MAX_VALUE);
            if (key >= KEY_NUM0 && key <= KEY_NUM9 || key == GMIDlet.keyCodes[PLUS_KEY]) {
                StringBuffer buffer = selected.getBuffer();
                // Typing happens only while the cursor lies within the buffer.
                if (selected.lastIndex <= buffer.length()) {
                    char ch = (char) key;
                    
                    if(key==KEY_STAR||key==KEY_POUND) ch = (char)0;
                    // Letter fields map a key to the first letter of its group: '2' gives 'A', '3'
                    // gives 'D' and '7' gives 'P' (A plus 3 times 5). '8' and '9' are set
                    // directly, and '0' and '1' stand for themselves. Numeric fields keep the
                    // digit, except that PLUS_KEY at position 0 gives '+' on a fresh press.
                    if ((selected.flags & NUMERIC_ONLY) == 0) {
                        ch = 'A';
                        if (key == KEY_NUM0) ch = '0';
                        if (key == KEY_NUM1) ch = '1';
                        else if (key > KEY_NUM1 && key < KEY_NUM8) ch = (char) (ch + 3 * (key - '2'));
                        else if (key == KEY_NUM8) ch = 'T';
                        else if (key == KEY_NUM9) ch = 'W';
                    } else if (key == GMIDlet.keyCodes[PLUS_KEY] && selected.lastIndex == 0) {
                        if (lastKey != key || timer - lastKeyTime >= KEY_TIMEOUT) {
                            ch = '+';
                        }
                    }
                    if (ch != 0) {
                        // the same key again within the timeout cycles the character under the cursor
                        if (((selected.flags & NUMERIC_ONLY) == 0
                                || (key == GMIDlet.keyCodes[PLUS_KEY] && key >= '0' && key <= '9' && selected.lastIndex == 0))
                                && lastKey == key
                                && timer - lastKeyTime < KEY_TIMEOUT) {
                            char next;
                            // The letter under the cursor advances inside its group. diff is its
                            // offset from the first letter, and m is the group size. Reaching m
                            // gives the digit itself, and the digit cycles back to the first
                            // letter. Trace for '2': A, B, C, then C+1 gives diff 3 == m, so '2',
                            // then 'A'. toUpperCase lets lowered letters cycle too.
                            if (buffer.charAt(selected.lastIndex) != key) {
                                next = (char) (Character.toUpperCase(buffer.charAt(selected.lastIndex)) + 1);
                                int m;
                                int diff = next - ch;
                                if ((selected.flags & NUMERIC_ONLY) != 0) {
                                    // In a numeric field the plus sign is followed by the digit.
                                    m = diff;
                                } else {
                                    m = key == KEY_NUM1 ? 0 : (key == KEY_NUM0 ? 0 : (key == KEY_NUM7 || key == KEY_NUM9 ? 4 : 3));
                                }
                                if (diff == m) {
                                    next = (char) key;
                                }
                                if (diff > m) {
                                    next = (char) (ch + diff % m);
                                }
                            } else {
                                next = ch;
                            }
                            if (!lowerCase) {
                                next = Character.toLowerCase(next);
                            }
                            buffer.setCharAt(selected.lastIndex, next);
                            lastKey = key;
                        } else if (buffer.length() < buffer.capacity()) {
                            if (key >= 0 && timer - lastKeyTime < KEY_TIMEOUT && selected.lastIndex < buffer.capacity()) {
                                ++selected.lastIndex;
                            }
                            if (!lowerCase) {
                                ch = Character.toLowerCase(ch);
                            }
                            buffer.insert(selected.lastIndex, ch);
                            lastKey = key;
                        }
                    }
                }
                // The timestamp is refreshed only while a character is pending. The next press
                // then compares against it, and paint uses it to commit the character.
                if (lastKey > 0) {
                    lastKeyTime = (int) (System.currentTimeMillis() & Integer.MAX_VALUE);
                }
            } else {
                // Toggling the case keeps a pending multi-tap character, so it is still committed
                // once the timeout passes.
                if (key != GMIDlet.keyCodes[POUND]) lastKey = 0;
                if (key == GMIDlet.keyCodes[POUND]) lowerCase = !lowerCase;
                else if (key == GMIDlet.keyCodes[RIGHT] || key == GMIDlet.keyCodes[UP]) {
                    // Cursor moves wait until any pending character has timed out. Moving right
                    // past the end wraps to 0, and moving left before 0 wraps to the end.
                    if (((int) (System.currentTimeMillis() & Integer.MAX_VALUE) - lastKeyTime) > KEY_TIMEOUT && ++selected.lastIndex > selected.getBuffer().length()) {
                        selected.lastIndex = 0;
                    }
                } else if (key == GMIDlet.keyCodes[LEFT] || key == GMIDlet.keyCodes[DOWN]) {
                    if (((int) (System.currentTimeMillis() & Integer.MAX_VALUE) - lastKeyTime) > KEY_TIMEOUT && --selected.lastIndex < 0) {
                        selected.lastIndex = selected.getBuffer().length();
                    }
                } else if (key == GMIDlet.keyCodes[LEFT_KEY] || key == GMIDlet.keyCodes[RIGHT_KEY]
                        && rightLabel == GameScreen.texts[TEXT_BACK]) {
                    // Both soft keys end editing, but only the right one with a Back label
                    // restores originalText. Setting key to 0 stops the soft-key dispatch below
                    // from also firing a command.
                    if (key == GMIDlet.keyCodes[RIGHT_KEY] && rightLabel == GameScreen.texts[TEXT_BACK]) {
                        selected.getBuffer().setLength(0);
                        selected.getBuffer().append(originalText);
                    }
                    key = 0;
                    editing = false;
                    updateLabels();
                } else if (key == GMIDlet.keyCodes[DELETE_KEY]) {
                    // Deletes the character before the cursor, but only once no character is
                    // pending.
                    if (timer - lastKeyTime > KEY_TIMEOUT && selected.lastIndex > 0) {
                        selected.getBuffer().deleteCharAt(--selected.lastIndex);
                    }
                }
            }
        } else if (key == GMIDlet.keyCodes[LEFT_KEY] || (key >= KEY_NUM0 && key <= KEY_NUM9) || key == GMIDlet.keyCodes[PLUS_KEY]) {
            // The right label is Clear when the delete key is the right soft key and text is
            // present, otherwise Back. A digit or plus key is fed straight back into onKey, so the
            // first press already types. LEFT_KEY only opens the editor, and its key is zeroed so
            // it does not fire the left command.
            editing = true;
            blinkCounter = 0;
            lowerCase =  true;
            leftLabel = GameScreen.texts[TEXT_OK];
            if (GMIDlet.keyCodes[DELETE_KEY] == GMIDlet.keyCodes[RIGHT_KEY]) {
                rightLabel = GameScreen.texts[TEXT_CLEAR];
            } else {
                rightLabel = GameScreen.texts[TEXT_BACK];
            }
            selected.lastIndex = selected.getBuffer().length();
            StringBuffer buffer = selected.getBuffer();
            originalText = buffer.toString();
            if ((selected.flags & CLEAR_BEFORE_EDIT) > 0) {
                buffer.delete(0, buffer.length());
                selected.lastIndex = 0;
            }
            if (selected.lastIndex == 0) {
                rightLabel = GameScreen.texts[TEXT_BACK];
            }
            if ( key != GMIDlet.keyCodes[LEFT_KEY]) {
                onKey(key);
            } else {
                key = 0;
            }
        }
        display.repaint();
    }
    // The right soft key is ignored while editing or while the selected row is focused, matching
    // when updateLabels shows its label.
    if (item == null && key == GMIDlet.keyCodes[LEFT_KEY] && leftCommand != null) {
        item = leftCommand;
    }
    if (item == null && key == GMIDlet.keyCodes[RIGHT_KEY] && rightCommand != null && !editing && !selected.focused) {
        item = rightCommand;
    }
    if (item != null) {
        // backItem and COMMAND items are handled here by switching screens, and they are cleared
        // so the listener never sees them.
        if (item == backItem && parent != null) {
            MenuScreen.display.showForm(parent);
            item = null;
        } else if (item.type == MIDLET_COMMAND) {
            MenuScreen.display.showForm((MenuScreen) ((Object[]) item.value)[1]);
            item = null;
        }
    }
    if ((listener != null) && item != null) {
        listener.handleCommand(item, this);
    }
}


    public final void paint(Graphics g) {
	// Only one animation thread runs for all screens. A paint that is not animating clears it, and
	// run then stops.
	if (animating) {
	    if (thread == null) {
		thread = new Thread(this);
		thread.start();
	    }
	} else {
	    thread = null;
	}

	if (leftLabel != null || rightLabel != null) {
	    final int anchorLeft = Graphics.BOTTOM | Graphics.LEFT;
	    final int anchorRight = Graphics.BOTTOM | Graphics.RIGHT;

	    int x1, x2;

	    g.setFont(GMIDlet.smallFont);
	    g.setColor(0xffffff);
		x1 = -g.getTranslateX() + 2;
		x2 = g.getTranslateX() + width - 2;
		int a1 = anchorLeft;
		int a2 = anchorRight;
	    // When the left-key code equals SOFT_RIGHT's, the two labels swap sides and anchors.
	    if (GMIDlet.keyCodes[LEFT_KEY] == GMIDlet.keyCodes[SOFT_RIGHT]) {
		int t = x1;
		x1 = x2;
		x2 = t;
		a1 = anchorRight;
		a2 = anchorLeft;
	    }
	    if (leftLabel != null) {
		g.drawString(leftLabel, x1, height - 2, a1);
	    }
	    if (rightLabel != null) {
		g.drawString(rightLabel, x2, height - 2, a2);
	    }
	}

	int x = width >> 1;

	boolean prev = hasPrevious();
	boolean next = hasNext();
	// Arrows sit in the label strip at the screen center. With both arrows shown, the down frame
	// is drawn left of center and the up frame right of it; a single arrow is centered.
	if (prev || next) {
	    // scroll arrows are frames of image 2
	    int arrowWidth = GMIDlet.imageWidth(2);
	    int y = height - (GMIDlet.smallFont.getHeight() >> 1) - (GMIDlet.imageHeight(2) >> 2) - 1;
	    if (next) {
		GMIDlet.drawTileFrame(2, x + (prev ? -arrowWidth : -(arrowWidth >> 1)), y, 1, 2, 0, 1);
	    }
	    if (prev) {
		GMIDlet.drawTileFrame(2, x + (next ? 0 : -(arrowWidth >> 1)), y, 1, 2, 0, 0);
	    }
	}
	g.setFont(font);
	g.translate(centerX, topPad);
	int count = visibleCount;
	for (int i = firstVisible; i < items.size(); ++i) {
	    MenuItem item = (MenuItem) items.elementAt(i);
	    int c = item.color;
	    // A negative color means the default style: light gray for text lines, large white for the
	    // selected row, medium yellowish for the others. The row's font is reassigned on every
	    // paint.
	    if (c < 0) {
		if (item.type == MIDLET_TEXT_LINE) {
		    c = 0xd3d3d3;
		} else {
		    if (i == selectedIndex) {
			item.font = GMIDlet.largeFont;
			c = 0xffffff;
		    } else {
			item.font = GMIDlet.mediumFont;
			c = 0xdddda0;
		    }
		}

	    }
	    g.setColor(c);
	    item.paint(g, textAlign);
	    // The popup sprite is drawn twice, mirrored about the screen center beside the selected
	    // row. The translation is undone first so the sprite uses screen coordinates, then
	    // restored.
	    if (popup != null && item == selected && (selected.type == MIDLET_STRING || selected.type == MIDLET_CHECK)) {
		x = g.getTranslateX();
		int y = g.getTranslateY();
		g.translate(-x, -y);
		int w = item.getWidth();
		int m = (display.getWidth() - w) >> 1;
		int mx = 1 - popup.frameWidth + m;
		popup.posX = mx;
		popup.posY = y - selected.textY - selected.getHeight() / 3;
		popup.draw(0, 0);
		popup.posX = display.getWidth() - mx;
		popup.draw(0, 0);
		g.translate(x, y);
	    }
	    if (editing && item == selected && selected.type == MIDLET_STRING_REF) {
		int timer = (int) (System.currentTimeMillis() & Integer.MAX_VALUE);
		// After the timeout, any pending character is committed by moving the cursor past it. The
		// cursor shows on two paints out of every four.
		if (timer - lastKeyTime > KEY_TIMEOUT) {
		    if (lastKey > 0) {
			if (selected.lastIndex < selected.getBuffer().length()) {
			    ++selected.lastIndex;
			}
			lastKey = 0;
		    }
		    if (blinkCounter++ % 4 < 2) {
			Font ff = g.getFont();
			String text = selected.getBuffer().toString();
			x = ff.substringWidth(text, 0, selected.lastIndex);
			int w = ff.stringWidth(text);
			// The text is drawn centered, so the cursor offset is measured from its middle. A
			// label prefix at element 0 of an Object[] value widens it. For example, cursor at 10
			// in text 40 wide gives x = -10.
			if (selected.value instanceof Object[]) {
			    int m = ff.stringWidth((String) ((Object[]) selected.value)[0]);
			    x += m;
			    w += m;
			}
			x = x - (w / 2);
			g.setColor(0xd3d3d3);
			g.drawLine(x, -ff.getHeight() - 2, x, 0);
		    }
		}
		// The right label is re-evaluated every paint as the cursor moves, because Back and Clear
		// depend on whether text lies before it.
		if (selected.lastIndex == 0) {
		    rightLabel = GameScreen.texts[TEXT_BACK];
		} else {
		    if (GMIDlet.keyCodes[DELETE_KEY] == GMIDlet.keyCodes[RIGHT_KEY])
			rightLabel = GameScreen.texts[TEXT_CLEAR];
		}
	    }
	    // Painting stops after visibleCount rows.
	    if (--count == 0) {
		return;
	    }
	}
    }

    /**
     * Lines are built word by word: x2 jumps to each next space. Once the span from x reaches
     * maxWidth, prev_x2 backs off until the span fits, and the line ends there, including the
     * character at prev_x2. The rest of the text, once x2 reaches the end, becomes the last line.
     * Text that fits already comes back as one line.
     */
    public static final String[] wrapText(String text, int maxWidth, Font font) {
	if (font.stringWidth(text) > maxWidth) {
	    Vector lines = new Vector();
	    int x = 0;
	    int x2 = 1;
	    int prev_x2 = 1;
	    while (x < x2) {
		if (font.substringWidth(text, x, x2 - x) >= maxWidth) {
		    while (font.substringWidth(text, x, prev_x2 - x) >= maxWidth) {
			--prev_x2;
		    }
		    lines.addElement(text.substring(x, prev_x2 + 1));
		    x = prev_x2 + 1;
		} else if (x2 == text.length()) {
		    lines.addElement(text.substring(x, x2));
		    break;
		}
		prev_x2 = x2;
		x2 = text.indexOf(32, x2 + 1);
		if (x2 == -1) {
		    x2 = text.length();
		}
	    }
	    String[] l = new String[lines.size()];
	    lines.copyInto(l);
	    return l;
	} else {
	    return new String[]{text};
	}
    }

    /**
     * Together with hasNext, tells paint which scroll arrows to draw.
     */
    public final boolean hasPrevious() {
	if (firstVisible > 0) {
	    return true;
	}
	return false;
    }

    public final boolean hasNext() {
	if ((firstVisible + visibleCount < items.size())) {
	    return true;
	}
	return false;
    }

    /**
     * Checks thread again after each sleep, so clearing it ends the loop without one more repaint.
     */
    public final void run() {
	while (thread != null) {
	    try {
		Thread.sleep(150);
	    } catch (InterruptedException unexpected) {
	    }
	    if (thread == null) {
		return;
	    }
	    if (popup != null) {
		popup.update();
	    }
	    display.repaint();
	}
    }

}
