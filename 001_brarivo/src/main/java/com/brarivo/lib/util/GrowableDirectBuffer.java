package com.brarivo.lib.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Direct byte buffer in native byte order that grows on demand, keeping its content and position.
 */
public class GrowableDirectBuffer {
	private final double mGrowFactor;
	private ByteBuffer mBuffer;

	/**
	 * @param initialCapacityBytes first capacity, may be 0
	 * @param growFactor the capacity is multiplied by at least this when it grows
	 */
	public GrowableDirectBuffer(int initialCapacityBytes, double growFactor){
		Assertion.assertArg(initialCapacityBytes >= 0, "Negative capacity: %d", initialCapacityBytes);
		mGrowFactor = growFactor;
		mBuffer = ByteBuffer.allocateDirect(initialCapacityBytes).order(ByteOrder.nativeOrder());
	}

	/**
	 * Makes room for at least additionalBytes more bytes after the current position.
	 */
	public void grow(int additionalBytes){
		if (mBuffer.remaining() >= additionalBytes) return;
		long needed = (long)mBuffer.position() + additionalBytes;
		// The new capacity is the larger of what is needed and the old capacity times the factor:
		// 100 bytes, position 90, 20 more needed, factor 1.5 gives max(110, 150) = 150.
		long capacity = Math.max(needed, (long)Math.ceil(mBuffer.capacity() * mGrowFactor));
		// allocateDirect takes an int, so the capacity is capped at Integer.MAX_VALUE.
		var grown = ByteBuffer.allocateDirect((int)Math.min(capacity, Integer.MAX_VALUE)).order(ByteOrder.nativeOrder());
		// Flip then put copies bytes 0 up to the old position, leaving the grown buffer at that
		// same position.
		mBuffer.flip();
		grown.put(mBuffer);
		mBuffer = grown;
	}

	/**
	 * @return the current buffer; a later grow may replace it
	 */
	public ByteBuffer get(){
		return mBuffer;
	}
}
