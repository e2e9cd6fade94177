/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.belrorel.mdm;

public final class Manifest {

  public static final class permission {
    public static final String C2D_MESSAGE = "com.belrorel.mdm.permission.C2D_MESSAGE";
  }
}
