package com.brarivo.lib.archive;

/**
 * Callback of {@link Archive#enumEntries(ArchiveEntryVisitor)}.
 */
@FunctionalInterface
public interface ArchiveEntryVisitor {
	/**
	 * Receives one entry.
	 * @param entry the entry
	 * @param index running number of the entry in the enumeration, from 0
	 * @param depth number of folders between the archive root and the entry (0 for a top-level entry)
	 * @return true to go on, false to stop the enumeration
	 */
	boolean visit(ArchiveEntry entry, int index, int depth);
}
