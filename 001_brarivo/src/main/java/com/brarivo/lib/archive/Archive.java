package com.brarivo.lib.archive;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Read access to a BMS package that is a folder or an archive file, with paths relative to its root.
 * <p>An archive may be read from several threads at once. Instances come from
 * {@link ArchiveManager#open(Path)}; the owner closes them.</p>
 */
public interface Archive extends Closeable {
	/**
	 * Path of the folder or of the archive file.
	 * @return path given to {@link ArchiveManager#open(Path)}
	 */
	Path getPath();

	/**
	 * Kind of this archive.
	 * @return archive type
	 */
	ArchiveType getArchiveType();

	/**
	 * Tells whether one entry can be read without unpacking the others before it.
	 * @return false for a solid archive
	 */
	boolean canFastOpen();

	/**
	 * Tells whether entries are looked up directly by path. When false, the entries are indexed in
	 * memory, so the caller should look at their count with {@link #enumEntries(ArchiveEntryVisitor)}.
	 * @return true for a folder
	 */
	boolean canUsePath();

	/**
	 * Visits every entry, folders and files, until the visitor returns false.
	 * @param visitor visitor
	 * @throws IOException the entries could not be read
	 */
	void enumEntries(ArchiveEntryVisitor visitor) throws IOException;

	/**
	 * Looks up one entry.
	 * @param path path relative to the archive root
	 * @return the entry, or null when there is none
	 */
	ArchiveEntry getEntry(Path path);

	/**
	 * Reads a whole content.
	 * @param entry an entry of this archive
	 * @return the bytes
	 * @throws IOException read error
	 */
	byte[] readAllBytes(ArchiveEntry entry) throws IOException;

	/**
	 * Reads a whole content.
	 * @param path path relative to the archive root
	 * @return the bytes
	 * @throws NoSuchFileException no content at that path
	 * @throws IOException read error
	 */
	default byte[] readAllBytes(Path path) throws IOException {
		// A missing path or a folder throws NoSuchFileException here, so an implementation never
		// receives null or a location.
		return readAllBytes(getContentEntry(path));
	}

	/**
	 * Opens a content as a stream; the caller closes it.
	 * @param path path relative to the archive root
	 * @return stream of the content
	 * @throws NoSuchFileException no content at that path
	 * @throws IOException read error
	 */
	default InputStream openContent(Path path) throws IOException {
		// The whole content is read before the stream is returned, so read errors surface from
		// this call and not while reading the stream.
		return new ByteArrayInputStream(readAllBytes(path));
	}

	/**
	 * Looks up a content entry, failing when there is none.
	 * @param path path relative to the archive root
	 * @return the entry
	 * @throws NoSuchFileException no content at that path
	 */
	private ArchiveEntry getContentEntry(Path path) throws NoSuchFileException {
		var entry = getEntry(path);
		// A location counts as missing: a folder has no content to read.
		if (Objects.isNull(entry) || entry.isLocation()) {
			throw new NoSuchFileException("%s: %s".formatted(getPath(), path));
		}
		return entry;
	}
}
