package nstv.player.option;

/**
 * Four-character codes packed little-endian, first character in the low byte.
 */
public class AvFourCC {
	/* YUV formats */
	public static int SDL_FCC_YV12 = (('Y'<<0) | ('V'<<8) | ('1'<<16) | ('2'<<24));

	/* RGB formats (2 bytes per pixel) */
	public static int SDL_FCC_RV16 = (('R'<<0) | ('V'<<8) | ('1'<<16) | ('6'<<24));

	/* RGB formats (4 byte per pixel) */
	public static int SDL_FCC_RV32 = (('R'<<0) | ('V'<<8) | ('3'<<16) | ('2'<<24));
	
}
