/*
 * Lets the user whose name is held in AppParam change their password over a raw TCP exchange with
 * the server. A button click reads the three fields and validates them on the main thread. It then
 * starts a worker thread that opens a socket, sends one fixed-size request, reads an 8-byte reply
 * and closes the socket. The worker talks to the UI only through mMainHandler, posting string
 * codes that toggle the button or show results. On success it also sends an exit message on the
 * shared AppParam.socket, clears the saved login and returns to LoginActivity.
 */
package de.blinkt.mashang6.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.blinkt.mashang6.R;
import de.blinkt.mashang6.api.AppParam;
import de.blinkt.mashang6.api.CheckAvailable;
import de.blinkt.mashang6.core.OpenVpnService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ChangePassword extends Activity{
	//修改密码响应页面
	private EditText UserOldPsw, UserNewPsw, UserNewPswAgain;
	private Button ChangePswButton;
	
	private Handler mMainHandler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			// Codes are matched by reference, which works only because every sender passes the
			// same string literals; any other text, including the connection error and the "error"
			// fallback, falls through to the plain toast.
			if(msg.obj == "psw_change_ok"){
				Toast.makeText(ChangePassword.this.getApplication(), "修改成功", Toast.LENGTH_SHORT).show();
				// Success clears the remembered password and the auto-login flag so the next login
				// must use the new password, then stops the keepalive before returning to
				// LoginActivity.
				AppParam.getEditor().putString("RemPsw", "no");
				AppParam.getEditor().putBoolean("AUTO_ISCHECK", false);
				AppParam.getEditor().commit();
				MainActivity.isFrist = true;
				OpenVpnService.stoptKeepAlive();
				Intent intent = new Intent();
				intent.setClass(ChangePassword.this.getApplication(), LoginActivity.class);
				ChangePassword.this.startActivity(intent);
				ChangePassword.this.finish();
			}else if(msg.obj == "old_psw_error"){
				Toast.makeText(ChangePassword.this.getApplication(), "原密码错误", Toast.LENGTH_SHORT).show();
			}else if(msg.obj == "btn_unable"){
				ChangePswButton.setBackgroundColor(Color.parseColor("#BBBBBB"));
				ChangePswButton.setEnabled(false);
			}else if(msg.obj == "btn_enable"){
				ChangePswButton.setBackgroundColor(Color.parseColor("#3f7dff"));
				ChangePswButton.setEnabled(true);
			}else{
				Toast.makeText(ChangePassword.this.getApplication(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	Runnable runnable=new Runnable(){
		@Override
		public void run(){
			// The button stays disabled for the whole exchange and is re-enabled even when
			// connecting failed, because connectServer then leaves socket null and the request is
			// skipped.
			sendMsgToMainThread("btn_unable");
			StrUserName = AppParam.getUserName();
			connectServer();
			if(socket != null){
				changePsw();
			}
			sendMsgToMainThread("btn_enable");
		}

		//改密相关报文处理
		private void changePsw(){
			byte[] recvMsg = new byte[8];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try{
				dos.writeByte(7);
				// The length counts the whole frame: 1 type byte + 4 length bytes + 256 user-name
				// bytes + 16 + 16 password bytes = 293.
				dos.writeInt(293);
				dos.write(StrUserName.getBytes("UTF-8"));
				// Each text field is zero-padded to a fixed width; for a 5-byte user name this
				// loop writes 251 zeros to reach 256.
				for(int i=0;i<(256 - StrUserName.getBytes("UTF-8").length);i++){
					dos.writeByte(0);
				}
				dos.write(StrOldPsw.getBytes("UTF-8"));
				for(int i=0;i<(16 - StrOldPsw.getBytes("UTF-8").length);i++){
					dos.writeByte(0);
				}
				dos.write(StrNewPsw.getBytes("UTF-8"));
				for(int i=0;i<(16 - StrNewPsw.getBytes("UTF-8").length);i++){
					dos.writeByte(0);
				}
			}catch(IOException e){
				e.printStackTrace();
			}
			
			byte[] changePswMsg = baos.toByteArray();
			
			if(!socket.isClosed()){
				try{
					out = socket.getOutputStream();
					sendMsg(changePswMsg);
					in = socket.getInputStream();
					// The 8-byte buffer covers the reply's type byte, 4-byte length and the result
					// byte that onRecvMsg reads.
					LoginActivity.readMsg(in, recvMsg);
				}catch(IOException e){
					e.printStackTrace();
				}
				// The reply is parsed even if the read threw; if nothing was read, the zeroed
				// buffer gives type 0 and the "error" code.
				onRecvMsg(recvMsg);
				onCloseSocket();
			}
			
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.changepassword);
		AppParam.mainAct=ChangePassword.this;
		ChangePswButton = (Button) findViewById(R.id.btn_change_psw);
		
		UserOldPsw = (EditText) findViewById(R.id.et_old_psw);
		UserNewPsw = (EditText) findViewById(R.id.et_new_psw);
		UserNewPswAgain = (EditText) findViewById(R.id.et_new_psw_again);
		
		ChangePswButton.setOnClickListener(new ChangePswButtonListener());
	}
	
	class ChangePswButtonListener implements View.OnClickListener{
		public void onClick(View v){
			getInfo();
			if(isAvailability() == true){
				mThread = new Thread(runnable);
				mThread.start();
			}
		}
		
		private void getInfo(){
			StrOldPsw = UserOldPsw.getText().toString();
			StrNewPsw = UserNewPsw.getText().toString();
			StrNewPswAgain = UserNewPswAgain.getText().toString();
		}
		
		//检查原密码和新密码正误
		private boolean isAvailability(){
		
			// The old password is checked first and the new one only if it passes; a CheckPassword
			// result of 1 is reported as a length error and 2 as a Chinese-character error, and
			// the offending field is cleared.
			CheckAvailable ck = new CheckAvailable();
			boolean result = false;
			switch(ck.CheckPassword(StrOldPsw)){
				case 0:
					switch(ck.CheckPassword(StrNewPsw)){
						case 0:
							// A mismatch clears both new-password fields so the user retypes them
							// together.
							if(!StrNewPsw.equals(StrNewPswAgain)){
								UserNewPswAgain.setText("");
								UserNewPsw.setText("");
								Toast.makeText(ChangePassword.this.getApplication(), "密码不一致", Toast.LENGTH_SHORT).show();
							}else{
								result = true;
							}
							break;
						case 1:
							UserNewPsw.setText("");
							Toast.makeText(ChangePassword.this.getApplication(), "密码长度6-15位", Toast.LENGTH_SHORT).show();
							break;
						case 2:
							UserNewPsw.setText("");
							Toast.makeText(ChangePassword.this.getApplication(), "密码不能为汉字", Toast.LENGTH_SHORT).show();
							break;					
					}
					break;
				case 1:
					UserOldPsw.setText("");
					Toast.makeText(ChangePassword.this.getApplication(), "密码长度6-15位", Toast.LENGTH_SHORT).show();
					break;
				case 2:
					UserOldPsw.setText("");
					Toast.makeText(ChangePassword.this.getApplication(), "密码不能为汉字", Toast.LENGTH_SHORT).show();
					break;				
			}

			return result;
		}
	}
	
	private void onRecvMsg(byte[] msg){
		String str = "error";
		ByteArrayInputStream bais = new ByteArrayInputStream(msg);
		DataInputStream dis = new DataInputStream(bais);
		try{
			int flag = dis.readByte();
			int msgLength = dis.readInt();
			// Only reply type 8 is accepted; any other type, or a result other than 0 or 1, leaves
			// str as "error".
			if(flag == 8){//服务器返回的改密结果
				byte result = dis.readByte();
				switch(result){
					case 0:
						str = "psw_change_ok";
						// The exit message goes out before the UI reacts, so the server session is
						// ended before the user is sent back to LoginActivity.
						sendExitMsg();
						break;
					case 1:
						str = "old_psw_error";
						break;
				}
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		sendMsgToMainThread(str);
	}
	
	private void sendExitMsg(){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(baos);
	    try{
			dos.writeByte(10);
			// The length 5 covers just the 1-byte type and the 4-byte length, since this message
			// has no body.
			dos.writeInt(5);
		}catch(IOException e){
			e.printStackTrace();
		}
		byte[] exitMsg = baos.toByteArray();

		// Uses the shared session socket from AppParam, not the one opened for the password
		// change.
		if(!AppParam.socket.isClosed()){
			try{
				out = AppParam.socket.getOutputStream();
				sendMsg(exitMsg);//发送退出消息
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
	
	private void sendMsgToMainThread(String msg){
		Message toMain=mMainHandler.obtainMessage();
		toMain.obj=msg;
		mMainHandler.sendMessage(toMain);
	}

	private String StrUserName = "";
	private String StrOldPsw = "";
	private String StrNewPsw = "";
	private String StrNewPswAgain = "";
	private Thread mThread = null;
	private Socket socket = null;
	private OutputStream out = null;
	private InputStream in = null;
	
	private void sendMsg(byte[] msg) {
		try {
			out.write(msg);
			out.flush();
		} catch (IOException e) { e.printStackTrace();}
	}
	
	private void connectServer(){
		// A socket is opened only when none exists; onCloseSocket resets it to null so each click
		// reconnects.
		if(socket == null){
			try{
				socket = new Socket(AppParam.getHost(), AppParam.getPORT()); 
				out = socket.getOutputStream();
        		in = socket.getInputStream();
			}catch(IOException e){
				sendMsgToMainThread("与服务器连接失败!");
				if(socket != null){
					onCloseSocket();
				}
			}
		}
	}
	
	private void onCloseSocket(){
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

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent();
    		intent.setClass(ChangePassword.this.getApplication(), OptionActivity.class);
			ChangePassword.this.startActivity(intent);
			ChangePassword.this.finish();
    	}
		// Back returns to OptionActivity and is consumed by returning true; other keys go to the
		// default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
