/*
 * Loads a native library by name, and may throw link or security errors.
 */
package nstv.player;

public interface NstvLibLoader {
    public void loadLibrary(String libName)
            throws UnsatisfiedLinkError, SecurityException;
}
