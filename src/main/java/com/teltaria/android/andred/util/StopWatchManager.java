/*
 * Keeps one StopWatch per name in a shared static map and creates it on the first request for that
 * name.
 */
package com.teltaria.android.andred.util;

import java.util.Collection;
import java.util.HashMap;

public class StopWatchManager {
	private static HashMap<String, StopWatch> stopWatches = new HashMap<String, StopWatch>();
	
	
	public static StopWatch getStopWatch(String name) {
		synchronized(stopWatches){
			if (stopWatches.containsKey(name)) {
				return stopWatches.get(name);
			}
			StopWatch stopWatch = new StopWatch(name);
			stopWatches.put(name, stopWatch);
			return stopWatch;
		}
	}
	public static Collection<StopWatch> allStopWatches() {
		// Returns the map's live values view, so later additions appear in it.
		return stopWatches.values();
	}
	public static void resetAllStopWatches() {
		synchronized(stopWatches){
			for (StopWatch w : stopWatches.values()) {
				w.reset();
			}
		}
	}
	
}
