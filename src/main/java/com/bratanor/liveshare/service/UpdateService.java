/*
 * Checks a server-supplied Version against the installed version code, then either asks the user
 * or downloads the new APK at once. The download shows its progress in a custom notification and
 * ends by opening the system installer. versionCompare starts the flow. The download runs on its
 * own thread and reports to MyHandler by message code: 3 for progress, 2 for done and 4 for
 * failure. Notification and activity work therefore happens on the looper that built the service.
 * The static flag limits the check to one run per process unless the user defers the update.
 */
package com.bratanor.liveshare.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;

import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.bean.Version;
import com.bratanor.liveshare.customeView.HuzAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateService {
    
    
    private  Version mVersion;
    private  int localVersionCode; //本地版本号
    private   Activity  mContext;
    /**
     * Last reported percentage: the download thread writes it and MyHandler draws it.
     */
    private int download_precent = 0;
    private NotificationManager nm;
    private int notificationId = 1234;
    private Notification notification;
    private RemoteViews views;
    /**
     * Set once a comparison has run, so later calls skip it; only the deferring button resets it.
     */
    public static boolean flag=false;
    /**
     * The APK is saved, and later installed, under this name in the app's files directory.
     */
    public String apkName = new String("liveshare.apk");
    
    
    public void versionCompare() {
        if (!flag) {
            
            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                localVersionCode = packageInfo.versionCode;
            } catch (Exception e) {
                // Returns without setting flag, so after a failed lookup a later call tries again.
                return;
            }
            
            if (mVersion != null) {
                //比较版本
                if(mVersion.verCode>localVersionCode){
                  //判断升级类型
                  if(mVersion.state==1){
                    initNotification();  
                  }else{
                      showUpdateDialog(); 
                  }
                  
                }
            }
            // Set even when no update is needed, and right after the dialog is shown rather than
            // after the user answers.
            flag = true;
        }
        
    }

    private void showUpdateDialog() {
        // A finishing activity gets no dialog, and flag still becomes true, so the check does not
        // repeat.
        if (!mContext.isFinishing()) { 
            AlertDialog.Builder bd = new HuzAlertDialog.Builder(mContext);
            bd.setMessage(mContext.getResources().getString(R.string.updateservice_version)+mVersion.verName+"\n"+mContext.getResources().getString(R.string.updateservice_log)+mVersion.content);
            bd.setPositiveButton( mContext.getResources().getString(R.string.updateservice_update), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    initNotification();
                }
            });
            
            bd.setNegativeButton(mContext.getResources().getString(R.string.updateservice_next), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    // Lets a later versionCompare call offer the update again.
                    flag = false;
                }
            });
            bd.show();
        }
    }
    
    /**
     * Bound to the looper of the thread that creates the service, so the service must be built on
     * a thread with a looper, such as the activity's main thread.
     */
    private MyHandler myHandler = new MyHandler(Looper.myLooper());
    
    public UpdateService(Activity context,Version version) {
        mContext = context;
        mVersion = version;
    }

    public void initNotification() {
        nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_download;
        notification.tickerText = mContext.getResources().getString(com.example.umengshare.R.string.app_name)+mContext.getResources().getString(R.string.updateservice_up);
        notification.when = System.currentTimeMillis();
        notification.defaults = Notification.DEFAULT_LIGHTS;
        views = new RemoteViews(mContext.getPackageName(), R.layout.version_notify);
        notification.contentView = views;
        nm.notify(notificationId, notification);
        
        // Draws the bar at 0% before any bytes arrive.
        Message message = myHandler.obtainMessage(3, Integer.valueOf(0));
        myHandler.sendMessage(message);
        
        downFile(mVersion.url);
    }
    
    private void downFile(final String url) {
        new Thread() {
            public void run() {
                try {
                    HttpClient client = new DefaultHttpClient();
                    HttpGet get = new HttpGet(url);
                    HttpResponse response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    long length = entity.getContentLength();
                    InputStream is = entity.getContent();
                    if (is != null) {
                        // Kept in the app's own files, where no other app can replace it before
                        // the install.
                        File file = new File(mContext.getFilesDir(), apkName);

                        File fileParent = file.getParentFile();
                        if (!fileParent.exists()) {
                            fileParent.mkdirs();
                        }
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        byte[] b = new byte[8192];
                        float value = 0;
                        int ch;
                        while ((ch = is.read(b)) != -1) {
                            fileOutputStream.write(b, 0, ch);
                            value += ch;
                            // Progress is reported in steps of at least five points: for a
                            // 2,000,000-byte file, 100,000 bytes gives 5 and sends a message. If
                            // the server gives no length (-1), the percentage is negative and no
                            // progress messages go out.
                            int precent = (int) ((double) value / length * 100.0);
                            if (precent - download_precent >= 5) {
                                download_precent = precent;
                                Message message = myHandler.obtainMessage(3, Integer.valueOf(download_precent));
                                myHandler.sendMessage(message);
                            }
                        }
                        Message message = myHandler.obtainMessage(2);
                        myHandler.sendMessage(message);
                        fileOutputStream.flush();
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as a network error, only cancels the notification; this
                    // text is not shown.
                    Message message = myHandler.obtainMessage(4, "下载更新文件失败");
                    myHandler.sendMessage(message);
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void Instanll() { 
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(mContext.getFilesDir(),apkName);
        // Makes the file readable by other processes, because the installer opens it through a
        // file URI.
        String command = "chmod 755 " + file.getAbsolutePath();
        try {
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }
    
    class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                case 3:
                    // Reads download_precent rather than the message's object, so the value shown
                    // is the latest one written by the download thread.
                    views.setTextViewText(R.id.n_text, mContext.getResources().getString(R.string.updateservice_done)+download_precent + "% ");
                    views.setProgressBar(R.id.n_progress, 100, download_precent, false);
                    notification.contentView = views;
                    nm.notify(notificationId, notification);
                    break;
                case 2:
                    // Resetting lets a later download count again from zero; the installer opens
                    // after it.
                    download_precent = 0;
                    nm.cancel(notificationId);
                    Instanll();
                    break;
                case 4:
                    nm.cancel(notificationId);
                    break;
                default:
                    break;
                }
            }
        }
    }
}
