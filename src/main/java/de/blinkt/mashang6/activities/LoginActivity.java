/*
 * Drives the login screen: it restores saved credentials, runs a one-time startup worker and sends
 * login requests to a server over a raw TCP socket. Every request is a frame of one type byte, a
 * big-endian int holding the total frame length, then fixed-width fields. The frame is sent with
 * sendMsg, and one reply is read by readMsg and decoded by onRecvMsg. Worker threads never touch
 * views; they post string tokens to mMainHandler, which updates the UI on the main thread. A
 * successful login hands the open socket and its streams to AppParam and switches to MainActivity.
 */
package de.blinkt.mashang6.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.blinkt.mashang6.R;
import de.blinkt.mashang6.api.AppParam;
import de.blinkt.mashang6.api.CheckAvailable;
import de.blinkt.mashang6.api.ListenServerService;
import de.blinkt.mashang6.core.OpenVpnService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

public class LoginActivity extends Activity
{
	/**
	 * Holds the intent that started ListenServerService; static, so it outlives this activity
	 * instance.
	 */
	public static Intent intentListenServer;
	/**
	 * The listening service is started only while this is false; being static, it keeps its value
	 * across recreations of the activity.
	 */
	private static boolean seviceFlag = false;
	
	private EditText UserId, UserPassword;
	private TextView  RegisterButton, GetBackPsw;
	private Button LoginButton;
	private CheckBox RemeberPsw, AutoLogin;
	
	/**
	 * Filled from the input fields by getInfo or from preferences in onCreate; sent in the login
	 * frame and saved to AppParam when the login succeeds.
	 */
	public String StrUserName = "", StrUserPassword = "";
	/**
	 * Set from the 128-byte gateway field of a login reply, after trailing NULs are trimmed.
	 */
	private String GateWay = "";
	public Thread mThread = null;
	/**
	 * Shared by the worker threads and onRecvMsg; connectServer and onCloseSocket set these and
	 * clear them back to null. After a successful login they are handed to AppParam and stay open.
	 */
	public Socket socket = null;
	public OutputStream out = null;
	public InputStream in = null;
	
