// STAND-IN, not the real binding: see PortAudio.java. Only the members the player calls.
package com.portaudio;

/**
 * Stand-in for a blocking output stream: {@link #write(short[], int)} takes the samples, returns
 * after the time they would take to play at the stream's rate, and discards them.
 */
public class BlockingStream {
	private final int mChannels;
	private final int mSampleRate;
	/** Time at which the frames written so far have finished playing, in System.nanoTime(). */
	private long mPlayedUntilNs;
	private boolean mStarted = false;
	private boolean mClosed = false;

	BlockingStream(int channels, int sampleRate) {
		mChannels = channels;
		mSampleRate = sampleRate;
	}

	public synchronized void start() {
		checkOpen();
		mStarted = true;
		mPlayedUntilNs = System.nanoTime();
	}

	public synchronized void stop() {
		checkOpen();
		mStarted = false;
	}

	public synchronized void close() {
		mStarted = false;
		mClosed = true;
	}

	/**
	 * Plays interleaved 16-bit samples: waits as long as they would take to play, then drops them.
	 * @param buffer interleaved samples, at least numFrames * channels of them
	 * @param numFrames frames to play
	 * @return false (no underflow)
	 */
	public boolean write(short[] buffer, int numFrames) {
		long untilNs;
		synchronized (this) {
			checkOpen();
			if (!mStarted) {
				throw new IllegalStateException("Stream not started");
			}
			if (numFrames < 0 || buffer.length < numFrames * mChannels) {
				throw new IllegalArgumentException("Buffer too small");
			}
			// Playing time is counted from the end of what was already written, so the stream keeps
			// the device's pace even if the writer is late once.
			mPlayedUntilNs = Math.max(mPlayedUntilNs, System.nanoTime()) + numFrames * 1_000_000_000L / mSampleRate;
			untilNs = mPlayedUntilNs;
		}
		long waitNs;
		while ((waitNs = untilNs - System.nanoTime()) > 0) {
			try {
				Thread.sleep(waitNs / 1_000_000L, (int) (waitNs % 1_000_000L));
			} catch (InterruptedException e) {
				// A blocking write is not interruptible in PortAudio either; the flag stays set.
				Thread.currentThread().interrupt();
				break;
			}
		}
		// Always false, even after a late write; the real binding returns true when output
		// underflowed.
		return false;
	}

	private void checkOpen() {
		if (mClosed) {
			throw new IllegalStateException("Stream closed");
		}
	}
}
