/*
 * Result callback, overloaded for a new cookie string or Boolean.
 */
package com.ixrotra.airbath1;

public interface ResultsListener {
	public void onResultsSucceeded(String NewCookie);
	public void onResultsSucceeded(Boolean NewBoolean);
	
}
