/*
 * Declares one custom permission name scoped to this app's package.
 */
package com.drarivio.wallpaper;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.drarivio.wallpaper.permission.C2D_MESSAGE";
  }
}
