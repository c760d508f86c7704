package nstv.httprequest;

/**
 * The player side's HTTP helper (used by the CDN address lookup); it shares the app's
 * implementation.
 */
public class HttpRequest extends com.bratanor.liveshare.httprequest.HttpRequest {

	/**
	 * Adds nothing of its own; every request goes through the app's implementation.
	 */
	public HttpRequest() {
		super();
	}
}
