package com.zentenia.panels;

/**
 * Declares a panel: the name it is found under.
 */
public class Structure {
	public final String name;

	public Structure(String name) {
		this.name = name;
	}
}
