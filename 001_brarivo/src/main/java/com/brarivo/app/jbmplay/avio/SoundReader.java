/*
 * Decodes the audio stream of an input FFmpeg can open into one buffer of interleaved signed
 * 16-bit PCM, at the rate and channel count fixed at construction. Path and byte-array inputs are
 * wrapped as seekable channels and passed to the channel overload, which reads through a
 * CustomIOContext shared by all instances. Data flows from demuxing to decoding to swresample, and
 * each converted block is appended to a GrowableDirectBuffer whose first size comes from the
 * stream duration. The finally block releases every native object whether decoding succeeds or
 * throws. The result is flipped, ready to read from position 0.
 */
package com.brarivo.app.jbmplay.avio;

import com.brarivo.lib.util.Assertion;
import com.brarivo.lib.util.ByteArrayChannel;
import com.brarivo.lib.util.GrowableDirectBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swresample;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;

/**
 * 音声読み取り。
 */
public class SoundReader {
    // 全インスタンス共通のIOコンテキスト
    private static final CustomIOContext CUSTOM_IO = new CustomIOContext();

	/** 変換先PCMの サンプリング・レート。 */
	private int mOutSampleRate;
	/** 変換先PCMの チャンネル数。*/
	private int mOutChannels;

	/**
	 * コンストラクタ。
	 * @param outSampleRate PCMの サンプリングレート。
	 * @param outChannels PCMの チャンネル数。1: Mono, 2: Stereo。
	 */
	public SoundReader(int outSampleRate, int outChannels) {
		// Rates below 4000 Hz and any channel count other than mono or stereo are rejected before
		// any field is set.
		Assertion.assertArg(outSampleRate >= 4000, "outSampleRate is too small");
		Assertion.assertArg(outChannels == 1 || outChannels == 2, "outChannels is invalid"); // Mono, or Stereo
		mOutSampleRate = outSampleRate;
		mOutChannels = outChannels;
	}

	/**
	 * 読み込み。
	 * @param source 読み込み元のファイルパス。
	 * @return 読み込んだPCMデータ。
	 * @throws IOException 読み込みに失敗したとき。
	 */
	public ByteBuffer read(Path source) throws IOException {
		// try-with-resources closes the channel after decoding returns; the returned PCM has
		// already been copied into a separate buffer.
		try (SeekableByteChannel ch = Files.newByteChannel(source)) {
			return read(ch);
		}
	}

	/**
	 * 読み込み。
	 * @param source 読み込み元のデータ。(ファイル・イメージと同じバイナリ。)
	 * @return 読み込んだPCMデータ。
	 * @throws IOException 読み込みに失敗したとき。
	 */
	public ByteBuffer read(byte[] source) throws IOException {
		try (ByteArrayChannel ch = new ByteArrayChannel(source)) {
			return read(ch);
		}
	}

