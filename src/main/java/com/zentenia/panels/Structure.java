package com.zentenia.panels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Declares a panel: the name it is found under and, for a button panel, its items.
 */
public class Structure {
	public final String name;
	public final List<Item> items = new ArrayList<Item>();

	/** The editor's panel bar: the main panel, and the panels its items open. */
	public static final Structure MAIN = new Structure("Main").item("Warp", "OKCancelWarp")
			.item("FaceInHole", "FaceInHole");
	public static final Structure OK_CANCEL_WARP = new Structure("OKCancelWarp");
	public static final Structure OK_CANCEL_FACE_IN_HOLE = new Structure("OKCancelFaceInHole");

	/** The face-in-hole templates (their paths in the folder dir, ending with '/'); the last one is sold. */
	public static Structure faceInHole(String dir) {
		return new Structure("FaceInHole").item(dir + "faceinhole1.jpg", "OKCancelFaceInHole")
				.item(dir + "faceinhole2.png", "OKCancelFaceInHole")
				.item(dir + "faceinhole3.png", "OKCancelFaceInHole", "com.zentenia.plasticsurgery.faceinhole3");
	}

	public Structure(String name) {
		this.name = name;
	}

	/** An item of a button panel: the action it names, the panel it opens and the products that unlock it. */
	public static class Item {
		public final String action;
		public final String panel;
		public final List<String> productIds;

		public Item(String action, String panel, List<String> productIds) {
			this.action = action;
			this.panel = panel;
			this.productIds = productIds;
		}
	}

	/** Adds an item; with product ids it is locked until one of them is bought. */
	public Structure item(String action, String panel, String... productIds) {
		items.add(new Item(action, panel, Arrays.asList(productIds)));
		return this;
	}
}