	/**
	 * Defaults to true, so when no version reply arrives, or the reply has an unknown state,
	 * startRun goes straight to auto-login.
	 */
	private boolean isNewVersion = true;
	/**
	 * Created on the activity's construction thread, so handleMessage runs on the UI thread; this
	 * is why background threads post tokens here instead of touching views.
	 */
	private Handler mMainHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Compares by reference; this matches because sendMsgToMainThread is only passed
			// string literals, and Java interns identical literals.
			if(msg.obj == "login_ok")
			{
				// Marks the session start and the connected state for the rest of the app before
				// MainActivity opens; this activity then finishes.
				AppParam.startTime = System.currentTimeMillis();
				AppParam.bIsConnected = true;
				AppParam.bRemoteLog = false;
				
				Toast.makeText(getApplication(), "登录成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, MainActivity.class);
				LoginActivity.this.startActivity(intent);
				LoginActivity.this.finish();
				
			}
			else if(msg.obj == "login_username_not_exist")
			{	
				UserPassword.setText("");
				UserId.setText("");
				Toast.makeText(getApplication(), "用户不存在", Toast.LENGTH_SHORT).show();
			}
			else if(msg.obj == "login_password_error")
			{	
				UserPassword.setText("");
				Toast.makeText(getApplication(), "密码错误", Toast.LENGTH_SHORT).show();
			}
			else if(msg.obj == "login_not_activate")
			{
				Toast.makeText(getApplication(), "用户未激活", Toast.LENGTH_SHORT).show();
			}
			else if(msg.obj == "login_btn_unable")
			{
				// Gray plus disabled keeps the user from starting a second login while a worker
				// thread owns the socket.
				LoginButton.setBackgroundColor(Color.parseColor("#BBBBBB"));
				LoginButton.setEnabled(false);
			}
			else if(msg.obj == "login_btn_enable")
			{
				LoginButton.setBackgroundColor(Color.parseColor("#3f7dff"));
				LoginButton.setEnabled(true);
			}
			else if(msg.obj == "login_init_ok")
			{
				// Posted last by the startup thread, so the version decision and the listening
				// service are both ready before any auto-login.
				startRun();
			}
			else
			{
				// Any other token is shown as-is, such as "error_login" or the connection-failure
				// text.
				Toast.makeText(getApplication(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private void startRun()
	{
		if(!isNewVersion)
		{
			versionNotice();
		}
		else
		{
			autoLogin();
		}
	}
	
	private void autoLogin()
	{
		// LoginButtonListener.onClick ignores its view argument, so passing the checkbox runs the
		// same validate-then-login path as pressing the button.
		if(AppParam.getPreferences().getBoolean("AUTO_ISCHECK", false))
		{
			LoginButtonListener login = new LoginButtonListener();
			login.onClick(AutoLogin);
		}
	}
	
	private void versionNotice()
	{
		// The dialog appears only when version checking is enabled in preferences; otherwise
		// auto-login proceeds directly.
		if(AppParam.getPreferences().getBoolean("CheckVersion", false))
		{	
			new AlertDialog.Builder(this)
			.setTitle("提示")
			.setMessage("有新版本！\n是否安装新版本？")
			.setCancelable(false)
			.setPositiveButton("确定", new OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse("http://downloads.example/client/download.php?id=2");
					intent.setData(content_url);
					startActivity(intent);
					// Ends the process right after handing the download page to a viewer, so the
					// old version is not used afterwards.
					System.exit(0);
				}
			})
			.setNegativeButton("取消", new OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					autoLogin();
				}
			}).create().show();
		}
		else
		{
			autoLogin();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		setContentView(R.layout.login_activity);
       
		 //获取按钮
		LoginButton = (Button) findViewById(R.id.login_btn_login);
		RegisterButton = (TextView)findViewById(R.id.Register);
		GetBackPsw = (TextView)findViewById(R.id.FindPsw);
		
		//获取帐号密码输入框
		UserId = (EditText) findViewById(R.id.login_edit_account);
		UserPassword = (EditText) findViewById(R.id.login_edit_pwd);
		
		//获取checkbox
		RemeberPsw = (CheckBox) findViewById(R.id.login_cb_savepwd);
		AutoLogin = (CheckBox) findViewById(R.id.AutoLogin);
		
		// Listeners are attached before the saved state is restored below, so the setChecked calls
		// there fire them and write the same preferences again.
		LoginButton.setOnClickListener(new LoginButtonListener());
		RemeberPsw.setOnCheckedChangeListener(new RemPswCheckBoxListener());
		AutoLogin.setOnCheckedChangeListener(new AutoLoginCheckBoxListener());
		
		GetBackPswButtonListener();
		RegistButtonListener();
		
		// Only when "remember password" was saved as "yes" are both credentials and the auto-login
		// box restored.
		if(AppParam.getPreferences().getString("RemPsw", "no").equals("yes"))
		{
			RemeberPsw.setChecked(true);
			
			StrUserName = AppParam.getPreferences().getString("UserName", "");
			StrUserPassword = AppParam.getPreferences().getString("Password", "");
		
			UserId.setText(StrUserName);
			UserPassword.setText(StrUserPassword);
			
			AutoLogin.setChecked(AppParam.getPreferences().getBoolean("AUTO_ISCHECK", false));
		}
		else
		{
			// Without a remembered password, only the last user name from AppParam is filled in,
			// and focus moves to the password field.
			if(!AppParam.getUserName().isEmpty())
			{
				UserId.setText(AppParam.getUserName());
				UserPassword.requestFocus();
			}
		}
		
		// The main activity is closed and the dialog's only button exits the process, so this
		// screen cannot be used after that failure.
		if(OpenVpnService.b6over4Failed)
		{
			if(AppParam.mainAct != null)
			{
				AppParam.mainAct.finish();
				AppParam.mainAct = null;
			}
			new AlertDialog.Builder(this)
			.setTitle("提示")
			.setMessage("节省带宽模式运行失败，可能原因有：\n1.设备不支持\n2.网络环境不佳\n3.没有root权限\n建议：\n1.选用其他网络或模式\n2.获取root权限。")
			.setCancelable(false)
			.setPositiveButton("确定", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					System.exit(0);
				}
			}).create().show();
		}
		
		
		// The flag is cleared before the dialog is shown, so the notice appears once; in this
		// branch the startup thread is not started.
		if(AppParam.remoteLoginNotice)
		{
			if(AppParam.mainAct != null)
			{
				AppParam.mainAct.finish();
				AppParam.mainAct = null;
			}
			
			AppParam.remoteLoginNotice = false;
			
			new AlertDialog.Builder(this)
			.setTitle("异地登录")
			.setMessage("您的账号在其他设备登录，如非本人操作，建议您修改密码")
			.setCancelable(false)
			.setPositiveButton("确定", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create().show();
		}
		else
		{	
			// The startup thread runs only when no ads are cached, and it is the only route to
			// startRun and auto-login.
			if(AppParam.adArrayCount() == 0)
			{
				new getVerFromServer().start();
			}
		}
	}
	
