/*
 * Shows an IPv6 diagnostic screen: kernel IPv6 support, connection type, current addresses, the
 * IPv4/IPv6 environment and whether a socket to AppParam's host and port connects. It then sets
 * one button to login, choose network or repair. Results live in static fields of StartPage
 * (netType, ipAddr, netEnv, connectState) and in AppParam.runMode, which worker threads write and
 * the UI thread reads. Workers report through two Handlers: handler takes numeric codes, and
 * mMainHandler takes the strings "paint_page" or "reloading_page". A reload runs
 * reLoadingActivity, then checkConnectState on a thread, then paintActivity on the UI thread, with
 * isLoading blocking a second reload until the repaint arrives.
 */
package de.blinkt.mashang6.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.blinkt.mashang6.R;
import de.blinkt.mashang6.api.AppParam;
import de.blinkt.mashang6.api.WifiAdmin;
import de.blinkt.mashang6.core.RootCmd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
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

public class IPv6CheckActivity extends Activity {
	private TextView tvModule, tvNet, tvIp, tvIp4or6, tvNetEnv, tvState, tvConnectState;
	private LinearLayout btnLine;
	private Button btnNext;
	private ImageView imageState;
	private Socket mSocket = null;
	private String strMsg = null;
	/**
	 * Holds the last socket-probe text; handler and Repair search it for the word 失败 (failure), so
	 * paintActivity sets it before calling Repair.
	 */
	private String strSocketMsg = null;
	private MyReceiver msgReceiver;
	public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	private WifiAdmin wifi;// wifi管理
	private RootCmd rootCmd;
	private String fileName = "/MaShang6";
	public int ipv4 = 0, ipv6 = 0;
	/**
	 * Runs the delayed recheck posted by MyReceiver on the thread that built the activity.
	 */
	private Handler mhandler = new Handler();
	public static int n = 0;
	/**
	 * Lets MyReceiver skip the first connectivity broadcast after registration.
	 */
	private boolean isFirst = true;
	private boolean isClickIntroduce = false;
	/**
	 * Builds the fullscreen view, wires the button, paints from the StartPage values already
	 * present, and only then registers for connectivity changes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置无标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.ipv6_check);
		tvModule = (TextView) findViewById(R.id.text_module_check);
		tvNet = (TextView) findViewById(R.id.text_net_check);
		tvIp = (TextView) findViewById(R.id.text_ipaddr);
		tvIp4or6=(TextView)findViewById(R.id.text_ipaddr_4or6);
		tvNetEnv = (TextView) findViewById(R.id.text_net_env);
		tvState = (TextView) findViewById(R.id.text_ipv6_state);
		tvConnectState = (TextView) findViewById(R.id.text_connect_state);
		btnNext = (Button) findViewById(R.id.login_btn_login);
		imageState = (ImageView) findViewById(R.id.image_ipv6_state);

		tvIp.setMovementMethod(ScrollingMovementMethod.getInstance());

		// The button's current label chooses the action; every branch greys and disables it first,
		// and only repair and choose network enable it again, since login finishes this activity
		// and any other label ends the process.
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 设置按钮为不可用
				btnNext.setBackgroundColor(Color.parseColor("#BBBBBB"));
				btnNext.setEnabled(false);
				if (btnNext.getText().equals("登  录")) {
					Intent intent = new Intent();
					intent.setClass(IPv6CheckActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				} else if (btnNext.getText().equals("修  复")) {
					// 修复
					repairing();
					// 设置按钮为可用
					btnNext.setBackgroundColor(Color.parseColor("#3f7dff"));
					btnNext.setEnabled(true);
				} else if (btnNext.getText().equals("选择网络")) {
					Intent intent = new Intent("android.settings.WIFI_SETTINGS");
					startActivity(intent);
					// 设置按钮为可用
					btnNext.setBackgroundColor(Color.parseColor("#3f7dff"));
					btnNext.setEnabled(true);
				} else {
					System.exit(0);
				}

			}

		});
		// 绘画Activity界面
		paintActivity();
		// 注册广播接收器
		registerDateTransReceiver();


	}

	/**
	 * Restarts WiFi and, on a worker thread, waits for it to return with an IPv6 address, then
	 * probes the server, reporting through handler: 1 on success, 2 then 5 after ten failed
	 * attempts, 0 after three WiFi-up seconds without IPv6. If WiFi is not the active network for
	 * 20 one-second checks, the dialog just closes with no message. The dialog is cancelable, so
	 * the user can dismiss it while the thread keeps going.
	 */
	private void repairing() {
		final ProgressDialog myDialog = ProgressDialog.show(
				IPv6CheckActivity.this, "正在修复IPv6网络连接..", "修复中,请稍后..", true,
				true);
		// 修复IPv6网络
		new Thread() {

			@Override
			public void run() {
				int nCount = 0;
				int nNoIPv6Count = 0;
				// 重启WIFI
				wifi = new WifiAdmin(IPv6CheckActivity.this);
				wifi.closeWifi();
				try {
					Thread.sleep(100);
					wifi.OpenWifi();
					while (true) {
						// Only WiFi counts here; any other type falls through to the one-second
						// wait at the bottom of the loop.
						if (getNetType(IPv6CheckActivity.this) == 1) {
							boolean bIPv6 = false;
							String str[] = getCurIPAddr();
							for (int i = 0; i < str.length; i++) {
								// A colon marks an IPv6 literal; getCurIPAddr already drops
								// loopback and fe80 addresses, so a match is an IPv6 address
								// outside that range.
								if (str[i].indexOf(':') != -1) {
									bIPv6 = true;
									break;
								}
							}

							if (bIPv6 == true) {
								int nRetryCount = 0;
								// No pause between attempts; each connect waits at most 10 s, so
								// ten timeouts in a row take about 100 s.
								while (true) {
									nRetryCount++;
									strSocketMsg = "";
									try {
										mSocket = new Socket();
										SocketAddress socAddress = new InetSocketAddress(
												AppParam.getHost(),
												AppParam.getPORT());
										mSocket.connect(socAddress, 10000);
										if (mSocket.isConnected()) {
											Log.d("Main", "Socket connect");
											strSocketMsg = "IPv6连接网络成功";
											mSocket.close();

											// strSocketMsg already holds the success text that
											// handler tests when code 1 arrives.
											SendMsg(1);
											break;
										} else
											strSocketMsg = "IPv6连接网络失败";

									} catch (UnknownHostException e) {
										Log.d("Main", e.getMessage());
										strSocketMsg = "IPv6连接网络失败";
									} catch (IOException e) {
										Log.d("Main", e.getMessage());
										strSocketMsg = "IPv6连接网络失败";
									}
									// After the tenth failure, handler first shows the failure
									// text (2), then the toast and choose-network label (5).
									if (nRetryCount == 10)
									{
										SendMsg(2);
										SendMsg(5);
										break;
									}
								}
								// Reached only through the break statements above, so both success
								// and the tenth failure close the dialog here.
								myDialog.dismiss();
								return;
							} else {
								Thread.sleep(1000);
								nNoIPv6Count++;
								// nNoIPv6Count counts only seconds with WiFi active; three of them
								// without an IPv6 address send message 0.
								if (nNoIPv6Count == 3) {
									myDialog.dismiss();
									SendMsg(0);
									return;
								}
								continue;
							}
						}
						// Counts seconds without WiFi as the active network; seconds spent waiting
						// for IPv6 skip this through continue.
						Thread.sleep(1000);
						nCount++;
						if (nCount == 20) {
							myDialog.dismiss();
							return;
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					Log.d("Main", "InterruptedException = " + e.getMessage());
				}

			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 注销Brocastreceiver
		unregisterReceiver(msgReceiver);
	}

	// 注册广播
	private void registerDateTransReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(CONNECTIVITY_CHANGE_ACTION);
		filter.setPriority(1000);
		msgReceiver = new MyReceiver();
		registerReceiver(msgReceiver, filter);
	}

	// 设置登录按钮文字
	private void setLoginBtnEnabled(boolean b) {
		if (b == true) {
			btnNext.setText("登  录");
		} else {
			btnNext.setText("选择网络");
		}

	}
    
	/**
	 * Built on the UI thread with the activity, so messages sent from workers run there. obj is
	 * compared by reference, so only the literals passed by sendMsgToMainThread match; any other
	 * obj is shown as a toast.
	 */
	private Handler mMainHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.obj == "paint_page")
			{
				// Clearing the flag before repainting lets a later reLoadingActivity start again.
				isLoading = false;
				paintActivity();
			}
			else if(msg.obj == "reloading_page")
			{
				Toast.makeText(getApplication(), "正在重新加载界面...", Toast.LENGTH_SHORT).show();
			}
			else
				Toast.makeText(getApplication(), msg.obj.toString(), Toast.LENGTH_SHORT).show();

			}
    };
    
