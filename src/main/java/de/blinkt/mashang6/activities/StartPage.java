/*
 * Runs the splash screen: it shows the version, installs the shared preferences in AppParam, then
 * either forwards at once (to ConnectActivity when bIsRevoke is 1, to MainActivity when AppParam
 * reports running) or probes the network while a timer waits. The probe fills the static fields
 * ipv6Module, netType, ipAddr, netEnv and AppParam.runMode on the UI thread. A background socket
 * attempt to AppParam's host and port sets connectState and then loading. openNextPage first runs
 * after three seconds and moves to IPv6CheckActivity or LoginActivity once loading is set or
 * enough retries have passed.
 */
package de.blinkt.mashang6.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import de.blinkt.mashang6.R;
import de.blinkt.mashang6.api.AppParam;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

public class StartPage extends Activity {
    public static boolean ipv6Module = false;
    public static int netType = 0;//0=none, 1=wifi, 2=mobile, 3=other
    public static int netEnv = 0;//0=none,1=ipv6-only,2=ipv4-only, 3=dual
    public static String ipAddr = "";
    /**
     * 0 means the socket connected and -1 means it failed with an exception; 1 is set only when
     * connect returns without being connected.
     */
    public static int connectState = -1;
    private boolean loading = false;
    private int sleepCount = 0;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.start_page);

        String versionName = "error fetching version";
        try {
            PackageInfo packageinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        ((TextView) findViewById(R.id.version_name)).setText("V" + versionName);
        // Must happen before anything reads AppParam.getPreferences(), including openNextPage and
        // SettingActivity.
        AppParam.setPreferences(getSharedPreferences("mashang6", Context.MODE_PRIVATE));
        AppParam.setEditor(AppParam.getPreferences().edit());

        if (AppParam.bIsRevoke == 1) {
            Intent intent = new Intent();
            intent.setClass(getApplication(), ConnectActivity.class);
            startActivity(intent);
            finish();
        } else {
            if (AppParam.getIsRunning()) {
                Intent intent = new Intent();
                intent.setClass(getApplication(), MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                // Starts the timer before the probe so the splash delay runs alongside the socket
                // attempt.
                handler.postDelayed(openNextPage, 3000);
                ipv6EnvCheck();
            }
        }
    }


    private void ipv6EnvCheck() {
        ipv6Module = fileIsExists();
        // netType has to be set before getIPAddr_netEnv, which counts IPv4 addresses only when
        // netType is not 0.
        netType = getNetType(this);

        getIPAddr_netEnv();

        checkConnectState();

    }
    private void checkConnectState() {
        // Socket I/O runs on its own thread, since Android forbids network access on the main
        // thread.
        Thread sock_th = new Thread () {
            Socket mSocket = null;
            @Override
            public void run() {
                try {
                    mSocket = new Socket();
                    SocketAddress socAddress = new InetSocketAddress(AppParam.getHost(), AppParam.getPORT());
                    // The 10-second timeout is longer than the splash wait, so the page can move
                    // on before this attempt ends, leaving connectState at its prior value.
                    mSocket.connect(socAddress, 10000);
                    if (mSocket.isConnected()) {
                        Log.d("StartPage", "Socket connect");
                        connectState = 0;
                        mSocket.close();
                    }else
                        connectState = 1;
                }catch (UnknownHostException ex){
                    Log.d("StartPage", ex.getMessage());
                    connectState = -1;
                }catch (IOException ex){
                    Log.d("StartPage", ex.getMessage());
                    connectState = -1;
                }
                // Set whether the attempt worked or failed; it only tells openNextPage that the
                // attempt is over.
                loading = true;
            }
        };
        sock_th.start();
    }


    /**
     * 检查是否存在/proc/net/if_inet6文件
     *
     * @return 如果存在返回true，否则返回false。
     */
    private boolean fileIsExists() {
        boolean ret = false;
        try {
            File f = new File("/proc/net/if_inet6");
            if (f.exists()) {
                ret = true;
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    private int getNetType(Context inContext) {
        int ret = 0;
        Context context = inContext.getApplicationContext();
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = connectivity.getActiveNetworkInfo();
        // No active network, or one that is not available, counts as 0; any type other than Wi-Fi
        // or mobile counts as 3.
        if( mNetworkInfo == null || !mNetworkInfo.isAvailable() ){
            ret = 0;
        }else{
            int netType = mNetworkInfo.getType();
            if (netType != ConnectivityManager.TYPE_WIFI) {
                ret = netType == ConnectivityManager.TYPE_MOBILE ? 2 : 3;
            }else
                ret = 1;
        }
        return ret;
    }


    private void getIPAddr_netEnv(){
        String[] strIPAddr = getCurIPAddr();
        String strIPv4_ip = "";
        String strIPv6_ip = "";
        int ipv4 = 0;
        int ipv6 = 0;
        for (int i = 0; i < strIPAddr.length; i++) {
            // A colon marks an IPv6 address, which is counted whatever netType is.
            if (strIPAddr[i].indexOf(':') != -1) {
                ipv6 = 1;
                strIPv6_ip = strIPv6_ip + strIPAddr[i] + "\n";
            } else if (netType != 0) {
                ipv4 = 1;
                strIPv4_ip = strIPv4_ip + strIPAddr[i] + "\n";
            }
        }

        // Any IPv6 address makes ipAddr list the IPv6 addresses and sets runMode 0; otherwise
        // ipAddr lists the IPv4 ones and runMode is 1.
        if (ipv6 == 1){
            ipAddr = strIPv6_ip;
        AppParam.runMode = 0;}
        else{ ipAddr = strIPv4_ip;
        AppParam.runMode = 1;}

        // Example: one IPv4 and one IPv6 address give 1*2+1 = 3 (dual); only IPv6 gives 0*2+1 = 1.
        netEnv = ipv4*2+ipv6;
    }

    private String[] getCurIPAddr() {
        // Stays null when enumerating the interfaces throws SocketException.
        String[] returnStrings = null;
        Vector<String> addresses = new Vector<String>();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr =
                     intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String strIP = inetAddress.getHostAddress().toString();
                        // Drops addresses whose text begins with "fe80", the IPv6 link-local
                        // prefix, along with the loopback addresses skipped above.
                        if (false == strIP.startsWith("fe80")) {
                            if (strIP.indexOf(':') != -1) {
                                // Cuts the "%" zone suffix that getHostAddress appends to scoped
                                // IPv6 addresses.
                                addresses.add(strIP.split("%")[0]);
                            } else {
                                addresses.add(strIP.substring(0, strIP.length()));
                            }
                        }
                    }
                }
            }
            returnStrings = addresses
                    .toArray(new String[addresses.size()]);
        } catch (SocketException ex) {
            Log.e("StartPage", ex.toString());
        }
        return returnStrings;
    }

    Runnable openNextPage = new Runnable() {
        @Override
        public void run() {
            // Example: with loading never set, runs at 3, 4, 5, 6 and 7 seconds raise sleepCount
            // to 5, and the run at 8 seconds moves on.
            if (loading || sleepCount >= 5) {
                Intent intent = new Intent();
                // Defaults to true, the same default SettingActivity shows for this switch.
                if (AppParam.getPreferences().getBoolean("CheckIPv6Env", true)) {
                    intent.setClass(getApplication(), IPv6CheckActivity.class);
                } else {
                    intent.setClass(getApplication(), LoginActivity.class);
                }
                startActivity(intent);
                finish();
            } else {
                sleepCount++;
                handler.postDelayed(openNextPage, 1000);
            }
        }
    };
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back ends the whole process instead of only closing the splash.
            System.exit(0);
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
