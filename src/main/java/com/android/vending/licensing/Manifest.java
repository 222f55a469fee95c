/*
 * Publishes one permission name string, C2D_MESSAGE, inside a nested permission class.
 */
package com.android.vending.licensing;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.welvavex.outdoors.backpacker.android.permission.C2D_MESSAGE";
  }
}
