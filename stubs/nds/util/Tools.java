package nds.util;

import java.math.BigDecimal;

/**
 * Stand-in for the Portal's value conversions.
 */
public class Tools {
	/**
	 * @return the number that o holds or reads as, else def
	 */
	public static int getInt(Object o, int def) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		try {
			return o == null ? def : new BigDecimal(o.toString().trim()).intValue();
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * @return true for Y/true, false for N/false (any case), else def
	 */
	public static boolean getYesNo(Object o, boolean def) {
		String s = o == null ? "" : o.toString().trim();
		if ("Y".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s)) {
			return true;
		}
		if ("N".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
			return false;
		}
		return def;
	}
}
