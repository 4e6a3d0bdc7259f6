package com.brarivo.app.jbmplay.avio;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Consumer;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;

/**
 * FFMPEG共通処理。
 *
 */
public class AvioUtil {
	/**
	 * 式がfalseの場合、IOExceptionをスロー。
	 * @param expr 評価する式。
	 * @param fmt メッセージの書式。
	 * @param args 書式の引数。
	 * @throws IOException 式がfalseの場合。
	 */
	public static void avAssertExpr(boolean expr, String fmt, Object... args) throws IOException {
		if (!expr) {
			// The message is built with String.formatted, so fmt follows java.util.Formatter
			// rules.
			throw new IOException(fmt.formatted(args));
		}
	}

	/**
	 * 関数呼出結果チェック。
	 * @param ret 関数リターン値。
	 * @param functionName 関数名。
	 * @throws IOException 関数呼出が失敗していた場合。
	 */
	public static void avAssertFnOk(int ret, String functionName) throws IOException {
		// FFmpeg functions report failure as a negative error code; zero and positive values pass.
		if (ret < 0) {
			String errMsg = avGetErrorMessage(ret);
			String msg = "Failed to %s(): result=%d, msg=%s".formatted(functionName, ret, errMsg);
			throw new IOException(msg);
		}
	}

	/**
	 * インスタンス生成結果チェック。
	 * @param ptr インスタンス。
	 * @param allocFn インスタンス生成処理の関数名。
	 * @throws IOException 生成失敗の場合。
	 */
	public static void avAssertAlloc(Pointer ptr, String allocFn) throws IOException {
		// Checks both the Java reference and the native address, because a wrapper can exist
		// around a NULL pointer.
		if (Objects.isNull(ptr) || ptr.isNull()) {
			String msg = "Failed to allocate resource by %s()".formatted(allocFn);
			throw new IOException(msg);
		}
	}

	/**
	 * インスタンス解放。
	 * @param <T> 型。
	 * @param ptr インスタンス。
	 * @param fnFree インスタンスの解放関数。
	 * @return null。
	 */
	public static <T extends Pointer> T avFreeIf(T ptr, Consumer<T> fnFree) {
		// Skipping null and NULL-address pointers lets callers free any partially built resource
		// without checking first.
		if (Objects.nonNull(ptr) && !ptr.isNull()) {
			fnFree.accept(ptr);
		}
		// Returns null so callers can write ptr = avFreeIf(ptr, ...) and drop the reference in one
		// step.
		return null;
	}

	/**
	 * メッセージ取得。
	 * @param ret 結果コード。
	 * @return メッセージ。
	 */
	public static String avGetErrorMessage(int ret) {
		// The 1024-byte buffer is zero-filled so the text stays terminated even if av_strerror
		// writes nothing.
		BytePointer errBuf = new BytePointer(1024);
		errBuf.fill(0);
		avutil.av_strerror(ret, errBuf, errBuf.capacity());
		String msg = errBuf.getString();
		// The native buffer is freed explicitly right after the string has been copied into Java.
		errBuf.deallocate();
		return msg;
	}

	/**
	 * ログ出力水準の設定。
	 * @param level ログ水準。{@link org.bytedeco.ffmpeg.global.avutil#AV_LOG_DEBUG avutil.AV_LOG_*}
	 */
	public static void avioSetLogLevel(int level) {
		avutil.av_log_set_level(level);
	}
}
