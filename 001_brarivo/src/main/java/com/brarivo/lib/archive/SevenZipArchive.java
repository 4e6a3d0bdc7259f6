/*
 * Reads a rar or 7z file through one 7-Zip archive handle that stays open until close. The
 * constructor reads every item's path, folder flag, size and time once, keeps the item number as
 * each entry's handle, and hands the list to IndexedArchive for lookup. readAllBytes extracts one
 * item by that number into memory, and both it and close lock the object.
 */
package com.brarivo.lib.archive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;

/**
 * A rar or 7z file, read with 7-Zip-JBinding. Its native library must have been loaded
 * ({@link ArchiveManager#initialize()}).
 * <p>7-Zip's archive handle is not thread-safe, so reads are serialized.</p>
 */
class SevenZipArchive extends IndexedArchive {
	private final ArchiveType mType;
	private final RandomAccessFile mFile;
	private final IInArchive mArchive;
	private final boolean mSolid;

	SevenZipArchive(Path path, ArchiveType type) throws IOException {
		super(path);
		mType = type;
		// The file stays open for the whole life of the object, because 7-Zip reads through it on
		// every extraction.
		mFile = new RandomAccessFile(path.toFile(), "r");
		try {
			// The format is detected from the content, which also tells rar4 from rar5.
			mArchive = SevenZip.openInArchive(null, new RandomAccessFileInStream(mFile));
			// A missing SOLID property counts as not solid, so canFastOpen then returns true.
			mSolid = Boolean.TRUE.equals(mArchive.getArchiveProperty(PropID.SOLID));
			var entries = new ArrayList<ArchiveEntry>();
			int count = mArchive.getNumberOfItems();
			for (int i = 0; i < count; i++) {
				var location = Boolean.TRUE.equals(mArchive.getProperty(i, PropID.IS_FOLDER));
				var size = (Long) mArchive.getProperty(i, PropID.SIZE);
				var time = (Date) mArchive.getProperty(i, PropID.LAST_MODIFICATION_TIME);
				// The item number i, boxed as an Integer, is the handle that readAllBytes later
				// casts back. A missing size or time becomes 0.
				entries.add(new ArchiveEntry(toEntryPath(mArchive.getStringProperty(i, PropID.PATH)),
						(location || size == null) ? 0 : size, Objects.isNull(time) ? 0 : time.getTime(), location, i));
			}
			index(entries);
		} catch (IOException | RuntimeException e) {
			// The file is closed before rethrowing, because the caller gets no object it could
			// close.
			mFile.close();
			throw e;
		}
	}

	@Override
	public ArchiveType getArchiveType() {
		return mType;
	}

	@Override
	public boolean canFastOpen() {
		return !mSolid;
	}

	@Override
	public synchronized byte[] readAllBytes(ArchiveEntry entry) throws IOException {
		var out = new ByteArrayOutputStream((int) entry.getSize());
		// The callback copies each chunk and returns its full length to report it as consumed.
		var result = mArchive.extractSlow((Integer) entry.mHandle, data -> {
			out.write(data, 0, data.length);
			return data.length;
		});
		// Any result other than OK, such as a checksum or data error, becomes an IOException
		// naming the entry.
		if (result != ExtractOperationResult.OK) {
			throw new IOException("%s: %s: %s".formatted(getPath(), entry.getPath(), result));
		}
		return out.toByteArray();
	}

	@Override
	public synchronized void close() throws IOException {
		try {
			mArchive.close();
		} finally {
			// Runs even when closing the archive handle throws, so the file is released either
			// way.
			mFile.close();
		}
	}
}
