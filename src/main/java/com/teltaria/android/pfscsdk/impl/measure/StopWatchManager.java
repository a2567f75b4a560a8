package com.teltaria.android.pfscsdk.impl.measure;

import java.util.Collection;
import java.util.HashMap;

/**
 * The Class StopWatchManager.
 *
 */
public class StopWatchManager {
	
	/** The stop watches. */
	private static HashMap<String, StopWatch> stopWatches = new HashMap<String, StopWatch>();
	
	/**
	 * Gets the stop watch.
	 *
	 * @param name the name
	 * @return the stop watch
	 */
	public static StopWatch getStopWatch(String name) {
		// Locked so two threads asking for a new name get the same watch. Watches are never
		// removed, so a name keeps its instance across resets.
		synchronized(stopWatches) {
			if (stopWatches.containsKey(name)) {
				return stopWatches.get(name);
			}
			
			StopWatch stopWatch = new StopWatch(name);
			stopWatches.put(name, stopWatch);
			return stopWatch;
		}
	}
	
	/**
	 * Gets the all stop watches.
	 *
	 * @return all stop watches
	 */
	public static Collection<StopWatch> allStopWatches() {
		// This is the map's live values view, not a copy, so watches created later show up in it.
		return stopWatches.values();
	}

	/**
	 * Reset all stop watches.
	 */
	public static void resetAllStopWatches() {
		synchronized(stopWatches) {
			Collection<StopWatch> allWatches = allStopWatches();
			for(StopWatch stopWatch : allWatches) {
				stopWatch.reset();
			}
		}
	}
}
