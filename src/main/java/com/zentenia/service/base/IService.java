package com.zentenia.service.base;

import com.zentenia.core.Preset;

import java.util.ArrayList;

public interface IService {
	String getActionGroup();

	/** The presets this service adds to the editor's processing; null for none. */
	ArrayList<Preset> getFilterPreset();
}
