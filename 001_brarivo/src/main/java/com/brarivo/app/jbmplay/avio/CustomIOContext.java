package com.brarivo.app.jbmplay.avio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.Read_packet_Pointer_BytePointer_int;
import org.bytedeco.ffmpeg.avformat.Seek_Pointer_long_int;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;

/**
 * カスタムのIOコンテキスト。
 */
public class CustomIOContext {
	/** 読み込みバッファのサイズ。 */
	private static final int READ_BUFFER_SIZE = 1024 * 16;

	/** AVIOContext の独自拡張データ。 */
	private static class Data {
		/** 生成した AVIOContext。 */
		AVIOContext ioCtx;
		/** 読み込み先チャネル。 */
		SeekableByteChannel channel;
		/** 読み込みバッファ。 */
		ByteBuffer readBuffer;

		/**
		 * コンストラクタ。
		 * @param ioCtx 生成した AVIOContext。
		 * @param channel 読み込み先チャネル。
		 */
		Data(AVIOContext ioCtx, SeekableByteChannel channel) {
			// ioCtx stays null until avio_alloc_context succeeds, then createFormatContext sets
			// it.
			this.ioCtx = ioCtx;
			this.channel = channel;
			this.readBuffer = ByteBuffer.wrap(new byte[READ_BUFFER_SIZE]);
		}
	}

	/** AVFormatContext に対する Data のマップ。 */
	private Map<Pointer, Data> mDataMap = Collections.synchronizedMap(new HashMap<>());

	/** 読み込みコールバック。 */
	private ReadCallback mCbRead;
	/** シークコールバック。 */
	private SeekCallback mCbSeek;

	/**
	 * 読み込みコールバック。
	 */
	private class ReadCallback extends Read_packet_Pointer_BytePointer_int {
		@Override
		public int call(Pointer opaque, BytePointer buf, int bufSize) {
			// Exceptions must not escape a native callback, so I/O failures are returned as
			// AVERROR codes.
			try {
				// アクティブコンテキスト検索
				Data data = mDataMap.get(opaque);

				// 読み込み
				data.readBuffer.position(0);
				// At most bufSize bytes are read, capped at READ_BUFFER_SIZE.
				data.readBuffer.limit(Math.min(bufSize, data.readBuffer.capacity()));
				int actualReadSize = data.channel.read(data.readBuffer);
				// A negative count from a channel means end of stream, which maps to AVERROR_EOF.
				if (actualReadSize < 0) {
					// EOF
					return avutil.AVERROR_EOF;
				} else if (actualReadSize == 0) {
					// no data
					return avutil.AVERROR_EAGAIN();
				} else {
					// 読み込み成功
					buf.put(data.readBuffer.array(), 0, actualReadSize);
					return actualReadSize;
				}
			} catch (IOException e) {
				return avutil.AVERROR_EIO();
			}
		}
	}

	/**
	 * シークコールバック。
	 */
	private class SeekCallback extends Seek_Pointer_long_int {
		@Override
		public long call(Pointer opaque, long offset, int whence) {
			try {
				// アクティブコンテキスト検索
				Data ctx = mDataMap.get(opaque);

				// ファイルサイズ取得のとき
				if ((whence & avformat.AVSEEK_SIZE) != 0) {
					// AVSEEK_SIZE asks for the total size and must not move the position.
					return ctx.channel.size();
				}

				long posNew = 0;
				switch(whence) {
				// The values 0, 1 and 2 are the standard SEEK_SET, SEEK_CUR and SEEK_END whence
				// values.
				case 0:
					// 開始オフセット指定
					posNew = offset;
					if (posNew < 0) { // SEEKしないとき
						return avutil.AVERROR_EINVAL();
					}
					ctx.channel.position(posNew);
					return ctx.channel.position();
				case 1:
					// 現在のオフセットから
					posNew = ctx.channel.position() + offset;
					break;
				case 2:
					// 終端のオフセットから
					posNew = ctx.channel.size() + offset;
					break;
				default:
					// サポートしないフラグ
					return avutil.AVERROR_EINVAL();
				}
				// Relative seeks that would land before the start are rejected instead of clamped.
				if (posNew < 0) {
					return avutil.AVERROR_EINVAL();
				}
				ctx.channel.position(posNew);
				return ctx.channel.position();
			} catch (IOException e) {
				return avutil.AVERROR_EIO();
			}
		}
	}

