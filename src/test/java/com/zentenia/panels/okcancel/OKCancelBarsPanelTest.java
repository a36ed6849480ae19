/*
 * Drives an OKCancelBarsPanel built from the "OKCancelFaceInHole" structure and records every
 * onChange the panel reports. The listener is a dynamic Proxy: it stores each onChange argument
 * array (bar tag, bar type, progress) and returns null for every call. The panel is measured and
 * laid out at 600 x 400 before any touch, so the SeekBar has a real width for the touch point.
 */
package com.zentenia.panels.okcancel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.zentenia.panels.Structure;
import com.zentenia.panels.bars.BarTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OKCancelBarsPanelTest {

	@Test
	public void barsReportTheirTagAndGoBackToDefaults() {
		final List<Object[]> changes = new ArrayList<Object[]>();
		OKCancelBarsPanel panel = new OKCancelBarsPanel(RuntimeEnvironment.getApplication());
		panel.setStructure(new Structure("OKCancelFaceInHole"));
		// Returning null is fine only while every listener method returns void or an object type.
		panel.setListener((IOkCancelListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IOkCancelListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("onChange")) changes.add((Object[]) args[0]);
					return null;
				}));
		// Without this, the bar's width is 0 and the touch at a fifth of it lands at x 0.
		panel.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		panel.layout(0, 0, 600, 400);

		SeekBar bar = (SeekBar) panel.findViewWithTag("2");
		long now = SystemClock.uptimeMillis();
		// Pressing and releasing at a fifth of the bar's width must move the bar off 100, the
		// default that setToDefaultValues restores.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 5f, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 5f, 5, 0));
		int progress = bar.getProgress();
		assertNotEquals(100, progress);
		// Only the last recorded change is checked, because one touch may report several.
		assertArrayEquals(new Object[] { 2, BarTypes.OPACITY, progress }, changes.get(changes.size() - 1));

		((SeekBar) panel.findViewWithTag("0")).setProgress(10);
		((SeekBar) panel.findViewWithTag("4")).setProgress(30);
		// Tag "4" is expected to be the COLOR bar, and a setProgress call must be reported just as
		// a touch is.
		assertArrayEquals(new Object[] { 4, BarTypes.COLOR, 30 }, changes.get(changes.size() - 1));

		changes.clear();
		panel.setToDefaultValues();
		assertEquals(100, bar.getProgress());
		assertEquals(60, ((SeekBar) panel.findViewWithTag("0")).getProgress());
		// Index 1 assumes setToDefaultValues reports bar 2 as its second change after the clear.
		assertArrayEquals(new Object[] { 2, BarTypes.OPACITY, 100 }, changes.get(1));

		panel.hideColorBar();
		assertEquals(View.GONE, panel.findViewWithTag("4").getVisibility());
	}
}
