/*
 * Turns the address list that VideoSdk.GetBestIps returns for an access address into direct
 * playable addresses, and hands them to the listener tagged CDN_CNC. getAddress stores the address
 * and listener in static fields, the SDK callbacks build the list, and a static Handler delivers
 * it. A failure or an unusable result delivers an empty list.
 */
package nstv.cdn;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cnc.cad.cncvideoquality.DetectTaskListener;
import cnc.cad.cncvideoquality.VideoSdk;

import java.util.ArrayList;
import java.util.List;

public class CncCdn implements ICdn {

    private static String accessAddress = "";
    private static CdnDetectTaskListener listener;

    /**
     * Built when the class is initialized, so the listener runs on the looper of the thread that
     * first loaded the class.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            List<String> val=msg.getData().getStringArrayList("value");
            if (listener != null)
                listener.onCdnAddress(Vender.CDN_CNC, val);
        }
    };

    private DetectTaskListener taskListener = new DetectTaskListener() {
        @Override
        public void onStartTask() {
            Log.d("BestUri","StartTask");
        }

        @Override
        public void onSuccess(List list) {
            List<String> addrList=new ArrayList<>();
            if (list != null && list.size()>0) {
                if (!list.contains("::")) {
                    addrList = list;

                    Uri objUri = Uri.parse(accessAddress);
                    if (objUri != null) {
                        int length = addrList.size();
                        for (int i = 0; i < length; i++) {
                            if (!addrList.get(i).isEmpty()) {
                                String dsn = objUri.getHost();
                                addrList.set(i,String.format("%s?wsHost=%s&wsiphost=ipdbm",accessAddress.replaceFirst(dsn,addrList.get(i)),dsn));
                            }
                        }
                    }
                }
            }
            SendMsg(addrList);
        }

        @Override
        public void onFailed(int i, String s) {
            Log.d("BestUri","Failed "+s);
            SendMsg(new ArrayList<String>());
        }
    };

    private void SendMsg(List<String> list) {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putStringArrayList("value", (ArrayList) list);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void getAddress(String accessAddress,CdnDetectTaskListener listener) {
        // These are set before the request because the callbacks read them; a later call
        // overwrites them for any lookup still pending.
        CncCdn.accessAddress = accessAddress;
        CncCdn.listener = listener;
        VideoSdk.GetBestIps(accessAddress, 3, taskListener);
    }
}
