package com.dynatrace.installer;

/**
 * This class is to represent Bit for Packages.
 * 
 *
 */
public final class Bit {

	/**
	 * Represents a 32-Bit package.
	 */
	public static final Bit Bit32 = new Bit(32);
	
	/**
	 * Represents a 64-Bit package.
	 */
	public static final Bit Bit64 = new Bit(64);
	
	/**
	 * Represents a cross bit directory.
	 */
	public final static Bit BitCross = new Bit(3264);
	
	/** Bit for this <code>Bit<code> object. */
	private final int bit;
	
	/**
	 * Private constructor to ensure that only the predefined Bit values are constructed. 
	 * 
	 * @param bit		Bits of this package.
	 */
	private Bit(int bit) {
		// The constructor is private and equals is not overridden, so the three constants are the
		// only instances and == matches equals.
		this.bit = bit;
	}
	
	/**
	 * Returns Bit.
	 *
	 * @return	bit
	 */
	public int getBit() {
		return bit;
	}
	
	@Override
	public String toString() {
		// Gives the number in decimal, e.g. "64", or "3264" for BitCross.
		return new StringBuffer().append("").append(bit).toString();
	}
	
}
