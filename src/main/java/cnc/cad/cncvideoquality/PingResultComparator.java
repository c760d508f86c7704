/*
 * Orders ping results by packet loss ascending, then average rtt ascending.
 */
package cnc.cad.cncvideoquality;

import java.util.Comparator;

final class PingResultComparator
  implements Comparator
{
  public final int compare(Object oA, Object oB)
  {
    IpPingResult a = (IpPingResult)oA;
    IpPingResult b = (IpPingResult)oB;

    // Rtt gaps under 0.5 round to 0, so 2.2 and 2.4 compare equal.
    return a.packetLoss != b.packetLoss ? a.packetLoss - b.packetLoss : 
      a.rtt != b.rtt ? (int)Math.round(a.rtt - b.rtt) : 
      0;
  }
}
