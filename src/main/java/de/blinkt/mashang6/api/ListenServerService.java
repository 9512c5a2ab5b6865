/*
 * Runs a background TCP listener that reacts to commands from the server, and re-logs in to the
 * VPN server whenever network connectivity comes back. onStartCommand starts startListenThread,
 * which accepts connections on the listen port, and registers MyReceiver for connectivity changes;
 * MyReceiver starts a loginThread that waits for an IPv6 address, connects to AppParam's host,
 * sends the login record and either relaunches the VPN or returns to login. Both threads share the
 * static server socket, the isLoginning flag and AppParam.socket, and they hand UI work to
 * mMainHandler so activities and toasts start on the main thread.
 */
package de.blinkt.mashang6.api;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import de.blinkt.mashang6.LaunchVPN;
import de.blinkt.mashang6.VpnProfile;
import de.blinkt.mashang6.activities.IPv6CheckActivity;
import de.blinkt.mashang6.activities.LoginActivity;
import de.blinkt.mashang6.activities.MainActivity;
import de.blinkt.mashang6.activities.SettingActivity;
import de.blinkt.mashang6.activities.StartPage;
import de.blinkt.mashang6.core.OpenVpnService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

public class ListenServerService extends Service {
	
	public static final String ACTION = "android.net.ListenServerService";
	private static final String TAG = "ListenServerService";



	public static ServerSocket server = null;
	/**
	 * Last network type acted on by MyReceiver; only a change away from this value triggers a
	 * disconnect or reconnect.
	 */
	private static int connectStyle = 0;
	/**
	 * True while a loginThread is inside tryReconnect, so MyReceiver does not start a second
	 * reconnect.
	 */
	public static boolean isLoginning = false;
	
