/*
 * Compile-time constant flag, with verbose mode switched on.
 */
package nstv.player.pragma;

public class Pragma {
	public final static boolean ENABLE_VERBOSE = true;
}
