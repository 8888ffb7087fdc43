/*
 * Holds permission names as string constants so code can refer to them without repeating the
 * literals.
 */
package com.solvito.wantiku;

public final class Manifest {
  public static final class permission {
    /**
     * Permission to use JPush SDK.
     */
    public static final String JPUSH_MESSAGE="com.solvito.CJkuaijizc.permission.JPUSH_MESSAGE";
    public static final String MIPUSH_RECEIVE="com.solvito.CJkuaijizc.permission.MIPUSH_RECEIVE";
    /**
     * Unlike the others, this name lacks the application id prefix.
     */
    public static final String permission="com.solvito.custom.permission";
  }
}
