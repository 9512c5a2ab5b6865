/*
 * Shows live traffic figures for the session: time connected, up and down speed, bytes and packets
 * this session, and running totals. A Timer posts a message each second to the main-thread
 * handler, and the handler calls showMsg to redraw every field. showMsg takes one of two paths.
 * When connected on an IPv6 network, it shows counters kept in AppParam plus packet counts read
 * from the tun0 line of /proc/net/dev. Otherwise it measures device-wide TrafficStats against
 * baselines held in this activity. A broadcast receiver can relaunch the VPN profile, and both
 * back and the return button go to OptionActivity.
 */
package de.blinkt.mashang6.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import de.blinkt.mashang6.LaunchVPN;
import de.blinkt.mashang6.R;
import de.blinkt.mashang6.VpnProfile;
import de.blinkt.mashang6.api.AppParam;
import de.blinkt.mashang6.core.OpenVpnService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class TrafficStatics extends Activity {
    private Timer timer;
    /**
     * 1 means the next refresh on the TrafficStats path takes new baselines. The connected path
     * sets it back to 1, so returning to the TrafficStats path starts fresh. Each opening of this
     * screen starts at 1, so it takes its own baselines.
     */
    private int preShow = 1;
    private TextView viewTimer, viewUpVer, viewDownVer, viewCurIn, viewCurOut, viewTotalIn, viewTotalOut;
    private String strMsg = null;
    /**
     * flowTx and flowRx are the session baselines, taken when preShow is 1. flowUp and flowDown
     * hold the totals from the previous refresh, so the current total minus them gives the bytes
     * moved in about one second.
     */
    private long flowUp, flowDown, flowTx, flowRx;
    private long packetUp, packetDown;
    /**
     * Packet counts stay as the text fields read from /proc/net/dev. The pre values hold the
     * previous refresh's counts, so showMsg can tell whether any packets moved.
     */
    private String inPacket = "0", outPacket = "0";
    private MsgReceiver msgReceiver;
    private String preInPacket = "0", preOutPacket = "0";
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去除程序的标题栏
        this.requestWindowFeature (Window.FEATURE_NO_TITLE);
        setContentView (R.layout.traffic_statics);
        // Publishes this activity through the shared AppParam so other code can reach it.
        AppParam.mainAct = this;
        viewTimer = findViewById (R.id.timer);
        viewUpVer = findViewById (R.id.upVer);
        viewDownVer = findViewById (R.id.downVer);
        viewCurIn = findViewById (R.id.CurDown);
        viewCurOut = findViewById (R.id.CurUp);
        viewTotalIn = findViewById (R.id.totalDown);
        viewTotalOut = findViewById (R.id.totalUp);
        // Does the same as the back key: opens OptionActivity and finishes this screen.
        findViewById (R.id.traffic_return).setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent ();
                intent.setClass( getApplication(), OptionActivity.class );
                startActivity(intent);
                finish();
            }
        });
        // Starts the one-second refresh. showMsg is then called once right away so the fields are
        // filled before the first tick; on the TrafficStats path, that call also takes the
        // baselines.
        startTimer();
        showMsg();
        msgReceiver = new MsgReceiver ();
        IntentFilter intentFilter = new IntentFilter ();
        intentFilter.addAction ("de.blinkt.mashang6.RECEIVER");
        // Receives broadcasts with this action while the screen exists. The matching unregister in
        // onDestroy stops later intents reaching a destroyed activity.
        registerReceiver (msgReceiver, intentFilter);
    }
    @Override
    protected void onDestroy() {
        // Cancelling the timer stops it posting refreshes for the views of a finished activity.
        timer.cancel();
        unregisterReceiver (msgReceiver);
        super.onDestroy();
    }

    private void startTimer(){
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                SendMsg(1);
            }
        }, 1000, 1000);
    }

    /**
     * Wraps the code in a Message and sends it to the handler, which runs showMsg on the thread
     * that created the handler. The code value itself is ignored there.
     */
    public void SendMsg(int which){
        Message m = new Message();
        m.what = which;
        handler.sendMessage(m);
    }

    // every message refreshes the display
    final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            showMsg();
        }
    };
    private void showMsg(){
        long curTime=System.currentTimeMillis();
        // AppParam.curSeconds is used as a millisecond timestamp here. For example, 3,723,000 ms
        // elapsed shows 1 hour, 2 minutes and 3 seconds. While not connected it shows zero.
        strMsg = String.format("%1$s时%2$s分%3$s秒", (curTime-AppParam.curSeconds)/1000/3600, (curTime-AppParam.curSeconds)/1000/60%60, (curTime-AppParam.curSeconds)/1000%60);
        // When not connected, the clock shows zero instead of the time since an unset start.
        viewTimer.setText (AppParam.bIsConnected ? strMsg : "0时0分0秒");
        if (AppParam.bIsConnected && SettingActivity.isIPv6Net) {
            preShow = 1;
            dealString ();
            // Shows zero when the shared difference is negative, or when the tun0 packet count has
            // not changed since the last refresh. Otherwise half of AppParam.difOut is formatted,
            // so a difference of 4096 shows as 2048.
            if (AppParam.difOut < 0 || preOutPacket.equals (outPacket))
                viewUpVer.setText("↑0 bit/s");
            else {
                strMsg = String.format("↑%1$s/s", OpenVpnService.humanReadableByteCount (AppParam.difOut / 2, true));
                viewUpVer.setText (strMsg);
            }
            if (AppParam.difIn < 0 || preInPacket.equals (inPacket))
                viewDownVer.setText("↓0 bit/s");
            else {
                strMsg = String.format("↓%1$s/s", OpenVpnService.humanReadableByteCount (AppParam.difIn / 2, true));
                viewDownVer.setText (strMsg);
            }
            strMsg = String.format("%1$s / %2$s", OpenVpnService.humanReadableByteCount(AppParam.curOut, false), outPacket);
            viewCurOut.setText (strMsg);
            strMsg = String.format("%1$s / %2$s", OpenVpnService.humanReadableByteCount(AppParam.curIn, false), inPacket);
            viewCurIn.setText (strMsg);
            strMsg = String.format("%1$s", OpenVpnService.humanReadableByteCount(AppParam.totalOut, false));
            viewTotalOut.setText(strMsg);
            strMsg = String.format("%1$s", OpenVpnService.humanReadableByteCount(AppParam.totalIn, false));
            viewTotalIn.setText (strMsg);
            // Saved after drawing, so the next refresh compares against this tick's counts.
            preOutPacket = outPacket;
            preInPacket = inPacket;
        }else {
            // With preShow at 1, both baselines take the current device totals, so this refresh
            // shows zero speed and zero session traffic. Example: the transmit baseline is 10,000
            // bytes; one second later the total is 12,048, so speed and session both show 2,048; a
            // second after that, at 13,048, speed shows 1,000 and session 3,048.
            if(preShow == 1) {
                flowTx = flowUp = TrafficStats.getTotalTxBytes();
                flowRx = flowDown = TrafficStats.getTotalRxBytes();
                packetUp = TrafficStats.getTotalTxPackets();
                packetDown = TrafficStats.getTotalRxPackets();
            }
            strMsg = String.format("↑%1$s/s", OpenVpnService.humanReadableByteCount (TrafficStats.getTotalTxBytes () - flowUp, true));
            viewUpVer.setText (strMsg);
            strMsg = String.format("↓%1$s/s", OpenVpnService.humanReadableByteCount (TrafficStats.getTotalRxBytes () - flowDown, true));
            viewDownVer.setText (strMsg);
            strMsg = String.format("%1$s / %2$s", OpenVpnService.humanReadableByteCount (TrafficStats.getTotalTxBytes () - flowTx, false),  TrafficStats.getTotalTxPackets () - packetUp);
            viewCurOut.setText (strMsg);
            strMsg = String.format("%1$s / %2$s", OpenVpnService.humanReadableByteCount (TrafficStats.getTotalRxBytes () - flowRx, false), TrafficStats.getTotalRxPackets () - packetDown);
            viewCurIn.setText (strMsg);
            // Totals come from the shared AppParam counters only on an IPv6 network; otherwise the
            // fields are blanked.
            if (SettingActivity.isIPv6Net) {
                strMsg = String.format ("%1$s", OpenVpnService.humanReadableByteCount (AppParam.totalOut, false));
                viewTotalOut.setText (strMsg);
                strMsg = String.format ("%1$s", OpenVpnService.humanReadableByteCount (AppParam.totalIn, false));
                viewTotalIn.setText (strMsg);
            }else{
                viewTotalOut.setText ("");
                viewTotalIn.setText ("");
            }
            // Stores this refresh's totals as the reference for the next speed. Reading
            // TrafficStats again here can include bytes that arrived since the lines above.
            flowUp = TrafficStats.getTotalTxBytes();
            flowDown = TrafficStats.getTotalRxBytes();
            // Later refreshes keep the session baselines until the connected path sets preShow
            // back to 1.
            preShow = 0;
        }
    }

    /**
     * Fills inPacket and outPacket from the tun0 line. When no such line is found, the previous
     * values stay, so the connected path sees no change and shows zero speed.
     */
    private void dealString() {
        String inInfo = "";
        String strPath = "/proc/net/dev";
        inInfo = ReadFile(strPath);
        if (!inInfo.isEmpty()) {
            String[] temp = inInfo.split ("[ :]+");
            // The line starts with spaces, so element 0 is empty and element 1 is "tun0". Splitting
            // at the colon too keeps the fields in place when the received bytes fill their column
            // and no space follows the colon. Element 3 is then received packets and element 11
            // transmitted packets.
            inPacket = temp[3];
            outPacket = temp[11];
        }
    }

    /**
     * Returns the first line of the file that contains "tun0:". It returns an empty string when
     * the path is a directory, the file cannot be opened or read, or no line matches.
     */
    private String ReadFile(String strFilePath) {
        String content = ""; //文件内容字符串

        //打开文件
        File file = new File(strFilePath);

        //如果path是传递过来的参数，可以做一个非目录的判断
        if (file.isDirectory()) {
            Log.d("TestFile", "The File doesn't not exist.");
        } else {
            try {
                InputStream instream = new FileInputStream(file);
                if (instream != null) {
                    InputStreamReader inputreader = new InputStreamReader(instream);
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    String line;
                    //分行读取
                    while ((line = buffreader.readLine()) != null) {
                        if (line.indexOf ("tun0:") != -1) {
                            content = line;
                            // Stops at the first match, so any later line for the same interface
                            // is ignored.
                            break;
                        }
                    }
                    instream.close();
                }
            } catch (java.io.FileNotFoundException e) {
                Log.d("TestFile", "The File doesn't not exist.");
            } catch (IOException e) {
                Log.d("TestFile", e.getMessage());
            }
        }
        return content;
    }

    /**
     * Back opens OptionActivity instead of just closing this screen; other keys get the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.setClass( getApplication(), OptionActivity.class );
            startActivity(intent);
            finish();
        }
        // Returning true for back marks the key as handled, so the default handling does not also
        // run.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Acts only on a status extra other than 0 or 1. A missing extra reads as 0 and does nothing.
     */
    public class MsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("status", 0);
            if(status != 1 && status != 0){
                // The profile is built by name, and its UUID is passed to LaunchVPN under the
                // shortcut profile key with ACTION_MAIN set.
                VpnProfile profile = new VpnProfile("mashang6");
                Intent NewIntent = new Intent (getApplication(), LaunchVPN.class);
                NewIntent.putExtra ("de.blinkt.mashang6.shortcutProfileUUID", profile.getUUID ().toString ());
                NewIntent.setAction (Intent.ACTION_MAIN);
                startActivity (NewIntent);
            }
        }
    }
}
