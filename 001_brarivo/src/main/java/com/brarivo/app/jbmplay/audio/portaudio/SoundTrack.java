/*
 * Holds one reusable playback slot (buffer, position, volume, pitch and loop flag) and mixes its
 * PCM samples into a shared accumulator of doubles. attach fills the slot for a new sound, and
 * detach resets it to empty defaults; the constructor calls detach, so a new track starts empty.
 * For each block, accumulatePcm adds samples starting at the current frame without moving it.
 * advance then moves the frame cursor by the pitch-scaled count and recomputes position in
 * seconds, so each mix should be followed by an advance. INSTEAD, built with id -1, is the
 * placeholder that isValid reports as invalid.
 */
package com.brarivo.app.jbmplay.audio.portaudio;

import java.nio.ShortBuffer;

/**
 * サウンドの再生トラック。
 */
class SoundTrack {
	/** 無効な SoundTrack としての静的定数。 */
	static final SoundTrack INSTEAD = new SoundTrack(-1);

	/** トラックID。 */
	final long trackId;

	/** 再生リストの通しインデックス。 */
	int indexOnPlaying;
	/** 音声の再生 ID。 */
	long playbackId;
	/** 再生する音声のバッファ。 */
	PaSoundBuffer buffer;
	/** 再生中の位置。 */
	double position;
	/** 音量。 */
	float volume;
	/** ピッチ。 */
	float pitch;
	/** ループ再生の設定。 */
	boolean looping;

	/** 一時停止中か否か。 */
	boolean pausing;

	/** 処理中のフレーム位置。 */
	private int mCurFrame;

	/**
	 * コンストラクタ。
	 * @param trackId トラックID。
	 */
	SoundTrack(long trackId) {
		this.trackId = trackId;
		// Starting from the detached state means a new track has no buffer and reports not
		// playing.
		detach();
	}

	/**
	 * このインスタンスが有効か否か取得。
	 * @return このインスタンスが有効ならtrue。
	 */
	boolean isValid() {
		// -1 is the id given to INSTEAD; any other id counts as valid.
		return (this.trackId != -1L);
	}

	/**
	 * 演奏中か否か取得。
	 * @return 演奏中ならtrue。
	 */
	boolean isPlaying() {
		// A paused track keeps its buffer, so a detached track and a paused track both report
		// false.
		return (this.buffer != null && !this.pausing);
	}

	/**
	 * 残りがあるか否か。
	 * @return 残りの再生の余地があればtrue。
	 */
	boolean isRemained() {
		// A looping track always has more to play. A non-looping track is finished once mCurFrame
		// reaches the frame count, where advance clamps it.
		return this.looping	|| (this.buffer != null && this.mCurFrame < this.buffer.getFrameCount());
	}

	/**
	 * 音声データにアタッチ。
	 * @param indexOnPlaying 通しインデックス。
	 * @param playbackId 再生ID。
	 * @param buffer 音声バッファ。
	 * @param position 再生位置。
	 * @param volume 音量。
	 * @param pitch ピッチ
	 * @param looping ループ。
	 */
	void attach(int indexOnPlaying, long playbackId, PaSoundBuffer buffer, double position,
			float volume, float pitch, boolean looping) {
		this.indexOnPlaying = indexOnPlaying;
		this.playbackId = playbackId;
		this.buffer = buffer;
		this.position = position;
		this.volume = volume;
		this.pitch = pitch;
		this.looping = looping;

		this.pausing = false;
		// Converts the start time in seconds to a frame by proportion: 1.5 s in a 3.0 s buffer of
		// 132300 frames gives frame 66150.
		this.mCurFrame = (int)(position / buffer.getDuration() * buffer.getFrameCount());
	}

	/**
	 * 音声データからデタッチ。
	 */
	void detach() {
		this.indexOnPlaying = -1;
		this.playbackId = -1L;
		this.buffer = null;
		this.position = 0.0;
		this.volume = 0.0f;
		this.pitch = 1.0f;
		this.looping = false;

		this.pausing = false;
		this.mCurFrame = 0;
	}

	/**
	 * 再生位置を移動する。
	 * @param numFrames 移動するフレーム数。
	 */
	void advance(int numFrames) {
		// フレームを移動
		int frameCount = this.buffer.getFrameCount();
		// Pitch scales how far the cursor moves: 512 frames at pitch 1.5 move it 768. The cast
		// drops any fraction on each call.
		this.mCurFrame += (int)(numFrames * this.pitch);
		if (this.looping) {
			// The modulo wraps a cursor that has passed the end: with 1000 frames, a cursor at
			// 1100 becomes 100.
			this.mCurFrame = (this.mCurFrame < frameCount) ? this.mCurFrame : (this.mCurFrame % frameCount);
		} else {
			// Clamping at frameCount makes isRemained turn false and stops further reads past the
			// end.
			this.mCurFrame = Math.min(this.mCurFrame, frameCount);
		}

		// 再生位置を時間に加工
		this.position = (double)this.mCurFrame / frameCount * this.buffer.getDuration();
	}

	/**
	 * 加算。
	 * @param acc 加算するバッファ。
	 * @param numFrames フレーム数。
	 */
	void accumulatePcm(double[] acc, int numFrames) {
		// A paused or silent track adds nothing, and this method never moves the cursor either
		// way.
		if (this.pausing || volume == 0.0)
			return;

		// Unit volume or unit pitch picks a loop that skips the multiply or the per-frame index
		// math. The looping variants wrap their reads back to the buffer start.
		if (this.looping) {
			// ループ再生設定
			if (volume == 1.0F && pitch == 1.0F) {
				accLoopDefault(acc, numFrames);
			} else if (pitch == 1.0F) {
				accLoopVol(acc, numFrames);
			} else {
				accLoopVolPitch(acc, numFrames);
			}
		} else {
			// 通常再生
			if (volume == 1.0F && pitch == 1.0F) {
				accPlayDefault(acc, numFrames);
			} else if (pitch == 1.0F) {
				accPlayVol(acc, numFrames);
			} else {
				accPlayVolPitch(acc, numFrames);
			}
		}
	}

