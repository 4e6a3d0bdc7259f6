/*
 * Maps each packet-type name carried over IPC to a factory for an empty packet object, and builds
 * two resolvers from those factories. REQUEST_RESOLVER accepts only the request types, which are
 * every constant except RESPONSE. RESPONSE_RESOLVER accepts only RESPONSE's name. Any other name
 * raises InvalidPacketException, so each side of the connection rejects the kind of packet meant
 * for the other side.
 */
package com.brarivo.app.jbmplay.ipcimpl;

import com.brarivo.app.jbmplay.util.Util;
import com.brarivo.lib.ipc.InvalidPacketException;
import com.brarivo.lib.ipc.IpcPacket;
import com.brarivo.lib.ipc.PacketResolver;

import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * アプリケーションで使用するパケットタイプ。
 */
public enum AppPacketType {
    /** requires{ } */
    SHOW_SCREEN(x -> new ShowScreenPacket()),
    /** requires{ "path":<string>, "position":<number>, "isMeasure":<boolean> } */
    REQUEST_PLAY(x -> new RequestPlayPacket()),
    /** requires{ } */
    MODIFIED_SETTINGS(x -> new ModifiedSettingsPacket()),
    /** requires{ "action":<string> "pause" } */
    PLAYBACK_CONTROL(x -> new PlaybackControlPacket()),
    /** requires{ "result":<string>, "detail":<string> } */
    RESPONSE(x -> new ResponsePacket());

    /** クライアントリクエストパケットを解析する {@link PacketResolver} */
    public static final PacketResolver REQUEST_RESOLVER;
    /** レスポインスパケットを解析する {@link PacketResolver} */
    public static final PacketResolver RESPONSE_RESOLVER;

    /** パケットインスタンス作成関数 */
    private final Function<String, IpcPacket> createPacket;

    /**
     * コンストラクタ。
     *
     * @param createPacket パケットインスタンス作成関数
     */
    private AppPacketType(Function<String, IpcPacket> createPacket) {
        // Each factory is handed the type name, but the lambdas given above ignore it and just
        // build a fresh packet.
        this.createPacket = createPacket;
    }

    /**
     * クライアントがサーバーに送信するリクエストパケットタイプの一覧定数。
     * <p>後に続く {@link Util#findEnumByName(Enum[], String)}の第一引数に使用するための定数であることに注意。</p>
     */
    private static final AppPacketType[] REQUESTS = Stream.of(values())
            .filter(v -> (v != AppPacketType.RESPONSE)).toArray(AppPacketType[]::new);
    
    /*
     * static initializer.
     */
    static {
        // クライアントリクエストパケットインスタンスを作成する
        REQUEST_RESOLVER = (packetType) -> {
            // The lookup is limited to REQUESTS, so a RESPONSE name sent by a client is rejected
            // here just like an unknown name.
            AppPacketType requestType = Util.findEnumByName(REQUESTS, packetType);
            if (Objects.nonNull(requestType)) {
                return requestType.createPacket.apply(packetType);
            }

            throw new InvalidPacketException("%s: Un-supported packet type".formatted(packetType));
        };

        // レスポンスパケットインスタンスを作成する
        RESPONSE_RESOLVER = (packetType) -> {
            // equals is called on the received name, so only the exact constant name "RESPONSE" is
            // accepted.
            if (packetType.equals(AppPacketType.RESPONSE.name())) {
                return AppPacketType.RESPONSE.createPacket.apply(packetType);
            }

            throw new InvalidPacketException("%s: This is not response packet".formatted(packetType));
        };
    }
}
