/*
 * Stand-in for the product's native filter engine, which renders a list of Presets onto a picture
 * and is not rebuilt here: it logs the presets' JSON and writes the picture unchanged (PNG).
 */
package com.zentenia.core;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public final class FilterEngine {

	private FilterEngine() {
	}

	public static void process(Bitmap picture, List<Preset> presets, String outFileName) throws IOException {
		for (Preset preset : presets) {
			for (Filter filter : preset.getFilters()) {
				Log.i("FilterEngine", filter.convertToJSON());
			}
		}
		if (picture == null) throw new IOException("no readable picture");
		FileOutputStream out = new FileOutputStream(outFileName);
		try {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
