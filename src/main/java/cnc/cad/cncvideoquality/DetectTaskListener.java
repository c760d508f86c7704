/*
 * Receives IpDetector progress: each fetch attempt, chosen hosts, or errors.
 */
package cnc.cad.cncvideoquality;

import java.util.List;

public interface DetectTaskListener {
	public void onSuccess(List iplist);
	public void onStartTask();
	public void onFailed(int type, String msg);
}
