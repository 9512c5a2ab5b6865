/*
 * Exposes the package's custom permission name as a string constant.
 */
package de.blinkt.mashang6;

public final class Manifest {
  public static final class permission {
    public static final String REMOTE_API="de.blinkt.mashang6.REMOTE_API";
  }
}
