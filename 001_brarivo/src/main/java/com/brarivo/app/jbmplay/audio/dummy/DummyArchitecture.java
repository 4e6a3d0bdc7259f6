/*
 * Supplies an audio architecture that touches no hardware. Its initialize and terminate calls do
 * nothing, and listing devices yields the one shared dummy description. Creating a device ignores
 * both arguments and returns the single DummyDevice instance.
 */
package com.brarivo.app.jbmplay.audio.dummy;

import com.brarivo.app.jbmplay.audio.ArchitectureType;
import com.brarivo.app.jbmplay.audio.AudioArchitecture;
import com.brarivo.app.jbmplay.audio.AudioDevice;
import com.brarivo.app.jbmplay.audio.DeviceDescription;
import com.brarivo.app.jbmplay.audio.DeviceOption;

import java.util.List;

/**
 * ダミーアーキテクチャ。
 */
public class DummyArchitecture implements AudioArchitecture {

    /** ダミーデバイスの説明。 */
    static final DeviceDescription DESCRIPTION = new DummyDescription();

    /** デバイス一覧。 */
    static final List<DeviceDescription> DEVICES = List.of(DESCRIPTION);

    /**
     * インスタンス作成。
     */
    public DummyArchitecture() {
        // do nothing
    }

    @Override
    public ArchitectureType getArchtectureType() {
        return ArchitectureType.DUMMY;
    }

    @Override
    public void initialize() {
        // do nothing
    }

    @Override
    public void terminate() {
        // do nothing
    }

    @Override
    public List<DeviceDescription> listDevices() {
        // Returns the same one-element list on every call, and List.of makes it unmodifiable.
        return DEVICES;
    }

    @Override
    public AudioDevice createDevice(DeviceDescription description, DeviceOption option) {
        // Neither argument is read, so even null is accepted, and every call yields the same
        // shared device.
        return DummyDevice.INSTANCE;
    }
}
