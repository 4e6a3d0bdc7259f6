package com.brarivo.lib.archive;

/**
 * Kind of an {@link Archive}: a folder on the file system, or one of the archive file formats.
 */
public enum ArchiveType {
	/** A folder read through the file system. */
	FOLDER(true),
	/** A zip file, read with the JDK's java.util.zip. */
	ZIP(false),
	/** A rar file, read with 7-Zip-JBinding. */
	RAR(false),
	/** A 7z file, read with 7-Zip-JBinding. */
	SEVEN_ZIP(false);

	private final boolean mFolder;

	/**
	 * Only FOLDER passes true. The archive file formats are read through an in-memory index
	 * instead.
	 */
	private ArchiveType(boolean folder) {
		mFolder = folder;
	}

	/**
	 * Tells whether this type is a folder, whose entries are plain files.
	 * @return true for {@link #FOLDER}
	 */
	public boolean isFolderArchive() {
		return mFolder;
	}
}