	// 绘画Activity界面
	private void paintActivity() {
		// A network is up but no address is recorded yet, so the values are fetched again instead
		// of painted; the repaint follows through paint_page.
		if((StartPage.netType != 0) && (StartPage.ipAddr.isEmpty()))
			reLoadingActivity();
		else if (StartPage.ipv6Module == true) {
			tvModule.setText("本机内核已安装了IPv6模块");
			strMsg = "";
			// 获取当前网络连接类型
			switch (StartPage.netType) {
			case 1:
				strMsg = "当前网络连接类型是WiFi";
				break;
			case 2:
				strMsg = "当前网络连接类型是移动网络";
				break;
			case 3:
				strMsg = "当前网络连接类型是其他网络";
				break;
			case 0:
				strMsg = "当前没有网络连接";
				break;
			}
			tvNet.setText(strMsg);
			tvIp4or6.setText("IPv6地址");
			// 无IPv6地址时按钮改为选择网络
			if (((StartPage.netEnv & 1)==1) && !StartPage.ipAddr.isEmpty()) {
				setLoginBtnEnabled(true); 
				StartPage.ipAddr = StartPage.ipAddr.replace("%", "");
				tvIp.setText(StartPage.ipAddr);
			} else {
				setLoginBtnEnabled(false);
				tvIp.setText("获取不到当前IP地址");
			}
			strMsg = "";
			// 网络环境
			if (StartPage.netEnv == 2) {
				strMsg = "当前网络环境是IPv4单栈环境\n";
			} else if (StartPage.netEnv == 1) {
				strMsg = "当前网络环境是IPv6单栈环境\n";
			} else if (StartPage.netEnv == 3) {
				strMsg = "当前网络环境是IPv4+IPv6双栈环境\n";
			} else {
				strMsg = "当前没有网络连接\n";
			}

			tvNetEnv.setText(strMsg);

			tvConnectState.setText("IPv6连接状态");
			// Success needs both a completed connect (connectState 0) and an IPv6 address (runMode
			// 0); missing either shows the failure icon and the choose-network label.
			if (StartPage.connectState == 0 && AppParam.runMode == 0) {
				imageState.setImageResource(R.drawable.check_yes);
				strSocketMsg = "IPv6连接网络成功";
				btnNext.setText("登  录");
			} else {
				imageState.setImageResource(R.drawable.check_no);
				strSocketMsg = "IPv6连接网络失败";
				btnNext.setText("选择网络");
			}

			tvState.setText(strSocketMsg);
			// Passes the network type and the IPv6 bit; Repair depends on strSocketMsg set just
			// above.
			Repair(StartPage.netType, StartPage.netEnv & 1);
		} else
			tvModule.setText("本机内核没有安装了IPv6模块");
	}
	
