/*
 * Vendors that CdnFactary can send an address lookup to.
 */
package nstv.cdn;

public enum Vender {
    CDN_CNC,
    CDN_DILIAN
}
