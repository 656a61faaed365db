/*
 * String helper; a blank string such as " " counts as non-empty.
 */
package im.getsocial.sdk.core;

public class Utilities {

  public static boolean isStringNullOrEmpty(String string) {
    return string == null || string.isEmpty();
  }
}
