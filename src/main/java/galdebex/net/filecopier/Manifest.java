/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package galdebex.net.filecopier;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="galdebex.net.filecopier.permission.C2D_MESSAGE";
  }
}
