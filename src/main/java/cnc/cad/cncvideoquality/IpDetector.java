/*
 * Picks the best hosts for a play URL: detect asks a center service for candidate hosts, retrying
 * while none come back, then report pings each one, sorts by loss and average rtt, and passes the
 * first ipCount hosts to the listener. ipList, filled by detect and read by report, links the two
 * steps; results reach callers only through the listener.
 */
package cnc.cad.cncvideoquality;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class IpDetector
{
  /**
   * Host lines from the center response; while it stays empty, detect keeps retrying.
   */
  private List ipList = new ArrayList();

  private List results = new ArrayList();

  private String playUrl = null;

  private DetectTaskListener listener = null;
  private int ipCount = 0;
  private Comparator comparator = new PingResultComparator();

  public IpDetector(String url, int retIpCount, DetectTaskListener listener) {
    this.playUrl = url;
    this.listener = listener;
    this.ipCount = retIpCount;
    // A count of 0 becomes 1, so report returns at least one host.
    if (this.ipCount == 0)
      this.ipCount = 1;
  }

  // Pings the host and stores packet loss and average rtt in ipPingResult
  private static String ping(String host, IpPingResult ipPingResult) {
    String result = "";
    try {
      String target = host == null ? "" : host.trim();
      // A leading '-' would be read by ping as an option, so such hosts, blank ones and ones with
      // spaces count as fully lost.
      if (target.length() == 0 || target.startsWith("-") || containsWhitespace(target)) {
        ipPingResult.packetLoss = 100;
        Log.i("ping", "faild");
        return "Ping Faild";
      }
      // -c 3 sends three echo requests and -w 10 caps the run at ten seconds.
      Process p = Runtime.getRuntime().exec(new String[] { "ping", "-c", "3", "-w", "10", target });

      BufferedReader buf = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String str = "";
      while ((str = buf.readLine()) != null) {
        result = result + str + "\n";

        if (str.contains("packet loss")) {
          boolean error = str.contains("errors");
          String[] res = str.split(",");
          for (int i = 0; i < res.length; i++) {
            if (res[i].contains("packet loss"))
            {
              String[] part = res[i].split("%");
              // For ", 33.3333% packet loss" the segment before '%' gives 33.
              ipPingResult.packetLoss = (int) Double.parseDouble(part[0].trim());
              break;
            }
          }
        }if (str.contains("rtt")) {
          // For "rtt min/avg/max/mdev = 1.1/2.2/3.3/0.4 ms" index 4 is 2.2, the average.
          String[] part = str.split("/");
          ipPingResult.rtt = Double.parseDouble(part[4]);
        }
      }

      // Only exit status 0 returns the output; otherwise the failure text is returned, but values
      // parsed above stay in ipPingResult.
      if (p.waitFor() == 0) {
        Log.i("ping", "success");
        return result;
      }

      Log.i("ping", "faild");
      result = "Ping Faild"; } catch (IOException e) {
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    return result;
  }

  private static boolean containsWhitespace(String s) {
    for (int i = 0; i < s.length(); i++) {
      if (Character.isWhitespace(s.charAt(i)))
        return true;
    }
    return false;
  }

  private void report()
  {
    Iterator iter = this.ipList.iterator();
    while (iter.hasNext()) {
      String ip = (String)iter.next();
      IpPingResult result = new IpPingResult(ip);
      ping(ip, result);

      this.results.add(result);
    }

    // Sorted by loss then rtt; a blank or rejected host counts as all lost, one whose ping could
    // not run keeps 0 and 0.0.
    Collections.sort(this.results, this.comparator);

    List iplist = new ArrayList();
    for (int i = 0; i < this.results.size(); i++) {
      IpPingResult result = (IpPingResult)this.results.get(i);
      iplist.add(result.host);
      // With ipCount 2 and five sorted hosts, the first two are returned; with fewer hosts, all of
      // them are.
      if (iplist.size() >= this.ipCount) {
        break;
      }
    }

    if (this.listener != null)
      this.listener.onSuccess(iplist);
  }

  public final void detect()
  {
    if ((TextUtils.isEmpty(this.playUrl)) && (this.listener != null)) {
      this.listener.onFailed(601, "play url is null!");
      return;
    }

    int execCount = 0;
    while (this.ipList.size() == 0) {
      execCount++;

      if (this.listener != null)
        this.listener.onStartTask();
      try
      {
        // liveshare.cdn, if set, is the full center URL; otherwise "cdn/center" is appended to
        // liveshare.server or the local default.
        URL url = new URL(System.getProperty("liveshare.cdn", System.getProperty("liveshare.server", "http://127.0.0.1:8090/") + "cdn/center"));

        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("ws_url", this.playUrl);
        // Asks for two more hosts than will be returned, e.g. 3 yields 5.
        connection.setRequestProperty("WS_RETIP_NUM", String.valueOf(this.ipCount + 2));
        connection.setRequestProperty("WS_URL_TYPE", "1");

        int responseCode = connection.getResponseCode();
        if (responseCode == 200) {
          BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

          String line = "";
          // Each response line becomes one candidate host; an empty body leaves ipList empty and
          // the loop tries again.
          while ((line = in.readLine()) != null) {
            this.ipList.add(line);
          }
          in.close();

          if (connection != null)
            connection.disconnect();
        } else {
          if (this.listener != null)
            this.listener.onFailed(responseCode, "network error! responseCode:" + 
              responseCode);
        }
      }
      catch (MalformedURLException e) {
        e.printStackTrace();
      }
      catch (IOException e) {
        e.printStackTrace();
      }

      // Gives up with 602 once the third attempt still yields no hosts, but only when a listener
      // is set.
      if ((execCount != 3) || (this.listener == null) || (this.ipList.size() != 0)) continue;
      this.listener.onFailed(602, "center can not provider iplist now.");

      return;
    }

    report();
  }
}
