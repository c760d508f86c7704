/*
 * Runs one IpDetector detection inside doInBackground, so every listener callback arrives on the
 * AsyncTask worker thread, not the UI thread; the task returns null.
 */
package cnc.cad.cncvideoquality;

import android.os.AsyncTask;

final class DetectAsyncTask extends AsyncTask
{
  private final String url;
  private final int ipCount;
  private final DetectTaskListener listener;

  DetectAsyncTask(String url, int ipCount, DetectTaskListener listener)
  {
    this.url = url;
    this.ipCount = ipCount;
    this.listener = listener;
  }

  protected final Object doInBackground(Object[] params)
  {
    IpDetector detector = new IpDetector(this.url, this.ipCount, 
      this.listener);
    detector.detect();

    return null;
  }
}
