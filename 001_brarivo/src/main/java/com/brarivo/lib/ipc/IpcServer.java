/*
 * Serves a Unix domain socket path while holding a lock file, and refuses to start when lock()
 * returns false. The constructor locks first, then removes a leftover socket file and binds. If an
 * IOException occurs, it unlocks, closes the channel and rethrows. accept blocks until a peer
 * connects and wraps the channel in an IpcClient.
 */
package com.brarivo.lib.ipc;

import com.brarivo.lib.util.LockFile;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

public class IpcServer implements AutoCloseable{
	private LockFile mLockFile;
	private ServerSocketChannel mServer;
	
	public IpcServer(Path pathSocket, Path pathLock) throws IOException{
		LockFile lockFile = new LockFile(pathLock);
		ServerSocketChannel server = null;
		try {
			if (!lockFile.lock()){
				String msg = "socket=%s, lock=%s: Using by an other program".formatted(pathSocket, pathLock);
				throw new IpcException(msg);
			}
			// Binding a Unix socket fails if its path already exists. This runs only after the
			// lock is held.
			Files.deleteIfExists(pathSocket);
			
			UnixDomainSocketAddress addr = UnixDomainSocketAddress.of(pathSocket);
			server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
			server.bind(addr);
			mLockFile = lockFile;
			mServer = server;
		}catch(IOException ex) {
			if (lockFile.isLocked()) lockFile.unlock();
			if (Objects.nonNull(server)) try {server.close();} catch(IOException exx) {}
			throw ex;
		}
	}

	@Override
	public void close() throws Exception {
		// Unlocking comes before closing the channel. Any exception is swallowed, and the fields
		// are cleared regardless.
		try {
			mLockFile.unlock();
			mServer.close();
		}catch(Exception ex) {
		}finally {
			mLockFile = null;
			mServer = null;
		}
	}
	
	public IpcClient accept() throws IOException{
		SocketChannel client = mServer.accept();
		return new IpcClient(client);
	}
}
