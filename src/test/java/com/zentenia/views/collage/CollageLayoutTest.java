/*
 * Tests DipticClassicLayout and ClassicLayoutTile. It loads every bundled layout, rejects
 * malformed line JSON, and checks that a dumped state restores to the same text. It also checks
 * how far dividers can be dragged, how the ratio and view size affect a tile's picture,
 * interrupting TileAnimator, and coordinate round trips under rotation and mirroring. layoutOnView
 * puts a layout on a 300 x 300 CollageView. assignPicture gives a tile a half-size bitmap without
 * any file. Drags reuse CollageScreenTest.drag.
 */
package com.zentenia.views.collage;

import static com.zentenia.views.collage.CollageScreenTest.drag;
import static org.junit.Assert.*;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.PointF;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CollageLayoutTest {
	/**
	 * The Robolectric application's assets, shared by every test here.
	 */
	static final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

	/** classic18: a middle line (id 0), the top row halved (1), the bottom row in thirds (2, 3); at the ratio on a 300 x 300 view. */
	static DipticClassicLayout layoutOnView(float ratio) throws Exception {
		// The ratio is set before setLayout and layout, so the tiles' screen bounds are computed
		// for it.
		CollageView view = new CollageView(RuntimeEnvironment.getApplication());
		view.setRatio(ratio);
		DipticClassicLayout layout = new DipticClassicLayout(17, assets);
		view.setLayout(layout);
		view.layout(0, 0, 300, 300);
		return layout;
	}

	/** Gives the tile an 800 x 600 picture, decoded at half size. */
	static void assignPicture(ClassicLayoutTile tile, boolean resetTransformations) {
		// The 400 x 300 bitmap is the raw 800 x 600 picture at the preZoom of 0.5.
		TileBitmapData tbd = new TileBitmapData(tile, 300);
		tbd.mBitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		tbd.rawWidth = 800;
		tbd.rawHeight = 600;
		tbd.preZoom = 0.5f;
		tbd.path = "/photo.jpg";
		tile.assignBitmap(tbd, resetTransformations, 300);
	}

	@Test
	public void everyLayoutLoadsDistinctAndBadLinesAreRejected() throws Exception {
		Set<String> seen = new HashSet<>();
		// Requires every named layout to have tiles covering the unit square, with areas summing
		// to 1. Names starting with "classic" must have 2 to 6 distinct tiles and the others more
		// than 6. The TreeSet sorts the bounds, so equal layouts give equal strings.
		for (int i = 0; i < DipticClassicLayout.layouts.length; i++) {
			String name = DipticClassicLayout.layouts[i];
			Set<String> tiles = new TreeSet<>();
			float area = 0;
			for (ClassicLayoutTile tile : new DipticClassicLayout(i, assets).getTiles()) {
				tiles.add(tile.getBounds().toString());
				area += tile.getWidth() * tile.getHeight();
			}
			assertTrue(name, name.startsWith("classic") ? tiles.size() >= 2 && tiles.size() <= 6 : tiles.size() > 6);
			assertEquals(name, 1, area, 0.001);
			// add returns false for a tile set already seen, so two layouts with the same tiles
			// fail with the later one's name.
			assertTrue(name, seen.add(tiles.toString()));
		}

		// Each entry is a line list and a word its JSONException message must contain. The cases
		// are two lines with id 0, a conn1 to an id no line has, and a vertical line connected to
		// a vertical line.
		String[][] bad = {
			{ "[{id:0,rule:v,offset:0.5},{id:0,rule:h,offset:0.5}]", "duplicate" },
			{ "[{id:0,rule:v,offset:0.5},{id:1,rule:h,conn1:5,offset:0.5}]", "nonexistent" },
			{ "[{id:0,rule:v,offset:0.5},{id:1,rule:v,conn2:0,offset:0.5}]", "non-orthogonal" } };
		// Entries go under "assets/" so an AssetManager given this zip as an asset path finds them
		// as bad0 to bad2.
		File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bad.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < bad.length; i++) {
				out.putNextEntry(new ZipEntry("assets/bad" + i));
				out.write(bad[i][0].getBytes());
			}
		}
		AssetManager badAssets = new AssetManager();
		badAssets.addAssetPath(zip.getPath());
		for (int i = 0; i < bad.length; i++) {
			try {
				new DipticClassicLayout("bad" + i, badAssets);
				// fail throws AssertionError, which the JSONException catch does not take, so a
				// layout that loads fails with the expected word as its message.
				fail(bad[i][1]);
			} catch (JSONException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(bad[i][1]));
			}
		}
	}

	@Test
	public void dumpRestoreRoundTrip() throws Exception {
		// Moves the middle line and tile 3's top to 0.4, then turns, mirrors, pans and changes
		// contrast. backupState runs before the dump. The copy restores from the dump and only
		// then gets the picture, and dumping it again must give identical text.
		DipticClassicLayout layout = layoutOnView(1.0f);
		ClassicLayoutTile tile = layout.getTiles().get(3);
		assignPicture(tile, true);
		layout.getLines().get(0).getFirstPoint().y = 0.4f;
		layout.getLines().get(0).getLastPoint().y = 0.4f;
		tile.getBounds().top = 0.4f;
		tile.rotate90();
		tile.mirrorHorizontally();
		tile.manipulator.moveTile(-30, -10);
		tile.getPhotoEffects().setContrast(70);
		layout.backupState();
		String dump = layout.dumpLayoutState();

		DipticClassicLayout copy = layoutOnView(1.0f);
		copy.restoreFromDump(dump);
		// false keeps the restored rotation, mirroring and pan instead of resetting them.
		assignPicture(copy.getTiles().get(3), false);
		assertEquals(dump, copy.dumpLayoutState());
	}

	@Test
	public void dividerStopsShortOfItsNeighboursAndResizesTiles() throws Exception {
		DipticClassicLayout layout = layoutOnView(1.0f);
		CollageView view = (CollageView)layout.getTiles().get(0).manipulator.getView();
		view.setFraming(true);
		// At y 225, in the bottom row, x 100 is the divider at a third of 300. Dragged to 290, it
		// must stop 0.1 short of the divider at 2/3, at about 0.567.
		drag(view, 100, 225, 290, 225); // bottom divider at 1/3 pulled right, past its neighbour at 2/3
		assertEquals(2f / 3 - 0.1f, layout.getLines().get(2).getFirstPoint().x, 0.002);
		assertEquals(0.5f, layout.getLines().get(1).getFirstPoint().x, 0); // the top row's divider is no neighbour
		assertEquals(layout.getLines().get(2).getFirstPoint().x, layout.getTiles().get(1).getBounds().right, 0);
		// Screen bounds follow in view pixels: the divider's fraction times the 300-pixel width.
		assertEquals(layout.getLines().get(2).getFirstPoint().x * 300, layout.getTiles().get(3).getScreenBounds().left, 0.01);

		// Dragging from the middle, y 150, up to y 10 must stop at 0.1, which is 30 pixels on 300;
		// the lines and tiles bound to it follow.
		drag(view, 50, 150, 50, 10); // the middle line pulled up to the edge stops 0.1 short of it
		assertEquals(0.1f, layout.getLines().get(0).getFirstPoint().y, 0.0001);
		assertEquals(0.1f, layout.getLines().get(1).getLastPoint().y, 0.0001); // lines bound to it follow
		assertEquals(0.1f, layout.getLines().get(3).getFirstPoint().y, 0.0001);
		assertEquals(0.1f, layout.getTiles().get(0).getBounds().bottom, 0.0001);
		assertEquals(30, layout.getTiles().get(4).getScreenBounds().top, 0.01);
	}

	@Test
	public void aCollageNarrowerThanItsViewKeepsItsPicturesInPlace() throws Exception {
		// Ratio 4/3 on a 300 x 300 view gives a 225 x 300 collage from x 37.5.
		DipticClassicLayout layout = layoutOnView(4f / 3); // 225 x 300 in the middle of the view
		ClassicLayoutTile tile = layout.getTiles().get(0); // the top left one, 112.5 x 150 from x = 37.5
		assignPicture(tile, true);
		float zoom = tile.getZoom(), offsetX = tile.getXOffset();
		CollageView view = (CollageView)tile.manipulator.getView();
		view.setFraming(true);
		// x 150 is the top left tile's right edge: 37.5 + 112.5.
		drag(view, 150, 75, 160, 75); // its right edge pulled right: the picture stays where it is
		assertEquals(offsetX, tile.getXOffset(), 0.01);
		// 400 / 300 = 4/3, so zoom and offset must both scale by 4/3.
		view.layout(0, 0, 400, 400); // a third larger: so are the picture and its offset
		assertEquals(zoom * 4 / 3, tile.getZoom(), 0.001);
		assertEquals(offsetX * 4 / 3, tile.getXOffset(), 0.01);
	}

	@Test
	public void anInterruptedTileAnimationIsNoLongerActive() throws Exception {
		ClassicLayoutTile tile = layoutOnView(1.0f).getTiles().get(0);
		TileAnimator animator = new TileAnimator(tile, tile.manipulator.getView());
		animator.setDuration(10000);
		Thread animation = new Thread(animator);
		animation.start();
		while (!animator.isActive()) Thread.sleep(1);
		animation.interrupt(); // as a touch on the tile does
		// join waits for run to return before isActive is checked.
		animation.join();
		assertFalse(animator.isActive());
	}

	@Test
	public void tileCoordinatesRoundTripUnderRotationAndMirroring() {
		// A bare tile outside any layout, with only the raw size and preZoom set.
		ClassicLayoutTile tile = new ClassicLayoutTile(0);
		tile.getPicture().rawWidth = 800;
		tile.getPicture().rawHeight = 600;
		tile.getPicture().preZoom = 0.5f;
		// Covers all four quarter-turn angles with all four mirror combinations: bit 0 for
		// horizontal, bit 1 for vertical. With the same offsets 7 and -3 and zoom 1.5 both ways,
		// (100, 50) must map to the screen and back within 0.01.
		for (int angle = 0; angle < 4; angle++) {
			for (int mirror = 0; mirror < 4; mirror++) {
				tile.setAngle(angle);
				tile.setHMirror((mirror & 1) != 0);
				tile.setVMirror((mirror & 2) != 0);
				PointF p = new PointF(100, 50);
				tile.getScreenCoordinates(p, 7, -3, 1.5f);
				tile.getRawPictureCoordinates(p, 7, -3, 1.5f);
				assertEquals("angle " + angle + " mirror " + mirror, 100, p.x, 0.01);
				assertEquals("angle " + angle + " mirror " + mirror, 50, p.y, 0.01);
			}
		}
	}
}
