/*
 * Holds the one AudioSystem and the audio architectures it manages. initialize() builds each
 * requested ArchitectureType by reflection from its class name, initializes it and stores the
 * list. getAllDescriptions and createDevice work on that list, and terminate() shuts each
 * architecture down and clears the state. The mIsInitialized flag enforces the order initialize,
 * then use, then terminate, and initialize may be called again after terminate.
 */
package com.brarivo.app.jbmplay.audio;

import com.brarivo.lib.util.Assertion;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * 音声システム。<br>
 * これは音声処理ライブラリのディレクタークラスである。
 */
public class AudioSystem {

    /** 最小音量。 */
    public static final float MIN_VOLUME = 0.0f;

    /** 最大音量。 */
    public static final float MAX_VOLUME = 1.0f;

    /** デフォルトの音量。 */
    public static final float DEFAULT_VOLUME = 1.0f;

    /** 最小ピッチ。 */
    public static final float MIN_PITCH = 0.5f;

    /** 最大ピッチ。 */
    public static final float MAX_PITCH = 2.0f;

    /** デフォルトのピッチ。 */
    public static final float DEFAULT_PITCH = 1.0f;

    /** 「使用可能」とみなす推奨評価レベルの下限値。 */
    public static final int MIN_USEFUL_RECOMMEND_LEVEL = 0;

    /** ただ一つのインスタンス。 */
    private static AudioSystem sInstance = new AudioSystem();

    /** 初期化済みか否か。 */
    private boolean mIsInitialized = false;

    /** 使用しているアーキテクチャ。 */
    private List<AudioArchitecture> mArchitectures;

    /**
     * インスタンスを取得する。
     * @return インスタンス
     */
    public static AudioSystem getInstance() {
        return sInstance;
    }

    /**
     * 初期化済みか否かを返却する。
     * @return 初期化済みか否か
     */
    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * 特定のアーキテクチャタイプで音声システムを初期化する。
     * @param archTypes アーキテクチャ種別
     * @throws Exception アーキテクチャクラスの初期化失敗
     */
    public void initialize(ArchitectureType... archTypes) throws Exception {
        assertNotInitialized();
        // An empty argument list is rejected, so an initialized system always holds at least one
        // architecture.
        Assertion.assertArg(archTypes.length > 0, "Architecture is not specified");

        var archList = new ArrayList<AudioArchitecture>();
        // Duplicates are dropped in first-seen order, so (PORT_AUDIO, DUMMY, PORT_AUDIO) creates
        // two architectures, PortAudio first.
        var archTypeList = Stream.of(archTypes).distinct().toList();
        for (var archType : archTypeList) {
            // The implementation class needs a no-argument constructor, and any reflection error
            // or exception from initialize() propagates from this method.
            var clazz = Class.forName(archType.architectureClass);
            var constructor = clazz.getDeclaredConstructor();
            var instance = (AudioArchitecture) constructor.newInstance();
            instance.initialize();
            archList.add(instance);
        }
        // The flag and list are set only after every architecture has initialized; on an exception
        // the system stays uninitialized.
        mIsInitialized = true;
        mArchitectures = archList;
    }

    /**
     * 音声システムの終了処理を行う。
     */
    public void terminate() {
        assertInitialized();

        mArchitectures.forEach(AudioArchitecture::terminate);
        mArchitectures.clear();
        mArchitectures = null;
        mIsInitialized = false;
    }

    /**
     * 既に使用しているアーキテクチャに存在する全DeviceDescriptionを返却する。
     * @return DeviceDescription一覧
     */
    public List<DeviceDescription> getAllDescriptions() {
        assertInitialized();

        var descriptions = new ArrayList<DeviceDescription>();
        // Each call returns a new list, concatenated in the order the architectures were
        // initialized.
        mArchitectures.forEach(a -> descriptions.addAll(a.listDevices()));
        return descriptions;
    }

    /**
     * デバイスを作成する。
     * @param description デバイス情報
     * @param option オプション
     * @return 作成したデバイス
     */
    public AudioDevice createDevice(DeviceDescription description, DeviceOption option) {
        assertInitialized();
        Assertion.assertArgNotNull(description, "description");
        Assertion.assertArgNotNull(option, "option");

        var target = description.getArchitectureType();
        // Types are distinct, so at most one architecture can match; this relies on
        // getArchtectureType returning its own enum constant.
        var arch = mArchitectures.stream().filter(a -> target.equals(a.getArchtectureType())).findFirst();
        // This fails if the description's architecture type was not passed to initialize.
        Assertion.assertArg(arch.isPresent(), "Architecture '%s' is not initialized", target.architectureName);
        return arch.get().createDevice(description, option);
    }

    /**
     * 初期化済みであることを確認する。
     */
    private void assertInitialized() {
        Assertion.assertField(mIsInitialized, "AudioSystem is not initialized");
    }

    /**
     * 初期化前であることを確認する。
     */
    private void assertNotInitialized() {
        Assertion.assertField(!mIsInitialized, "AudioSystem is already initialized");
    }
}
