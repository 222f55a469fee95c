package com.welvavex.outdoors.backpacker.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Generated permission name prefixed with the application id; edits here are overwritten.
   */
  public static final class permission {
    public static final String C2D_MESSAGE="com.welvavex.outdoors.backpacker.android.permission.C2D_MESSAGE";
  }
}
