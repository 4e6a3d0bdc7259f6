package com.brarivo.lib.bldt;

/**
 * 難易度表の譜面のプレイスタイル。
 */
public enum PlayStyle {
	/** シングルプレー (7鍵+スクラッチ) */
	SINGLE,
	/** ダブルプレー (14鍵+スクラッチ2つ) */
	DOUBLE,
}
