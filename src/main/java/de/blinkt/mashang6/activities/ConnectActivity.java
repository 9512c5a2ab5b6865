/*
 * Drives a one-button VPN connect screen. A click disables the button and launches LaunchVPN with
 * the UUID of the profile named "mashang6". The result comes back later as a broadcast caught by
 * MsgReceiver, which is registered in onCreate and unregistered in onDestroy. Status 1 marks
 * AppParam as connected and moves on to MainActivity through the handler, and status 2 re-enables
 * the button for another try.
 */
package de.blinkt.mashang6.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.blinkt.mashang6.LaunchVPN;
import de.blinkt.mashang6.R;
import de.blinkt.mashang6.VpnProfile;
import de.blinkt.mashang6.api.AppParam;

public class ConnectActivity extends Activity {
    private LinearLayout btnConnect;
    private TextView txtBtn;
    private MsgReceiver msgReceiver;

    private Handler mMainHandler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            // Compared by reference against the literal posted by MsgReceiver; any other object is
            // shown as a toast.
            if(msg.obj == "connect_ok"){
                txtBtn.setText("连接成功");
                txtBtn.setTextColor(Color.rgb(0, 0, 190));
                Intent intent = new Intent();
                intent.setClass(ConnectActivity.this.getApplication(), MainActivity.class);
                ConnectActivity.this.startActivity(intent);
                ConnectActivity.this.finish();
            }else{
                Toast.makeText(ConnectActivity.this.getApplication(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.connect);
        AppParam.mainAct = ConnectActivity.this;
        btnConnect = (LinearLayout) this.findViewById(R.id.btn_connect);
        txtBtn = (TextView) this.findViewById(R.id.txt_connect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtBtn.setText("正在连接");
                txtBtn.setTextColor(Color.rgb(190, 190, 190));
                // The button stays disabled until a failure broadcast re-enables it, so a second
                // launch cannot start while one is pending.
                btnConnect.setEnabled(false);
                VpnProfile profile = new VpnProfile("mashang6");
                Intent intent = new Intent(getApplication(),LaunchVPN.class);
                intent.putExtra("de.blinkt.mashang6.shortcutProfileUUID", profile.getUUID().toString());
                intent.setAction(Intent.ACTION_MAIN);
                startActivity(intent);
            }
        });

        //接收联网状态广播
        msgReceiver=new MsgReceiver();
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("de.blinkt.mashang6.RECEIVER");
        // Paired with unregisterReceiver in onDestroy; without that, the receiver would leak with
        // this activity.
        registerReceiver(msgReceiver,intentFilter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            // System.exit ends the whole process, not only this activity.
            System.exit(0);
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy(){
        unregisterReceiver(msgReceiver);
        super.onDestroy();
    }

    private void sendMsgToMainThread(String msg){
        Message toMain=mMainHandler.obtainMessage();
        toMain.obj=msg;
        mMainHandler.sendMessage(toMain);
    }

    public class MsgReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status extra reads as 0 and is ignored, as is any value other than 1 and
            // 2.
            int status = intent.getIntExtra("status",0);
            if(status == 1) {
                // bIsRevoke is reset to 0 on success and set to 1 on failure below.
                AppParam.bIsConnected = true;
                AppParam.bIsRevoke = 0;
                sendMsgToMainThread("connect_ok");
            } else if(status == 2){
                // A receiver registered without a handler runs on the main thread, so views can be
                // updated directly here.
                Toast.makeText(getApplication(), "连接失败！请检查网络是否通畅", Toast.LENGTH_SHORT).show();
                AppParam.bIsRevoke = 1;
                txtBtn.setText("点击连接");
                txtBtn.setTextColor(Color.rgb(214, 0, 0));
                btnConnect.setEnabled(true);
            }
        }
    }
}
