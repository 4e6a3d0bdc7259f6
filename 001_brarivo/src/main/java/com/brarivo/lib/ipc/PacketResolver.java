/*
 * Picks the packet instance for a received type string, which fromBytes then fills;
 * implementations may throw InvalidPacketException to reject a type.
 */
package com.brarivo.lib.ipc;

@FunctionalInterface
public interface PacketResolver {
	public IpcPacket createPacket(String packetType) throws InvalidPacketException;
}
