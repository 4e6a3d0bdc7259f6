package com.brarivo.app.jbmplay.avio;

import com.brarivo.lib.util.Assertion;
import com.brarivo.lib.util.ByteArrayChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.function.BiConsumer;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;

/**
 * Class that reads video file with libavcodec/libavformat.
 *
 * @param <VF> the type of VideoFrame
 */
public class VideoReader<VF extends VideoFrame>
		implements AutoCloseable, VideoProperty {

	/**
	 * One shared instance builds and frees every format context, so all readers depend on its
	 * state.
	 */
	private static final CustomIOContext CUSTOM_IO = new CustomIOContext();

	private static final int STATUS_READ_FRAME = 0;
	private static final int STATUS_SEND_PACKET = 1;
	private static final int STATUS_RECEIVE_FRAME = 2;
	private static final int STATUS_DRAIN_FRAME = 3;
	private static final int STATUS_COMPLETED = 4;
	private static final int STATUS_ERROR = 5;

	/** Maximum allowed output width and height in pixels. */
	public static final int MAX_OUTPUT_LENGTH = 7680;

	/** Returns value of advance() if error occurred. */
	public static final int ERROR = -1;

	/**
	 * Set only by the path constructor, so that close() closes the channel it opened itself;
	 * channels passed in by the caller are left open.
	 */
	private SeekableByteChannel mOpenedChannel;

	private int mSourceWidth;
	private int mSourceHeight;
	private double mDurationSec;
	private double mCurrentPtsSec = 0.0;
	private double mFps;
	private int mOutputWidth;
	private int mOutputHeight;
	private long mOutputBytes;

	/**
	 * Guarded by its own monitor because getFrameInfo() is not synchronized on the reader and may
	 * run while renderFrame() writes.
	 */
	private VideoFrameInfo mCurrentFrameInfo = new VideoFrameInfo();

	/** Decode status */
	private int mStatus = STATUS_READ_FRAME;
	/** Set true if there are frames to render. */
	private boolean mIsRenderable = false;
	private String mErrorMessage = "";

	private AVFormatContext mFmtCtx = null;
	private AVCodecContext mCodecCtx = null;
	private SwsContext mSwsCtx = null;
	private AVFrame mSourceFrame = null;
	private AVFrame mOutputFrame = null;
	private AVPacket mPacket = null;

	private BytePointer mOutputBufferPtr = null;
	private VF mOutputVideoFrame = null;

	private AVStream mVideoStream;
	private int mVideoStreamIndex;

	/**
	 * Constructs with specified file path.
	 *
	 * @param path the file path
	 * @param outputFrame the output video frame
	 * @throws IOException if I/O error occurred.
	 */
	public VideoReader(Path path, VF outputFrame) throws IOException {
		Assertion.assertArgNotNull(path, "path");
		// Kept outside the try block so the catch can close a channel opened before setup()
		// failed.
		SeekableByteChannel channel = (SeekableByteChannel) null;
		try {
			channel = Files.newByteChannel(path, StandardOpenOption.READ);
			setup(channel, outputFrame);
			// Assigned only after setup() succeeds; on failure the catch closes the channel
			// instead.
			mOpenedChannel = channel;

		} catch (IOException | RuntimeException e) {
			if (Objects.nonNull(channel)) {
				try {
					channel.close();
				} catch (IOException ignore) {
					/* do nothing */
				}
			}
			throw e;
		}
	}

	/**
	 * Constructs with specified byte array of file content.
	 *
	 * @param source the byte array of file content
	 * @param outputFrame the output video frame
	 * @throws IOException if I/O error occurred.
	 */
	public VideoReader(byte[] source, VF outputFrame) throws IOException {
		Assertion.assertArgNotNull(source, "source");
		setup(new ByteArrayChannel(source), outputFrame);
	}

	/**
	 * Constructs with specified <code>SeekableByteChannel</code>.
	 *
	 * @param outputFrame the output video frame
	 * @param channel the <code>SeekableByteChannel</code>
	 * @throws IOException if I/O error occurred.
	 */
	public VideoReader(SeekableByteChannel channel, VF outputFrame)
			throws IOException {
		setup(channel, outputFrame);
	}

	/** */
	private void setup(SeekableByteChannel channel, VF outputFrame)
			throws IOException {

		Assertion.assertArgNotNull(channel, "channel");
		Assertion.assertArgNotNull(outputFrame, "outputFrame");
		Assertion.assertArg(channel.isOpen(), "Argument 'channel' is not open");

		// Only IOException frees partial native state here; any other exception thrown after
		// allocation leaves it to close().
		try {
			// Source part
			mFmtCtx = CUSTOM_IO.createFormatContext(channel);

			int ret = avformat.avformat_find_stream_info(mFmtCtx,
					(AVDictionary) null);
			AvioUtil.avAssertFnOk(ret, "avformat_find_stream_info");

			int vs = avformat.av_find_best_stream(mFmtCtx, avutil.AVMEDIA_TYPE_VIDEO,
					-1, -1, (AVCodec) null, 0);
			AvioUtil.avAssertExpr(vs >= 0, "No video stream found");

			mVideoStreamIndex = vs;
			mVideoStream = mFmtCtx.streams(mVideoStreamIndex);

			// Duration
			long duration1 = mVideoStream.duration();
			long duration2 = mFmtCtx.duration();
			// Stream duration is in stream time_base units, container duration in AV_TIME_BASE
			// (microseconds); 0.0 means unknown and also caps seek() at zero.
			if (duration1 > 0L) {
				mDurationSec = timestampToSecond(duration1);
			} else if (duration2 > 0L) {
				mDurationSec = (double) duration2 / (double) avutil.AV_TIME_BASE;
			} else {
				mDurationSec = 0.0;
			}

			// Source dimension
			int w = mVideoStream.codecpar().width();
			int h = mVideoStream.codecpar().height();
			AvioUtil.avAssertExpr(w > 0 && h > 0,
					"Invalid source dimension: width=%d, height=%d", w, h);
			mSourceWidth = w;
			mSourceHeight = h;

			// Dimension of VideoFrame
			mOutputVideoFrame = outputFrame;
			// The frame decides the output size, e.g. it may return {1280, 720} for a 1920x1080
			// source; both values must be within 1..MAX_OUTPUT_LENGTH.
			int[] outputSize = mOutputVideoFrame.getFrameSize(mSourceWidth, mSourceHeight);
			AvioUtil.avAssertExpr(Objects.nonNull(outputSize),
					"VideoFrame#getFrameSize() returned null");
			AvioUtil.avAssertExpr(outputSize.length >= 2,
					"VideoFrame#getFrameSize() returned invalid size");
			mOutputWidth = outputSize[0];
			mOutputHeight = outputSize[1];
			AvioUtil.avAssertExpr(mOutputWidth > 0 && mOutputWidth <= MAX_OUTPUT_LENGTH,
					"Invalid output width");
			AvioUtil.avAssertExpr(mOutputHeight > 0 && mOutputHeight <= MAX_OUTPUT_LENGTH,
					"Invalid output height");

			// Frame rate
			mFps = rationalToDouble(mVideoStream.avg_frame_rate());
			// Falls back to r_frame_rate when the average rate is missing or zero; the result may
			// still be 0.0.
			mFps = (mFps > 0.0) ? mFps
					: rationalToDouble(mVideoStream.r_frame_rate());

			// Codec context
			AVCodec decoder = avcodec.avcodec_find_decoder(mVideoStream.codecpar().codec_id());
			AvioUtil.avAssertAlloc(decoder, "avcodec_find_decoder");

			mCodecCtx = avcodec.avcodec_alloc_context3(decoder);
			AvioUtil.avAssertAlloc(mCodecCtx, "avcodec_alloc_context3");

			ret = avcodec.avcodec_parameters_to_context(mCodecCtx, mVideoStream.codecpar());
			AvioUtil.avAssertFnOk(ret, "avcodec_parameters_to_context");

			ret = avcodec.avcodec_open2(mCodecCtx, decoder, (AVDictionary) null);
			AvioUtil.avAssertFnOk(ret, "avcodec_open2");

			// Scale context
			int outPixFmt = mOutputVideoFrame.getFramePixelFormat();
			// Scales from the decoder's reported size and format rather than codecpar, since those
			// are what decoded frames carry.
			mSwsCtx = swscale.sws_getContext(
					mCodecCtx.width(), mCodecCtx.height(), mCodecCtx.pix_fmt(),
					mOutputWidth, mOutputHeight, outPixFmt,
					swscale.SWS_BILINEAR, null, null, (double[]) null);
			AvioUtil.avAssertAlloc(mSwsCtx, "sws_getContext");

			// AVFrame and AVPacket
			mSourceFrame = avutil.av_frame_alloc();
			AvioUtil.avAssertAlloc(mSourceFrame, "av_frame_alloc");

			mOutputFrame = avutil.av_frame_alloc();
			AvioUtil.avAssertAlloc(mOutputFrame, "av_frame_alloc");

			mPacket = avcodec.av_packet_alloc();
			AvioUtil.avAssertAlloc(mPacket, "av_packet_alloc");

			// Allocate native memory as output buffer
			int outputBytes = avutil.av_image_get_buffer_size(outPixFmt,
					mOutputWidth, mOutputHeight, 1);
			AvioUtil.avAssertExpr(outputBytes > 0,
					"av_image_get_buffer_size returned invalid value: size=%d",
					outputBytes);

			mOutputBufferPtr = mOutputVideoFrame.allocFrameBuffer(mOutputWidth, mOutputHeight, outputBytes);
			AvioUtil.avAssertAlloc(mOutputBufferPtr, "new BytePointer");

			// Fill avFrame's pointers to BytePointer
			ret = avutil.av_image_fill_arrays(
					mOutputFrame.data(),
					mOutputFrame.linesize(),
					mOutputBufferPtr,
					outPixFmt,
					mOutputWidth,
					mOutputHeight,
					1);
			AvioUtil.avAssertFnOk(ret, "av_image_fill_arrays");

			// Setup frame properties
			mOutputFrame.width(mOutputWidth);
			mOutputFrame.height(mOutputHeight);
			mOutputFrame.format(outPixFmt);

			mOutputBytes = outputBytes;

			// Filling with zeros
			ByteBuffer outputBuffer = mOutputBufferPtr.asByteBuffer();
			// Zero the whole buffer so a frame read before the first decode shows black rather
			// than leftover memory.
			outputBuffer.clear();
			while (outputBuffer.remaining() > 0) {
				outputBuffer.put((byte) 0x00);
			}
			outputBuffer.flip();

		} catch (IOException e) {
			freeAllResources();
			throw e;
		}
	}

	/**
	 * Releases all native resources associated with this object.
	 */
	@Override
	public synchronized void close() {
		freeAllResources();
	}

	/**
	 * Returns video width in pixel gets from source video file.
	 */
	@Override
	public int getSourceWidth() {
		assertIsOpen();
		return mSourceWidth;
	}

	/**
	 * Returns video height in pixel gets from source video file.
	 */
	@Override
	public int getSourceHeight() {
		assertIsOpen();
		return mSourceHeight;
	}

	@Override
	public double getSourceFps() {
		assertIsOpen();
		return mFps;
	}

	@Override
	public long getOutputBytes() {
		assertIsOpen();
		return mOutputBytes;
	}

	/**
	 * Returns output video width in pixel.
	 */
	@Override
	public int getOutputWidth() {
		assertIsOpen();
		return mOutputWidth;
	}

	/**
	 * Returns output video height in pixel.
	 */
	@Override
	public int getOutputHeight() {
		assertIsOpen();
		return mOutputHeight;
	}

	/**
	 * Returns video duration in seconds.
	 */
	@Override
	public double getDuration() {
		assertIsOpen();
		return mDurationSec;
	}

	/**
	 * Returns media presentation timestamp in seconds.
	 */
	@Override
	public double getPosition() {
		assertIsOpen();
		return mCurrentPtsSec;
	}

	/**
	 * Returns information of current video frame.
	 *
	 * @return an instance of VideoFrameInfo
	 */
	public VideoFrameInfo getFrameInfo() {
		assertIsOpen();

		// Returns a copy so the caller never sees a half-updated record.
		synchronized (mCurrentFrameInfo) {
			return mCurrentFrameInfo.clone();
		}
	}

	/**
	 * Returns the error message if error occurred.
	 *
	 * @return the error message if error occurred or empty string.
	 */
	public String getErrorMessage() {
		assertIsOpen();
		return mErrorMessage;
	}

	/**
	 * Returns true if no more frames.
	 * @return true if no more frames.
	 */
	public boolean isEof() {
		assertIsOpen();
		return (mStatus == STATUS_COMPLETED) || (mStatus == STATUS_ERROR);
	}

	/**
	 * Returns true if error occurred.
	 * @return true if error occurred.
	 */
	public boolean isErrorOccurred() {
		assertIsOpen();
		return mStatus == STATUS_ERROR;
	}

	/**
	 * Provides access to current video frame.
	 *
	 * @param <D> type of data object
	 * @param dst data object used and updated by accessor
	 * @param accessor function that updates data object
	 * @return returns true if frame accessed, otherwise returns false if no
	 *         more frames.
	 */
	public <D> boolean accessFrame(D dst, BiConsumer<VF, D> accessor) {
		assertIsOpen();
		Assertion.assertArgNotNull(accessor, "accessor");

		// Read once into a local so close() nulling the field mid-call cannot swap the lock
		// object; the lock also keeps sws_scale and freeing from overlapping the accessor.
		BytePointer ptr = mOutputBufferPtr;
		if (Objects.nonNull(ptr)) {
			synchronized (ptr) {
				if (ptr.isNull()) {
					return false;
				}
				accessor.accept(mOutputVideoFrame, dst);
			}
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Seeks specified timestamp. This method never returns past frame.
	 * @param requirePtsSec the presentation timestamp to seek in seconds.
	 * @return the number of advanced frames, or
	 * -1 if error occurred.
	 */
	public synchronized int seek(double requirePtsSec) {
		assertIsOpen();
		if (isErrorOccurred()) {
			return ERROR;
		}

		// Calculate PTS
		double posNormalized = Math.min(mDurationSec, Math.max(0.0, requirePtsSec));
		long timestamp = secondToTimestamp(posNormalized);

		// Seek frame
		int ret = avformat.av_seek_frame(mFmtCtx, mVideoStream.index(),
				timestamp, avformat.AVSEEK_FLAG_BACKWARD);
		if (ret < 0) {
			transitionError(ret);
			return ERROR;
		}

		// Clear internal buffer
		avcodec.avcodec_flush_buffers(mCodecCtx);
		mStatus = STATUS_READ_FRAME;
		// Reset to -1 so the early "already reached" check in advanceMain cannot skip decoding
		// after the seek.
		mCurrentPtsSec = -1.0;   // initialize PTS

		return advanceMain(posNormalized);
	}

	/**
	 * Advances to next frame.
	 *
	 * @return the number of advanced frames, or
	 * -1(<code>VideoReader.ERROR</code>) is returned if error
	 * occurred
	 */
	public synchronized int advance() {
		return advanceMain(-1.0);
	}

	/**
	 * Advances to next frame. This method decodes frame
	 * until PTS has reached to <tt>requirePtsSec</tt>.
	 *
	 * @param requirePtsSec the presentation timestamp to reach in seconds
	 * @return the number of advanced frames, or
	 * -1(<code>VideoReader.ERROR</code>) if error occurred
	 */
	public synchronized int advance(double requirePtsSec) {
		return advanceMain(requirePtsSec);
	}

	/**
	 * Advances to next frame.
	 * A negative requirePtsSec stops at the first decoded frame.
	 *
	 * @param requirePtsSec the presentation timestamp to reach in seconds
	 * @return the number of advanced frames, or
	 * returns -1 if error occurred
	 */
	private int advanceMain(double requirePtsSec) {
		assertIsOpen();
		if (isErrorOccurred()) {
			return ERROR;
		}
		// A target already reached returns 0 without decoding, so frames never move backward.
		if (requirePtsSec >= 0.0 && requirePtsSec <= mCurrentPtsSec) {
			return 0;
		}

		final boolean ADVANCE_CONTINUE = true;
		final boolean ADVANCE_BREAK = false;

		boolean continueAdvance = true;
		int numAdvanced = 0;
		while (continueAdvance) {
			switch (mStatus) {
			case STATUS_READ_FRAME:
			{
				// Read frames in video file until current stream has frame to decode.
				int ret = avformat.av_read_frame(mFmtCtx, mPacket);
				if (ret == avutil.AVERROR_EOF) {
					// No more packets to read
					avcodec.avcodec_send_packet(mCodecCtx, (AVPacket) null);
					mStatus = STATUS_DRAIN_FRAME;

				} else if (ret < 0) {
					transitionError(ret);

				} else if (mPacket.stream_index() != mVideoStreamIndex) {
					// The packet was not about video stream
					avcodec.av_packet_unref(mPacket);

				} else {
					mStatus = STATUS_SEND_PACKET;
				}

				continue;
			}

			case STATUS_SEND_PACKET:
			{
				// Transfer encoded packet to decoder
				int ret = avcodec.avcodec_send_packet(mCodecCtx, mPacket);
				// The packet is unreffed whatever the result, so a rejected packet is dropped, not
				// resent.
				avcodec.av_packet_unref(mPacket);

				if (ret < 0) {
					// packet may be broken, return to read frame
					mStatus = STATUS_READ_FRAME;

				} else {
					// Shift to receive frame
					mStatus = STATUS_RECEIVE_FRAME;
				}

				continue;
			}

			case STATUS_RECEIVE_FRAME:
			case STATUS_DRAIN_FRAME:
			{
				// Receive frame from decoder and break loop if there are
				// frames to render
				int ret = avcodec.avcodec_receive_frame(mCodecCtx, mSourceFrame);
				// EAGAIN while receiving means the decoder needs another packet; during drain both
				// EAGAIN and EOF end the stream.
				if ((ret == avutil.AVERROR_EOF) || (ret == org.bytedeco.ffmpeg.presets.avutil.AVERROR_EAGAIN())) {
					if (mStatus == STATUS_RECEIVE_FRAME) {
						// Return to read frame
						mStatus = STATUS_READ_FRAME;
						continue;

					} else {
						// Transit to completed status
						renderFrame(-1, requirePtsSec);
						mStatus = STATUS_COMPLETED;
						continueAdvance = ADVANCE_BREAK;
					}

				} else if (ret < 0) {
					// Decoding failed, transit to error status
					transitionError(ret);
					continue;

				} else {
					numAdvanced++;
					// The position advances with every decoded frame, including those skipped
					// while searching for a target.
					mCurrentPtsSec = ptsToSecond(mSourceFrame);
					mIsRenderable = true;

					// A negative target stops at the first frame; otherwise frames are decoded,
					// not scaled, until PTS reaches the target.
					if ((requirePtsSec < 0.0) || (mCurrentPtsSec >= requirePtsSec)) {
						renderFrame(numAdvanced, requirePtsSec);
						continueAdvance = ADVANCE_BREAK;
					}
				}

				continue;
			}

			// Status is completed or unknown
			case STATUS_COMPLETED:
			default:
			{
				continueAdvance = ADVANCE_BREAK;
				continue;
			}

			// Status is error
			case STATUS_ERROR:
			{
				numAdvanced = VideoReader.ERROR;
				continueAdvance = ADVANCE_BREAK;
				continue;
			}

			} // end switch
		} // end while

		return numAdvanced;
	}

	/**
	 * Renders current frame.
	 *
	 * @param numAdvanced the number of advanced frames, or -1 when drained
	 * @param requireTimestamp the required presentation timestamp in seconds
	 */
	private void renderFrame(int numAdvanced, double requireTimestamp) {
		// Nothing is scaled unless a frame was decoded since the last render, so the drained case
		// does not render the same frame twice.
		if (!mIsRenderable) {
			return;
		}

		// Scale source frame to render buffer
		synchronized (mOutputBufferPtr) {
			swscale.sws_scale(mSwsCtx,
					mSourceFrame.data(),
					mSourceFrame.linesize(),
					0,   // slice Y
					mCodecCtx.height(),
					mOutputFrame.data(),
					mOutputFrame.linesize());
		}

		// Making frame info
		VideoFrameInfo.TimestampQuality ptsQuality = VideoFrameInfo.TimestampQuality.BEST;
		AVRational tb = mVideoStream.time_base();
		long pts = mSourceFrame.best_effort_timestamp();
		// Falls back from best-effort timestamp to raw PTS, then to 0 with quality NONE, recording
		// which source was used.
		if (pts == avutil.AV_NOPTS_VALUE) {
			ptsQuality = VideoFrameInfo.TimestampQuality.PTS;
			pts = mSourceFrame.pts();
		}
		if (pts == avutil.AV_NOPTS_VALUE) {
			ptsQuality = VideoFrameInfo.TimestampQuality.NONE;
			pts = 0L;
		}
		double ptsSec = (double) pts * avutil.av_q2d(tb);

		synchronized (mCurrentFrameInfo) {
			mCurrentFrameInfo.numAdvanced = numAdvanced;
			mCurrentFrameInfo.width = mSourceFrame.width();
			mCurrentFrameInfo.height = mSourceFrame.height();
			mCurrentFrameInfo.pictureType = VideoFrameInfo.PictureType.fromNative(mSourceFrame.pict_type());
			mCurrentFrameInfo.timestampQuality = ptsQuality;
			mCurrentFrameInfo.timestamp = ptsSec;
			mCurrentFrameInfo.requireTimestamp = requireTimestamp;
		}

		mIsRenderable = false;
	}

	/** */
	private long secondToTimestamp(double timeSec) {
		AVRational tb = mVideoStream.time_base();
		// Converts seconds to stream ticks, e.g. 2.5 s with time_base 1/90000 gives 225000; the
		// cast truncates toward zero.
		return (long) (timeSec / avutil.av_q2d(tb));
	}

	/** */
	private double timestampToSecond(long timestamp) {
		AVRational tb = mVideoStream.time_base();
		return (double) timestamp * avutil.av_q2d(tb);
	}

	/** */
	private double ptsToSecond(AVFrame frame) {
		long pts = frame.best_effort_timestamp();
		pts = (pts == avutil.AV_NOPTS_VALUE) ? frame.pts() : pts;
		pts = (pts == avutil.AV_NOPTS_VALUE) ? 0L : pts;
		return timestampToSecond(pts);
	}

	/**
	 * Set status to error with error information from function return value.
	 * @param ret error code of function return value
	 */
	private void transitionError(int ret) {
		mErrorMessage = AvioUtil.avGetErrorMessage(ret);
		mStatus = STATUS_ERROR;
	}

	/** */
	private void freeAllResources() {
		// Free packet
		mPacket = AvioUtil.avFreeIf(mPacket, avcodec::av_packet_free);

		// Free frame
		mSourceFrame = AvioUtil.avFreeIf(mSourceFrame, avutil::av_frame_free);
		mOutputFrame = AvioUtil.avFreeIf(mOutputFrame, avutil::av_frame_free);

		// sws context
		mSwsCtx = AvioUtil.avFreeIf(mSwsCtx, swscale::sws_freeContext);

		// Free codec context
		mCodecCtx = AvioUtil.avFreeIf(mCodecCtx, o -> avcodec.avcodec_free_context(o));

		// Free format context
		mFmtCtx = CUSTOM_IO.freeFormatContext(mFmtCtx);

		// Free frame buffer
		BytePointer ptr = mOutputBufferPtr;
		if (Objects.nonNull(ptr)) {
			// Same lock as accessFrame and renderFrame, so the buffer is not freed while in use.
			synchronized (ptr) {
				// Free VideoFrame instance's internal buffer
				mOutputVideoFrame.freeFrameBuffer();
				mOutputVideoFrame = null;
				mOutputBufferPtr = null;
			}
		}

		// Close opened file
		if (Objects.nonNull(mOpenedChannel)) {
			try {
				mOpenedChannel.close();
			} catch (IOException ignore) {
				/* do nothing */
			} finally {
				mOpenedChannel = null;
			}
		}
	}

	/** */
	private void assertIsOpen() {
		// A null format context is the sole "closed" marker, set by freeAllResources().
		Assertion.assertField(Objects.nonNull(mFmtCtx), "Already closed");
	}

	/** */
	private static double rationalToDouble(AVRational r) {
		if (r == null) {
			return 0.0;
		}
		// A zero numerator or denominator counts as unknown and gives 0.0 instead of dividing by
		// zero.
		if (r.num() == 0 || r.den() == 0) {
			return 0.0;
		}
		return (double) r.num() / (double) r.den();
	}
}