	private class getVerFromServer extends Thread
	{
	    @Override
		public void run() 
	    {
	    	sendMsgToMainThread("login_btn_unable");
	    	
	    	// connectServer leaves socket null when the connection fails, so the check below skips
	    	// the version request in that case.
	    	if(AppParam.getPreferences().getBoolean("CheckVersion", false))
	    	{
	    		connectServer();
	    		if(socket != null && socket.isConnected())
	    		{
	    			checkVersion();
	    		}
	    	}
	    	
	    	if(!seviceFlag)
	    	{
	    		intentListenServer = new Intent(LoginActivity.this, ListenServerService.class);
				startService(intentListenServer);
	    	}
	    	
	    	// wait until the listening service has opened its server socket
	    	while(ListenServerService.server == null || ListenServerService.server.isClosed())
	    	{
	    		try {
					// Polls every 100 ms with no time limit, and the login button stays disabled
					// until the server socket is open.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	}
	    	
	    	// Enables the button before requesting startRun, so a declined update dialog still
	    	// leaves a usable button.
	    	sendMsgToMainThread("login_btn_enable");
	    	sendMsgToMainThread("login_init_ok");
	    }
	    
	    private void checkVersion()
		{
			// Frame is 1 type byte + 4 length bytes + 1 byte + 32-byte NUL-padded version = 38,
			// the length written below; 64 bytes is enough for the reply.
			byte[] recvMsg = new byte[64];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			DataOutputStream dos = new DataOutputStream(baos);
			
			try
			{
				dos.writeByte(0x0e);
				dos.writeInt(38);
				dos.writeByte(0x01);
				dos.write(AppParam.getVersion().getBytes("UTF-8"));
				for(int i = 0; i < 32 - AppParam.getVersion().getBytes("UTF-8").length; ++i)
				{
					dos.writeByte(0x00);
				}	
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}	
			
			byte[] checkVersionMsg = baos.toByteArray();
			if(!socket.isClosed())
			{
				sendMsg(checkVersionMsg);
				try
				{
					readMsg(in, recvMsg);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				
				// The socket is closed before the reply is parsed, and the fields become null, so
				// the login thread later opens a fresh connection.
				onCloseSocket();
				// If readMsg threw, recvMsg is still all zeros, so its type byte 0 matches no
				// branch and isNewVersion keeps its value.
				onRecvMsg(recvMsg);
			}
			
		}
    }
	
	
	
	private void GetBackPswButtonListener()
	{
		// The clickable span covers the whole text and opens the password-recovery screen; it is
		// appended to whatever text the view already has.
		String str = "忘记密码?";
		SpannableString spStr = new SpannableString(str);
		spStr.setSpan(new ClickableSpan()
		{
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(Color.WHITE);
				ds.setUnderlineText(true);
			}
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(LoginActivity.this, GetBackPassword.class);
				startActivity(intent);
			}
		}, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Highlight color 0 is transparent, so a tap leaves no background highlight on the link.
		GetBackPsw.setHighlightColor(0);  
		GetBackPsw.append(spStr);
		// LinkMovementMethod is what routes touches on the TextView to the ClickableSpan; without
		// it onClick never fires.
		GetBackPsw.setMovementMethod(LinkMovementMethod.getInstance());	
	}

	
	private void RegistButtonListener()
	{
		// Same clickable-span setup as above, opening RegisterActivity instead.
		String str = "没有账号?点击注册";
		SpannableString spStr = new SpannableString(str);
		spStr.setSpan(new ClickableSpan()
		{
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(Color.WHITE);
				ds.setUnderlineText(true);
			}
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
			}
		}, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		RegisterButton.setHighlightColor(0); 
		RegisterButton.append(spStr);
		RegisterButton.setMovementMethod(LinkMovementMethod.getInstance());	
	}

	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back ends the whole process instead of only finishing the activity; returning true
		// reports the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			System.exit(0);
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	protected void onDestroy()
	{	
		super.onDestroy();
	}
	
