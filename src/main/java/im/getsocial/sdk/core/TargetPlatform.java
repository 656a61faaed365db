/*
 * Target platforms; NATIVE is the only one defined.
 */
package im.getsocial.sdk.core;

public enum TargetPlatform {
  NATIVE
}
