/*
 * Collects a username, email and password, checks them locally, then registers the account with a
 * server over a plain socket on a background thread. The button listener reads the fields, runs
 * isAvailability, and starts the runnable, which disables the button, connects, sends one
 * fixed-layout request, reads one reply, closes the socket and enables the button again. Results
 * reach the UI thread only through sendMsgToMainThread and mMainHandler, which maps each string to
 * a toast or a button state. The fields socket, out and in are shared by connectServer, sendMsg
 * and onCloseSocket, and hold live values only between a successful connect and the close.
 */
package de.blinkt.mashang6.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.blinkt.mashang6.R;
import de.blinkt.mashang6.api.AppParam;
import de.blinkt.mashang6.api.CheckAvailable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class RegisterActivity extends Activity {
    private String StrUserName = "";// 用户名
    private String StrUserPassword = "";// 用户的密码
    private String StrEmail = "";// 用户的邮箱
    private String StrPswAgain = "";// 再次输入的密码
    private EditText UserId;// 用户名显示框
    private EditText UserPassword; // 用户密码显示框
    private EditText UserEmail;// 用户的邮箱显示框
    private EditText UserPswAgain; // 用户密码确认
    private Button RegisterButton; // 注册按钮
    /**
     * Holds the latest worker thread; a new one is created on each accepted click while the button
     * is enabled.
     */
    private Thread mThread = null;
    /**
     * Set by connectServer and reset to null by onCloseSocket; run() uses null to skip
     * registration after a failed connect.
     */
    private Socket socket = null;
    private OutputStream out = null;
    private InputStream in = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.register);

        RegisterButton = (Button) findViewById(R.id.btn_register);
        UserId = (EditText) findViewById(R.id.et_register_username);
        UserEmail = (EditText) findViewById(R.id.et_register_email);
        UserPassword = (EditText) findViewById(R.id.et_register_password);
        UserPswAgain = (EditText) findViewById(R.id.et_register_psw_again);
        RegisterButton.setOnClickListener(new RegisterButtonListener());

        // 注册按钮最初的状态
        RegisterButton.setBackgroundColor(Color.parseColor("#3f7dff"));
        RegisterButton.setEnabled(true);
    }

    // 检伺注册账号
    class RegisterButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The fields are copied into the String members first because the worker thread reads
            // those members, not the EditText views.
            getInfo();
            if (isAvailability()) {
                // 进行注册的操作

                mThread = new Thread(runnable);
                mThread.start();
            }
        }

        // 注册时获取相关输入的信息
        private void getInfo() {
            StrUserName = UserId.getText().toString();
            StrEmail = UserEmail.getText().toString();
            StrUserPassword = UserPassword.getText().toString();
            StrPswAgain = UserPswAgain.getText().toString();
        }

        /**
         * Checks run in the order username, email, password, match, then distinct characters; the
         * first failure clears the affected fields, shows a toast and returns false. Codes other
         * than 0, 1 and 2 from CheckAvailable also reject the input, but without a message.
         */
        private boolean isAvailability() {
            CheckAvailable ck = new CheckAvailable();
            switch (ck.CheckUserName(StrUserName)) {
                case 1: { // 用户名长度不符
                    UserPswAgain.setText("");
                    UserPassword.setText("");
                    UserId.setText("");
                    Toast.makeText(getApplication(), "用户名长度1-15位,每个汉字占3位", Toast.LENGTH_SHORT).show();
                    return false;
                }
                case 2: { // 用户名格式：含有下划线数字空格英文中文
                    UserPswAgain.setText("");
                    UserPassword.setText("");
                    UserId.setText("");
                    Toast.makeText(getApplication(), "用户名由数字、字母、汉字、下划线、空格组成", Toast.LENGTH_SHORT).show();
                    return false;
                }
                case 0:
                    break;
                default:
                    return false;
            }
            switch (ck.CheckEmail(StrEmail)) {
                case 1: {
                    UserPswAgain.setText("");
                    UserPassword.setText("");
                    UserEmail.setText("");
                    Toast.makeText(getApplication(), "邮箱长度为6-255位", Toast.LENGTH_SHORT).show();
                    return false;
                }
                case 2: {
                    UserPswAgain.setText("");
                    UserPassword.setText("");
                    UserEmail.setText("");
                    Toast.makeText(getApplication(), "邮箱格式错误", Toast.LENGTH_SHORT).show();
                    return false;
                }
                case 0:
                    break;
                default:
                    return false;
            }
            switch (ck.CheckPassword(StrUserPassword)) {
                case 1: {// 判断密码格式错误
                    UserPswAgain.setText("");
                    UserPassword.setText("");
                    Toast.makeText(getApplication(), "密码长度6-15位", Toast.LENGTH_SHORT).show();
                    return false;
                }
                case 2: {// 密码中疑似存在汉字
                    UserPswAgain.setText("");
                    UserPassword.setText("");
                    Toast.makeText(getApplication(), "密码不能为汉字", Toast.LENGTH_SHORT).show();
                    return false;
                }
                case 0:
                    break;
                default:
                    return false;
            }

            // 前后两次输入的密码是否一致
            if (!StrUserPassword.equals(StrPswAgain)) {
                UserPswAgain.setText("");
                UserPassword.setText("");
                Toast.makeText(getApplication(), "密码不一致", Toast.LENGTH_SHORT).show();
                return false;
            }

            // 判断密码是否为重复的单一字符
            for (int i = 1; i < StrUserPassword.length(); i++) {
                if (StrUserPassword.charAt(0) != StrUserPassword.charAt(i)) {
                    return true;
                }
            }
            UserPswAgain.setText("");
            UserPassword.setText("");
            Toast.makeText(getApplication(), "密码不能为单一字符", Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
    }


    /////////////////// 通过Socket连接服务端，发送消息，接收消息

    private Handler mMainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == "register_ok") {
                Toast.makeText(getApplication(), "注册成功", Toast.LENGTH_SHORT).show();
                RegisterActivity.this.finish();
            } else if (msg.obj == "register_email") {
                Toast.makeText(getApplication(), "邮箱已注册", Toast.LENGTH_SHORT).show();
            } else if (msg.obj == "register_username") {
                Toast.makeText(getApplication(), "用户名已注册", Toast.LENGTH_SHORT).show();
            } else if (msg.obj == "register_btn_unable") {
                // Grey and disabled while a request is in flight, then blue and enabled again once
                // the worker is done.
                RegisterButton.setBackgroundColor(Color.parseColor("#BBBBBB"));
                RegisterButton.setEnabled(false);
            } else if (msg.obj == "register_btn_enable") {
                RegisterButton.setBackgroundColor(Color.parseColor("#3f7dff"));
                RegisterButton.setEnabled(true);
            } else {
                // Any other text, such as the connection failure message or register_error, is
                // shown unchanged as a toast.
                Toast.makeText(getApplication(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
            }
        }

    };

    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Both button messages are always sent, so the button comes back even when the connect
            // fails.
            sendMsgToMainThread("register_btn_unable");// 按钮不可用，不许连点
            connectServer();// 链接服务器
            if (socket != null) {
                register();// 注册
            }
            sendMsgToMainThread("register_btn_enable");// 按钮可用
        }

        private void register() {

            byte[] recvMsg = new byte[512];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                // The request is a one-byte header and a four-byte int, then the email, password
                // and username, each followed by zero bytes to fill a width of 256, 16 and 16; for
                // example a 6-byte password gets 10 zero bytes.
                dos.writeByte(4);
                dos.writeInt(293);

                dos.write(StrEmail.getBytes("UTF-8"));
                for (int i = 0; i < 256 - StrEmail.length(); i++)
                    dos.writeByte(0);

                dos.write(StrUserPassword.getBytes("UTF-8"));
                for (int i = 0; i < 16 - StrUserPassword.getBytes("UTF-8").length; i++)
                    dos.writeByte(0);

                dos.write(StrUserName.getBytes("UTF-8"));
                for (int i = 0; i < 16 - StrUserName.getBytes("UTF-8").length; i++)
                    dos.writeByte(0);

            } catch (IOException e) {
                e.printStackTrace();
            }

            // toByteArray returns whatever was written so far, even if a write above threw.
            final byte[] registerMsg = baos.toByteArray();

            if (!socket.isClosed()) {
                try {
                    sendMsg(registerMsg);
                    // LoginActivity.readMsg fills recvMsg from the stream; the 512-byte buffer
                    // starts zeroed, so a failed read leaves zeros for onRecvMsg to decode.
                    LoginActivity.readMsg(in, recvMsg);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The socket is closed before decoding, so each registration uses its own
                // connection.
                onCloseSocket();
                onRecvMsg(recvMsg);
            }
        }
    };

    /**
     * Reads the reply's header byte and skips the int after it; only a header of 0x05 is decoded
     * further, and its result byte picks the outcome. Any other header, unknown result or read
     * error leaves register_error.
     */
    private void onRecvMsg(byte[] msg) {
        int flag;
        String str = "register_error";

        ByteArrayInputStream bais = new ByteArrayInputStream(msg);
        DataInputStream dis = new DataInputStream(bais);

        try {
            flag = dis.readByte();
            dis.readInt();

            if (flag == 0x05) {
                byte result = dis.readByte();
                switch (result) {
                    case 0x01:
                        str = "register_email";
                        break;
                    case 0x02:
                        str = "register_username";
                        break;
                    case 0x10:
                        str = "register_ok";
                        break;
                    default:
                        str = "register_error";
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // register_error has no branch of its own in mMainHandler, so it ends up as a toast
        // showing that text.
        sendMsgToMainThread(str);
    }

    private void sendMsgToMainThread(String msg) {
        // obtainMessage takes a Message from the shared pool; the Handler was created on the UI
        // thread while the activity was built, so handleMessage runs there.
        Message toMain = mMainHandler.obtainMessage();
        toMain.obj = msg;
        mMainHandler.sendMessage(toMain);
    }

    private void connectServer() {
        // Connects only when there is no open socket; on failure the error text goes to the UI and
        // socket can stay null, which makes run() skip register().
        if (socket == null || socket.isClosed()) {
            try {
                // The Socket constructor blocks until the connection is made, which is why this
                // runs on the worker thread and not the UI thread.
                socket = new Socket(AppParam.getHost(), AppParam.getPORT());

                out = socket.getOutputStream();
                in = socket.getInputStream();
            } catch (IOException e) {
                sendMsgToMainThread("与服务器连接失败!");
                if (socket != null && !socket.isClosed())
                    onCloseSocket();
            }
        }
    }

    private void sendMsg(byte[] msg) {
        try {
            out.write(msg);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the socket, then its streams, and nulls all three so the next connectServer opens a
     * new connection; if a close throws, the fields keep their old values.
     */
    private void onCloseSocket() {
        try {
            socket.close();
            out.close();
            in.close();

            socket = null;
            out = null;
            in = null;

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the current socket, which is null before a connect and after onCloseSocket has
     * finished.
     */
    public Socket getSocket() {
        return socket;
    }
}
