/*
 * Holds the app-wide state as static fields that any class reads and writes directly. This covers
 * the server host and ports, the control socket and its streams, login name and password,
 * preferences, ad lists, score, and the traffic counters and connection flags that TrafficStatics
 * draws. Most methods are plain getters and setters. setSocket also derives the streams, setStage
 * maps a score to a stage image, and the netmask and destination getters pick values by whether
 * the version string contains "beta".
 */
package de.blinkt.mashang6.api;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import de.blinkt.mashang6.R;
import de.blinkt.mashang6.core.OpenVPNManagement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

/* Param保存所有的静态以及全局变量，Param仅作为存储变量的介质，不要在Param中写代码逻辑
 */
public class AppParam {
	private static String version = "马上6_2.0.0_beta"; //版本号
	/**
	 * The getters here return only element 0 of HOST, PORT and listenPORT.
	 */
	private static String[] HOST = {"2001:db8::4","203.0.113.213"}; //用户缓存时指定连接的对象
	private static int[] PORT = {2014,2016}; //通信端口
	private static int[] listenPORT = {2015,2017}; //通信端口
	public static int GateWayPORT = 0;
	private static String GateWay = null;	
	public static int runMode = 0;
	
	public static Socket socket = null; //客户端连接
	private static Socket listenSocket = null; //客户端连接
	public static OutputStream out = null;
	public static InputStream in = null;
	private static OpenVPNManagement mVPNManage;

	/**
	 * adArray and adLink are parallel lists. addAdArray adds to both or to neither, so index i of
	 * one matches index i of the other.
	 */
	private static ArrayList<String> adArray = new ArrayList<String>();
	private static ArrayList<String> adLink = new ArrayList<String>();
	public static String UserName = "";
	public static String Password;
	public static SharedPreferences    preferences = null;
	public static SharedPreferences.Editor editor = null;

    public static boolean remoteLoginNotice = false;


	private static boolean isRunning = false;  //后台服务是否在运行
	/**
	 * curIn, curOut, totalIn, totalOut, difIn and difOut are byte counts read by TrafficStatics.
	 * There, difIn and difOut are halved for the per-second speed, and a negative value shows as
	 * zero.
	 */
	public static long curIn = 0;
	public static long curOut = 0;
	public static long totalIn = 0;
	public static long totalOut = 0;
	public static long difIn = 0;
	public static long difOut = 0;
	/**
	 * Read as the connection start time in milliseconds; the elapsed time shown is the current
	 * time minus this value.
	 */
	public static long curSeconds = 0;
    public static long lastMaxSpeedIn = 0;
    public static long lastMaxSpeedOut = 0;
    public static int uid = 0;
	public static Activity mainAct = null;

	public static long compress = 0;
	public static long startTime = 0;
	private static int score = 0;
	public static int reconnectTimes = 0;
	/**
	 * Starts true, before any code records the connection state.
	 */
	public static boolean bIsConnected = true;
	public static boolean isActive = true;
	public static boolean bRemoteLog = false;
	public static int leftTime = 0;

	public static boolean bIsIPv6 = true;

	public static int bIsRevoke = 0;

	/**
	 * 添加广告集合
	 * @param adResult 广告内容
	 * @param adLink1 广告链接
	 */
	public static void addAdArray(String adResult, String adLink1) {
		// An entry is kept only when the text is non-empty and the link starts with "http".
		if(!adResult.isEmpty() && adLink1.startsWith("http")){
			adArray.add(adResult);
			adLink.add(adLink1);
		}
	}

	/**
	 * 获取滚动广告集合
	 */
	public static ArrayList<String> getAdArrayList(){
		// Returns the live list, so a change made by one caller is seen by every later caller.
		return adArray;
	}
	public static ArrayList<String> getAdLinkList(){
		return adLink;
	}

	/**
	 * 滚动广告的条数
	 * @return 滚动广告的数量
	 */
	public static int adArrayCount() {
		return adArray.size();
	}

