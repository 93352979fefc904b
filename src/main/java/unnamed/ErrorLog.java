/*
 * Prints a tagged error line, then the exception's stack trace.
 */
package unnamed;

public final class ErrorLog {
	public static void report(Exception e, String tag) {
		System.out.println("error [" + tag + "]: " + e);
		e.printStackTrace();
	}
}
