/*
 * Holds integer IDs in insertion order, and once 100 are stored, each add first evicts the oldest
 * one, which the iterator yields first.
 */
package com.weather.Weather.widgets;

import android.util.Log;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class AlertsLinkedHashSet extends LinkedHashSet<Integer> implements Serializable {

	private static final long serialVersionUID = 2L;
	
	@Override
	public boolean add(Integer e) {
		// Drop the oldest entry once the set is full
		if (size() >= 100) {
			Iterator<Integer> iter = this.iterator();
			Integer temp = iter.next();
			
			Log.i("AlertsLinkedHashSet", "reached max size, so deleting element: "+temp);
			
			iter.remove();
		}
				
		super.add(e);
		
		// True is returned even when e was already in the set.
		return true;
	}
}
