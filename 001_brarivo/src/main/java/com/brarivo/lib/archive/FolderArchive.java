/*
 * Exposes a plain folder as an Archive by working on the file system directly, with nothing
 * cached. Enumeration walks the tree with Files.walkFileTree, and lookups resolve the relative
 * path against the root and read its attributes. Each entry keeps its absolute file path as the
 * handle that readAllBytes reads.
 */
package com.brarivo.lib.archive;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * A folder on the file system, read through java.nio.
 */
class FolderArchive implements Archive {
	private final Path mRoot;

	FolderArchive(Path root) {
		mRoot = root;
	}

	@Override
	public Path getPath() {
		return mRoot;
	}

	@Override
	public ArchiveType getArchiveType() {
		return ArchiveType.FOLDER;
	}

	@Override
	public boolean canFastOpen() {
		return true;
	}

	@Override
	public boolean canUsePath() {
		return true;
	}

	@Override
	public void enumEntries(ArchiveEntryVisitor visitor) throws IOException {
		// The tree is walked lazily, so a visitor that stops early does not pay for a huge folder.
		Files.walkFileTree(mRoot, new SimpleFileVisitor<Path>() {
			private int mIndex = 0;

			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
				// The root itself is never reported, so its direct children get depth 0.
				return dir.equals(mRoot) ? FileVisitResult.CONTINUE : visit(dir, attrs);
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
				return visit(file, attrs);
			}

			private FileVisitResult visit(Path path, BasicFileAttributes attrs) {
				var entry = newEntry(mRoot.relativize(path), path, attrs);
				// For example, "songs/a/x.bms" has three names and so depth 2.
				var depth = entry.getPath().getNameCount() - 1;
				// The index grows with each visited entry, and a false from the visitor ends the
				// walk at once.
				return visitor.visit(entry, mIndex++, depth) ? FileVisitResult.CONTINUE : FileVisitResult.TERMINATE;
			}
		});
	}

	@Override
	public ArchiveEntry getEntry(Path path) {
		var file = mRoot.resolve(path);
		try {
			// Any failure to read attributes, including a path that does not exist, turns into
			// null rather than an exception.
			return newEntry(path, file, Files.readAttributes(file, BasicFileAttributes.class));
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public byte[] readAllBytes(ArchiveEntry entry) throws IOException {
		return Files.readAllBytes((Path) entry.mHandle);
	}

	@Override
	public void close() {
		// Nothing is held open.
	}

	private static ArchiveEntry newEntry(Path relative, Path file, BasicFileAttributes attrs) {
		var location = attrs.isDirectory();
		// Folders report size 0. The absolute file path becomes the handle that readAllBytes uses.
		return new ArchiveEntry(relative, location ? 0 : attrs.size(), attrs.lastModifiedTime().toMillis(), location, file);
	}
}
