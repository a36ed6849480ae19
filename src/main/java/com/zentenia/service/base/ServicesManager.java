package com.zentenia.service.base;

import java.util.ArrayList;
import java.util.List;

/**
 * The services applied to the editor's picture, in the order the editor's processing applies them.
 */
public class ServicesManager {
	private static ServicesManager instance;
	private static final List<IService> queue = new ArrayList<IService>();
	private IService currentService;

	public static ServicesManager instance() {
		if (instance == null) instance = new ServicesManager();
		return instance;
	}

	/** The queue itself: services take themselves out of it. */
	public static List<IService> getServicesQueue() {
		return queue;
	}

	public static void addToQueue(IService service) {
		queue.add(service);
	}

	public void setCurrentService(IService service) {
		currentService = service;
	}
}
