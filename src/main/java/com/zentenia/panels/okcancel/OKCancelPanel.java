/*
 * Forwards clicks on its OK and Cancel buttons to a single listener, and shows or hides itself as
 * a panel. The buttons exist only once setStructure gets a non-null structure. That call inflates
 * the layout into this panel and then wires the click handlers, so findViews must run after the
 * inflation. showPanel first hides the panel it is given, unless that is this one, then shows
 * itself and calls the listener's onShow.
 */
package com.zentenia.panels.okcancel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.smsbackupandroid.lib.R;
import com.zentenia.panels.IPanel;
import com.zentenia.panels.Structure;

/**
 * A panel with OK and Cancel buttons that report to its listener. When locked, OK asks the listener
 * to unlock (onLocked(true)) instead of applying.
 */
public class OKCancelPanel extends LinearLayout implements IPanel, IOkCancel {
	protected Context context;
	protected IOkCancelListener listener;
	protected Structure structure;
	protected IPanel rootPanel;
	protected boolean locked = false;

	public OKCancelPanel(Context context) {
		this(context, null);
	}
	public OKCancelPanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public OKCancelPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	protected void findViews() {
		findViewById(R.id.btnOK).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read when the click happens, so setListener may be called before
				// or after the buttons are wired; with no listener set, clicks do nothing.
				if (listener == null) return;
				if (locked) listener.onLocked(true);
				else listener.onOK();
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) listener.onCancel();
			}
		});
	}

	@Override
	public void setListener(IOkCancelListener listener) {
		this.listener = listener;
	}

	/**
	 * Only changes what the next OK click does; the button is neither disabled nor redrawn.
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	public void setStructure(Structure structure) {
		this.structure = structure;
		if (structure != null) {
			LayoutInflater.from(context).inflate(R.layout.panel_okcancel, this);
			findViews();
		}
	}

	@Override
	public void showPanel(IPanel hidePanel) {
		if (hidePanel != null && hidePanel != this) hidePanel.hidePanel();
		setVisibility(VISIBLE);
		if (listener != null) listener.onShow();
	}

	@Override
	public void hidePanel() {
		setVisibility(GONE);
	}

	@Override
	public void setRootPanel(IPanel rootPanel) {
		this.rootPanel = rootPanel;
	}

	@Override
	public IPanel getRootPanel() {
		return rootPanel;
	}
}
