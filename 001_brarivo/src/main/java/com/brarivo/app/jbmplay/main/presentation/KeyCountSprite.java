/*
 * Shows, as centred text, how many notes have been hit on one input device, with the text box
 * sized by key kind. Each frame, action resolves the device to read through the single-play
 * display setting and the playback layout, and caps the count at 9999. It changes visibility and
 * text only when that value differs from the one shown last.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.badlogic.gdx.math.Vector2;
import com.brarivo.app.jbmplay.draw.TextAlign;
import com.brarivo.app.jbmplay.draw.TextSprite;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;

import java.util.Objects;

/**
 * 各レーン内でキー入力を行ったノート数カウントを表示するスプライトクラスです。<br>
 */
public class KeyCountSprite extends TextSprite {
	/** 対象入力デバイス */
	private BeMusicDevice mDevice;
	
	/** 前回表示時の数値 */
	private int mCurrentCount;

	/**
	 * コンストラクタ
	 * @param device 対象入力デバイス
	 */
    public KeyCountSprite(BeMusicDevice device) {
        super(getKeyCountSize(device), DataProvider.font().keyCountOf(device), TextAlign.CENTER);
        mDevice = device;
        // Integer.MIN_VALUE differs from -1, the value used when nothing is shown, so the first
        // action call sets visibility and text even when nothing is loaded.
        mCurrentCount = Integer.MIN_VALUE;
    }

    /*
     * (非 Javadoc)
     * @see com.brarivo.app.jbmplay.content.AbstractScene.ActionRunnable#action(float)
     */
    @Override
    public void action(float delta) {
    	// 表示内容を設定する
    	int count = -1;
    	PlaybackContext pc = DataProvider.playback();
        if (pc.isLoaded()) {
        	// SP表示時の入力デバイスを確定して、
        	// 表示対象になる入力デバイスが存在する場合は設定する
        	BeMusicDevice refDevice = DataProvider.settings().spDisplay.convertDevice(pc.isDp, mDevice);
            if (Objects.nonNull(refDevice)) {
            	// The layout maps the reference device to the physical device whose note count is
            	// read.
            	BeMusicDevice device = pc.layout.get(refDevice);
            	count = pc.currentNoteCount[device.getIndex()];
                count = Math.min(count, 9999);
            }
        }

        // 表示内容に変化があった場合のみテキストを更新する
        if (mCurrentCount != count) {
        	mCurrentCount = count;

        	// スプライトの表示と文字列を設定する
        	boolean visible = count >= 0;
        	String countStr = visible ? Integer.toString(count) : "";
            setVisible(visible);
            setText(countStr);
        }
    }

    /**
     * 対象入力デバイスのサイズを取得します。
     * @param device 対象入力デバイス
     * @return サイズ
     */
    private static Vector2 getKeyCountSize(BeMusicDevice device) {
    	Vector2 vector;
    	// Odd switch numbers 1, 3, 5 and 7 use the W size, even numbers 2, 4 and 6 use the B size,
    	// and any other number uses the S size.
    	switch (device.getSwitchNumber()) {
    	case 1:
    	case 3:
    	case 5:
    	case 7:
    		vector = MaterialImage.SZ_KEY_COUNT_W;
    		break;
    	case 2:
    	case 4:
    	case 6:
    		vector = MaterialImage.SZ_KEY_COUNT_B;
    		break;
    	default:
    		// スクラッチ等で該当
    		vector = MaterialImage.SZ_KEY_COUNT_S;
    		break;
    	}
    	return vector;
    }

}
