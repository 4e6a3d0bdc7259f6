package com.brarivo.app.jbmplay.audio;

import java.util.List;

/**
 * 音声システムアーキテクチャ。<br>
 * 「音声処理ライブラリ」（PortAudio等）を、ArchitectureType単位で抽象化する。
 */
public interface AudioArchitecture {

    /** 音声処理ライブラリを初期化する。 */
    void initialize();

    /** 音声処理ライブラリを終了する。 */
    void terminate();

    /**
     * このアーキテクチャで使用可能な音声デバイス一覧からデバイス情報の一覧を返却する。
     * @return デバイス情報一覧
     */
    List<DeviceDescription> listDevices();

    /**
     * AudioDeviceを作成する。
     * @param description デバイスの説明
     * @param option デバイスのオプション
     * @return 作成したインスタンス
     */
    AudioDevice createDevice(DeviceDescription description, DeviceOption option);

    /**
     * アーキテクチャ種別を返却する。
     * @return アーキテクチャ種別
     */
    ArchitectureType getArchtectureType();
}
