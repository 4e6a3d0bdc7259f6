package com.brarivo.app.jbmplay.audio;

import com.brarivo.lib.util.Disposable;

import java.io.IOException;

/**
 * 音声システムデバイス。<br>
 */
public interface AudioDevice extends Disposable {
    /**
     * サンプリングレートを返却する。
     * @return サンプリングレート
     */
    int getSampleRate();

    /**
     * チャンネル数を返却する。<br>
     * @return チャンネル数
     */
    int getChannels();

    /**
     * 1秒あたりのフレーム数を返却する。<br>
     * 例えば、サンプリングレートが44100でチャンネル数が2の場合「88200」が返る。
     * @return フレーム数
     */
    int getFrameRate();

    /**
     * {@link DeviceDescription}を返却する。
     * @return DeviceDescription
     */
    DeviceDescription getDescription();

    /**
     * 同時に再生できる音声の最大数を返却する。
     * @return デバイスの最大再生数
     */
    int getDevicePolyphony();

    /**
     * 単一のサウンドに対して同時に再生できる最大数を返却する。
     * @return サウンド最大再生数
     */
    int getSoundPolyphony();

    /**
     * マスタ音量を返却する。
     * @return マスタ音量
     */
    float getMasterVolume();

    /**
     * マスタ音量を設定する。
     * @param volume マスタ音量
     */
    void setMasterVolume(float volume);

    /**
     * 中断中か否かを判定する。
     * @return 中断中か否か
     */
    boolean isSuspended();

    /**
     * 再生の中断を行う。<br>
     * 中断中はバッファのキューイングは実行されるが、それ以上の再生は進まない。
     */
    void suspend();

    /**
     * 再生の中断から復帰を行う。
     */
    void resume();

    /**
     * 現在の統計情報を取得する。<br>
     * 取得時の進行中情報によっては、全て0の場合がある。
     * @return 統計情報
     */
    DeviceStatistics snapshotStatistics();

    /**
     * 音声データをロードする。<br>
     * メソッドパラメータを変えることで、別の音声からも大抵はロードできるようにする。
     * @param <T> ソースタイプ
     * @param source ソース
     * @param loader ローダ
     * @return SoundBuffer
     * @throws IOException ロードに失敗した
     */
    <T> SoundBuffer loadSound(T source, SoundLoader<T> loader) throws IOException;
}
