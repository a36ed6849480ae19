/*
 * Collage editing tool strip that turns button taps into listener.onChange calls, each carrying
 * one of four integer tool codes. setStructure inflates the layout, binds the buttons through
 * findViews and attaches the click handlers, so it must run with a non-null structure before
 * showPanel touches the move button. Only the move button keeps state: framing flips on each tap
 * and its icon follows, while showPanel resets both to off and then fires onShow.
 */
package com.zentenia.panels.okcancel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.smsbackupandroid.lib.R;
import com.zentenia.panels.IPanel;
import com.zentenia.panels.Structure;

public class CollageEditPanel extends OKCancelPanel {
	/**
	 * Each tap passes one of these codes as the only onChange argument, from 0 for move to 3 for
	 * rotate.
	 */
	static public final int TOOL_MOVE = 0;
	static public final int TOOL_FLIP_HORIZONTAL = 1;
	static public final int TOOL_FLIP_VERTICAL = 2;
	static public final int TOOL_ROTATE = 3;

	private ImageButton btnToolMove;
	private ImageButton btnToolFlipHorizontal;
	private ImageButton btnToolFlipVertical;
	private ImageButton btnToolRotate;

	private boolean framing = false;

	public CollageEditPanel(Context context) {
		this(context, null);
	}
	public CollageEditPanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public CollageEditPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void findViews() {
		// The parent's views are looked up first; the tool buttons exist only after setStructure
		// has inflated the layout.
		super.findViews();

		btnToolMove = (ImageButton)findViewById(R.id.btnToolMove);
		btnToolFlipHorizontal = (ImageButton)findViewById(R.id.btnToolFlipHorizontal);
		btnToolFlipVertical = (ImageButton)findViewById(R.id.btnToolFlipVertical);
		btnToolRotate = (ImageButton)findViewById(R.id.btnToolRotate);
	}

	@Override
	public void showPanel(IPanel hidePanel) {
		super.showPanel(hidePanel);
        btnToolMove.setImageResource(R.drawable.tool_move_off_narrow);
		framing = false;
		if (listener != null) listener.onShow();
		invalidate();
	}
	@Override
	public void hidePanel() {
		super.hidePanel();
	}

	public void setToDefaultValues() {
	}
	@Override
	public void setStructure(Structure structure) {
		// A null structure is stored but skips inflation and wiring, so the buttons stay unbound.
		super.structure = structure;
		if (structure != null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.panel_collage_edit, this);
			findViews();

			btnToolMove.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// For example, the first tap after showPanel turns framing on and a second tap
					// turns it off; TOOL_MOVE is sent either way, so the listener gets no on or
					// off flag.
					framing = !framing;
					if (framing)
						btnToolMove.setImageResource(R.drawable.tool_move_on_narrow);
					else
						btnToolMove.setImageResource(R.drawable.tool_move_off_narrow);
					if (listener != null) listener.onChange(TOOL_MOVE);
				}
			});

			btnToolFlipHorizontal.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) listener.onChange(TOOL_FLIP_HORIZONTAL);
				}
			});

			btnToolFlipVertical.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) listener.onChange(TOOL_FLIP_VERTICAL);
				}
			});

			btnToolRotate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) listener.onChange(TOOL_ROTATE);
				}
			});
		}
	}
}
