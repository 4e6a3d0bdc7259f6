/*
 * Bridges the audio layer to the PortAudio library. initialize loads the native portaudio library
 * and starts PortAudio, and terminate ends that session. listDevices builds one PaDescription per
 * PortAudio device index, and createDevice wraps a chosen description in a PaDevice. initialize
 * has to run before listing, because each PaDescription queries PortAudio while it is constructed.
 */
package com.brarivo.app.jbmplay.audio.portaudio;

import com.brarivo.app.jbmplay.audio.ArchitectureType;
import com.brarivo.app.jbmplay.audio.AudioArchitecture;
import com.brarivo.app.jbmplay.audio.AudioDevice;
import com.brarivo.app.jbmplay.audio.DeviceDescription;
import com.brarivo.app.jbmplay.audio.DeviceOption;
import com.brarivo.lib.util.Assertion;
import com.portaudio.PortAudio;

import java.util.ArrayList;
import java.util.List;

/**
 * PortAudioアーキテクチャ。
 */
public class PaArchitecture implements AudioArchitecture {

    /**
     * インスタンス作成。
     */
    public PaArchitecture() {
        // do nothing
    }

    @Override
    public ArchitectureType getArchtectureType() {
        return ArchitectureType.PORT_AUDIO;
    }

    @Override
    public void initialize() {
        // The native library has to be loaded before the PortAudio calls that rely on it;
        // System.loadLibrary throws UnsatisfiedLinkError when it cannot be found.
        System.loadLibrary("portaudio");
        PortAudio.initialize();
    }

    @Override
    public void terminate() {
        PortAudio.terminate();
    }

    @Override
    public List<DeviceDescription> listDevices() {
        // The default indices are read once and compared with each loop index. A value outside
        // 0..numDevices-1 leaves both flags false on every entry.
        final int indexDefaultIn = PortAudio.getDefaultInputDevice();
        final int indexDefaultOut = PortAudio.getDefaultOutputDevice();

        final int numDevices = PortAudio.getDeviceCount();
        final ArrayList<DeviceDescription> deviceList = new ArrayList<>(numDevices);

        for (int i = 0; i < numDevices; i++) {
            final boolean isDefaultIn = (i == indexDefaultIn);
            final boolean isDefaultOut = (i == indexDefaultOut);
            final PaDescription description = new PaDescription(i, isDefaultIn, isDefaultOut);
            deviceList.add(description);
        }
        return deviceList;
    }

    @Override
    public AudioDevice createDevice(DeviceDescription description, DeviceOption option) {
        Assertion.assertArgNotNull(description, "description");
        Assertion.assertArgNotNull(option, "option");

        // The cast requires a PaDescription, such as one from listDevices. A description from
        // another architecture causes a ClassCastException.
        return new PaDevice((PaDescription) description, option);
    }
}
