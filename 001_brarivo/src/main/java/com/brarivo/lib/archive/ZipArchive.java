package com.brarivo.lib.archive;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * A zip file, read with the JDK's java.util.zip on every machine.
 * <p>Names are read as UTF-8; a file whose names are not valid UTF-8 (zip files made on Japanese
 * Windows) is read again with MS932.</p>
 */
class ZipArchive extends IndexedArchive {
	private final ZipFile mZip;

	ZipArchive(Path path) throws IOException {
		super(path);
		ZipFile zip;
		// Any ZipException triggers the MS932 retry. If the retry also throws, that exception
		// leaves the constructor and the first is lost.
		try {
			zip = new ZipFile(path.toFile(), StandardCharsets.UTF_8);
		} catch (ZipException e) {
			// The JDK checks every name when it opens the file.
			zip = new ZipFile(path.toFile(), Charset.forName("MS932"));
		}
		mZip = zip;
		index(mZip.stream().map(ZipArchive::newEntry).toList());
	}

	@Override
	public ArchiveType getArchiveType() {
		return ArchiveType.ZIP;
	}

	@Override
	public boolean canFastOpen() {
		return true;
	}

	@Override
	public byte[] readAllBytes(ArchiveEntry entry) throws IOException {
		// The entry stream is closed after every read, so nothing stays open between calls.
		try (var in = mZip.getInputStream((ZipEntry) entry.mHandle)) {
			return in.readAllBytes();
		}
	}

	@Override
	public void close() throws IOException {
		mZip.close();
	}

	private static ArchiveEntry newEntry(ZipEntry ze) {
		var location = ze.isDirectory();
		// getTime gives -1 when the time is unknown; it is clamped to the 0 that ArchiveEntry
		// uses.
		return new ArchiveEntry(toEntryPath(ze.getName()), location ? 0 : ze.getSize(), Math.max(0, ze.getTime()),
				location, ze);
	}
}