	/**
	 * Returns only the first line, without its terminator; an empty file gives null, and a failure
	 * before the read gives the empty string.
	 */
	public String readFile(String fileName)
	{
		FileReader reader = null;
		String res="";
		try
		{
			reader = new FileReader(fileName);
			BufferedReader br = new BufferedReader(reader, 10);
			res= br.readLine();
			reader.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		} 
		return res;

	}

	/**
	 * Maps the active network to 1 for WiFi, 2 for mobile, 3 for any other type, and 0 when there
	 * is none or it is not available.
	 */
	public static int getNetType(Context icontext) {
		Context context = icontext.getApplicationContext();
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mNetworkInfo = connectivity.getActiveNetworkInfo();
		if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
			int nType = mNetworkInfo.getType();
			if (nType == ConnectivityManager.TYPE_WIFI) {// wifi
				return 1;
			} else if (nType == ConnectivityManager.TYPE_MOBILE) {// mobile
				return 2;
			} else
				return 3;
		}
		return 0;
	}

	/**
	 * Collects every non-loopback address of every interface except text starting with fe80,
	 * trimming the IPv6 scope suffix: 2001:db8::5%wlan0 becomes 2001:db8::5. Returns an empty
	 * array when nothing matches and null when the interface list cannot be read.
	 */
	public String [] getCurIPAddr()
	{
		Vector <String> str = new  Vector<String>(); 
		String [] s;
		// 获取本机IP地址
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIp = intf.getInetAddresses(); enumIp
						.hasMoreElements();) {
					InetAddress inetAddress = enumIp.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String strIP = inetAddress.getHostAddress().toString();
						if(!strIP.startsWith("fe80"))
						{
							if (strIP.indexOf(':') != -1)
								str.add(strIP.split("%")[0]);
							else 
								str.add(strIP.substring(0,strIP.length()));
						}
					}
				}
			}
			s=str.toArray(new String[str.size()]);
		} catch (SocketException e) {
			Log.e("Main", e.toString());
			return null;
		}
		return s;
	}

	// 创建检测IPv6文件
	private void CreateFile() {
		FileOutputStream outStream = null;
		String filestr = "";

		try {
			filestr = "/data/data/de.blinkt.mashang6/IPv6.sh";
			File file = new File(filestr);
			if (!file.exists()) {
				outStream = new FileOutputStream(file);

				filestr = "#!/bin/sh\nfor file in /proc/sys/net/ipv6/conf/*\n"
						+ "do\necho 1 > $file/accept_ra_defrtr\ndone\n\n";
				byte buf[] = filestr.getBytes();
				outStream.write(buf);
				outStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Codes for handler: 0 no IPv6, 1 repaired and connected, 2 show failure text, 3 offer repair,
	 * 4 no root, 5 repaired but connect failed.
	 */
	public void SendMsg(int value) {
		Message msg = new Message();
		msg.what = value;
		handler.sendMessage(msg);
	}

	/**
	 * When the probe failed on WiFi with IPv6 present, it reads the default accept_ra_defrtr. If
	 * that is 0, it runs the script as root, reads it again, sends 3 if it became 1 or 4
	 * otherwise, and stops. In every other case, a non-zero connectState schedules a reload 10 s
	 * later on a new thread.
	 */
	public void Repair(int ret, int ipv6) {
			if (strSocketMsg.indexOf("失败") != -1 && ret == 1 && ipv6 == 1) {
				// ipv6
				String buf = readFile("/proc/sys/net/ipv6/conf/default/accept_ra_defrtr");
				Log.d("Main", "root accept_ra_defrtr="+buf);
				if (buf.equals("0")) {
					CreateFile();
					boolean rt = RootCmd
							.execRootCmdSilent("sh /data/data/de.blinkt.mashang6/IPv6.sh");
					Log.i("Main", "ret = " + rt);
					buf = readFile("/proc/sys/net/ipv6/conf/default/accept_ra_defrtr");
					Log.d("Main", "accept_ra_defrtr="+buf);
					if (buf.equals("1"))
						SendMsg(3);
					else
						SendMsg(4);
					return;
				}
			}
			if(StartPage.connectState != 0)
			{
				new Thread(){

					@Override
					public void run() {
						try {
							// This sleeps the new thread, not the UI thread; reLoadingActivity is
							// then called from this worker.
							sleep(10000);
							reLoadingActivity();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
				}.start();
			}			
	}
	/**
	 * First sets the icon and label from strSocketMsg, then applies the per-code action, which can
	 * override that label: 3 sets repair, and 4 and 5 set choose network.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (strSocketMsg.indexOf("失败") == -1) {
				imageState.setImageResource(R.drawable.check_yes);
				btnNext.setText("登  录");
			} else {
				imageState.setImageResource(R.drawable.check_no);
				btnNext.setText("选择网络");
			}

			switch (msg.what) {
			case 0:
				Toast toast1 = Toast.makeText(getApplicationContext(),
						"当前网络没有IPv6地址，请检查网络", Toast.LENGTH_SHORT);
				toast1.show();
				// Codes 0 and 1 both start a full reload after their toast.
				reLoadingActivity();
				break;
			case 1:
				Toast toast2 = Toast
						.makeText(getApplicationContext(),
								"网络修复成功，正在重新加载界面...",
								Toast.LENGTH_SHORT);
				toast2.show();
				tvState.setText(strSocketMsg);
				reLoadingActivity();
				break;
			case 2:
				tvState.setText(strSocketMsg);
				break;
			case 3:
				btnNext.setText("修  复");
				break;
			case 4:
				Toast toast = Toast.makeText(getApplicationContext(),
						"您没有root权限，无法进行修复", Toast.LENGTH_SHORT);
				toast.show();
				setLoginBtnEnabled(false);
				break;
			case 5:
				toast = Toast.makeText(getApplicationContext(),
						"修复成功，连接网络失败，请检查网络", Toast.LENGTH_SHORT);
				toast.show();
				setLoginBtnEnabled(false);
				break;
			}
		}
	};
	
	/**
	 * True from reLoadingActivity until the paint_page message arrives; while it is set, further
	 * reload requests are dropped.
	 */
	private boolean isLoading = false;
	/**
	 * After a connectivity change, refreshes netType and, if any network is up, rereads addresses
	 * up to ten times, 500 ms apart, until the IPv6 bit appears. It reloads in either case.
	 */
	Runnable recheckNet = new Runnable() {
		@Override
		public void run() {
			StartPage.netType = getNetType(getApplication());

			if((StartPage.netType != 0))
			{
				int count = 0;
				while(count<10)
				{
				getIPAddr_netEnv();
				if((StartPage.netEnv & 1)==1)
					break;
				count++;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				}
				reLoadingActivity();
			}
			else
				reLoadingActivity();	
		}
	};

	/**
	 * Ignores the first connectivity broadcast; each later one schedules recheckNet 1 s later
	 * through mhandler.
	 */
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();			
			if (TextUtils.equals(action, CONNECTIVITY_CHANGE_ACTION)) {
				if(isFirst)
					isFirst = false;
				else
					mhandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// the recheck polls for up to about 5 s, so it runs off the main thread
							new Thread(recheckNet).start();
						}
					}, 1000);
				
			}
		}
	}
	
	//重画activity界面
	private void reLoadingActivity()
	{
		// Callers include worker threads, so the toast goes through mMainHandler, and the network
		// probe runs in checkConnectState's own thread.
		if(isLoading == false)
		{
			sendMsgToMainThread("reloading_page");
			isLoading = true;
			StartPage.netType = getNetType(this);
			checkConnectState();
		}
	}
	
	/**
	 * Splits getCurIPAddr into IPv6 (contains a colon) and IPv4 lists, newline-separated, and
	 * stores IPv6 if any exists, else IPv4, in StartPage.ipAddr, with runMode 0 or 1 to match.
	 * netEnv is ipv4*2 + ipv6: both give 3, IPv4 only 2, IPv6 only 1, none 0. IPv4 addresses count
	 * only while netType is not 0.
	 */
	private void getIPAddr_netEnv()
	{
		// 获取IPv6信息
		String str[] = getCurIPAddr();
			String strIPv4 = "", strIPv6 = "";
			int ipv6 = 0, ipv4 = 0;
			for (int i = 0; i < str.length; i++) {
				if (str[i].indexOf(':') != -1) {
					ipv6 = 1;
					strIPv6 += (str[i] + "\n");
				} else {
					if(StartPage.netType != 0)
					{
					ipv4 = 1;
					strIPv4 += (str[i] + "\n");
					}
				}
			}
			if (ipv6 == 1) {
				StartPage.ipAddr = strIPv6;
				AppParam.runMode = 0;
			} else {
				StartPage.ipAddr = strIPv4;
				AppParam.runMode = 1;
			}
			StartPage.netEnv = ipv4 * 2 + ipv6;
	}
    
	/**
	 * On a new thread, connects with a 10 s timeout and sets connectState to 0 when connected, 1
	 * if connect returns unconnected, and -1 on any IOException. It then refreshes addresses and
	 * asks the UI thread to repaint, so paintActivity sees the new values.
	 */
	private void checkConnectState()
	{
		new Thread(){
			// This thread's own socket, separate from the activity field that repairing uses.
			Socket mSocket = null;

			@Override
			public void run() {
				// 检测服务器连接
				try {
					mSocket = new Socket();
					SocketAddress socAddress = new InetSocketAddress(
							AppParam.getHost(), AppParam.getPORT());

					mSocket.connect(socAddress, 10000);
					if (mSocket.isConnected()) {
						StartPage.connectState = 0;
						mSocket.close();
					} 
					else
						StartPage.connectState = 1;
				} catch (UnknownHostException e) {
					StartPage.connectState = -1;
				} catch (IOException e) {
					StartPage.connectState = -1;
				}
				getIPAddr_netEnv();
				sendMsgToMainThread("paint_page");
			}
		}.start();
	}
	
	/**
	 * obtainMessage takes a pooled Message targeted at mMainHandler; the literal is stored as obj
	 * so handleMessage can match it by reference.
	 */
	private void sendMsgToMainThread(String msg)
	{
		//子线程完成任务后,向主线程发送一个消息  
        Message toMain = mMainHandler.obtainMessage();
        toMain.obj = msg;//设置消息内容
        mMainHandler.sendMessage(toMain);//发送消息到主线程  
	}
	
	/**
	 * Back ends the whole process; other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			System.exit(0);
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