	/**
	 * Decodes one reply frame by its type byte: 0x03 is a login result, 0x0f a version result and
	 * 0x10 an ad list. The 4-byte length after the type is read and ignored, and other types are
	 * dropped.
	 */
	private void onRecvMsg(byte[] msg)
	{		
		ByteArrayInputStream bais = new ByteArrayInputStream(msg);  
		DataInputStream dis = new DataInputStream(bais); 
		try 
		{			
			int flag = dis.readByte();
			if(flag == 0x03)
			{
				// Reads only 128 bytes into the 132-byte array; trim removes the NUL padding,
				// since trim strips all chars at or below a space.
				byte[] gateway = new byte[132];
				dis.readInt();
				int state = dis.readByte();
				dis.readFully(gateway, 0, 128);
				GateWay = new String(gateway, "UTF-8").trim();
				// The score is a signed int; the port is an unsigned short, so it reads as 0 to
				// 65535.
				int score = dis.readInt();
				AppParam.GateWayPORT = dis.readUnsignedShort();
				
				Log.d("Main", "GateWay = " + GateWay);
				Log.d("Main", "GateWayPORT = " + String.valueOf(AppParam.GateWayPORT));
				
				String str = "";
			   // State 0 keeps the socket open; every other state closes it and posts a token that
			   // the handler turns into a message for the user.
			   switch(state)
			   {
			   case 0:
				   str = "login_ok";
			       // 记录用户信息
				   AppParam.socket = socket;
				   AppParam.out = out;
				   AppParam.in = in;
				   
				   AppParam.setUserName(StrUserName);
			   	   AppParam.setPassword(StrUserPassword);
			   	   AppParam.setGateWay(GateWay);
			   	   AppParam.setScore(score);
			   	   
			   	    //记住密码
			   		String isRemPsw = AppParam.getPreferences().getString("RemPsw", "no");
			   		// Credentials are saved only if the remember box was set; this reads the
			   		// preference that the checkbox listeners keep in sync.
			   		if(isRemPsw.equals("yes"))
			   		{
			   			AppParam.getEditor().putString("UserName", StrUserName);
			   			AppParam.getEditor().putString("Password", StrUserPassword);
			   			AppParam.getEditor().commit();
			   		}
			   		
			   		// Clears the stored flow figures once they have been sent in the login frame,
			   		// so the next login starts from zero.
			   		AppParam.lastMaxSpeedIn = 0;
			   		AppParam.lastMaxSpeedOut = 0;
			   		AppParam.editor.putLong("LastFlowSpeedIn", 0);
			   		AppParam.editor.putLong("LastFlowSpeedOut", 0);
			   		AppParam.editor.putLong("LastFlowIn", 0);
			   		AppParam.editor.putLong("LastFlowOut", 0);
			   		AppParam.editor.commit();
			   		
					break;
			   case 1:
				   onCloseSocket();
				   str = "login_username_not_exist";
				   break;
			   case 2:
				   onCloseSocket();
				   str = "login_password_error";
				   break;
			   case 3:
				   onCloseSocket();
				   str = "login_not_activate";
				   break;
			   default:
				   onCloseSocket();
				   str = "error_login";
				   break;
			   }
			  sendMsgToMainThread(str);
			  
			}
			else if(flag == 0x0f)
			{
				// State 0 means current and 1 means outdated; any other state leaves isNewVersion
				// unchanged.
				dis.readInt();
				int state = dis.readByte();
				switch(state)
				{
				case 0:
					isNewVersion = true;
					break;
				case 1:
					isNewVersion = false;
					break;
				}	
			}
			else if(flag == 0x10)
			{
				dis.readInt();
				// The count is read as a signed byte, and each entry is a one-byte length followed
				// by that many UTF-8 bytes for the ad text and then its link.
				int adCount = dis.readByte();
				for(int i = 0; i < adCount; ++i)
				{
					byte[] adTemp = new byte[256];
					byte[] linkTemp = new byte[256];
					
					// Unsigned byte lengths top out at 255, so each entry always fits its 256-byte
					// buffer.
					int adLen = dis.readUnsignedByte();
					dis.readFully(adTemp, 0, adLen);
					
					int linkLen = dis.readUnsignedByte();
					dis.readFully(linkTemp, 0, linkLen);
					
					AppParam.addAdArray(new String(adTemp, 0, adLen, "UTF-8"), new String(linkTemp, 0, linkLen, "UTF-8"));
				}
				
			}
			
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}	
	}
	
