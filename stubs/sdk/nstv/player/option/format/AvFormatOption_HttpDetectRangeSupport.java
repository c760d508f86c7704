// Stand-in for the native player library's format option that turns the HTTP range-support probe
// off (name "http-detect-range-support", value "0").
package nstv.player.option.format;

import nstv.player.option.AvFormatOption;

public final class AvFormatOption_HttpDetectRangeSupport implements AvFormatOption {
	public static final AvFormatOption_HttpDetectRangeSupport Disable = new AvFormatOption_HttpDetectRangeSupport("0");

	private final String value;

	private AvFormatOption_HttpDetectRangeSupport(String value) {
		this.value = value;
	}

	@Override
	public String getName() {
		return "http-detect-range-support";
	}

	@Override
	public String getValue() {
		return value;
	}
}
