/*
 * Pairs a success flag with a message for one table's update. toString prefixes the message by the
 * flag, e.g. a failure with message "timeout" prints "NG: timeout".
 */
package com.brarivo.lib.bldt;

/**
 * 難易度表1つの更新結果。
 */
public final class UpdateResult {
	private final boolean mSuccess;
	private final String mMessage;

	UpdateResult(boolean success, String message) {
		mSuccess = success;
		mMessage = message;
	}

	/**
	 * 更新が成功したかどうか。失敗した難易度表のデータベースは更新前のまま。
	 * @return 成功していれば true
	 */
	public boolean isSuccess() {
		return mSuccess;
	}

	@Override
	public String toString() {
		return (mSuccess ? "OK: " : "NG: ") + mMessage;
	}
}
