/*
 * Prints tagged debug lines to standard output for types 76 and 100 only and drops every other
 * type.
 */
package unnamed;

public final class DebugLog
{
	public static void logTagged(int type, String message)
	{
		if (76 == type || type == 100)
			System.out.println("==Type=" + type + "=|=" + message);
	}

	public static void printObject(Object object)
	{
		System.out.println(object);
	}
}
