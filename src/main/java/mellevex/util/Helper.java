/*
 * Debug messages print to standard output, and caught throwables print their stack traces to
 * standard error.
 */
package mellevex.util;

public class Helper {

public static void DEBUG(String msg) {
  System.out.println(msg);
}

public static void defaultCatch(Throwable e) {
  e.printStackTrace();
}

}
