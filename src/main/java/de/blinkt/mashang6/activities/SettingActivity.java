/*
 * Builds a settings screen whose toggle images mirror boolean flags kept in AppParam's shared
 * preferences, plus a pair of images that choose between an IPv4 and an IPv6 connection. onCreate
 * binds views and listeners, paints every image once from stored state through setImageCheckState,
 * and registers MsgReceiver for the "de.blinkt.mashang6.IPv6Net" broadcast; onDestroy unregisters
 * it. Each toggle listener flips one preference, commits, and repaints from the committed value.
 * The IPv4/IPv6 choice lives in the static isIPv6Net, so it outlives this activity. Choosing IPv6
 * starts LaunchVPN and choosing IPv4 stops the VPN. Both the return button and the back key lead
 * to OptionActivity.
 */
package de.blinkt.mashang6.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import de.blinkt.mashang6.LaunchVPN;
import de.blinkt.mashang6.R;
import de.blinkt.mashang6.VpnProfile;
import de.blinkt.mashang6.api.AppParam;

public class SettingActivity extends Activity {
    /**
     * Each ImageView shows the setting_on or setting_off drawable; the image is the only visible
     * state of its switch.
     */
    private ImageView autoLogin, autoRun, connectIPv4, connectIPv6, versionCheck, ipv6EnvCheck;
    private TextView noServer, useServer;

