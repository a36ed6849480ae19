/*
 * Enumerates two bar kinds, OPACITY and COLOR, with no added state.
 */
package com.zentenia.panels.bars;

public enum BarTypes {
	OPACITY,
	COLOR
}
