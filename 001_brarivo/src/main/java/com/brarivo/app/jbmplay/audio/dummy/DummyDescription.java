/*
 * Describes the lone dummy device with fixed values: a 44100 Hz default rate, two input and two
 * output channels, recommend level 0, and neither default-device flag set.
 */
package com.brarivo.app.jbmplay.audio.dummy;

import com.brarivo.app.jbmplay.audio.ArchitectureType;
import com.brarivo.app.jbmplay.audio.DeviceDescription;

/**
 * ダミーのデバイスの説明。
 */
class DummyDescription implements DeviceDescription {

    /**
     * インスタンス作成。
     */
    DummyDescription() {
        // do nothing
    }

    @Override
    public ArchitectureType getArchitectureType() {
        return ArchitectureType.DUMMY;
    }

    @Override
    public String getDeviceName() {
        return "Dummy";
    }

    @Override
    public String getPresentationName() {
        // Takes the display name from the DUMMY constant's architectureName field rather than a
        // literal, so it follows whatever that constant holds.
        return getArchitectureType().architectureName;
    }

    @Override
    public int getRecommendLevel() {
        return 0;
    }

    @Override
    public int getDefaultSampleRate() {
        return 44100;
    }

    @Override
    public int getMaxInputChannels() {
        return 2;
    }

    @Override
    public int getMaxOutputChannels() {
        return 2;
    }

    @Override
    public boolean isDefaultInput() {
        return false;
    }

    @Override
    public boolean isDefaultOutput() {
        return false;
    }
}
