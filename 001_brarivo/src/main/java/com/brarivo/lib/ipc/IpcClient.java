/*
 * Sends and receives packets over a Unix domain socket, framing each packet as its UTF-8 JSON
 * bytes followed by a CR LF pair. A client either connects to a socket path through the public
 * constructor or wraps a channel the server has already accepted. receive reads one byte at a time
 * until it meets that terminator, then hands the collected bytes to IpcPacket.fromBytes.
 */
package com.brarivo.lib.ipc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

public class IpcClient implements AutoCloseable{
	private SocketChannel mClient;
	private static final byte[] CRLF = { 0x0D, 0x0A };
	
	public IpcClient(Path pathSocket) throws IOException{
		UnixDomainSocketAddress addr = UnixDomainSocketAddress.of(pathSocket);
		SocketChannel client = SocketChannel.open(StandardProtocolFamily.UNIX);
		client.connect(addr);
		mClient = client;
	}
	
	IpcClient(SocketChannel client){
		mClient = client;
	}

	@Override
	public void close() {
		try{mClient.close();} catch(IOException ex) {}
		mClient = null;
	}
	
	public void send(IpcPacket packet) throws IOException{
		mClient.write(ByteBuffer.wrap(packet.toBytes()));
		mClient.write(ByteBuffer.wrap(CRLF));
	}
	
	public IpcPacket receive() throws IOException{
		// The default resolver builds a plain IpcPacket whatever the type string is.
		return receive(p -> new IpcPacket());
	}
	
	/**
	 * A CR that is not followed by LF is written back out together with the next byte, so the
	 * payload keeps it. The method returns null when the stream ends before a full frame, which
	 * also drops any pending CR.
	 */
	public IpcPacket receive(PacketResolver resolver) throws IOException{
		ByteBuffer buffer = ByteBuffer.allocate(1);
		ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
		boolean detectedCr = false;
		int size = 0;
		while((size = mClient.read(buffer)) != -1){
			if (size == 0) continue;
			byte ch = buffer.get(0);
			if (detectedCr){
				if (ch == 0x0A){
					return IpcPacket.fromBytes(stream.toByteArray(), resolver);
				}else{
					detectedCr = false;
					stream.write(0x0D);
					stream.write(ch);
				}
			}else if(ch == 0x0D){
				detectedCr = true;
			}else{
				stream.write(ch);
			}
			// Rewinds the one-byte buffer so the next read overwrites it; a full buffer would make
			// read return 0 and the loop would spin forever.
			buffer.position(0);
		}
		return null;
	}
}
