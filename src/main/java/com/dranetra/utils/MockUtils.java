/*
 * Returns a new, empty event list; the capacity of eight only presizes it.
 */
package com.dranetra.utils;

import com.dranetra.entities.Event;

import java.util.ArrayList;
import java.util.List;

public class MockUtils {
	
	public static List<Event> createMockEventList() {
		return new ArrayList<Event>(8);
	}
	
}
