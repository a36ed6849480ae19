package com.zentenia.panels.fragment.grid;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.zentenia.panels.LauncherItemView;

import java.util.List;

/**
 * A grid of the pictures of a panel's items (the item's action is the picture's path); a tapped
 * picture is reported to the listener with its item and whether the item is locked.
 */
public class GridPagerPanel extends GridLayout {
	private static final int THUMBNAIL_SIZE = 200;

	public interface OnGridItemClickListener {
		void onClick(String path, LauncherItemView item, boolean locked);
	}

	public GridPagerPanel(Context context) {
		this(context, null);
	}
	public GridPagerPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setColumnCount(3);
	}

	public void setItems(List<LauncherItemView> items, final OnGridItemClickListener listener) {
		removeAllViews();
		for (final LauncherItemView item : items) {
			final String path = item.item.action;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);

			ImageView picture = new ImageView(getContext());
			picture.setAdjustViewBounds(true);
			picture.setImageBitmap(BitmapFactory.decodeFile(path, options));
			picture.setContentDescription(path);
			picture.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(path, item, item.locked);
				}
			});
			// the columns share the width
			LayoutParams params = new LayoutParams(spec(UNDEFINED), spec(UNDEFINED, 1f));
			params.width = 0;
			addView(picture, params);
		}
	}
}
