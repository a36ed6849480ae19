package com.zentenia.panels;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares a panel: the name it is found under and, for a button panel, its items.
 */
public class Structure {
	public final String name;
	public final List<Item> items = new ArrayList<Item>();

	/** The editor's panel bar: the main panel, and the panels its items open. */
	public static final Structure MAIN = new Structure("Main").item("Warp", "OKCancelWarp");
	public static final Structure OK_CANCEL_WARP = new Structure("OKCancelWarp");

	public Structure(String name) {
		this.name = name;
	}

	/** An item of a button panel: the action it names and the panel it opens. */
	public static class Item {
		public final String action;
		public final String panel;

		public Item(String action, String panel) {
			this.action = action;
			this.panel = panel;
		}
	}

	public Structure item(String action, String panel) {
		items.add(new Item(action, panel));
		return this;
	}
}