    /**
     * Static, so the chosen mode is shared by every instance and kept across activity recreation;
     * it starts as IPv6.
     */
    public static boolean isIPv6Net = true;
    private MsgReceiver msgReceiver;
    private static boolean bFirstFlag = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting);
        // Registers this instance as AppParam.mainAct.
        AppParam.mainAct = this;
        autoLogin = (ImageView)findViewById(R.id.setting_auto_login);
        autoRun = (ImageView)findViewById(R.id.setting_auto_start);
        versionCheck = (ImageView)findViewById(R.id.setting_version_check);
        ipv6EnvCheck = (ImageView)findViewById(R.id.setting_IPv6Env_check);
        connectIPv4 = (ImageView)findViewById(R.id.setting_connect_v4);
        connectIPv6 = (ImageView)findViewById(R.id.setting_connect_v6);
        noServer = (TextView) findViewById(R.id.text_no_server);
        useServer = (TextView) findViewById(R.id.text_use_server);



        autoLogin.setOnClickListener(new AutoLoginListener());
        autoRun.setOnClickListener(new AutoRunListener());

        versionCheck.setOnClickListener(new VersionCheckListener());

        ipv6EnvCheck.setOnClickListener(new Ipv6EnvCheckListener());

        // Both images share one listener, which tells them apart by comparing the clicked view
        // with connectIPv6.
        connectIPv4.setOnClickListener(new ConnectIPv6Listener());
        connectIPv6.setOnClickListener(new ConnectIPv6Listener());


        findViewById(R.id.setting_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplication(), OptionActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // Must run after all the findViewById calls above, because it writes to every one of these
        // views.
        setImageCheckState();


        msgReceiver = new MsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("de.blinkt.mashang6.IPv6Net");
        // Paired with unregisterReceiver in onDestroy; a receiver still registered when the
        // activity is destroyed is reported as leaked.
        registerReceiver(msgReceiver, intentFilter);
    }

    /**
     * Reads each flag with the same default its listener uses when toggling, so an unset key shows
     * as off, except CheckIPv6Env, which shows as on.
     */
    private void setImageCheckState() {
        if (AppParam.getPreferences().getBoolean("AUTO_ISCHECK", false)) {
            autoLogin.setImageResource(R.drawable.setting_on);
        } else {
            autoLogin.setImageResource(R.drawable.setting_off);
        }

        if (AppParam.getPreferences().getBoolean("OPEN_AUTO_RUN", false)) {
            autoRun.setImageResource(R.drawable.setting_on);
        } else {
            autoRun.setImageResource(R.drawable.setting_off);
        }

        if (AppParam.getPreferences().getBoolean("CheckVersion", false)) {
            versionCheck.setImageResource(R.drawable.setting_on);
        } else {
            versionCheck.setImageResource(R.drawable.setting_off);
        }

        if (AppParam.getPreferences().getBoolean("CheckIPv6Env", true)) {
            ipv6EnvCheck.setImageResource(R.drawable.setting_on);
        } else {
            ipv6EnvCheck.setImageResource(R.drawable.setting_off);
        }

        if (isIPv6Net) {
            connectIPv6.setImageResource(R.drawable.setting_on);
            connectIPv4.setImageResource(R.drawable.setting_off);
        }else {
            connectIPv6.setImageResource(R.drawable.setting_off);
            connectIPv4.setImageResource(R.drawable.setting_on);
        }
        // These labels are set in code and replace whatever text the layout gives the two views.
        noServer.setText("连接IPv4网络");
        useServer.setText("连接IPv6网络");

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.setClass(getApplication(), OptionActivity.class);
            startActivity(intent);
            finish();
        }
        // Returns true for back, so the default back handling (finishing without opening
        // OptionActivity) is skipped.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(msgReceiver);
        super.onDestroy();
    }

    private class AutoLoginListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The value is committed before it is read back on the next lines; the preferences
            // object only shows the edit after commit.
            AppParam.getEditor().putBoolean("AUTO_ISCHECK", !AppParam.getPreferences().getBoolean("AUTO_ISCHECK", false));
            AppParam.getEditor().commit();
            if (AppParam.getPreferences().getBoolean("AUTO_ISCHECK", false)) {
                autoLogin.setImageResource(R.drawable.setting_on);
                // Only the switch to on stores the current AppParam user name and password
                // together with RemPsw "yes".
                AppParam.getEditor().putString("RemPsw", "yes");
                AppParam.getEditor().putString("UserName", AppParam.getUserName());
                AppParam.getEditor().putString("Password", AppParam.getPassword());
                AppParam.getEditor().commit();
            } else {
                autoLogin.setImageResource(R.drawable.setting_off);
            }
        }
    }

    private class AutoRunListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AppParam.getEditor().putBoolean("OPEN_AUTO_RUN", !AppParam.getPreferences().getBoolean("OPEN_AUTO_RUN", false));
            AppParam.getEditor().commit();
            if (AppParam.getPreferences().getBoolean("OPEN_AUTO_RUN", false)) {
                autoRun.setImageResource(R.drawable.setting_on);
            } else {
                autoRun.setImageResource(R.drawable.setting_off);
            }
        }
    }

    private class VersionCheckListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AppParam.getEditor().putBoolean("CheckVersion", !AppParam.getPreferences().getBoolean("CheckVersion", false));
            AppParam.getEditor().commit();
            if (AppParam.getPreferences().getBoolean("CheckVersion", false)) {
                versionCheck.setImageResource(R.drawable.setting_on);
            } else {
                versionCheck.setImageResource(R.drawable.setting_off);
            }
        }
    }

    private class Ipv6EnvCheckListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Negates the stored value read with a default of true, so the first tap on an unset
            // key stores false.
            AppParam.getEditor().putBoolean("CheckIPv6Env", !AppParam.getPreferences().getBoolean("CheckIPv6Env", true));
            AppParam.getEditor().commit();
            if (AppParam.getPreferences().getBoolean("CheckIPv6Env", false)) {
                ipv6EnvCheck.setImageResource(R.drawable.setting_on);
            } else {
                ipv6EnvCheck.setImageResource(R.drawable.setting_off);
            }
        }
    }

    private class ConnectIPv6Listener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Example: with isIPv6Net true and a tap on connectIPv4, false == true is false, so
            // the code goes on and switches to IPv4.
            if ((v == connectIPv6) == isIPv6Net) // 点的是已选中的方式：不变
                return;
            // bIsIPv6 is cleared on every switch; only MsgReceiver sets it back to true.
            AppParam.bIsIPv6 = false;
            isIPv6Net = !isIPv6Net;
            if (isIPv6Net){
                connectIPv6.setImageResource(R.drawable.setting_on);
                connectIPv4.setImageResource(R.drawable.setting_off);
                // A profile named "mashang6" is built here and its UUID is passed in the
                // shortcutProfileUUID extra that LaunchVPN reads.
                VpnProfile profile = new VpnProfile("mashang6");
                Intent intent = new Intent(SettingActivity.this,LaunchVPN.class);
                intent.putExtra("de.blinkt.mashang6.shortcutProfileUUID", profile.getUUID().toString());
                intent.setAction(Intent.ACTION_MAIN);
                SettingActivity.this.startActivity(intent);
                // Records the switch time in milliseconds; the IPv4 branch records it as well.
                AppParam.curSeconds = System.currentTimeMillis();
            }else {
                connectIPv4.setImageResource(R.drawable.setting_on);
                connectIPv6.setImageResource(R.drawable.setting_off);
                AppParam.getVPNManage().stopVPN();
                AppParam.curSeconds = System.currentTimeMillis();
            }
        }
    }

    public class MsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, the same as an explicit 0; every other status is
            // ignored.
            int status = intent.getIntExtra("IPv6", 0);
            if (status== 0){
                AppParam.bIsIPv6 = true;
                // Repaints from isIPv6Net so the images agree with the mode chosen in
                // ConnectIPv6Listener.
                if (isIPv6Net){
                    connectIPv6.setImageResource(R.drawable.setting_on);
                    connectIPv4.setImageResource(R.drawable.setting_off);
                }else {
                    connectIPv6.setImageResource(R.drawable.setting_off);
                    connectIPv4.setImageResource(R.drawable.setting_on);
                }
            }

        }
    }
}
