/*
 * Picks a camera size near a requested one in two stages: first the available width closest to the
 * requested width, then, among the sizes sharing that width, the height closest to the requested
 * height. Both stages use findClosestValue, which walks candidates in ascending order and stops
 * once the distance starts to grow.
 */
package com.fenmevia.camera;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class CameraSizeSelector {

	/**
	 * <p>Chooses the best dimension from available dimensions
	 * provided the required dimension.</p>
	 * 
	 * @param dimensions  list of available dimensions
	 * @param actual      required dimension
	 * @return            preferred size from available dimensions
	 */
	public CameraDimension chooseBestDimension(List<CameraDimension> dimensions, CameraDimension actual) {
		// Groups sizes by width; sizes that share a width land in one list, duplicates included.
		Map<Integer, List<CameraDimension>> smap = new HashMap<Integer, List<CameraDimension>>();
        for(CameraDimension s: dimensions) {
        	List<CameraDimension> slist = smap.get(s.width);
        	if(slist == null) {
        		slist = new ArrayList<CameraDimension>();
        		smap.put(s.width, slist);
        	}
        	slist.add(s);
        }

    	int selectedWidth = findClosestValue(actual.width, smap.keySet());
        // With an empty dimensions list there is no key, so this lookup yields null and
        // heights.size() throws.
        List<CameraDimension> heights = smap.get(selectedWidth);
        List<Integer> list = new ArrayList<Integer>(heights.size());
        for(CameraDimension d: heights) {
        	list.add(d.height);
        }
    	int selectedHeight = findClosestValue(actual.height, list);
    	// Returns a new object built from the chosen values, not an element of the input list.
    	return new CameraDimension(selectedWidth, selectedHeight);
	}

    /**
     * Sorts the candidates and scans upward; because distance to the reference falls and then
     * rises along a sorted set, the first increase ends the search.
     */
    private int findClosestValue(int reference, Collection<Integer> collection) {
		SortedSet<Integer> sortedSet = new TreeSet<Integer>(collection);
		int closestValue = Integer.MIN_VALUE;
		int diff = Integer.MAX_VALUE;

		for (Integer currentValue : sortedSet) {
			int currentStep = Math.abs(reference - currentValue);
			// Strict comparison lets an equal distance replace the earlier value, so ties go to
			// the larger one: reference 5 with {4, 6} gives 6.
			if (currentStep > diff) {
				break;
			}

			diff = currentStep;
			closestValue = currentValue;
		}

		return closestValue;
	}
    
    public static class CameraDimension {
    	public int width = 0;
    	public int height = 0;
    	public CameraDimension(int w, int h) {
    		this.width = w;
    		this.height = h;
    	}
    	@Override
    	public String toString() {
    		return "CameraDimension [width=" + width + ", height=" + height + "]";
    	}
    }

}