	public static String preGateWay = null;
	private MyReceiver msgReceiver;
	private Intent msgIntent = new Intent("de.blinkt.mashang6.RECEIVER");
	private Intent IPv6Intent = new Intent("de.blinkt.mashang6.IPv6Net");
	Socket socket = null;
	OutputStream out = null;
	InputStream in = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Each start command launches a new listener thread and then registers the connectivity
		// receiver, which onDestroy unregisters.
		new startListenThread().start();
		//注册监听网络变化消息
		registerDateTransReceiver();
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(msgReceiver);
	}

		
	//发送本地网络状态广播
	private void sendMsgBroadcast(int status) {
		// The same Intent instance is reused, so the "status" extra is overwritten on every
		// broadcast.
		msgIntent.putExtra("status", status);
		sendBroadcast(msgIntent);
	}
	
	//发送IPv6状态广播
	private void sendIPv6Broadcast(int status) {
		IPv6Intent.putExtra("IPv6", status);
		sendBroadcast(IPv6Intent);
	}
	
    //注册监听网络变化消息
	private void registerDateTransReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Priority 1000 places this receiver at the top of the ordered-delivery range.
		filter.setPriority(1000);
		msgReceiver = new MyReceiver();
		registerReceiver(msgReceiver, filter);
	}
	
	//发送退出消息
	private void sendExitMsg() {
		// Builds a five-byte record: a type byte 0x0a followed by a length int of 5, which counts
		// only the 1-byte type plus the 4-byte length.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
				dos.writeByte(0x0a);
				dos.writeInt(5);
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] exitMsg = baos.toByteArray();
		
		// Written on AppParam.socket, the client connection to the server, not on the accepted
		// listener socket.
		if(!AppParam.socket.isClosed()) { //socket未关闭
			try {
				//用Socket发送消息
				out = AppParam.socket.getOutputStream();	
				out.write(exitMsg);
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	//向主线程发送消息
	private void sendMsgToMainThread(String msg) {
		Message toMain = mMainHandler.obtainMessage();
		toMain.obj = msg;
		mMainHandler.sendMessage(toMain);
	}
	
	
	/**
	 * Handles the strings posted by sendMsgToMainThread: "login_out" marks the first-run flag and
	 * opens LoginActivity, "reconnect_vpn" launches LaunchVPN for the "mashang6" profile by UUID,
	 * and any other text becomes a short toast.
	 */
	private Handler mMainHandler = new Handler() {
		public void handleMessage(Message msg) {
		  	  if (msg.obj == "login_out") {					
		  		  MainActivity.isFrist = true;
					
		  		  Intent intent = new Intent();  
				  intent.setClass(getApplicationContext(), LoginActivity.class);
				  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 需要在Service中使用必须添加新任务
				  startActivity(intent);
		
		  	  } else if (msg.obj == "reconnect_vpn") {

		  		  VpnProfile profile = new VpnProfile("mashang6");
				  Intent intent = new Intent(getApplication(), LaunchVPN.class);
				  intent.putExtra("de.blinkt.mashang6.shortcutProfileUUID", profile.getUUID().toString() );
				  intent.setAction(Intent.ACTION_MAIN);
				  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 需要在Service中使用必须添加新任务
				  startActivity(intent);

			  } else {
				  Toast toast= Toast.makeText(getApplication(),msg.obj.toString(),Toast.LENGTH_SHORT); 
				  toast.show();
			  }
		  }
	  };
	  
	private class startListenThread extends Thread {
		public void run() {
			while(true) {			
				// 如果server为关闭状态，重新建一个
				try {
					// Binds a new ServerSocket when none exists or the previous one was closed;
					// the accept happens on a later loop pass.
					if(server == null || server.isClosed()){		
						server = new ServerSocket(AppParam.getListenPORT());
					} else {
						byte[] recvMsg = new byte[8];
						// Blocks until one peer connects, then reads at most 8 bytes once and
						// dispatches them; the accepted socket stays in the field for remoteLogin
						// to reply on.
						socket = server.accept();					
						out = socket.getOutputStream();
						in = socket.getInputStream();
						
						in.read(recvMsg);
						onRecvMsg(recvMsg);	
					}	
						
				} catch (IOException e) {
					// Any I/O failure, such as the port being unavailable, waits one second before
					// the loop retries.
					try {
					     Thread.sleep(1000);
					 } catch (InterruptedException e1) {
					     Log.d("startListenThread", "sleep error");
					}
				}	
			}
		}
		
		/**
		 * Parses a type byte; only type 0x08 is handled, by skipping the length int and reading
		 * one operation byte, where 0x0002 triggers remoteLogin and other values are ignored.
		 */
		private void onRecvMsg(byte[] msg) {
			ByteArrayInputStream bais = new ByteArrayInputStream(msg);
	    	DataInputStream dis = new DataInputStream(bais);
	    	byte msgType = 0x00;
			try {
				msgType = dis.readByte(); 
				switch(msgType) {
					case 0x08: {
						dis.readInt();      //数据长度
						byte operType = dis.readByte();
							
						switch(operType) {
							case 0x0001:
								break;
								
							case 0x0002: { // 远程控制下线
								remoteLogin();	
							}
							break;
								
							default:
								break;
						}	
				   }
				   break;
						
				default:
					break;
				}		
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Runs on the listener thread: a first-run state waits 3 seconds, then it replies on the
		 * accepted socket and closes it, sends the exit record to the server, stops keep-alive and
		 * posts "login_out" to the main thread.
		 */
		private void remoteLogin() {
			if(MainActivity.isFrist) {
				try {
					sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}			 
			}
			
			AppParam.bRemoteLog = true;
			sendLoginOutMsg();
			if(!socket.isClosed()) {
				onCloseSocket();		
			}
	
			sendExitMsg();
			AppParam.remoteLoginNotice = true;
			OpenVpnService.stoptKeepAlive();
			sendMsgToMainThread("login_out");
		}
		
		private void sendLoginOutMsg() {
			// Reply record is type byte 0x13 plus length 5, the same five-byte header-only shape
			// as the exit record.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
					dos.writeByte(0x13);
					dos.writeInt(5);
			} catch (IOException e) {
				e.printStackTrace();
			}
			byte[] loginOutMsg = baos.toByteArray();
			
			if(!socket.isClosed()) { //socket未关闭
				try {
					//用Socket发送消息
					out.write(loginOutMsg);
					out.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {		//socket已经关闭
				if(socket != null) {
					onCloseSocket();			
				}
			}
		}
		
		/**
		 * Closes the accepted socket and its streams, then clears the fields.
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
		
	}
	
	//监听网络变化
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {	
			if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {	 
				if(!MainActivity.isFrist && AppParam.bIsRevoke == 0) {
					//保存当前网络状态
					StartPage.netType = IPv6CheckActivity.getNetType(getApplication());
					
					if(StartPage.netType != connectStyle) {
						connectStyle = StartPage.netType;
						// Type 0 is the no-network case: reconnect counters and the saved gateway
						// are reset and keep-alive is stopped if a connection existed.
						if(connectStyle == 0) {//None			
							AppParam.reconnectTimes = 0;
				       		AppParam.curSeconds = System.currentTimeMillis();
				       		preGateWay = null;  //置空保存的网关
				       		if(AppParam.bIsConnected) {  //本地原来已经连接过服务器	       			
				       			OpenVpnService.stoptKeepAlive();
						   }
				       	  Log.d(TAG,"无网络");
				       			
						} else {  
							//有网络时重连
							if(!isLoginning && !OpenVpnService.isReConnecting) {
								loginThread vpnServer = new loginThread();
								vpnServer.start();
							}		
						}	
					}
				}			 			
	        }	     
	    }
	}
	
	//异步线程与服务器进行通信
	private class loginThread extends Thread {
		public void run() {		
			
			// isLoginning is set only around tryReconnect, so MyReceiver can start a new thread as
			// soon as this one finishes.
			if(!OpenVpnService.isReConnecting) {
				isLoginning = true;
				
				tryReconnect();
				
				isLoginning = false;
			} else {
			     Log.d("Main", "OpenVpnService不重连，ListenServerService正在重连");
			}
		}
		
		/**
		 * Returns only the first line of the command's standard output, or an empty string when
		 * there is none or the command fails.
		 */
		private String do_exec(String cmd) {
			String s = "";
			try {
				java.lang.Process p = Runtime.getRuntime().exec(cmd);
				BufferedReader in = new BufferedReader(
						new InputStreamReader(p.getInputStream()));
				String line = null;
				if((line = in.readLine()) != null) {
					s = line;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return s;
		}
		

		/**
		 * 运行root命令行
		 */
		private boolean runRootCommand(String command) {
			// Pipes the command into a "su" shell followed by "exit" and waits for it; false only
			// when starting, writing or waiting throws.
			Process process = null;
			DataOutputStream os = null;
			try {
				Log.d("Main", "========route add========\n"+command);
				process = Runtime.getRuntime().exec("su");
				os = new DataOutputStream(process.getOutputStream());
				os.writeBytes(command + "\n");
				os.writeBytes("exit\n");
				os.flush();
				process.waitFor();
			} catch (Exception e) {
				Log.d("*** DEBUG ***", "Unexpected error - Here is what I know: "
					+ e.getMessage());
				return false;
			} finally {
				try {
					if (os != null) {
						os.close();
					}
					process.destroy();
				} catch (Exception e) {
				}
			}
			return true;
		}
		
		/**
		 * Makes up to 360 attempts; each waits up to 10 seconds in checkNetEnv, connects with a
		 * 10-second timeout and, on an I/O error, sleeps 10 more seconds, so a fully failing run
		 * lasts roughly three hours before posting "login_out".
		 */
		public void tryReconnect() {
			int nRetryCount = 0;
			do {			
				checkNetEnv(); //检测网络环境
				
	            nRetryCount++;
	            try {	 
	            	AppParam.socket = new Socket();
	            	SocketAddress socAddress = new InetSocketAddress(AppParam.getHost(), AppParam.getPORT());
	            	// A completed connect always ends the method after one login attempt, whether
	            	// that login succeeds or not.
	            	AppParam.socket.connect(socAddress, 10 * 1000);
	            	
	            	if(AppParam.socket.isConnected()) {
	    				
	    				AppParam.setSocket(AppParam.socket);	
	    				int ret =login();
	    				if(ret == 0) {
	    					sendMsgBroadcast(1); //广播登录成功
		            		sendIPv6Broadcast(0);
		            		//登录成功 创建虚拟网卡
		            		sendMsgToMainThread("reconnect_vpn");
	    				} else {
	    					//登录被拒或读应答失败，跳转到登录页面
	    					sendMsgToMainThread("login_out");
	    				}
	    				
	    				return;
	            	}
	            	
				} catch (UnknownHostException e) {
					Log.d(TAG, e.getMessage());
	            } catch (IOException e) {
	            	Log.d(TAG, "IOException" + e.getMessage());
	            	try {
	            		Thread.sleep(10000);//10秒
	            	} catch (InterruptedException e1) {
	            		Log.d(TAG, "sleep error");
	            	}
	            }
			} while (nRetryCount != 360);	
	        Log.d(TAG, "login failed");
	        
	        //重连失败，跳转到登录页面
	        sendMsgToMainThread("login_out");
		}
		
		/**
		 * Stops keep-alive first, then polls once per second for up to 10 seconds; finding an IPv6
		 * address sets IPv6 mode, clears the saved gateway and reconnect count, and returns early.
		 */
		private void checkNetEnv() {
			if(AppParam.bIsConnected) {  
				OpenVpnService.stoptKeepAlive();
	   		}
			int count = 0;
			while(count < 10) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				StartPage.netType = IPv6CheckActivity.getNetType(getApplication());
				if(!haveIPv6Env()) {
					count++;
					continue;
				} else {
					AppParam.runMode = 0;
					preGateWay = null;  //置空保存的网关
					AppParam.reconnectTimes = 0;
					SettingActivity.isIPv6Net = true;
					
					Log.d("connect","runMode == 0,重连IPv6");
					break; 
				}
			}
		}
		
		/**
		 * Returns 0 only when the server's reply parses with success state; a closed socket, a
		 * failed read or any other state gives 1.
		 */
		private int login() {
			
			byte[] recvMsg = new byte[512];
			// Stored speeds are halved and narrowed to int because the record carries them in
			// 4-byte fields.
			int speedIn = (int)(AppParam.preferences.getLong("LastFlowSpeedIn", 0)/2);
			int speedOut = (int)(AppParam.preferences.getLong("LastFlowSpeedOut", 0)/2);
			
			long lastIn = AppParam.preferences.getLong("LastFlowIn", 0);
			long lastOut = AppParam.preferences.getLong("LastFlowOut", 0);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				dos.writeByte(0x02);
				// Record length 334 is the 5-byte header plus a 329-byte body: 256 user name, 16
				// password, 1 flag byte, 32 version, then 4+8 outgoing and 4+8 incoming traffic
				// figures.
				dos.writeInt(334);
				dos.write(AppParam.UserName.getBytes("UTF-8"));
				// Fields are fixed-width and zero-padded; a value longer than its field gets no
				// padding and shifts every later field.
				for (int i = 0; i < 256 - AppParam.UserName.getBytes("UTF-8").length; i++) {
					dos.writeByte(0);
				}
				dos.write(AppParam.Password.getBytes("UTF-8"));
				for (int i = 0; i < 16 - AppParam.Password.getBytes("UTF-8").length; i++) {
					dos.writeByte(0);
				}
				dos.writeByte(0x01);
				dos.write(AppParam.getVersion().getBytes("UTF-8"));
				for (int i = 0; i < 32 - AppParam.getVersion().getBytes("UTF-8").length; i++) {
					dos.writeByte(0);
				}
				dos.writeInt(speedOut);
				dos.writeLong(lastOut);
				dos.writeInt(speedIn);
				dos.writeLong(lastIn);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			byte[] loginMsg = baos.toByteArray();
			
			if (!AppParam.socket.isClosed()) {
				sendLoginMsg(loginMsg);	
			
				try {
					// Reads the reply through AppParam.in rather than the stream of the local
					// socket variable.
					LoginActivity.readMsg(AppParam.in, recvMsg);
				} catch (IOException e) {
					e.printStackTrace();
				}		
			
				int ret = onRecvLoginMsg(recvMsg);
				if(ret == 0){
					return ret;
				} 
			} 
			
			return 1;
		}
		
		//发送登录数据
		private void sendLoginMsg(byte[] msg) {
			try {
				AppParam.out.write(msg);	
				AppParam.out.flush();
				
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
		
		private int onRecvLoginMsg(byte[] msg) {
			int ret = 1;  //返回失败
			ByteArrayInputStream bais = new ByteArrayInputStream(msg);
	    	DataInputStream dis = new DataInputStream(bais);
	    	byte msgType = 0x00;
			try {
				msgType = dis.readByte();
				switch(msgType) {
					// Reply layout: type 0x03, length int, state byte, 128-byte gateway text, int
					// score and an unsigned 16-bit gateway port.
					case 0x03:{
						byte[] gateway = new byte[132] ;
						dis.readInt();      //数据长度
						byte state = dis.readByte();
						dis.readFully(gateway, 0, 128);	
						// trim removes the zero padding along with spaces, since it strips all
						// characters at or below U+0020.
						String GateWay = new String(gateway, "UTF-8").trim();
						int score = dis.readInt();
						// The port is stored before the state is checked, so a rejected reply
						// still overwrites it.
						AppParam.GateWayPORT = dis.readUnsignedShort(); //读取网关端口
					
						switch (state) {
							case 0x00:{ //成功	
								ret = 0;
								AppParam.setGateWay(GateWay);
								AppParam.setScore(score);
								
								// After a successful login the saved traffic figures are zeroed
								// and committed, so the next login record reports zeros until new
								// values are saved.
								AppParam.lastMaxSpeedIn = 0;
								AppParam.lastMaxSpeedOut = 0;
								AppParam.editor.putLong("LastFlowSpeedIn", 0);
								AppParam.editor.putLong("LastFlowSpeedOut", 0); 
								AppParam.editor.putLong("LastFlowIn", 0);
								AppParam.editor.putLong("LastFlowOut", 0); 
								AppParam.editor.commit();
								
							}
							break;
				
							default:
								break;
						}
					}
					break;
					
					default:
						break;
				}		
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return ret;
		}
		
		/**
		 * True when any address from getCurIPAddr contains a colon, meaning a non-loopback,
		 * non-link-local IPv6 address is present.
		 */
		private boolean haveIPv6Env() {
			String[] strIPAddr;
			strIPAddr = getCurIPAddr();
			
			int nNum = strIPAddr.length;
			int ipv6 = 0;
			for(int i=0; i < nNum; i++) {
				if(strIPAddr[i].indexOf(':') != -1) {
					ipv6 = 1;
				}
			}
			
			if(ipv6 == 1) {
				return true;
			} else {
				return false;
			}	
		}
		
		public String[] getCurIPAddr() {
		    Vector<String> addresses = new Vector<String>();
		    try {
		        Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
		        while (en.hasMoreElements()) {
		            NetworkInterface intf = en.nextElement();
		            Enumeration<InetAddress> enumIp = intf.getInetAddresses();
		            while (enumIp.hasMoreElements()) {
		                InetAddress inetAddress = enumIp.nextElement();
		                if (!inetAddress.isLoopbackAddress()) {
		                    String strIP = inetAddress.getHostAddress().toString();
		                    // Addresses starting "fe80" are link-local and skipped; for IPv6 the
		                    // scope suffix is cut, so "2001:db8::1%wlan0" becomes "2001:db8::1".
		                    if (!strIP.startsWith("fe80")) {
		                    	if(strIP.indexOf(':') != -1) {
		                    		addresses.add(strIP.split("%")[0]);
		                    	} else {
		                    		addresses.add(strIP.substring(0,strIP.length()));
		                    	}
		                    }
		                }
		            }
		        }
		    } catch (SocketException ex) {
		        Log.e("Main", ex.toString());
		        // An interface enumeration failure returns null instead of an empty array.
		        return null;
		    }
		    String[] result = new String[addresses.size()];
		    return addresses.toArray(result);
		}
	}
}
