/*
 * Declares getters for a video's source size and frame rate, its output frame size and byte count,
 * and its duration and position, plus a shared NONE instance whose getters all return zero.
 */
package com.brarivo.app.jbmplay.avio;

public interface VideoProperty {

	/**
	 * NONE keeps no state, so one shared instance can stand in for an absent video, but callers
	 * cannot tell it apart from a video that reports zeros.
	 */
	public static final VideoProperty NONE = new VideoProperty() {

		@Override
		public int getSourceWidth() {
			return 0;
		}

		@Override
		public int getSourceHeight() {
			return 0;
		}

		@Override
		public double getSourceFps() {
			return 0.0;
		}

		@Override
		public long getOutputBytes() {
			return 0L;
		}

		@Override
		public int getOutputWidth() {
			return 0;
		}

		@Override
		public int getOutputHeight() {
			return 0;
		}

		@Override
		public double getDuration() {
			return 0.0;
		}

		@Override
		public double getPosition() {
			return 0.0;
		}

	};

	public int getSourceWidth();
	public int getSourceHeight();
	public double getSourceFps();

	public long getOutputBytes();
	public int getOutputWidth();
	public int getOutputHeight();

	public double getDuration();
	public double getPosition();
}
