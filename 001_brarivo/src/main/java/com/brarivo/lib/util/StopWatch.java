package com.brarivo.lib.util;

/**
 * Nanosecond timer: delta gives the time since the previous mark and marks again, stop the total since start.
 */
public class StopWatch {
	private long mStart;
	private long mMark;

	public StopWatch(){
		start();
	}

	public void start(){
		mStart = System.nanoTime();
		mMark = mStart;
	}

	public long delta(){
		long now = System.nanoTime();
		long delta = now - mMark;
		mMark = now;
		return delta;
	}

	public long stop(){
		mMark = System.nanoTime();
		// stop also moves the mark, so a following delta counts from the stop.
		return mMark - mStart;
	}
}
