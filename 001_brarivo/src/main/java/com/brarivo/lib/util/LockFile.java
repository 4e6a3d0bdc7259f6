package com.brarivo.lib.util;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

/**
 * Exclusive lock on a file, held across processes until unlock.<br>
 * The constructor does not touch the disk; the file is created by lock.
 */
public class LockFile {
	private final Path mPath;
	private FileChannel mChannel;
	private FileLock mLock;

	public LockFile(Path lockFile){
		mPath = lockFile;
	}

	/**
	 * @return true if this instance now holds the lock; false if another holder has it or the file can't be opened
	 */
	public synchronized boolean lock(){
		if (isLocked()) return true;
		FileChannel channel = null;
		try {
			// CREATE makes the file if it is absent; unlock leaves the file on disk.
			channel = FileChannel.open(mPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			// tryLock returns null at once when another process holds the lock, rather than
			// waiting.
			FileLock lock = channel.tryLock();
			if (Objects.nonNull(lock)){
				mChannel = channel;
				mLock = lock;
				return true;
			}
		}catch(IOException | OverlappingFileLockException ex){
			// Held by this process through another instance, or not openable: not ours.
		}
		// A channel that did not get the lock is closed so no file handle stays open.
		if (Objects.nonNull(channel)) try {channel.close();} catch(IOException ex) {}
		return false;
	}

	/**
	 * Releases the lock; does nothing when it is not held.
	 */
	public synchronized void unlock() throws IOException{
		if (!isLocked()) return;
		try {
			mLock.release();
		}finally{
			// The channel closes even when release fails, and both fields clear so isLocked turns
			// false.
			mChannel.close();
			mLock = null;
			mChannel = null;
		}
	}

	public synchronized boolean isLocked(){
		// isValid turns false once the channel closes, so a lost lock counts as not held.
		return Objects.nonNull(mLock) && mLock.isValid();
	}
}
