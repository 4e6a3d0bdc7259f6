package com.brarivo.lib.archive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Locale;

import net.sf.sevenzipjbinding.SevenZip;

/**
 * Opens folders and archive files as {@link Archive}s.
 * <p>Folders go through java.nio and zip files through java.util.zip on every machine. rar and 7z
 * files go through 7-Zip-JBinding, whose native library the caller loads before
 * {@link #initialize()} (SevenZip.initSevenZipFromPlatformJAR); where it could not be loaded (its
 * Maven jar has none for Linux arm64), opening them fails with an IOException.</p>
 */
public class ArchiveManager {
	/**
	 * Created eagerly, so getInstance needs no locking.
	 */
	private static final ArchiveManager sInstance = new ArchiveManager();

	/** Whether 7-Zip-JBinding's native library is usable. */
	private volatile boolean mSevenZipReady = false;

	private ArchiveManager() {
	}

	/**
	 * Gets the only instance.
	 * @return instance
	 */
	public static ArchiveManager getInstance() {
		return sInstance;
	}

	/**
	 * Takes note of whether 7-Zip-JBinding was initialized, so rar and 7z files can be opened.
	 */
	public void initialize() {
		// This only reads the library's state and loads nothing. Called before the native library
		// is loaded, it leaves rar and 7z disabled until it is called again.
		mSevenZipReady = SevenZip.isInitializedSuccessfully();
	}

	/**
	 * Opens a folder, or a zip, rar or 7z file (by its extension).
	 * @param path folder or archive file
	 * @return the archive; the caller closes it
	 * @throws NoSuchFileException nothing at that path
	 * @throws IOException the file is no archive this class reads, is broken, or needs 7-Zip where
	 *         it is not available
	 */
	public Archive open(Path path) throws IOException {
		// Folders are checked first, so a folder named "x.zip" opens as a folder.
		if (Files.isDirectory(path)) {
			return new FolderArchive(path);
		}
		if (!Files.exists(path)) {
			throw new NoSuchFileException(path.toString());
		}
		// Locale.ROOT keeps "SONG.ZIP" matching "zip" whatever the default locale is.
		var name = path.getFileName().toString().toLowerCase(Locale.ROOT);
		// With no dot, lastIndexOf gives -1 and the whole name is taken as the extension. "readme"
		// becomes "readme" and is rejected.
		var ext = name.substring(name.lastIndexOf('.') + 1);
		switch (ext) {
		case "zip":
			return new ZipArchive(path);
		case "rar":
			return openSevenZip(path, ArchiveType.RAR);
		case "7z":
			return openSevenZip(path, ArchiveType.SEVEN_ZIP);
		default:
			throw new IOException("%s: Not an archive".formatted(path));
		}
	}

	private Archive openSevenZip(Path path, ArchiveType type) throws IOException {
		if (!mSevenZipReady) {
			// The library's own loading error is attached as the cause, so the log shows why it
			// failed.
			var cause = SevenZip.getLastInitializationException();
			throw new IOException("%s: 7-Zip library is not available on %s/%s".formatted(
					path, System.getProperty("os.name"), System.getProperty("os.arch")), cause);
		}
		return new SevenZipArchive(path, type);
	}
}
