/*
 * Callback that receives the address list a vendor lookup produced.
 */
package nstv.cdn;

import java.util.List;

public interface CdnDetectTaskListener {
    void onCdnAddress(Vender type,List<String> list);
}
