/*
 * An option given as a name and value pair of strings.
 */
package nstv.player.option;

public interface AvFormatOption {
	public String getName();
	public String getValue();
}
