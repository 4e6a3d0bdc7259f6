/*
 * Describes one tracked pixmap or texture by an id, a kind and a free-form remark that only
 * toString uses. Equality, ordering and hashing depend on the id alone, so two infos with the same
 * remark stay distinct.
 */
package com.brarivo.app.jbmplay.draw;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class ManagedInfo implements Comparable<ManagedInfo> {

	private enum DataType {
		PIXMAP, TEXTURE
	}

	/**
	 * getAndIncrement gives each instance a distinct id, starting at 0, even across threads.
	 */
	private static AtomicLong sNextId = new AtomicLong(0L);

	private Long mId;
	private DataType mType;
	private Object mRemark;

	private ManagedInfo(DataType type, Object remark) {
		mId = sNextId.getAndIncrement();
		mType = type;
		mRemark = remark;
	}

	public static ManagedInfo pixmap(Object remark) {
		return new ManagedInfo(DataType.PIXMAP, remark);
	}

	public static ManagedInfo texture(Object remark) {
		return new ManagedInfo(DataType.TEXTURE, remark);
	}

	@Override
	public int compareTo(ManagedInfo o) {
		return Long.compare(mId, o.mId);
	}

	@Override
	public boolean equals(Object obj) {
		if (Objects.isNull(obj)) {
			return false;
		}
		if (obj instanceof ManagedInfo info) {
			return mId.longValue() == info.mId.longValue();
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mId);
	}

	@Override
	public String toString() {
		return "%d: %s - %s".formatted(mId, mType, mRemark);
	}
}
