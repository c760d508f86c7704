/*
 * Per-host ping outcome, holding zero loss and zero rtt until ping fills it.
 */
package cnc.cad.cncvideoquality;

public final class IpPingResult
{
  public int packetLoss;

  public double rtt;
  public String host;

  public IpPingResult(String host) {
    this.packetLoss = 0;
    this.rtt = 0.0D;
    this.host = host;
  }
}
