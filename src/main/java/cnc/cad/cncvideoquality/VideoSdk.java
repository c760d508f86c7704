/*
 * Entry point: starts an asynchronous best-host detection whose results arrive on the listener.
 */
package cnc.cad.cncvideoquality;

public class VideoSdk {
	public final static void GetBestIps(String url, int count, DetectTaskListener listener) {
		DetectAsyncTask task = new DetectAsyncTask(url, count, listener);
		task.execute();
	}
}
