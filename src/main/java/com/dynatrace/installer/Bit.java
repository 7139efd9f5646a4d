/*
 * Fixed bitness instances for 32, 64 and the combined value 3264; the private constructor keeps
 * one instance per value, so callers can compare them with ==.
 */
package com.dynatrace.installer;

public final class Bit {
	public final static Bit Bit32 = new Bit(32);
	public final static Bit Bit64 = new Bit(64);
	public final static Bit BitCross = new Bit(3264);

	private final int bit;

	private Bit(int aBit) {
		bit = aBit;
	}

	public int getBit() {
		return bit;
	}

	public String toString() {
		return "" + bit;
	}

	public final static Bit get(int theBit) {
		if (theBit == BitCross.getBit()) {
			return BitCross;
		}

		if (theBit == Bit64.getBit()) {
			return Bit64;
		}

		if (theBit == Bit32.getBit()) {
			return Bit32;
		}

		// 31 is also accepted as 32-bit
		if (theBit == Bit32.getBit() - 1) {
			return Bit32;
		}

		// Any other number, such as get(16), yields null.
		return null;
	}
}
