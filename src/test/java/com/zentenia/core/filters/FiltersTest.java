/*
 * Checks the filter classes by round-tripping parameters through their JSON descriptions. Tests
 * build filters and feed them string maps through setParams, then read values back by parsing
 * convertToJSON. Two helpers support this: params builds a map from alternating key and value
 * strings, and paramValue finds one named entry in the JSON "params" array. The tests cover the
 * twelve filters listed: each must report a "type" equal to getFilterName and must drop unknown
 * keys. They also cover plain parameters, sticker setters, mirror algorithm names, collage tiles,
 * and a filter read back from Java object serialization.
 */
package com.zentenia.core.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zentenia.core.Filter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

	/**
	 * Reads the arguments as key, value, key, value. An odd count throws
	 * ArrayIndexOutOfBoundsException at pairs[i + 1] on the last key. A repeated key keeps its
	 * later value because HashMap.put replaces it, so params("a", "1", "a", "2") gives {a=2}.
	 */
	private static Map<String, String> params(String... pairs) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/** The value of the named param in a filter's JSON description, or null. */
	private static String paramValue(Filter filter, String name) throws Exception {
		// Parses the JSON again on every call, so the result reflects setters called after
		// setParams. getJSONArray throws JSONException when "params" is absent, which fails the
		// test instead of returning null.
		JSONArray list = new JSONObject(filter.convertToJSON()).getJSONArray("params");
		for (int i = 0; i < list.length(); i++) {
			// Returns the first entry whose name matches. Values are compared as text, so "9" and
			// "9.0" differ, which is why strike_scale below is parsed before comparing.
			if (list.getJSONObject(i).getString("name").equals(name)) {
				return list.getJSONObject(i).getString("value");
			}
		}
		return null;
	}

	@Test
	public void everyFilterDescribesItselfAsValidJson() throws Exception {
		// Only the filters in this array get the JSON and unknown-key check.
		Filter[] filters = { new ClosingFilter(), new CollageFilter(), new DetectFaceFilter(), new DilationFilter(),
				new Glitchr3DFilter(), new GlitchrVHSFilter(), new InkFilter(), new MirrorFilter(),
				new SaveImageFilter(), new SheetDetectionFilter(), new SquareFilter(), new StickerFilter() };
		for (Filter filter : filters) {
			// No filter knows this key, so setParams must neither throw nor copy it; the assertion
			// two lines down checks the copying part.
			filter.setParams(params("unknown", "ignored"));
			JSONObject json = new JSONObject(filter.convertToJSON());
			assertEquals(filter.getFilterName(), json.getString("type"));
			// Searches the raw JSON text, so "ignored" must not appear anywhere, either as a name
			// or as a value.
			assertFalse(filter.convertToJSON().contains("ignored"));
		}
	}

	@Test
	public void paramsAreTakenAndGivenBack() throws Exception {
		DilationFilter dilation = new DilationFilter();
		dilation.setParams(params("size", "9"));
		assertEquals("9", paramValue(dilation, "size"));

		ClosingFilter closing = new ClosingFilter();
		closing.setParams(params("kernel_size", "5"));
		assertEquals("5", paramValue(closing, "kernel_size"));

		DetectFaceFilter face = new DetectFaceFilter();
		face.setParams(params("faceScannerName", "frontal"));
		assertEquals("frontal", paramValue(face, "faceScannerName"));

		Glitchr3DFilter glitch = new Glitchr3DFilter();
		glitch.setParams(params("offset", "12"));
		assertEquals("12", paramValue(glitch, "offset"));

		GlitchrVHSFilter vhs = new GlitchrVHSFilter();
		vhs.setParams(params("use_interlace", "true", "strike_scale", "0.5"));
		assertEquals("true", paramValue(vhs, "use_interlace"));
		// Compared as a double, so any text form of 0.5 that parses back passes.
		assertEquals(0.5, Double.parseDouble(paramValue(vhs, "strike_scale")), 0);
	}

	@Test
	public void stickerTakesItsParamsAndItsSetters() throws Exception {
		// The same array feeds setParams and the loop below, so every value must come back as
		// identical text: "40.0" must not come back as "40".
		String[] pairs = { "path", "faceinhole2.png", "x", "0.25", "y", "0.75", "scaleW", "40.0", "scaleH", "30.0",
				"angle", "90.0", "alpha", "128", "color", "7", "brightness", "1.2", "reverseBlend", "true" };
		StickerFilter sticker = new StickerFilter();
		sticker.setParams(params(pairs));
		for (int i = 0; i < pairs.length; i += 2) {
			// The key is passed as the assertion message, so a failure names the parameter.
			assertEquals(pairs[i], pairs[i + 1], paramValue(sticker, pairs[i]));
		}

		// Setters called after setParams must show in the JSON. For example, the float 0.6f is
		// expected back as the text "0.6".
		sticker.setPath("faceinhole1.png");
		sticker.setX(0.5);
		sticker.setScaleH(12.5);
		sticker.setBrightness(0.6f);
		sticker.setReverseBlend(false);
		assertEquals("faceinhole1.png", paramValue(sticker, "path"));
		assertEquals("0.5", paramValue(sticker, "x"));
		assertEquals("12.5", paramValue(sticker, "scaleH"));
		assertEquals("0.6", paramValue(sticker, "brightness"));
		assertEquals("false", paramValue(sticker, "reverseBlend"));
	}

	@Test
	public void mirrorMapsEveryAlgorithmNameBothWays() throws Exception {
		String[] names = { "horizontal_inside", "horizontal_outside", "vertical_inside", "vertical_outside" };
		// Algorithms 1 to 4 use the fixed names. 5 to 20 are expected as "mirror_" plus the
		// number, so 7 gives "mirror_7". Each uses a fresh filter, so no earlier value can leak
		// into the check.
		for (int algorithm = 1; algorithm <= 20; algorithm++) {
			String name = algorithm <= 4 ? names[algorithm - 1] : "mirror_" + algorithm;
			MirrorFilter mirror = new MirrorFilter();
			mirror.setParams(params("algorithm", name));
			assertEquals(name, paramValue(mirror, "algorithm"));
		}
		MirrorFilter mirror = new MirrorFilter();
		// An unknown name is expected to fall back to "horizontal_inside", the name used for
		// algorithm 1.
		mirror.setParams(params("algorithm", "no_such_mirror"));
		assertEquals("horizontal_inside", paramValue(mirror, "algorithm"));
	}

	@Test
	public void collageListsItsTiles() throws Exception {
		CollageFilter collage = new CollageFilter();
		collage.setParams(params("ratio", "2", "layoutId", "7"));
		// Only a few addTile arguments are checked below. Tile 0's third argument, 0.5, must come
		// back as tileRight0, and its eighth, 90, as tileAngle0. Tile 1's first argument, 0.5,
		// must come back as tileLeft1. The key suffix is the tile's index in the order the tiles
		// were added.
		collage.addTile(0, 0, 0.5f, 1, 1.5f, 10, 20, 90, true, false, 1, 2, 3, "/a.jpg");
		collage.addTile(0.5f, 0, 1, 1, 1, 0, 0, 0, false, true, 0, 0, 0, "/b.jpg");

		assertEquals("2", paramValue(collage, "ratio"));
		assertEquals("7", paramValue(collage, "layoutId"));
		assertEquals("2", paramValue(collage, "tilesCount"));
		assertEquals("0.5", paramValue(collage, "tileRight0"));
		// The angle is expected as "90", not "90.0".
		assertEquals("90", paramValue(collage, "tileAngle0"));
		assertEquals("0.5", paramValue(collage, "tileLeft1"));

		// Emptying the list must drop tilesCount back to 0.
		collage.clearTiles();
		assertEquals("0", paramValue(collage, "tilesCount"));
	}

	@Test
	public void filtersSurviveSerialization() throws Exception {
		DilationFilter dilation = new DilationFilter();
		dilation.setParams(params("size", "4"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// writeObject throws NotSerializableException if the filter, or any non-transient field it
		// holds, is not Serializable, which fails the test.
		new ObjectOutputStream(bytes).writeObject(dilation);
		Filter copy = (Filter) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		// Comparing the JSON text proves that size "4" survived the copy.
		assertEquals(dilation.convertToJSON(), copy.convertToJSON());
	}
}
