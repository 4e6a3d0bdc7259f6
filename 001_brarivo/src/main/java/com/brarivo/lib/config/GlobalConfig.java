package com.brarivo.lib.config;

import com.brarivo.lib.util.LockFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Settings shared by the author's programs: a .properties file in &lt;user.home&gt;/.com.brarivo/, held
 * under a lock from acquire to close.<br>
 * updateJbmplayConfig returns a bit set: 0 nothing changed, 1 the install location changed, 2 the
 * revision changed.
 */
public class GlobalConfig implements AutoCloseable {
	private static final int UPDATED_LOCATION = 1;
	private static final int UPDATED_REVISION = 2;

	private final ConfigFile mFile = new ConfigFile();
	/**
	 * There is no default location; get() returns null until one is stored.
	 */
	private final ConfigFile.ValueType<String> mJbmplayLocation = mFile.valueType("jbmplay.location", null, v -> v, v -> v);
	/**
	 * The range stops at Integer.MAX_VALUE so a stored revision always fits in an int.
	 */
	private final ConfigFile.IntType mJbmplayRevision = mFile.intType("jbmplay.revision", 0, 0, Integer.MAX_VALUE);
	private final Path mPath;
	private final LockFile mLock;

	private GlobalConfig(Path home){
		mPath = home.resolve("global.properties");
		mLock = new LockFile(home.resolve(".global.lock"));
	}

	/**
	 * Locks and loads the shared settings.
	 * @throws IOException the folder can't be made, another program holds the lock, or the file can't be read
	 */
	public static GlobalConfig acquire() throws IOException{
		Path home = Path.of(System.getProperty("user.home"), ".com.brarivo");
		Files.createDirectories(home);
		var config = new GlobalConfig(home);
		// The lock is taken before loading, so another holder cannot write the file while it is
		// read and changed here.
		if (!config.mLock.lock()){
			throw new IOException("Global config is locked by an other program: " + home);
		}
		try {
			// If the file is missing, defaults are used; the file is created only by save().
			config.mFile.load(config.mPath);
		}catch(NoSuchFileException ex){
			// First use: nothing stored yet.
		}catch(IOException ex){
			// The lock is released on a read failure so that a later acquire can succeed.
			config.close();
			throw ex;
		}
		return config;
	}

	/**
	 * Records where the player is installed and its revision.
	 * @return 0 if both were already stored, else UPDATED_LOCATION and/or UPDATED_REVISION
	 */
	public int updateJbmplayConfig(Path location, int revision){
		int updateType = 0;
		String locationText = location.toAbsolutePath().toString();
		// The absolute path is compared, so a relative location that resolves to the stored path
		// is not counted as a change.
		if (!Objects.equals(mJbmplayLocation.get(), locationText)){
			mJbmplayLocation.set(locationText);
			updateType |= UPDATED_LOCATION;
		}
		if (mJbmplayRevision.get() != revision){
			// The cast is needed because IntType holds Long values.
			mJbmplayRevision.set((long)revision);
			updateType |= UPDATED_REVISION;
		}
		return updateType;
	}

	public void save() throws IOException{
		mFile.save(mPath);
	}

	@Override
	public void close() throws IOException{
		// This only unlocks; changes not written by save() are lost.
		mLock.unlock();
	}
}
