package com.welvavex.mobile.util;

/** A set of up to 32 bits, read one after the other with getNextFlag(). */
public class Flags {

	private int value;
	private int flagIndex;

	public Flags() {
		this(0);
	}

	public Flags(int value) {
		this.value = value;
	}

	public boolean getFlag(int bit) {
		return (value & (1 << bit)) != 0;
	}

	public void setFlag(int bit, boolean set) {
		if (set) {
			value |= 1 << bit;
		} else {
			value &= ~(1 << bit);
		}
	}

	public int getIntegerValue() {
		return value;
	}

	/** The flag at the read index; the index then moves on. */
	public boolean getNextFlag() {
		return getFlag(flagIndex++);
	}

	public void resetFlagIndex() {
		flagIndex = 0;
	}
}
