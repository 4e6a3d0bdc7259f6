package com.brarivo.lib.archive;

import java.nio.file.Path;

/**
 * One entry of an {@link Archive}: a content (a file) or a location (a folder).
 * <p>An entry stays usable as the key of {@link Archive#readAllBytes(ArchiveEntry)} after the
 * enumeration that gave it, as long as its archive is open.</p>
 */
public class ArchiveEntry {
	private final Path mPath;
	private final long mSize;
	private final long mLastModified;
	private final boolean mLocation;
	/** What the owning archive reads the entry with (a file path, a zip entry or an item index). */
	final Object mHandle;

	/**
	 * Only archives in this package create entries. The handle must be of the type its archive
	 * casts it to in readAllBytes: a Path for a folder, a ZipEntry for zip, an Integer item index
	 * for 7-Zip.
	 */
	ArchiveEntry(Path path, long size, long lastModified, boolean location, Object handle) {
		mPath = path;
		mSize = size;
		mLastModified = lastModified;
		mLocation = location;
		mHandle = handle;
	}

	/**
	 * Path of the entry, relative to the archive root.
	 * @return relative path
	 */
	public Path getPath() {
		return mPath;
	}

	/**
	 * Size of the content in bytes (0 for a location).
	 * @return size in bytes
	 */
	public long getSize() {
		return mSize;
	}

	/**
	 * Time of the last modification, in milliseconds since the epoch (0 when unknown).
	 * @return epoch milliseconds
	 */
	public long getLastModified() {
		return mLastModified;
	}

	/**
	 * Tells whether the entry is a content (a file).
	 * @return true for a file
	 */
	public boolean isContent() {
		// There is no third kind: every entry is exactly one of content or location.
		return !mLocation;
	}

	/**
	 * Tells whether the entry is a location (a folder).
	 * @return true for a folder
	 */
	public boolean isLocation() {
		return mLocation;
	}

	@Override
	public String toString() {
		// For example "a/b.bms(content, 1234 bytes)".
		return "%s(%s, %d bytes)".formatted(mPath, mLocation ? "location" : "content", mSize);
	}
}
