package com.norvefen.header;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal arithmetic for the scale readings.
 */
public class MathUtil {

	/**
	 * a / b rounded half up to the given number of decimals, e.g. divide(258, 10.0, 1) = 25.8.
	 */
	public static double divide(double a, double b, int scale) {
		// Going through Double.toString keeps 0.1 as 0.1 rather than its binary expansion; b = 0
		// throws ArithmeticException.
		return new BigDecimal(Double.toString(a))
				.divide(new BigDecimal(Double.toString(b)), scale, RoundingMode.HALF_UP)
				.doubleValue();
	}
}
