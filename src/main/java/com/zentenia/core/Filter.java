package com.zentenia.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of every filter: a named set of string params, described to the filter engine as JSON.
 */
public abstract class Filter implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String filterName = "";
	protected Map<String, String> params = new HashMap<String, String>();

	public String getFilterName() {
		return filterName;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
		onSetParams();
	}

	protected abstract void onSetParams();

	public abstract boolean hasNativeProcessing();

	public abstract String convertToJSON();
}