	/**
	 * 読み込み。
	 * @param source 読み込み元のデータ。(ファイル・イメージと同じバイナリ。)
	 * @return 読み込んだ音声データ。<br>
	 *         <p>サンプリング周波数：コンストラクタ指定値</p>
	 *         <p>チャンネル数　　　：コンストラクタ指定値</p>
	 *         <p>サンプル形式　　　：16ビットPCMデータ。</p>
	 * @throws IOException 読み込みに失敗したとき。
	 */
	public synchronized ByteBuffer read(SeekableByteChannel source) throws IOException{
		// The method is synchronized per instance, so one reader decodes one source at a time. The
		// shared CUSTOM_IO's create and free methods carry their own lock.
		Assertion.assertArgNotNull(source, "source");

		// Every native handle starts as null, so the finally block frees only what was allocated
		// before any failing step.
		AVFormatContext fmtCtx = null;
		AVCodecContext codecCtx = null;
		AVPacket packet = null;
		AVFrame frame = null;
		SwrContext swr = null;
		AVChannelLayout outLayout = null;

		try {
			// AVFormatContext 生成
			fmtCtx = CUSTOM_IO.createFormatContext(source);

			// stream 情報を見つける
			int ret = avformat.avformat_find_stream_info(fmtCtx, (AVDictionary)null);
			AvioUtil.avAssertFnOk(ret, "avformat_find_stream_info");

			///////////////////////////////////////////////////////////////////////////
			// 音声フォーマット情報を取得

			// 音声が含まれるストリームインデックスを特定する
			int audioStmIdx = avformat.av_find_best_stream(fmtCtx, avutil.AVMEDIA_TYPE_AUDIO, -1, -1, (AVCodec)null, 0);
			// A negative index means the input has no audio stream, which is reported as an
			// IOException.
			AvioUtil.avAssertExpr(audioStmIdx >= 0, "No audio stream found");

			// streamが持つ情報から各種パラメーターなどを取得
			AVStream stream = fmtCtx.streams(audioStmIdx);
			AVCodecParameters codecpar = stream.codecpar();
			AVCodec codec = avcodec.avcodec_find_decoder(codecpar.codec_id());
			AvioUtil.avAssertExpr(Objects.nonNull(codec), "Failed avcodec_find_decoder(): codec_id=%d", codecpar.codec_id());
			codecCtx = avcodec.avcodec_alloc_context3(codec);
			AvioUtil.avAssertAlloc(codecCtx, "avcodec_alloc_context3");

			// 取得した各種パラメーターから codecCtx を初期化する
			ret = avcodec.avcodec_parameters_to_context(codecCtx, codecpar);
			// Copies the stream's codec parameters, such as sample format, rate and layout, into
			// the decoder context before it is opened.
			AvioUtil.avAssertFnOk(ret, "avcodec_parameters_to_context");

			// オープン
			ret = avcodec.avcodec_open2(codecCtx, codec, (AVDictionary)null);
			AvioUtil.avAssertFnOk(ret, "avcodec_open2");

			///////////////////////////////////////////////////////////////////////////
			// 音声を変換するためのパラメーター設定
			outLayout = new AVChannelLayout();
			avutil.av_channel_layout_default(outLayout, mOutChannels); // stereo / mono
			swr = swresample.swr_alloc();
			AvioUtil.avAssertAlloc(swr, "swr_alloc");

			int outFmt = avutil.AV_SAMPLE_FMT_S16; // 16bit/signed/interleaved
			int inFmt = codecCtx.sample_fmt();
			int inRate = codecCtx.sample_rate();
			AVChannelLayout inLayout = codecCtx.ch_layout();
			// Sets the resampler to convert from the decoder's layout, format and rate to S16 at
			// mOutSampleRate, using the default layout for mOutChannels.
			ret = swresample.swr_alloc_set_opts2(swr, // 設定先
					outLayout, outFmt, mOutSampleRate, // 出力定義
					inLayout, inFmt, inRate, // 入力定義
					0, null);
			AvioUtil.avAssertFnOk(ret, "swr_alloc_set_opts2");

			// オープン
			ret = swresample.swr_init(swr);
			AvioUtil.avAssertFnOk(ret, "swr_init");

			//////////////////////////////////////////////////////////////////////////
			// ストリームリーダーを作成

			// packet初期化
			packet = avcodec.av_packet_alloc();
			AvioUtil.avAssertAlloc(packet, "av_packet_alloc");


			// packetから展開されるデータを格納するframe作成
			frame = avutil.av_frame_alloc();
			AvioUtil.avAssertAlloc(frame, "av_frame_alloc");

			// 出力形式の1サンプルあたりのバイト数を取得する
			int outBytesPerSample = avutil.av_get_bytes_per_sample(outFmt);
			AvioUtil.avAssertExpr(outBytesPerSample > 0, "Invalid bytes per sample: value=%d", outBytesPerSample);

			// バッファー作成：音声の長さ分を確保
			// 不足した場合は GrowableDirectBuffer が自動でgrowする
			long numSamples = 0;
			double growFactor;
			long duration = stream.duration();
			// When the stream records no duration, the size is a guess that doubles when it runs
			// out; a known duration starts near the full size and grows by 1.2.
			if (duration == avutil.AV_NOPTS_VALUE) {
				// 長さが記録されていない音声の場合は1秒分
				growFactor = 2.0;
				numSamples = codecpar.sample_rate();
			} else {
				growFactor = 1.2;
				AVRational tb = stream.time_base();
				// A 1/inRate time base means the duration is already a sample count. Otherwise,
				// for example, 90000 ticks at 1/90000 is 1.0 s, giving 44100 samples at 44100 Hz.
				if (tb.num() == 1 && tb.den() == inRate) {
					numSamples = duration;
				} else {
					double seconds = duration * avutil.av_q2d(tb);
					numSamples = Math.round(seconds * inRate);
				}
			}
			// For example, 44100 samples × 2 bytes × 2 channels gives an initial 176400 bytes.
			int pcmBytes = (int)((numSamples * outBytesPerSample) * mOutChannels);
			GrowableDirectBuffer outPcm = new GrowableDirectBuffer(pcmBytes, growFactor);

			// リーダーで読込
			// At end of input the decoder is drained and the resampler flushed once.
			boolean eof = false;
			boolean flushed = false;
			while(!eof) {
				// Any negative result, including a read error, counts as end of input. That pass
				// then sends null to drain the decoder.
				eof = avformat.av_read_frame(fmtCtx, packet) < 0;
				try {
					// フレームリーダー
					if (!eof && packet.stream_index() != audioStmIdx) {
						// continue still runs the finally block below, so skipped packets are
						// unreferenced too.
						continue; // 不要フレームは無視
					}

					// フレーム データデコード
					ret = avcodec.avcodec_send_packet(codecCtx, eof ? null : packet);
					if (ret < 0) {
						// A packet the decoder rejects is skipped rather than failing the whole
						// read.
						continue; // 不正フレームの場合はskip;
					}

					// 音声変換
					while ((ret = avcodec.avcodec_receive_frame(codecCtx, frame)) >= 0 || (eof && !flushed)) {
						boolean flushing = ret < 0;
						flushed |= flushing;
						int inNbSamples = flushing ? 0 : frame.nb_samples();
						long delay = swresample.swr_get_delay(swr, inRate);
						// Output capacity is the buffered delay plus the new samples, scaled by
						// outRate/inRate and rounded up: a delay of 32 plus 1024 samples at
						// 48000→44100 gives ceil(970.2) = 971.
						int maxOutSamples = (int)avutil.av_rescale_rnd(
								delay + inNbSamples,
								mOutSampleRate,
								inRate,
								avutil.AV_ROUND_UP);

						// データ出力先のバッファ取得
						int outNbChannels = outLayout.nb_channels();
						int maxOutBytes = (maxOutSamples * outNbChannels) * outBytesPerSample;
						BytePointer outBuf = new BytePointer(avutil.av_malloc(maxOutBytes));
						AvioUtil.avAssertAlloc(outBuf, "av_malloc");
						try {
							// 変換
							PointerPointer<BytePointer> dst = new PointerPointer<>(1); dst.put(0, outBuf);
							// frame.data() holds one pointer per plane, so both planar and packed
							// decoder output are passed through.
							PointerPointer<BytePointer> src = flushing ? null : new PointerPointer<>(frame.data());
							int outSamples = swresample.swr_convert(
									swr,
									dst, maxOutSamples,
									src, inNbSamples);
							if (outSamples <= 0) {
								// On failure or empty output continue moves on to the next frame,
								// and the finally block still frees outBuf.
								continue;
							}

							// ストリームに追加
							int outBytes = (outSamples * outNbChannels) * outBytesPerSample;
							outPcm.grow(outBytes);
							// The view covers only the bytes swr_convert wrote, not the whole
							// allocation.
							ByteBuffer view = outBuf.capacity(outBytes).asBuffer();
							view.limit(outBytes);
							outPcm.get().put(view);
						} finally {
							// リソース解放
							avutil.av_free(outBuf);
						}
					}
				} finally {
					// AVPacket を参照解放
					avcodec.av_packet_unref(packet);
				}
			}

			ByteBuffer pcm = outPcm.get();
			// flip sets the limit to the bytes written and the position to 0, so callers read
			// exactly the decoded PCM.
			pcm.flip();
			return pcm;
		} finally {
			// Each avFreeIf returns null and clears the local, and it skips handles that were
			// never allocated.
			outLayout = AvioUtil.avFreeIf(outLayout, o -> {
				avutil.av_channel_layout_uninit(o);
				o.close();
			});
			swr = AvioUtil.avFreeIf(swr, o -> swresample.swr_free(o));

			frame = AvioUtil.avFreeIf(frame, o -> avutil.av_frame_free(o));
			packet = AvioUtil.avFreeIf(packet, o -> avcodec.av_packet_free(o));
			codecCtx = AvioUtil.avFreeIf(codecCtx, o -> avcodec.avcodec_free_context(o));
			// If createFormatContext threw, fmtCtx is null, so no map entry matches and nothing is
			// freed here.
			fmtCtx = CUSTOM_IO.freeFormatContext(fmtCtx);
		}
	}
}