	/**
	 * 获取Socket实体
	 * @return socket
	 */
	public static Socket getSocket() {
		return socket;
	}
	/**
	 * 保存Socket链接对象
	 */
	public static void setSocket(Socket socket1) {
		// The socket is stored before its streams are taken, and socket1 must not be null. If
		// taking a stream throws IOException, the trace is printed and in and out keep their
		// earlier values, or only in is updated.
		AppParam.socket = socket1;
		try {
			AppParam.in = socket.getInputStream();
			AppParam.out = socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 监听ctl命令&log
	 * @return socket
	 */
	public static Socket getListenSocket() {
		return listenSocket;
	}
	/**
	 * 监听ctl命令&log
	 */
	public static void setListenSocket(Socket ls) {
		AppParam.listenSocket = ls;
	}

	/**
	 * 获取用户名
	 * @return UserName
	 */
	public static String getUserName() {
		return UserName;
	}

	/**
	 * 保存用户名
	 * @param userName
	 */
	public static void setUserName(String userName) {
		AppParam.UserName = userName;
	}

	/**
	 * 获取登录密码
	 * @return Password
	 */
	public static String getPassword() {
		return Password;
	}

	/**
	 * 保存登录密码
	 * @param password
	 */
	public static void setPassword(String password) {
		AppParam.Password = password;
	}



	public static String getHost() {
		// The system property mashang6.host points the app at another login server (such as a stand-in).
		return System.getProperty("mashang6.host", HOST[0]);
	}

	public static int getPORT() {
		return PORT[0];
	}

	public static int getListenPORT() {
		return listenPORT[0];
	}

	public static String getGateWay() {
		return GateWay;
	}

	public static void setGateWay(String gateWay) {
		GateWay = gateWay;
	}

	public static int getGateWayPORT() {
		return GateWayPORT;
	}

	public static String getVersion() {
		return version;
	}

	public static SharedPreferences getPreferences() {
		return preferences;
	}

	public static void setPreferences(SharedPreferences preferences) {
		AppParam.preferences = preferences;
	}

	public static SharedPreferences.Editor getEditor() {
		return editor;
	}

	public static void setEditor(SharedPreferences.Editor editor) {
		AppParam.editor = editor;
	}

	public static int getScore() {
		return score;
	}

	public static void setScore(int sc) {
		score = sc;
	}

	public static boolean getIsRunning() {
		return isRunning;
	}

	public static void setIsRunning(boolean is) {
		isRunning = is;
	}

	public static OpenVPNManagement getVPNManage() {
		return mVPNManage;
	}

	public static void setVPNManage(OpenVPNManagement mVPNManage) {
		AppParam.mVPNManage = mVPNManage;
	}
	/**
	 * Sends a Message with the given code in its what field to the given handler, which handles it
	 * on its own thread.
	 */
	public static void SendMsg(Handler handler, int which){
		Message m = new Message();
		m.what = which;
		handler.sendMessage(m);
	}
	public static void setInstream(InputStream ins) {
		AppParam.in = ins;		
	}
	/**
	 * Maps a score to a stage drawable in ranges that double in width, and sets leftTime to the
	 * points left before the range's upper bound. Example: 150 falls in 101 to 200, giving stage3
	 * and a leftTime of 50. A score below 0 or above 102400 returns 0 and leaves leftTime
	 * unchanged.
	 */
	public static int setStage(int i) {
		int res = 0;
		if(i >=0 && i<=50){
			res = R.drawable.stage1;
			leftTime = 50 - i;
		} else if(i >=51 && i<= 100){
			res = R.drawable.stage2;
			leftTime = 100 - i;
		} else if(i >=101 && i<= 200){
			res = R.drawable.stage3;
			leftTime = 200 - i;
		} else if(i >=201 && i<= 400){
			res = R.drawable.stage4;
			leftTime = 400 - i;
		} else if(i >=401 && i<= 800){
			res = R.drawable.stage5;
			leftTime = 800 - i;
		} else if(i >=801 && i<= 1600){
			res = R.drawable.stage6;
			leftTime = 1600 - i;
		} else if(i >=1601 && i<= 3200){
			res = R.drawable.stage7;
			leftTime = 3200 - i;
		} else if (i >= 3201&& i <= 6400) {
			res = R.drawable.stage8;
			leftTime = 6400 - i;
		} else if (i >= 6401&& i <= 12800) {
			res = R.drawable.stage9;
			leftTime = 12800 - i;
		} else if (i >= 12801&& i <= 25600) {
			res = R.drawable.stage10;
			leftTime = 25600 - i;
		} else if (i >= 25601&& i <= 51200) {
			res = R.drawable.stage11;
			leftTime = 51200 - i;
		} else if (i >= 51201&& i <= 102400) {
			res = R.drawable.stage12;
			leftTime = 102400 - i;
		}
		return res;
	}
	public static String getNetMask() {
		String netMask = "32";
        if (version.indexOf("beta") != -1) {
			netMask = "28";
		}
		return netMask;
	}
	public static String getNetMaskAddr() {
		String netMask = "255.255.255.255";
        if (version.indexOf("beta") != -1) {
			netMask = "255.255.255.240";
		}
		return netMask;
	}
	/**
	 * Chooses between two fixed destinations using the same beta test as the netmask getters.
	 */
	public static String getDestAddr() {
		String destAddr = "192.168.15.201";
        if (version.indexOf("beta") != -1) {
			destAddr = "203.0.113.208";
		}
		return destAddr;
	}
}
