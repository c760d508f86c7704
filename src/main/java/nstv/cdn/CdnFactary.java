/*
 * Sends an address lookup to the class for the chosen vendor; for any other value, null included,
 * nothing runs and the listener is never called.
 */
package nstv.cdn;

public final class CdnFactary {
    public static void getCndAddress(Vender type,String accessAddress,CdnDetectTaskListener listener) {
        if (type == Vender.CDN_CNC) {
            ICdn cdn = new CncCdn();
            cdn.getAddress(accessAddress, listener);
        }
        else if (type == Vender.CDN_DILIAN){
            ICdn cdn = new DilianCdn();
            cdn.getAddress(accessAddress, listener);
        }
    }
}