	/** ピッチ1固定、ボリューム1固定で加算。 */
	private void accPlayDefault(double[] acc, int numFrames) {
		ShortBuffer pcm = this.buffer.getPcmBuffer();

		// 加算対象のPCM範囲を算出
		int pcmStart = this.buffer.getPcmIndex(this.mCurFrame);
		// The count returned by getPcmReadableCount bounds the loop, and acc is filled from index
		// 0, so acc must hold this block's interleaved samples.
		int numAcc = this.buffer.getPcmReadableCount(this.mCurFrame, numFrames);

		// 加算
		for (int i = 0; i < numAcc; i++) {
			double d = pcm.get(pcmStart + i);
			acc[i] += d;
		}
	}

	/** ピッチ1固定で加算。 */
	private void accPlayVol(double[] acc, int numFrames) {
		ShortBuffer pcm = this.buffer.getPcmBuffer();

		// 加算対象のPCM範囲を算出
		int pcmStart = this.buffer.getPcmIndex(this.mCurFrame);
		int numAcc = this.buffer.getPcmReadableCount(this.mCurFrame, numFrames);

		// 加算
		for (int i = 0; i < numAcc; i++) {
			// Volume scales each 16-bit sample as a double, so no clipping happens here.
			double d = pcm.get(pcmStart + i) * this.volume;
			acc[i] += d;
		}
	}

	/** ボリューム、ピッチを適用して加算。 */
	private void accPlayVolPitch(double[] acc, int numFrames) {
		ShortBuffer pcm = this.buffer.getPcmBuffer();
		int pcmEndIndex = this.buffer.getPcmEndIndex();
		int channels = this.buffer.getChannels();

		int iAcc = 0;
		for (int i = 0; i < numFrames; i++) {
			// フレーム位置をPCMバッファのインデックスに変換。
			int pcmIndex = this.buffer.getPcmIndex((int)(this.mCurFrame + i * this.pitch));
			// Reaching the PCM end stops the block, and the remaining acc entries keep their
			// earlier sums.
			if (pcmIndex >= pcmEndIndex)
				break;

			// 加算
			for (int j = 0; j < channels; j++) {
				double d = pcm.get(pcmIndex + j) * this.volume;
				acc[iAcc + j] += d;
			}
			// iAcc steps by the channel count per output frame, which keeps acc interleaved.
			iAcc += channels;
		}
	}

	/** ピッチ1固定、ボリューム1固定、ループで加算。 */
	private void accLoopDefault(double[] acc, int numFrames) {
		// バッファ情報を取得
		ShortBuffer pcm = this.buffer.getPcmBuffer();
		// This counts samples, not frames: 256 stereo frames give 512.
		int numAcc = numFrames * this.buffer.getChannels();

		// ループ範囲を取得
		int indexTop = this.buffer.getPcmIndex(0);
		int indexEnd = this.buffer.getPcmEndIndex();

		// PCM加算
		int indexPcm = this.buffer.getPcmIndex(this.mCurFrame);
		for (int i = 0; i < numAcc; i++) {
			double d = pcm.get(indexPcm);
			acc[i] += d;

			++indexPcm;
			if (indexPcm >= indexEnd) {
				// Jumping back to frame 0's index lets a block that crosses the end carry on from
				// the start.
				indexPcm = indexTop;
			}
		}
	}

	/** ピッチ1固定、ループで加算。 */
	private void accLoopVol(double[] acc, int numFrames) {
		// バッファ情報を取得
		ShortBuffer pcm = this.buffer.getPcmBuffer();
		int numAcc = numFrames * this.buffer.getChannels();

		// ループ範囲を取得
		int indexTop = this.buffer.getPcmIndex(0);
		int indexEnd = this.buffer.getPcmEndIndex();

		// PCM加算
		int indexPcm = this.buffer.getPcmIndex(this.mCurFrame);
		for (int i = 0; i < numAcc; i++) {
			double d = pcm.get(indexPcm) * this.volume;
			acc[i] += d;

			++indexPcm;
			if (indexPcm >= indexEnd) {
				indexPcm = indexTop;
			}
		}
	}

	/** ループで加算。 */
	private void accLoopVolPitch(double[] acc, int numFrames) {
		ShortBuffer pcm = this.buffer.getPcmBuffer();
		int channels = this.buffer.getChannels();
		int sumFrame = this.buffer.getFrameCount();

		int iAcc = 0;
		for (int i = 0; i < numFrames; i++) {
			// Here only i*pitch is truncated, while the non-looping pitch path truncates the whole
			// sum.
			int posFrame = this.mCurFrame + (int)(i * this.pitch);
			if (posFrame >= sumFrame) {
				// The modulo handles positions that run past the end, e.g. position 1050 in 1000
				// frames reads frame 50.
				posFrame = posFrame % sumFrame;
			}

			// フレーム位置をPCMバッファのインデックスに変換。
			int iPcm = this.buffer.getPcmIndex(posFrame);

			// 加算
			for (int j = 0; j < channels; j++) {
				double d = pcm.get(iPcm + j) * volume;
				acc[iAcc + j] += d;
			}
			iAcc += channels;
		}
	}
}
