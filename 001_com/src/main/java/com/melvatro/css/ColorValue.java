/*
 * Holds a 24-bit RGB color as a CSS property value and prints it as a hash followed by six
 * lowercase hex digits. Equality and hashing use only the packed RGB integer.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class ColorValue extends CssPropertyValue {

	public int rgb;

	public ColorValue(int rgb) {
		// Rejects any bit set above the low 24, so negative values fail too.
		if ((rgb & 0xFF000000) != 0) {
			throw new RuntimeException("invalid parameter");
		}
		this.rgb = rgb;
	}

	@Override
	public String toString() {
		// Adding 0x1000000 forces seven hex digits, and substring(1) then keeps six with their
		// leading zeros, e.g. rgb 0xFF gives "10000ff", then "0000ff".
		return "#" + Integer.toHexString(0x1000000+rgb).substring(1);
	}

	@Override
	public void write(PrintWriter pw) {
		pw.print("#");
		pw.print(Integer.toHexString(0x1000000+rgb).substring(1));
	}

	@Override
	public int hashCode() {
		return rgb;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj==null || obj.getClass()!=getClass()) {
			return false;
		}
		return ((ColorValue)obj).rgb==rgb;
	}

}
