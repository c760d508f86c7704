package cnc.cad.cncvideoquality;

import android.os.AsyncTask;

/**
 * Runs the blocking detection off the calling thread; the result arrives only through the
 * listener, never via onPostExecute.
 */
final class DetectAsyncTask extends AsyncTask
{
  private final String url;
  /**
   * Passed on as the number of addresses to return, not a retry limit.
   */
  private final int retryCount;
  private final DetectTaskListener listener;

  DetectAsyncTask(String url, int retryCount, DetectTaskListener listener)
  {
    this.url = url;
    this.retryCount = retryCount;
    this.listener = listener;
  }

  protected final Object doInBackground(Object[] params)
  {
    IpDetector detector = new IpDetector(this.url, this.retryCount, 
      this.listener);
    detector.detect();

    return null;
  }
}
