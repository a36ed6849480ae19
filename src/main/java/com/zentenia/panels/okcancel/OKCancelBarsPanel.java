/*
 * Extends an OK/Cancel panel with four seek bars and a colour bar, which are inflated into it when
 * a non-null structure is set. Each bar gets a listener that passes its numeric tag, a bar type
 * and the new progress to the panel's listener on every change, including changes made in code.
 * setToDefaultValues and hideColorBar must come after setStructure, because the bars are found
 * only there.
 */
package com.zentenia.panels.okcancel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.SeekBar;

import com.smsbackupandroid.lib.R;
import com.zentenia.panels.Structure;
import com.zentenia.panels.bars.BarTypes;

/**
 * OK/Cancel panel with four bars (tags 0 to 3) and a colour bar (tag 4). A moved bar reports
 * onChange(tag, BarTypes.OPACITY or BarTypes.COLOR, progress) to the listener.
 */
public class OKCancelBarsPanel extends OKCancelPanel {
	// neutral look in FaceInHoleService: brightness 1, hue 0, saturation 1, temperature 0
	private static final int[] DEFAULT_VALUES = { 60, 180, 100, 100 };
	private static final int DEFAULT_COLOR = 0;

	private SeekBar[] bars;
	private SeekBar colorBar;

	public OKCancelBarsPanel(Context context) {
		this(context, null);
	}
	public OKCancelBarsPanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public OKCancelBarsPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void findViews() {
		super.findViews();

		// bars[i] is matched with DEFAULT_VALUES[i] by setToDefaultValues.
		bars = new SeekBar[] { (SeekBar)findViewById(R.id.bar0), (SeekBar)findViewById(R.id.bar1),
				(SeekBar)findViewById(R.id.bar2), (SeekBar)findViewById(R.id.bar3) };
		colorBar = (SeekBar)findViewById(R.id.barColor);
	}

	private class BarListener implements SeekBar.OnSeekBarChangeListener {
		private final BarTypes type;

		BarListener(BarTypes type) {
			this.type = type;
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// The bar's tag must be a String holding an integer. fromUser is not checked, so
			// setToDefaultValues also reports each reset value.
			if (listener != null) listener.onChange(Integer.parseInt((String) bar.getTag()), type, progress);
		}
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar bar) {
		}
	}

	public void hideColorBar() {
		colorBar.setVisibility(GONE);
	}

	public void setToDefaultValues() {
		for (int i = 0; i < bars.length; i++) {
			bars[i].setProgress(DEFAULT_VALUES[i]);
		}
		colorBar.setProgress(DEFAULT_COLOR);
	}

	@Override
	public void setStructure(Structure structure) {
		super.structure = structure;
		// A null structure is stored, but nothing is inflated and the bars stay unset.
		if (structure != null) {
			LayoutInflater.from(context).inflate(R.layout.panel_okcancel_bars, this);
			findViews();

			for (SeekBar bar : bars) {
				bar.setOnSeekBarChangeListener(new BarListener(BarTypes.OPACITY));
			}
			colorBar.setOnSeekBarChangeListener(new BarListener(BarTypes.COLOR));
		}
	}
}
