/*
 * Presents an in-memory byte array as a read-only SeekableByteChannel: read copies bytes from the
 * current position onward and advances it, position moves it, and write and truncate always throw
 * NonWritableChannelException. One open flag is shared by read, position and size, so after close
 * they throw ClosedChannelException, while isOpen and close itself keep working.
 */
package com.brarivo.lib.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;

/**
 * Read-only seekable channel over a whole byte array held in memory.
 */
public class ByteArrayChannel implements SeekableByteChannel {
	private final byte[] mSource;
	private int mPosition = 0;
	private boolean mOpen = true;

	public ByteArrayChannel(byte[] source){
		Assertion.assertArgNotNull(source, "source");
		mSource = source;
	}

	/**
	 * @return bytes read, or -1 at the end of the array
	 */
	@Override
	public int read(ByteBuffer dst) throws IOException{
		ensureOpen();
		if (mPosition >= mSource.length) return -1;
		// Copies the smaller of the room left in dst and the bytes left in the array; with 10
		// bytes, position 8 and 5 free in dst, n is 2 and the next call returns -1.
		int n = Math.min(dst.remaining(), mSource.length - mPosition);
		dst.put(mSource, mPosition, n);
		mPosition += n;
		return n;
	}

	@Override
	public int write(ByteBuffer src) throws IOException{
		throw new NonWritableChannelException();
	}

	@Override
	public long position() throws IOException{
		ensureOpen();
		return mPosition;
	}

	/**
	 * A position past the end is kept at the end, where read gives -1.
	 */
	@Override
	public SeekableByteChannel position(long newPosition) throws IOException{
		ensureOpen();
		Assertion.assertArg(newPosition >= 0, "Negative position: %d", newPosition);
		// The min keeps the value within int range before the cast, so Long.MAX_VALUE becomes the
		// array length.
		mPosition = (int)Math.min(newPosition, mSource.length);
		return this;
	}

	@Override
	public long size() throws IOException{
		ensureOpen();
		return mSource.length;
	}

	@Override
	public SeekableByteChannel truncate(long size) throws IOException{
		throw new NonWritableChannelException();
	}

	@Override
	public boolean isOpen(){
		return mOpen;
	}

	@Override
	public void close(){
		mOpen = false;
	}

	private void ensureOpen() throws ClosedChannelException{
		if (!mOpen) throw new ClosedChannelException();
	}
}