	/**
	 * コンストラクタ。
	 */
	public CustomIOContext() {
		mCbRead = new ReadCallback();
		// Retaining the references keeps the callbacks from being garbage collected while native
		// code can still call them.
		mCbRead.retainReference();
		mCbSeek = new SeekCallback();
		mCbSeek.retainReference();
	}

	/**
	 * AVFormatContextを生成。
	 * @param channel 読み込み元データ。
	 * @return AVFormatContext。
	 * @throws IOException 生成に失敗したとき。
	 */
	public synchronized AVFormatContext createFormatContext(SeekableByteChannel channel) throws IOException {
		AVFormatContext fmtCtx = null;
		AVIOContext ioCtx = null;
		try {
			// AVFormatContext 生成
			fmtCtx = avformat.avformat_alloc_context();
			AvioUtil.avAssertAlloc(fmtCtx, "avformat_alloc_context");
			// 自前の AVFormatContext 拡張データ生成
			Data data = new Data(null, channel);
			// Registered before opening, because avformat_open_input already calls the callbacks
			// and looks up this entry.
			mDataMap.put(fmtCtx, data);

			// AVIOContext 生成 (末尾にパディングを確保)
			BytePointer readBuffer = new BytePointer(avutil.av_malloc(READ_BUFFER_SIZE + 64));
			readBuffer.fill(0);
			readBuffer.position(0);
			ioCtx = avformat.avio_alloc_context(
					readBuffer, // Memory block for input/output operations via AVIO
					READ_BUFFER_SIZE, // The buffer size is very important for performance.
					// For protocols with fixed blocksize it should be set to this blocksize.
					// For others a typical size is a cache page,
					// e.g. 4kb.
					0, // 書き込み不可
					fmtCtx, // An opaque pointer to user-specific data.
					mCbRead, // A function for refilling the buffer
					null, // A function for writing the buffer contents.
					mCbSeek // A function for seeking to specified byte position.
					);
			ioCtx.seekable(1);
			AvioUtil.avAssertAlloc(ioCtx, "avio_alloc_context");

			// 自前の AVFormatContext 拡張データ設定
			data.ioCtx = ioCtx;

			// 設定
			fmtCtx.pb(ioCtx);
			// The custom IO flag stops FFmpeg from closing pb itself, so freeAVIOContext has to
			// release it. 0x0080 is AVFMT_FLAG_CUSTOM_IO of FFmpeg's avformat.h, which bytedeco does not map.
			fmtCtx.flags(fmtCtx.flags() | 0x0080);

			// ファイルオープン
			// 入出力 AVFormatContext の作成、init も兼ねる
			int ret = avformat.avformat_open_input(fmtCtx, "", null, null); // ここでCallback関数が呼ばれる。
			AvioUtil.avAssertFnOk(ret, "avformat_open_input");

			return fmtCtx;
		} catch (IOException e) {
			if (Objects.nonNull(fmtCtx)) {
				// The map entry added above is not removed on this path.
				avformat.avformat_free_context(fmtCtx);
			}
			freeAVIOContext(ioCtx);
			throw e;
		}
	}

	/**
	 * AVFormatContext を解放。
	 * @param fmtCtx 解放対象。
	 * @return null。
	 */
	public synchronized AVFormatContext freeFormatContext(AVFormatContext fmtCtx) {
		Data data = mDataMap.get(fmtCtx);
		if (Objects.nonNull(data)) {
			// The entry is removed before the native close so that no callback can reach it
			// afterwards.
			mDataMap.remove(fmtCtx);
			avformat.avformat_close_input(fmtCtx);

			freeAVIOContext(data.ioCtx);
		}
		return null;
	}

	private static void freeAVIOContext(AVIOContext ioCtx) {
		if (Objects.nonNull(ioCtx)) {
			BytePointer readBuffer = ioCtx.buffer();
			if (Objects.nonNull(readBuffer) && !readBuffer.isNull()) {
				avutil.av_free(readBuffer);
			}
			// This inner null check always passes, because the outer check already ensures ioCtx
			// is not null.
			if (Objects.nonNull(ioCtx)) {
				avformat.avio_context_free(ioCtx);
			}
		}
	}
}
