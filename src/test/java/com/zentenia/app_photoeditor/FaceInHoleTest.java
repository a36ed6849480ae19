/*
 * Robolectric tests follow the FaceInHole flow: the editor opens on a plain 100x60 photo, the
 * second Main item shows a grid of templates, a tapped template shows the photo through its hole,
 * the brightness bar tints it, and OK queues a service whose sticker filter reaches the engine.
 * Touches go through the activity at each view's window position, so layout and hit testing are
 * exercised as on a device. templatePixel reads the drawn view at template coordinates through the
 * template's offset and scale, and stickers parses the FilterEngine log into each sticker's
 * params. Purchases go through BillingStandIn, which refuses by default, has a purchase marked by
 * one test, and is reset after every test.
 */
package com.zentenia.app_photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.zentenia.billing.BillingStandIn;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.IPanel;
import com.zentenia.plasticsurgery.R;
import com.zentenia.service.base.ServicesManager;
import com.zentenia.views.FaceInHoleView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FaceInHoleTest {
	/**
	 * A flat, distinctive colour, so any pixel of it on screen is known to come from the photo.
	 */
	private static final int PHOTO = Color.rgb(200, 100, 50);
	/**
	 * Product id of the third template; the purchase dialog must name it.
	 */
	private static final String SOLD = "com.zentenia.plasticsurgery.faceinhole3";

	/**
	 * Set by openFaceInHole, which every test calls first.
	 */
	private ChooseProcessingActivity editor;

	@After
	public void tearDown() {
		BillingStandIn.resetForTest();
	}

	/** Opens the editor with a plain 100x60 photo and chooses FaceInHole in its main panel. */
	private void openFaceInHole() throws Exception {
		Bitmap photo = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
		photo.eraseColor(PHOTO);
		File file = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
		FileOutputStream out = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseProcessingActivity.class);
		editor = Robolectric.buildActivity(ChooseProcessingActivity.class, intent.setData(Uri.fromFile(file))).setup().get();
		// Item 1 of the Main panel opens FaceInHole; a tap in its middle chooses it.
		touch(((ButtonPanel) editor.panelManager.getPanel("Main")).getItems().get(1), 0.5f);
	}

	/** A finger put down and lifted at fx of the view's width, mid-height, where it is on the screen. */
	private void touch(View view, float fx) {
		// Idling before reading the location ensures layout has run, so getLocationInWindow and
		// getWidth hold real values.
		shadowOf(Looper.getMainLooper()).idle();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// fx is a fraction of the view's width, so 0.5 taps its centre; the height is always
		// halved.
		float x = at[0] + view.getWidth() * fx, y = at[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ViewGroup grid() {
		return (ViewGroup) editor.findViewById(R.id.grid);
	}

	private View okCancel(int button) {
		return ((View) editor.panelManager.getPanel("OKCancelFaceInHole")).findViewById(button);
	}

	private static void await(BooleanSupplier done) throws Exception {
		// Polls every 10 ms for at most 1000 rounds (10 s), idling the main looper so posted work
		// runs, then asserts, so a timeout fails the test.
		for (int i = 0; !done.getAsBoolean() && i < 1000; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The params of each sticker the filter engine was handed. */
	private static List<Map<String, String>> stickers() throws Exception {
		List<Map<String, String>> stickers = new ArrayList<Map<String, String>>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FilterEngine")) {
			JSONObject filter = new JSONObject(item.msg);
			// Only entries of type sticker count; each one's params array of name/value pairs
			// becomes a map.
			if (!filter.getString("type").equals("sticker")) continue;
			Map<String, String> params = new HashMap<String, String>();
			JSONArray list = filter.getJSONArray("params");
			for (int i = 0; i < list.length(); i++) params.put(list.getJSONObject(i).getString("name"), list.getJSONObject(i).getString("value"));
			stickers.add(params);
		}
		return stickers;
	}

	/** The view's pixel at template pixel (x, y). */
	private int templatePixel(double x, double y) {
		shadowOf(Looper.getMainLooper()).idle();
		FaceInHoleView view = editor.faceInHole;
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		FaceInHoleView.Img template = view.getFaceInHole();
		// A template pixel (x, y) sits at minX + x*scaleX, minY + y*scaleY in the view, cut down
		// to whole pixels.
		return shot.getPixel((int) (template.getMinX() + x * template.getScaleX()), (int) (template.getMinY() + y * template.getScaleY()));
	}

	@Test
	public void photoGoesInTheHoleAndOkHandsTheStickerToTheEngine() throws Exception {
		openFaceInHole();
		String templates = editor.getExternalFilesDir(null) + "/assets/sd/";
		assertEquals(View.VISIBLE, grid().getVisibility());
		assertEquals(View.GONE, editor.faceInHole.getVisibility());
		// The template's PNG is written only once its grid cell is tapped.
		assertFalse(new File(templates + "faceinhole1.png").exists());

		touch(grid().getChildAt(0), 0.5f); // faceinhole1.jpg, hole { 30, 30, 90, 110 }
		assertTrue(new File(templates + "faceinhole1.png").exists());
		assertEquals(View.VISIBLE, editor.faceInHole.getVisibility());
		assertEquals(View.GONE, grid().getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.removeAds).getVisibility());
		// (60, 70) lies inside the hole, so it shows the photo; (10, 10) is opaque frame of
		// another colour; (-3, 70) is just left of the template and must be transparent.
		assertEquals(PHOTO, templatePixel(60, 70));
		assertEquals(255, Color.alpha(templatePixel(10, 10)));
		assertFalse(PHOTO == templatePixel(10, 10));
		assertEquals(0, Color.alpha(templatePixel(-3, 70))); // only the template is seen, not the photo beside it
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.image).getVisibility()); // nor the editor's picture

		SeekBar bar = (SeekBar) okCancel(R.id.bar0);
		// The bar has to fill the room between Cancel and OK, wider than a third of the window.
		assertTrue(bar.getWidth() > editor.getWindow().getDecorView().getWidth() / 3); // the room between Cancel and OK
		int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		// Tapping at one twelfth of the track, past the left padding, gives progress 10, which the
		// test treats as brightness 0.5: the photo's red of 200 is then drawn as about 100.
		touch(bar, (bar.getPaddingLeft() + track / 12f) / bar.getWidth());
		assertEquals(10, bar.getProgress()); // brightness 0.5
		assertEquals(100, Color.red(templatePixel(60, 70)), 2);
		okCancel(R.id.btnOK).performClick();
		await(() -> editor.faceInHoleProcessedFileReady);
		assertTrue(new File(editor.getTempProcessedFileName2()).exists());
		List<Map<String, String>> stickers = stickers();
		assertEquals(1, stickers.size());
		Map<String, String> sticker = stickers.get(0);
		assertEquals("faceinhole1.png", sticker.get("path"));
		double x = Double.parseDouble(sticker.get("x")), y = Double.parseDouble(sticker.get("y"));
		// The sticker's position is a fraction of the template's 120x160 size and must fall inside
		// the hole: x between 30/120 = 0.25 and 90/120 = 0.75, y between 30/160 and 110/160.
		assertTrue(x > 30 / 120.0 && x < 90 / 120.0 && y > 30 / 160.0 && y < 110 / 160.0);
		assertEquals(0.5, Double.parseDouble(sticker.get("brightness")), 1e-6);
		// OK queues one service for the sticker.
		assertEquals(1, ServicesManager.getServicesQueue().size());

		// another template, chosen from the templates' panel: the first one is taken off and the photo processed again
		ButtonPanel panel = (ButtonPanel) editor.panelManager.getPanel("FaceInHole");
		assertSame(panel, editor.panelManager.getCurrPanel());
		// A second template is chosen from the templates' panel; the old output is deleted so a
		// new file proves the photo was processed again.
		panel.getItems().get(1).performClick();
		new File(editor.getTempProcessedFileName2()).delete();
		touch(grid().getChildAt(1), 0.5f); // faceinhole2.png, hole { 20, 20, 100, 90 }
		// Choosing the new template takes the first one's service off the queue.
		assertTrue(ServicesManager.getServicesQueue().isEmpty());
		IPanel ok = editor.panelManager.getPanel("OKCancelFaceInHole");
		await(() -> editor.panelManager.getCurrPanel() == ok);
		assertTrue(new File(editor.getTempProcessedFileName2()).exists());
		assertEquals(1, stickers().size());
		// The new hole {20, 20, 100, 90} puts (60, 30) in the photo and (60, 10) in the opaque
		// frame above the hole.
		assertEquals(PHOTO, templatePixel(60, 30));
		assertEquals(255, Color.alpha(templatePixel(60, 10)));

		// Cancel hides the template view and leaves nothing queued.
		okCancel(R.id.btnCancel).performClick();
		assertEquals(View.GONE, editor.faceInHole.getVisibility());
		assertTrue(ServicesManager.getServicesQueue().isEmpty());
	}

	@Test
	public void lockedTemplateIsAppliedOnlyOncePurchased() throws Exception {
		openFaceInHole();
		editor.findViewById(R.id.removeAds).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("removeads"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The purchase was refused", ShadowToast.getTextOfLatestToast());

		// Template 3 is sold, so OK opens a purchase dialog naming its product instead of applying
		// it.
		touch(grid().getChildAt(2), 0.5f); // faceinhole3.png, sold
		okCancel(R.id.btnOK).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains(SOLD));
		ShadowToast.reset();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A refused purchase leaves the item unbought, nothing queued and the OK/Cancel panel
		// current, so the user can try again.
		assertEquals("The purchase was refused", ShadowToast.getTextOfLatestToast());
		assertFalse(ChooseProcessingActivity.isItemPurchased(editor, SOLD));
		assertTrue(ServicesManager.getServicesQueue().isEmpty());
		assertSame(editor.panelManager.getPanel("OKCancelFaceInHole"), editor.panelManager.getCurrPanel());

		BillingStandIn.markPurchasedForTest(SOLD);
		okCancel(R.id.btnOK).performClick();
		assertEquals(1, ServicesManager.getServicesQueue().size());
		await(() -> editor.faceInHoleProcessedFileReady);
		assertEquals("faceinhole3.png", stickers().get(0).get("path"));
		assertEquals(1, Double.parseDouble(stickers().get(0).get("brightness")), 1e-6); // bars untouched
		assertSame(editor.panelManager.getPanel("Main"), editor.panelManager.getCurrPanel());
	}

	@Test
	public void backFromTheTemplatesGoesUpToTheMainPanel() throws Exception {
		openFaceInHole();
		assertEquals(View.VISIBLE, grid().getVisibility());

		// Back from the template grid goes up to Main and hides the grid rather than closing the
		// activity.
		editor.onBackPressed();

		assertSame(editor.panelManager.getPanel("Main"), editor.panelManager.getCurrPanel());
		assertEquals(View.GONE, grid().getVisibility());
		assertFalse(editor.isFinishing());
	}
}
