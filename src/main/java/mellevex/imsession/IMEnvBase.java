/*
 * Looks up one environment variable by name for the process and returns its value, or null when
 * unset.
 */
package mellevex.imsession;

public class IMEnvBase {

public static String getEnv(String name) {
  return System.getenv(name);
}

}
