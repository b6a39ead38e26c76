/*
 * Exposes the app's custom permission name as a string constant for code.
 */
package at.vallezo.app;

public final class Manifest 
{
  public static final class permission
  {
    public static final String C2D_MESSAGE="at.vallezo.app.permission.C2D_MESSAGE"; 
  }
}
