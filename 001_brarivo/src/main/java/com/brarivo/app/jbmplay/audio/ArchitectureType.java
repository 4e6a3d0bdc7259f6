package com.brarivo.app.jbmplay.audio;

/**
 * アーキテクチャの種別。<br>
 * {@link #architectureClass}で指定されるクラスは{@link AudioArchitecture}を実装し、
 * {@link #architectureName}の名前を返却する必要がある。
 */
public enum ArchitectureType {

    /** ダミーアーキテクチャ。 */
    DUMMY("None", "com.brarivo.app.jbmplay.audio.dummy.DummyArchitecture"),

    /** PortAudioアーキテクチャ。 */
    PORT_AUDIO("PortAudio", "com.brarivo.app.jbmplay.audio.portaudio.PaArchitecture");

    /** アーキテクチャ名。 */
    public final String architectureName;

    /** アーキテクチャの実装クラス名。 */
    final String architectureClass;

    /**
     * コンストラクタ。
     * @param architectureName アーキテクチャ名
     * @param architectureClass アーキテクチャの実装クラス名
     */
    ArchitectureType(String architectureName, String architectureClass) {
        // architectureName must equal what the class named by architectureClass reports, or that
        // class cannot be matched back to this type.
        this.architectureName = architectureName;
        // Loaded by name through reflection, so a renamed or moved class fails only at runtime,
        // inside AudioSystem.initialize.
        this.architectureClass = architectureClass;
    }
}
