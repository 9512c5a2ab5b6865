/*
 * Shows the signed-in user's name, level icon and points from AppParam, and wires each row to open
 * another screen and close this one. The exit row works on a background thread: it closes the
 * tunnel through OpenVpnService.stoptKeepAlive, writes a short message on AppParam.socket if that
 * socket is open, and then ends the process. Back does the same as the return row and reopens
 * MainActivity.
 */
package de.blinkt.mashang6.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import de.blinkt.mashang6.R;
import de.blinkt.mashang6.api.AppParam;
import de.blinkt.mashang6.core.OpenVpnService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class OptionActivity extends Activity {
    //选项页面：用户信息、修改密码、流量统计、设置、退出

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.me_fragment);
        // Publishes this activity as AppParam.mainAct; the reference stays there after finish()
        // until other code overwrites it.
        AppParam.mainAct = this;

        ((TextView) findViewById(R.id.option_username)).setText(AppParam.getUserName());
        // setStage sets AppParam.leftTime, the points left to the next level
        ((ImageView) findViewById(R.id.image_lv)).setImageResource(AppParam.setStage(AppParam.getScore()));
        ((TextView) findViewById(R.id.option_score)).setText("积分：" + AppParam.getScore() + "  距下一级还差" + AppParam.leftTime + "分");

        findViewById(R.id.me_change_psw).setOnClickListener(new OpenListener(ChangePassword.class));
        findViewById(R.id.me_flow).setOnClickListener(new OpenListener(TrafficStatics.class));
        findViewById(R.id.me_setting).setOnClickListener(new OpenListener(SettingActivity.class));
        findViewById(R.id.option_return).setOnClickListener(new OpenListener(MainActivity.class));
        findViewById(R.id.me_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Android forbids network I/O on the main thread, so the exit steps run here. They
                // run in order: close the tunnel, send the message, and only then call
                // System.exit, which ends the process without finishing the activities.
                new Thread() {
                    @Override
                    public void run() {
                        OpenVpnService.stoptKeepAlive();
                        sendExitMsg();
                        System.exit(0);
                    }
                }.start();
            }
        });
    }

    //打开对应页面并关闭选项页面
    private class OpenListener implements View.OnClickListener {
        private Class<?> cls;

        OpenListener(Class<?> cls) {
            this.cls = cls;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(getApplication(), cls);
            startActivity(intent);
            // The target is started before this screen finishes, so the target takes this screen's
            // place.
            finish();
        }
    }

    //发送退出消息
    private void sendExitMsg() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // The message is 5 bytes: one byte followed by a 4-byte big-endian int, in the form
            // DataOutputStream writes them.
            dos.writeByte(10);
            dos.writeInt(5);
        } catch (IOException e) {
            // Writes to a ByteArrayOutputStream do no real I/O, so this catch is there only to
            // satisfy the checked exception.
            e.printStackTrace();
        }
        byte[] exitMsg = baos.toByteArray();

        // With a null or closed socket nothing is sent, and the exit still goes ahead.
        if (AppParam.socket != null && !AppParam.socket.isClosed()) {
            try {
                OutputStream out = AppParam.socket.getOutputStream();
                out.write(exitMsg);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.setClass(getApplication(), MainActivity.class);
            startActivity(intent);
            finish();
        }
        // Back is consumed (the method returns true) after MainActivity is reopened; every other
        // key goes to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
