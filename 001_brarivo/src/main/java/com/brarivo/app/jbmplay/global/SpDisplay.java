/*
 * Decides how a single-play chart uses the two lane positions: which positions are drawn, and
 * which source lane's data each position shows, while double-play charts bypass the mapping. Each
 * constant holds two arrays indexed by lane index, so lane indices are expected to be 0 or 1.
 */
package com.brarivo.app.jbmplay.global;

import com.brarivo.app.jbmplay.util.Util;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;
import com.brarivo.lib.bms.bemusic.BeMusicHeader;
import com.brarivo.lib.bms.bemusic.BeMusicLane;

import java.util.Objects;

public enum SpDisplay
{
	LEFT("model.spdisplay.left", new BeMusicLane[] { BeMusicLane.PRIMARY, null }, new BeMusicLane[] { BeMusicLane.PRIMARY, null }),
	/**
	 * RIGHT draws only the second position but feeds it the PRIMARY lane's data, and BOTH shows
	 * PRIMARY data on both sides.
	 */
	RIGHT("model.spdisplay.right", new BeMusicLane[] { null, BeMusicLane.SECONDARY }, new BeMusicLane[] { null, BeMusicLane.PRIMARY }),
	BOTH("model.spdisplay.both", new BeMusicLane[] { BeMusicLane.PRIMARY, BeMusicLane.SECONDARY }, new BeMusicLane[] { BeMusicLane.PRIMARY, BeMusicLane.PRIMARY }),
	;

	public static final SpDisplay DEFAULT = LEFT;

	public final String nameKey;
	private final BeMusicLane[] mDrawLanes;
	private final BeMusicLane[] mDataLanes;

	private SpDisplay(String nameKey, BeMusicLane[] drawLanes, BeMusicLane[] dataLanes)
	{
		this.nameKey = nameKey;
		mDrawLanes = drawLanes;
		mDataLanes = dataLanes;
	}

	@Override
	public String toString()
	{
		return Texts.get(nameKey);
	}

	public boolean shouldDrawLane(BeMusicHeader meta, BeMusicLane lane)
	{
		if (Objects.isNull(meta)) {
			return false;
		} else if (meta.getPlayer().isDoublePlay()) {
			return true;
		} else {
			// A null entry in the draw array hides that position.
			return Objects.nonNull(mDrawLanes[lane.getIndex()]);
		}
	}

	public BeMusicLane getDataLane(boolean isDp, BeMusicLane lane)
	{
		return isDp ? lane : mDataLanes[lane.getIndex()];
	}

	public BeMusicDevice convertDevice(boolean isDp, BeMusicDevice device)
	{
		if (isDp) {
			return device;
		}

		var fromLane = device.getLane();
		var toLane = mDataLanes[fromLane.getIndex()];
		if (Objects.isNull(toLane)) {
			// A lane with no data entry, such as the second lane under LEFT, has no device to
			// show.
			return null;
		}

		// The device keeps its offset within its lane and is re-based onto the target lane; under
		// RIGHT a device at offset k from the second lane's base index becomes the device at
		// PRIMARY's base index plus k.
		var fromOffset = device.getIndex() - BeMusicDevice.getBaseIndex(fromLane);
		var toOffset = BeMusicDevice.getBaseIndex(toLane);
		return BeMusicDevice.fromIndex(toOffset + fromOffset);
	}

	public static SpDisplay fromName(String name)
	{
		return Util.findEnumByName(values(), DEFAULT, name);
	}
}
