/*
 * Lights a key beam over one input device, choosing the image region by key kind and scaling it
 * from its bottom edge. Each frame, action resolves the displayed device and looks at the last
 * movement on it. The beam stays fully lit while the latest visible note type has a down action
 * but no up action. After an up action it stays full for TIME_ON, then fades in opacity and width
 * over TIME_TO_OFF. The user's keybeam opacity and length settings further scale its opacity and
 * height.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.badlogic.gdx.math.Rectangle;
import com.brarivo.app.jbmplay.content.AppImplPoint;
import com.brarivo.app.jbmplay.draw.BasicSprite;
import com.brarivo.app.jbmplay.global.AppConfig;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.app.jbmplay.main.data.SettingsContext;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;
import com.brarivo.lib.bms.bemusic.BeMusicNoteType;

import java.util.Objects;

/**
 * 各レーンのキービームスプライトです。<br>
 */
public class KeybeamSprite extends BasicSprite {
	/** キービーム点灯時間[秒] */
	private static final double TIME_ON = 0.064;

	/** キービームが消灯を始めてから消灯するまでの時間[秒] */
	private static final double TIME_TO_OFF = 0.048;

	/** キービームの点灯から消灯までの時間[秒] */
	private static final double TIME_ANIMATION = 0.112;

	/** Y方向最小スケール */
	private static final float MIN_Y_SCALE = 0.2f;
	
	/** キービームを表示する対象の入力デバイス */
	private BeMusicDevice mDevice;

	/**
	 * コンストラクタ
	 * @param material マテリアル画像
	 * @param device キービームを表示するデバイス
	 */
	public KeybeamSprite(MaterialImage material, BeMusicDevice device) {
		super(material.getTexture(), getKeybeamBounds(device));
		// With the origin at the bottom, y scaling shortens the beam toward its base rather than
		// toward its centre.
		setOriginY(0f);
		mDevice = device;
	}

	/**
	 * {@code device}に対応するキービーム画像の表示範囲を取得します。
	 * @param device 入力デバイス
	 * @return {@link Rectangle}
	 */
	private static Rectangle getKeybeamBounds(BeMusicDevice device) {
		// The W region is also the result for switch numbers outside 0 to 7, which no case
		// matches.
		Rectangle rectangle = MaterialImage.RC_KEYBEAM_W;
		switch (device.getSwitchNumber()) {
		case 1:
		case 3:
		case 5:
		case 7:
			rectangle = MaterialImage.RC_KEYBEAM_W;
			break;
		case 2:
		case 4:
		case 6:
			rectangle = MaterialImage.RC_KEYBEAM_B;
			break;
		case 0:
			// スイッチ番号0はスクラッチ
			rectangle = MaterialImage.RC_KEYBEAM_S;
			break;
		}
		return rectangle;
	}

	/*
	 * (非 Javadoc)
	 * @see com.brarivo.app.jbmplay.content.AbstractScene.ActionRunnable#action(float)
	 */
	@Override
	public void action(float delta) {
		PlaybackContext pc = DataProvider.playback();

		// SP表示時のキービーム表示対象デバイスや、キービームの点灯可否を判定する
		final BeMusicDevice refDevice = DataProvider.settings().spDisplay.convertDevice(pc.isDp, mDevice);
		if (Objects.isNull(refDevice)) {
			// 表示非対象の場合は消灯して処理を終える
			hideKeybeam();
			return;
		}

		// 最後に処理したインデックスの情報を取得する
		final BeMusicDevice device = pc.layout.get(refDevice);
		final AppImplPoint last = pc.lastMovement(device);
		if (Objects.isNull(last)) {
			// 一度も処理していない場合は消灯して処理を終える
			hideKeybeam();
			return;
		}

		// 反応可能な状態かチェックする
		final BeMusicNoteType noteType = last.getVisibleNoteType(device);
		if (noteType.hasUpAction()) {
			// 経過時間を求めてアニメーション状態を判定する
			final double timeDelta = (float)pc.currentTime - last.getTime();
			// TIME_ANIMATION equals TIME_ON plus TIME_TO_OFF (0.064 + 0.048), so the beam hides
			// exactly where the fade factor reaches 0.
			if (timeDelta >= TIME_ANIMATION) {
				// アニメーションの範囲外の場合は消灯状態にする
				hideKeybeam();
			} else if (timeDelta > TIME_ON) {
				// 徐々に消灯していく
				float t = (float)(1.0 - (timeDelta - TIME_ON) / TIME_TO_OFF);
				showKeybeam(t, t);
			} else {
				// 最大限点灯
				showKeybeam(1f, 1f);
			}
		} else if (noteType.hasDownAction()) {
			// アニメーションなしで最大限点灯
			showKeybeam(1f, 1f);
		} else {
			// 消灯
			hideKeybeam();
		}
	}

	/**
	 * キービームを消灯します。
	 */
	private void hideKeybeam() {
		// スプライトを非表示にする
		this.setVisible(false);
	}

	/**
	 * キービームを点灯します。
	 * @param opacity 不透明度
	 * @param xScale X方向拡大率
	 */
	private void showKeybeam(float opacity, float xScale) {
		SettingsContext settings = DataProvider.settings();

		// 不透明度を取得する
		final float actualOpacity = (float)(settings.keybeamOpacity) / AppConfig.keybeamOpacity.max() * opacity;

		// Y方向拡大率を取得する
		final float lengthRatio = (float)(settings.keybeamLength) / AppConfig.keybeamLength.max();
		// The length ratio 0 to 1 maps to a height scale of 0.2 to 1, so a ratio of 0.5 gives 0.2
		// + 0.8 * 0.5 = 0.6, and the beam never shrinks below 20% height.
		final float yScale = MIN_Y_SCALE + (1f - MIN_Y_SCALE) * lengthRatio;

		// スプライトを表示する
		this.setVisible(true);
		this.setOpacity(actualOpacity);
		// The x scale is the fade factor, so the beam narrows as it fades.
		this.setScale(xScale, yScale);
	}

}
