/*
 * Fetches a JSON document from the access address on a new thread and delivers its addresses to
 * the listener tagged CDN_DILIAN. The first element of "sug" comes first, then each "bak" element,
 * skipping empty strings and duplicates, and a static Handler posts the list back. Any failure
 * stops parsing, but whatever was collected is still sent.
 */
package nstv.cdn;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import nstv.httprequest.HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class DilianCdn implements ICdn {
    private static CdnDetectTaskListener listener;
    private List<String> addrList=new ArrayList<>();
    private String accessAddress="";

    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            List<String> val=msg.getData().getStringArrayList("value");
            if (listener != null)
                listener.onCdnAddress(Vender.CDN_DILIAN, val);
        }
    };

    @Override
    public void getAddress(String accessAddress, CdnDetectTaskListener listener) {
        DilianCdn.listener=listener;
        // The list is cleared and the address set before the thread starts, since the runnable
        // reads both fields; the listener is static and so shared by all instances.
        addrList.clear();
        this.accessAddress=accessAddress;
        new Thread(runnable).start();
    }

    Runnable runnable=new Runnable() {
        @Override
        public void run() {
            HttpRequest req=new HttpRequest();
            StringBuilder sbd=new StringBuilder();
            JSONObject ejsonObject;
            try {
                // A request failure, a parse error or a missing key jumps to the catch; for
                // example, if "sug" parsed but "bak" is absent, one address is sent.
                sbd = req.get(null, accessAddress);
                ejsonObject =new JSONObject(sbd.toString());
                String ip=ejsonObject.getJSONArray("sug").getString(0);
                addAddressToList(ip);
                JSONArray ipArray= ejsonObject.getJSONArray("bak");
                int length=ipArray.length();
                for (int i=0;i<length;i++) {
                    addAddressToList(ipArray.getString(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            SendMsg(addrList);
        }
    };

    private void addAddressToList(String addr){
        if (addr!=null && !addr.isEmpty()) {
            if (!addrList.contains(addr))
                addrList.add(addr);
        }
    }

    private void SendMsg(List<String> list) {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putStringArrayList("value", (ArrayList) list);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
