/*
 * Asks the server to send a forgotten password to the user's mailbox, given a user name or email
 * address. A click rejects an empty field. A worker thread then opens a socket, sends one request,
 * reads an 8-byte reply and closes the socket. The worker reports to the UI only by posting string
 * codes to mMainHandler, which toggles the button and shows the outcome; success closes the
 * screen.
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class GetBackPassword extends Activity{
	//取回密码响应页面
	private EditText UserName;
	private Button GetBackPswButton;
	
	private Handler mMainHandler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			// Codes are matched by reference, which holds because only string literals are posted;
			// anything else, such as the connection error or "error", becomes a plain toast.
			if(msg.obj == "psw_getback_ok"){
				Toast.makeText(GetBackPassword.this.getApplication(), "密码找回成功，请查收邮箱", Toast.LENGTH_SHORT).show();
				GetBackPassword.this.finish();
			}else if(msg.obj == "username_not_exist"){
				Toast.makeText(GetBackPassword.this.getApplication(), "用户名或邮箱未注册", Toast.LENGTH_SHORT).show();
			}else if(msg.obj == "email_not_active"){
				Toast.makeText(GetBackPassword.this.getApplication(), "邮箱未激活", Toast.LENGTH_SHORT).show();
			}else if(msg.obj == "btn_unable"){
				GetBackPswButton.setBackgroundColor(Color.parseColor("#BBBBBB"));
				GetBackPswButton.setEnabled(false);
			}else if(msg.obj == "btn_enable"){
				GetBackPswButton.setBackgroundColor(Color.parseColor("#3f7dff"));
				GetBackPswButton.setEnabled(true);
			}else{
				Toast.makeText(GetBackPassword.this.getApplication(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	Runnable runnable=new Runnable(){
		@Override
		public void run(){
			sendMsgToMainThread("btn_unable");
			connectServer();
			// The request is skipped when connecting failed, but the button is still re-enabled.
			if(socket != null && !socket.isClosed()){
				getbackpsw();
			}
			sendMsgToMainThread("btn_enable");
		}

		//找回密码报文处理
		private void getbackpsw(){
			byte[] recvMsg = new byte[8];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try{
				dos.writeByte(6);
				// 261 = 1 type byte + 4 length bytes + 256 bytes of user name.
				dos.writeInt(261);
				dos.write(StrUserName.getBytes("UTF-8"));
				// Zero-pads the name to 256 bytes; a 10-byte name gets 246 zeros.
				for(int i=0;i<(256 - StrUserName.getBytes("UTF-8").length);i++){
					dos.writeByte(0);
				}
			}catch(IOException e){
				e.printStackTrace();
			}
			
			byte[] getBackPswMsg = baos.toByteArray();
			
			if(!socket.isClosed()){
				try{
					out = socket.getOutputStream();
					in = socket.getInputStream();
					sendMsg(getBackPswMsg);
					LoginActivity.readMsg(in, recvMsg);
				}catch(IOException e){
					e.printStackTrace();
				}
				// The socket is closed before parsing because onRecvMsg reads only the buffer; if
				// the read threw, the buffer may still hold zeros and the result becomes "error".
				onCloseSocket();
				onRecvMsg(recvMsg);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.get_back_password);
		
		GetBackPswButton = (Button) findViewById(R.id.btn_getback_psw);
		UserName = (EditText) findViewById(R.id.actv_getback_psw);
		
		GetBackPswButton.setOnClickListener(new GetBackPswButtonListener());
	}

	class GetBackPswButtonListener implements View.OnClickListener{
		public void onClick(View v){
			getInfo();
			if(isAvailability() == true){
				mThread = new Thread(runnable);
				mThread.start();
			}
		}
		
		private void getInfo(){
			StrUserName = UserName.getText().toString();
		}
		
		//检查用户名是否为空
		private boolean isAvailability(){
			boolean result = false;
			// Only an empty string is rejected; the text is sent as typed, without trimming.
			if(StrUserName.isEmpty()){
				UserName.setText("");
				Toast.makeText(GetBackPassword.this.getApplication(), "用户名或邮箱不能为空！", Toast.LENGTH_SHORT).show();
			}else{
				result = true;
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
			// Reply type 9 with result 0, 1 or 2 maps to a code; any other type or result leaves
			// "error".
			if(flag == 9){//服务器返回的找回密码结果
				byte result = dis.readByte();
				switch(result){
					case 0:
						str = "psw_getback_ok";
						break;
					case 1:
						str = "username_not_exist";
						break;
					case 2:
						str = "email_not_active";
				}
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		sendMsgToMainThread(str);
	}
	
	private String StrUserName = "";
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
		// Also reconnects when the previous socket was closed, so each click gets a fresh
		// connection.
		if(socket == null || socket.isClosed()){
			try{
				socket = new Socket(AppParam.getHost(), AppParam.getPORT()); 
				out = socket.getOutputStream();
        		in = socket.getInputStream();
			}catch(IOException e){
				// On failure, the null-or-closed check in run skips the request.
				sendMsgToMainThread("与服务器连接失败!");
				if(socket != null && !socket.isClosed()){
					onCloseSocket();
				}
			}
		}
	}
	
	private void sendMsgToMainThread(String msg){
		Message toMain=mMainHandler.obtainMessage();
		toMain.obj=msg;
		mMainHandler.sendMessage(toMain);
	}
	
	private void onCloseSocket(){
		try {
			socket.close();
			out.close();
			in.close();
			// Clearing the fields lets connectServer open a new socket on the next click.
			socket = null;
			out = null;
			in = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
