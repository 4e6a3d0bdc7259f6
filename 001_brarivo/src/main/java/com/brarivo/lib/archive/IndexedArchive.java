package com.brarivo.lib.archive;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the archive files: every entry is listed once when the file is opened and looked up in
 * memory afterwards. Folders that the file only implies by its paths are added as location entries.
 */
abstract class IndexedArchive implements Archive {
	private final Path mPath;
	/**
	 * Insertion order keeps enumEntries in the file's order, with implied parents before their
	 * children.
	 */
	private final Map<Path, ArchiveEntry> mEntries = new LinkedHashMap<>();

	IndexedArchive(Path path) {
		mPath = path;
	}

	/**
	 * Registers the entries read from the file, in the file's order.
	 * @param entries entries
	 */
	void index(List<ArchiveEntry> entries) {
		for (var entry : entries) {
			var parent = entry.getPath().getParent();
			// The recursive call adds grandparents first. For "a/b/c.bms" with no folders stored,
			// "a" and then "a/b" go in before the file.
			if (parent != null && !mEntries.containsKey(parent)) {
				// Parents first, so the listing reads like a folder walk.
				index(List.of(new ArchiveEntry(parent, 0, 0, true, null)));
			}
			// The first entry for a path wins. A repeated name, or a stored folder that comes
			// after its implied one, is dropped.
			mEntries.putIfAbsent(entry.getPath(), entry);
		}
	}

	@Override
	public Path getPath() {
		return mPath;
	}

	@Override
	public boolean canUsePath() {
		return false;
	}

	@Override
	public void enumEntries(ArchiveEntryVisitor visitor) throws IOException {
		int index = 0;
		for (var entry : mEntries.values()) {
			if (!visitor.visit(entry, index++, entry.getPath().getNameCount() - 1)) {
				break;
			}
		}
	}

	@Override
	public ArchiveEntry getEntry(Path path) {
		// Keys are normalized by toEntryPath, so the lookup normalizes too: "a/./b.bms" finds
		// "a/b.bms".
		return mEntries.get(path.normalize());
	}

	/**
	 * Makes the relative path of an entry from the name the file stores.
	 * @param name stored name, '/' or '\' separated, maybe ending with a separator
	 * @return relative path
	 */
	static Path toEntryPath(String name) {
		// For example "dir\sub\x.bms" becomes dir/sub/x.bms, and a trailing separator is dropped.
		return Path.of(name.replace('\\', '/')).normalize();
	}
}
