/*
 * Dumps an exception and every cause in its chain to standard output, each class name followed by
 * its numbered stack frames, between banner lines, then prints the usual stack trace to standard
 * error.
 */
package ch.dunes.gui.exception;

public class ExceptionPrinter {

  public static void printException(Exception ex) {
    Throwable exTemp = (Throwable)ex;
    int i = 0;
    System.out.println("************** +-------------------+ *****************");
    System.out.println("************** | EXCEPTION PRINTER | *****************");
    System.out.println("************** +-------------------+ *****************");

    // Each pass moves to getCause, so the loop ends at the first throwable with no cause.
    while (exTemp != null) {
      System.out.println("EX-["+i+"]"+exTemp.getClass());
      StackTraceElement[] stl = exTemp.getStackTrace();
      for (int j = 0; j < stl.length; j++) {
        StackTraceElement ste = stl[j];
        System.out.println("\t"+j+"\t"+ste.toString());
      }
      System.out.println("");
      exTemp = exTemp.getCause();
    }
    System.out.println("************** END END END *****************\n\n");
    ex.printStackTrace();
  }
}
