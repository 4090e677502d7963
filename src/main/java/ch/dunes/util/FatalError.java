/*
 * Reports an unrecoverable error and stops the JVM. Every overload reaches the three-argument
 * form, passing null for a missing header or footer. That form prints a banner to standard output
 * with the optional header and footer lines, each prefixed by '*', then the stack trace, then
 * exits.
 */
package ch.dunes.util;

public class FatalError {

	public static void doFatalError(Throwable stack) {
		doFatalError(stack, null, null);
	}

	public static void doFatalError(Throwable stack, String header) {
		doFatalError(stack, header, null);
	}

	public static void doFatalError(Throwable stack, String header, String footer) {

		System.out.println("***************************************************");
		System.out.println("***************** FATAL ERROR *********************");
		if(header !=null) {
			System.out.println("*"+header);
		}
		System.out.println("***************************************************");

		if(footer !=null) {
			System.out.println("*"+footer);
		}
		System.out.println("***************************************************");
		System.out.println("APPLICATION STACK :");
		if(stack != null) {
			// printStackTrace writes to standard error while the banner goes to standard output,
			// so in combined output the two may interleave.
			stack.printStackTrace();
		}
		System.out.println("***************************************************");
		System.out.println("************* Application Stopped *****************");
		System.out.println("***************************************************");


		// Exits with status 100, so this method never returns normally.
		System.exit(100);
	}
	
	/**
	 * Prevent instanciation
	 */
	private FatalError() {
		
	}
}
