package com.zentenia.panels;

import android.content.Context;
import android.widget.Button;

import java.io.File;
import java.util.List;

/**
 * An item of a button panel; a locked item is reported to its service instead of opening its panel.
 */
public class LauncherItemView extends Button {
	public final Structure.Item item;
	public boolean locked = false;

	public LauncherItemView(Context context, Structure.Item item) {
		super(context);
		this.item = item;
		setText(new File(item.action).getName()); // a template's action is its whole path
		setSingleLine();
		locked = !item.productIds.isEmpty();
	}

	public List<String> getProductIds() {
		return item.productIds;
	}
}
