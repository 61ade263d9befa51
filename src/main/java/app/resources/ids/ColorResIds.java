/*
 * Holds one resource id constant, assigned in a static initializer.
 */
package app.resources.ids;

public abstract class ColorResIds
{
	public static final int resourceId;
	static {
		resourceId = 2131427356;
	}
}
