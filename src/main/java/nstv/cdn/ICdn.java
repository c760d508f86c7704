/*
 * Starts a vendor address lookup for an access address, reporting through the listener.
 */
package nstv.cdn;

public interface ICdn {

    void getAddress(String accessAddress,CdnDetectTaskListener listener);
}
