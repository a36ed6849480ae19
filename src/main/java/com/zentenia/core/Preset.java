package com.zentenia.core;

/**
 * A list of filters that the filter engine renders onto a picture, in order.
 */
public class Preset {
	private Filter[] filters = new Filter[0];

	public void setFilters(Filter[] filters) {
		this.filters = filters;
	}

	public Filter[] getFilters() {
		return filters;
	}
}
