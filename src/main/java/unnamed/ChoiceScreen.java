package unnamed;

/**
 * Pop-up list. As a menu it shows a screen's options ("-" is a separator) and posts 57346 with the
 * entry's index, or opens the entry's submenu and posts 57347 with menu << 8 | sub-entry. As a pick
 * list under a field it posts 57347 with -1 << 8 | entry. It pops itself before posting, so the
 * owner is on top when the key arrives.
 */
public final class ChoiceScreen extends ListView {
	private ListView owner;
	private ChoiceScreen parent;
	private int menuIndex;
	private String[] items;
	private int anchorX;
	private int anchorY;

	private ChoiceScreen(String[] items) {
		this.marginPacked = 0;
		this.paddingPacked = 0x2020202;
		this.borderSize = 1;
		this.title = ResourceLoader.getText(48);
		this.label = ResourceLoader.getText(29);
		build(items);
	}

	/** The Options menu of owner. */
	public ChoiceScreen(ListView owner) {
		this(owner.getOptions(-1));
		this.owner = owner;
	}

	/** A pick list whose top left corner is at x, y. */
	public ChoiceScreen(String[] items, int x, int y) {
		this(items);
		this.anchorX = x;
		this.anchorY = y;
	}

	private ChoiceScreen(ChoiceScreen parent, int menuIndex, String[] items) {
		this(items);
		this.parent = parent;
		this.menuIndex = menuIndex;
	}

	private void build(String[] items) {
		this.items = items == null ? new String[0] : items;
		clearChildren();
		for (int i = 0; i < this.items.length; ++i) {
			Widget row;
			if (this.items[i].equals("-")) {
				row = new Widget();
				row.setColors(0xff9fb1c4, 0xff9fb1c4);
				row.marginPacked = 0x2000200;
			} else {
				WrappedText text = new WrappedText(ResourceLoader.getStyle(-4, 0xffededff), this.items[i], 4);
				text.selectedFont = ResourceLoader.getStyle(-4, 0xff000000);
				text.focusable = true;
				text.paddingPacked = 0x1040104;
				row = text;
			}
			addChild(row);
		}
	}

	/** True when the owner's menu is no longer the one shown. */
	public final boolean isDirty() {
		if (this.owner == null) {
			return false;
		}
		String[] current = this.owner.getOptions(-1);
		if (current == null || current.length != this.items.length) {
			return current != null || this.items.length > 0;
		}
		for (int i = 0; i < current.length; ++i) {
			if (!current[i].equals(this.items[i])) {
				return true;
			}
		}
		return false;
	}

	public final void refreshChoices() {
		build(this.owner.getOptions(-1));
	}

	/** Rows go one below another at the widest row's width; the list is then placed and clamped. */
	public final void setBounds(int x, int y, int width, int height) {
		int w = 0;
		int h = 0;
		int size = this.children.size();
		for (int i = 0; i < size; ++i) {
			Widget row = getChild(i);
			row.setOuterBounds(x, y + h, width, row.focusable ? height : 5);
			if (row.focusable) {
				w = Math.max(w, row.width);
			}
			h += row.height;
		}
		int viewHeight = Math.min(h, height);
		int left = x;
		int top = y + height - viewHeight;
		if (this.parent != null) {
			Widget row = this.parent.getSelected();
			left = this.parent.getRight();
			top = row.y - this.parent.scrollY;
		} else if (this.owner == null) {
			left = this.anchorX;
			top = this.anchorY;
		}
		left = Math.max(x, Math.min(left, x + width - w));
		top = Math.max(y, Math.min(top, y + height - viewHeight));
		translateChildren(left - x, top - y);
		for (int i = 0; i < size; ++i) {
			Widget row = getChild(i);
			row.layout(left, row.y, w, row.height);
		}
		this.scrollable = h > height;
		layout(left, top, w, viewHeight);
	}

	public final void setOuterBounds(int x, int y, int width, int height) {
		super.setOuterBounds(x, y, width, height);
		onChanged();
	}

	/** Ticks pass through so the screens below keep polling; every other key stays here. */
	public final boolean handleKey(int now, int elapsed, int key, int action) {
		if (super.handleKey(now, elapsed, key, action)) {
			return true;
		}
		if (key == 0) {
			return false;
		}
		if (key == 57344 || (!GameScreenCanvas.isCustomKey(key) && action == 8)) {
			pick(this.selected);
		} else if (key == 57345 || (this.parent != null && action == 2)) {
			GameScreenCanvas.popScreen();
		}
		return true;
	}

	private void pick(int index) {
		if (index < 0) {
			return;
		}
		if (this.parent != null) {
			GameScreenCanvas.popScreen();
			GameScreenCanvas.popScreen();
			GameScreenCanvas.queueKey(57347, this.menuIndex << 8 | index);
		} else if (this.owner == null) {
			GameScreenCanvas.popScreen();
			GameScreenCanvas.queueKey(57347, -1 << 8 | index);
		} else {
			String[] sub = this.owner.getOptions(index);
			if (sub == null) {
				sub = GameScreenCanvas.getSubmenu(this.items[index]);
			}
			// OptionMenu keeps the last list it built, so the main list is built again.
			this.owner.getOptions(-1);
			if (sub.length > 0) {
				GameScreenCanvas.pushScreen(new ChoiceScreen(this, index, sub));
			} else {
				GameScreenCanvas.popScreen();
				GameScreenCanvas.queueKey(57346, index);
			}
		}
	}
}
