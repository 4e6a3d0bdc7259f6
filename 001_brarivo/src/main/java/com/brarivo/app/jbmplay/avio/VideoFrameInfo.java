/*
 * Holds information about one decoded video frame: size, picture type, timestamp with its quality,
 * the requested timestamp and an advance count. It also maps FFmpeg picture-type constants to an
 * enum. Fields are package-private, so code in the avio package fills them and outside callers
 * read them through getters. clone copies every field into a new instance, and because all fields
 * are primitives or enum constants, the copy shares nothing mutable.
 */
package com.brarivo.app.jbmplay.avio;

import org.bytedeco.ffmpeg.global.avutil;

/**
 * 動画フレーム情報。
 */
public class VideoFrameInfo implements Cloneable {
	/** 時刻品質。*/
	public enum TimestampQuality {
		/** 不明。*/
		NONE,
		/** フレームの提示時刻。*/
		PTS,
		/** 取得できる限りのフレーム時刻から特定した、最適な再生時刻。*/
		BEST
	}

	/** ピクチャー種別。*/
	public enum PictureType {
		/** 未定義。*/
		NONE,
		/** Intra。*/
		I,
		/** Predicted。*/
		P,
		/** Bidirectional Predicted。*/
		B,
		/** S(GMC)-VOP。*/
		S,
		/** Switching Intra。*/
		SI,
		/** Switching Predicted。*/
		SP,
		/** BI型。*/
		BI,
		/** 不明。*/
		UNKNOWN;

		/**
		 * FFmpeg のピクチャー種別値から変換。
		 * @param pictureType FFmpeg のピクチャー種別値。
		 * @return ピクチャー種別。
		 */
		public static PictureType fromNative(int pictureType) {
			// Each AV_PICTURE_TYPE constant maps to the enum of the same name; any other value
			// becomes UNKNOWN instead of throwing.
			PictureType type;
			switch (pictureType) {
			case avutil.AV_PICTURE_TYPE_NONE: type = PictureType.NONE; break;
			case avutil.AV_PICTURE_TYPE_I:    type = PictureType.I;    break;
			case avutil.AV_PICTURE_TYPE_P:    type = PictureType.P;    break;
			case avutil.AV_PICTURE_TYPE_B:    type = PictureType.B;    break;
			case avutil.AV_PICTURE_TYPE_S:    type = PictureType.S;    break;
			case avutil.AV_PICTURE_TYPE_SI:   type = PictureType.SI;   break;
			case avutil.AV_PICTURE_TYPE_SP:   type = PictureType.SP;   break;
			case avutil.AV_PICTURE_TYPE_BI:   type = PictureType.BI;   break;
			default: type = PictureType.UNKNOWN;
			}
			return type;
		}
	}

	/** advanceを必要とするフレーム数。*/
	int numAdvanced;
	/** 幅。*/
	int width;
	/** 高さ。*/
	int height;
	/** ピクチャー種別。*/
	PictureType pictureType;
	/** 時刻品質。*/
	TimestampQuality timestampQuality;
	/** 時刻。*/
	double timestamp;
	/** 必要な時刻。*/
	double requireTimestamp;

	/**
	 * コンストラクタ。
	 */
	VideoFrameInfo() {
	}

	/**
	 * Building a new object here, instead of calling super.clone, avoids handling
	 * CloneNotSupportedException and copies all seven fields by hand, so a new field must be added
	 * here too.
	 */
	@Override
	public VideoFrameInfo clone() {
		VideoFrameInfo newObj = new VideoFrameInfo();
		newObj.numAdvanced = this.numAdvanced;
		newObj.width = this.width;
		newObj.height = this.height;
		newObj.pictureType = this.pictureType;
		newObj.timestampQuality = this.timestampQuality;
		newObj.timestamp = this.timestamp;
		newObj.requireTimestamp = this.requireTimestamp;
		return newObj;
	}

	@Override
	public String toString() {
		// The timestamp is printed with its quality in parentheses, e.g. pts=1.500000(PTS), and
		// the requested timestamp follows as requirePts.
		return "{advance=%d, w=%d, h=%d, type=%s, pts=%f(%s), requirePts=%f}".formatted(
				this.numAdvanced,
				this.width,
				this.height,
				this.pictureType,
				this.timestamp,
				this.timestampQuality,
				this.requireTimestamp);
	}

	/**
	 * advanceを必要とするフレーム数取得。
	 * @return advanceを必要とするフレーム数。
	 */
	public int getAdvancedCount() {
		return this.numAdvanced;
	}

	/**
	 * 幅取得。
	 * @return 幅。
	 */
	public int getWidth() {
		return this.width;
	}

	/**
	 * 高さ取得。
	 * @return 高さ。
	 */
	public int getHeight() {
		return this.height;
	}

	/**
	 * ピクチャー種別取得。
	 * @return ピクチャー種別。
	 */
	public PictureType getPictureType() {
		return this.pictureType;
	}

	/**
	 * 時刻品質取得。
	 * @return 時刻品質。
	 */
	public TimestampQuality getTimestampQuality() {
		return this.timestampQuality;
	}

	/**
	 * 時刻取得。
	 * @return 時刻。
	 */
	public double getTimestamp() {
		return this.timestamp;
	}

	/**
	 * 必要な時刻取得。
	 * @return 必要な時刻。
	 */
	public double getRequiredTimestamp() {
		return this.requireTimestamp;
	}
}
