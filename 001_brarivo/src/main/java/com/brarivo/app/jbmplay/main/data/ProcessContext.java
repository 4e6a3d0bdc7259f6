package com.brarivo.app.jbmplay.main.data;

import com.brarivo.app.jbmplay.audio.AudioDevice;
import com.brarivo.app.jbmplay.material.ImageManager;
import com.brarivo.app.jbmplay.material.SoundManager;
import com.brarivo.app.jbmplay.material.TextureDisposer;

/**
 * <p>プロセスコンテキスト。</p>
 *
 */
public interface ProcessContext {
    /**
     * オーディオデバイスを返す。
     * @return オーディオデバイス
     */
    AudioDevice getAudioDevice();

    /**
     * サウンドマネージャを返す。
     * @return サウンドマネージャ
     */
    SoundManager getSoundManager();

    /**
     * イメージマネージャを返す。
     * @return イメージマネージャ
     */
    ImageManager getImageManager();

    /**
     * テクスチャリソース廃棄処理を返す。
     * @return テクスチャリソース廃棄処理
     */
    TextureDisposer getTextureDisposer();

    /**
     * MMSグループ名を取得する。
     * @return MMSグループ名
     */
    String getMmsGroupName();

    /**
     * MMSグループ名を設定する。
     * @param groupName MMSグループ名
     */
    void setMmsGroupName(String groupName);

    /**
     * 再生要求を送信する。
     * @param name 名前
     * @param group グループ名
     * @return 送信成功時はtrue, 失敗時はfalse
     */
    boolean sendRequestPlay(String name, String group);
}
