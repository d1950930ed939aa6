/*
 * Holds six public integer constants and one string constant, with no behaviour of its own.
 */
package syderix;

public class jiv2 {

	public static final int v1 = 4;

	public static final int v2 = 1;

	public static final int v3 = 5;

	public static final int v4 = 0;

	public static final int v5 = 2;

	public static final int v6 = 3581;

	public static final String bt = "iFix";
}