	private void sendMsgToMainThread(String msg)
	{
		// The token travels in msg.obj, and handleMessage compares that field.
		Message toMain = mMainHandler.obtainMessage();
		toMain.obj = msg;
		mMainHandler.sendMessage(toMain);
	}
	
	private void connectServer()
	{
		// Reuses a live socket; only a missing or closed one is replaced.
		if(socket == null || socket.isClosed())
		{
			try 
			{
				socket = new Socket();
	            SocketAddress socAddress = new InetSocketAddress(AppParam.getHost(),AppParam.getPORT());
				// Waits at most 5000 ms; when connect throws, the catch tries to close the socket
				// and set it back to null.
				socket.connect(socAddress, 5000);
				if(socket.isConnected())
				{
					out = socket.getOutputStream();
					in = socket.getInputStream();
				}
				
			}
			catch(IOException e)
			{
				if(socket != null || !socket.isClosed())
				{
					try 
					{
						socket.close();
						socket = null;
					} 
					catch (IOException e1) 
					{
						e1.printStackTrace();
					}
				}
			}
		}
	}
	
	//往服务器发消息
	private void sendMsg(byte[] msg)
	{
		try 
		{
			out.write(msg);
			out.flush();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	//读服务器的一条完整应答：先读类型和长度，再按长度读完其余部分（至多读满msg）
	public static void readMsg(InputStream in, byte[] msg) throws IOException
	{
		// Reads the 5-byte header, then the rest of the frame, capped at the buffer size. Example:
		// a header length of 38 with a 64-byte buffer reads 33 more bytes; a length of 3000 with a
		// 2048-byte buffer reads 2043 and leaves the rest unread.
		DataInputStream dis = new DataInputStream(in);
		dis.readFully(msg, 0, 5);
		dis.readFully(msg, 5, Math.min(ByteBuffer.wrap(msg, 1, 4).getInt(), msg.length) - 5);
	}
	
	/**
	 * Setting the fields to null is what lets connectServer and the retry loops in runLogin see
	 * that a new connection is needed.
	 */
	public void onCloseSocket()
	{
		try
		{
			socket.close();
			out.close();
			in.close();
			socket = null;
			out = null;
			in = null;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on its own thread for each login attempt. If no ads are cached, it first fetches them
	 * over one connection, which sendGetAdInfo closes, then connects again and sends the login
	 * frame. The button is disabled throughout and enabled again at the end.
	 */
	Runnable runLogin = new Runnable()
	{	
		@Override
		public void run()
		{
			sendMsgToMainThread("login_btn_unable");
			
			if(AppParam.adArrayCount() == 0)
			{	
				//建立连接
				int count = 0;
				while(socket == null && count < 3)
				{
					try
					{
						connectServer();
						++count;
						// The sleep follows every attempt, including a successful one, so each
						// connection phase takes at least one second and at most three tries.
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					
				}
				
				if(socket != null && socket.isConnected())
				{
					sendGetAdInfo();
				}
				
				// Login is refused while the ad list is still empty, for example when all three
				// connection attempts failed.
				if(AppParam.adArrayCount() == 0)
				{
					sendMsgToMainThread("与服务器连接失败!");
					sendMsgToMainThread("login_btn_enable");
					return;
				}
			}
		
			
			//建立连接
			int count = 0;
			// The ad fetch closed the socket and set it to null, so this loop always reconnects
			// after an ad fetch.
			while(socket == null && count < 3)
			{
				try
				{
					connectServer();
					++count;
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
			}
			
			//登录：
			if(socket != null && socket.isConnected())
			{
				login();
			}
			else
			{
				sendMsgToMainThread("与服务器连接失败!");
			}
			
			sendMsgToMainThread("login_btn_enable");
		}
		
		private void sendGetAdInfo()
		{
			// Frame is 1 type byte + 4 length bytes + 1 byte = 6; the 2048-byte buffer caps how
			// much of the reply readMsg keeps.
			byte[] recvMsg = new byte[2048];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			DataOutputStream dos = new DataOutputStream(baos);
			
			try
			{
				dos.writeByte(0x12);
				dos.writeInt(6);
				dos.writeByte(0x01);	
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}	
			byte[] getAdMsg = baos.toByteArray();
			
			if(!socket.isClosed())
			{
				try
				{
					out.write(getAdMsg);
					out.flush();
					readMsg(in, recvMsg);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				
				onCloseSocket();
				onRecvMsg(recvMsg);
			}
		}
		
		private void login()
		{
			byte[] recvMsg = new byte[512];
			
			// The stored speeds are halved and cast to int before sending; the totals are sent as
			// full longs.
			int speedIn = (int) (AppParam.preferences.getLong("LastFlowSpeedIn", 0) / 2);
			int speedOut = (int) (AppParam.preferences.getLong("LastFlowSpeedOut", 0) / 2);
			long lastIn = AppParam.preferences.getLong("LastFlowIn", 0);
			long lastOut = AppParam.preferences.getLong("LastFlowOut", 0);
			Log.d("Main", "speedIn = " + speedIn / 1024. / 1024.);
			Log.d("Main", "speedOut = " + speedOut/ 1024. / 1024.);
			Log.d("Main", "lastIn = " + lastIn/ 1024. / 1024.);
			Log.d("Main", "lastOut = " + lastOut/ 1024. / 1024.);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			DataOutputStream dos = new DataOutputStream(baos);
			
			try
			{
				// Frame layout: type, length, 256-byte name, 16-byte password, 1 byte, 32-byte
				// version, then int and long for outgoing and the same for incoming, which adds up
				// to 5+256+16+1+32+12+12 = 334.
				dos.writeByte(0x02);
				dos.writeInt(334);
				dos.write(StrUserName.getBytes("UTF-8"));
				for(int i = 0; i < 256 - StrUserName.getBytes("UTF-8").length; ++i)
				{
					dos.writeByte(0x00);
				}
				dos.write(StrUserPassword.getBytes("UTF-8"));
				for(int i = 0; i < 16 - StrUserPassword.getBytes("UTF-8").length; ++i)
				{
					dos.writeByte(0x00);
				}
				dos.writeByte(0x01);
				dos.write(AppParam.getVersion().getBytes("UTF-8"));
				for(int i = 0; i < 32 - AppParam.getVersion().getBytes("UTF-8").length; ++i)
				{
					dos.writeByte(0x00);
				}
		        dos.writeInt(speedOut);
		        dos.writeLong(lastOut);
		        dos.writeInt(speedIn);
		        dos.writeLong(lastIn);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}	
			byte[] loginMsg = baos.toByteArray();
			
			if(!socket.isClosed())
			{
				sendMsg(loginMsg);
				try
				{
					readMsg(in, recvMsg);
					// The reply is decoded while the socket is still open, so onRecvMsg can hand
					// the socket to AppParam on success or close it on failure.
					onRecvMsg(recvMsg);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					// A failed read closes the connection, so the next click starts from a fresh
					// connectServer.
					onCloseSocket();
					sendMsgToMainThread("与服务器连接失败!");
				}
			}
		}
	};
	
	//普通login按钮监听器
	class LoginButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Always reads the current field contents first, so auto-login uses the values that
			// onCreate restored into the fields.
			getInfo();
			
			if(isAvailability())
			{
				mThread = new Thread(runLogin);
				mThread.start();
			}
		}
		
		private void getInfo()
		{
			StrUserName = UserId.getText().toString();
			StrUserPassword = UserPassword.getText().toString();
		}
		
		/**
		 * 格式是否正确
		 */
		private boolean isAvailability()
		{
			CheckAvailable ck = new CheckAvailable();
			boolean available = false;
			int result = ck.CheckUserName(StrUserName);
			
			// The user name is checked first and the password only when the name passes; result
			// codes other than those handled leave available false with no message.
			switch(result)
			{
			case 0:
				result = ck.CheckPassword(StrUserPassword);
				switch(result)
				{
				case 0:
					available = true;
					break;
				case 1:
					UserPassword.setText("");
					UserId.setText("");
					Toast.makeText(getApplication(), "密码长度6-15位", Toast.LENGTH_SHORT).show();
					break;
				case 2:
					UserPassword.setText("");
					Toast.makeText(getApplication(), "密码不能为汉字", Toast.LENGTH_SHORT).show();
					break;
				}
				break;
				
			case 1:
				UserPassword.setText("");
				UserId.setText("");
				Toast.makeText(getApplication(), "用户名长度1-15位,每个汉字占3位", Toast.LENGTH_SHORT).show();
				break;
				
			case 2:
				UserPassword.setText("");
				UserId.setText("");
				Toast.makeText(getApplication(), "用户名由数字、字母、汉字、下划线、空格组成", Toast.LENGTH_SHORT).show();
				break;
			}
			return available;
		}
	}
	
	//自动登录CheckBox监听器
	class AutoLoginCheckBoxListener implements OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{		
			// Auto-login depends on stored credentials, so turning it on also turns on "remember
			// password".
			if(AutoLogin.isChecked())
			{
				if(!RemeberPsw.isChecked())
				{
					// setChecked fires RemPswCheckBoxListener, which writes and commits "yes" as
					// well.
					RemeberPsw.setChecked(true);
					AppParam.getEditor().putString("RemPsw", "yes");
				}
				AppParam.getEditor().putBoolean("AUTO_ISCHECK", true);
			}
			else
			{
				AppParam.getEditor().putBoolean("AUTO_ISCHECK", false);
			}
			
			AppParam.getEditor().commit();
		}
	}
	
	//记住密码CheckBox监听器
	class RemPswCheckBoxListener implements OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{	
			if(RemeberPsw.isChecked())
			{
				AppParam.getEditor().putString("RemPsw", "yes");
			}
			else
			{
				// Turning off "remember password" also turns off auto-login, because it could no
				// longer restore credentials.
				AppParam.getEditor().putString("RemPsw", "no");
				
				//取消自动登录
				AppParam.getEditor().putBoolean("AUTO_ISCHECK", false);
				// This fires AutoLoginCheckBoxListener when the box was checked, which writes
				// false and commits again.
				AutoLogin.setChecked(false);
			}
			
			AppParam.getEditor().commit();
		}
	}
}
