/*
 * Shows the main screen: a list of ad entries taken from AppParam, a status bar that opens the
 * Wi-Fi settings, and an option button that switches to OptionActivity. onCreate prepares the ad
 * texts and icons that AdAdapter renders, and onListItemClick opens the link at the same index in
 * AppParam's link list, so the text and link lists must line up by position. The status bar is
 * collapsed to height 0 when connected and shown at 50 otherwise, both at creation from
 * AppParam.bIsConnected and later from broadcasts handled by MsgReceiver. The first focus gain in
 * the process starts LaunchVPN once, guarded by the static isFrist flag.
 */
package de.blinkt.mashang6.activities;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.blinkt.mashang6.LaunchVPN;
import de.blinkt.mashang6.R;
import de.blinkt.mashang6.VpnProfile;
import de.blinkt.mashang6.api.AppParam;

public class MainActivity extends ListActivity {
    private ImageButton btnOption;// 选项按钮
    private LinearLayout btnStatus;// 绑定Wifi
    /**
     * Set on the first option click so repeated taps start only one OptionActivity; the activity
     * finishes right after, so the flag is not reset.
     */
    private boolean isClick = false;// 标识是否在切换窗体时被点击
    private TextView textMode;// 模式显示
    /**
     * 广告文字
     */
    private String[] texts;
    /**
     * 广告图片
     */
    private int[] images;
    private MsgReceiver msgReceiver;
    /**
     * Static, so it outlives each instance; it is cleared after the first onCreate so
     * AppParam.curSeconds records only the first start in the process.
     */
    private static boolean bFlag = true;
    /**
     * Static flag read in onWindowFocusChanged; once false, later instances do not start LaunchVPN
     * again.
     */
    public static boolean isFrist = true;

    @SuppressWarnings("static-access")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_bg);
        textMode = (TextView) findViewById(R.id.text_mode);
        btnStatus = (LinearLayout) findViewById(R.id.status);
        btnStatus.setOnClickListener(new NetButtonListener());

        // Height 0 hides the status bar while connected; 50 pixels shows it so the user can reach
        // the Wi-Fi settings.
        if (AppParam.bIsConnected) {
            setBtnHeight(0);
            textMode.setText("免费上网模式");// 免费上网模式
        } else
            setBtnHeight(50);

        // 关闭先前mainactivity实例
        if (AppParam.mainAct != null) {
            // Only one MainActivity is kept: an older instance registered in AppParam is finished
            // before this one takes its place.
            AppParam.mainAct.finish();
        }
        AppParam.mainAct = this;

        btnOption = (ImageButton) findViewById(R.id.login_option);
        btnOption.setOnClickListener(new OptionButtonListener());

        // 如果是第一次登陆开启计时
        if (bFlag) {
            AppParam.curSeconds = System.currentTimeMillis();
            bFlag = false;
        }
        AppParam.setIsRunning(true);

        // Both arrays are sized by adArrayCount(), so entries of images that get no icon below
        // keep resource id 0.
        texts = AppParam.getAdArrayList().toArray(
                new String[AppParam.adArrayCount()]);
        images = new int[AppParam.adArrayCount()];

        for (int i = 0; i < AppParam.adArrayCount(); i++) {
            // Both tags are four characters long, so substring(4) strips exactly the tag; for
            // example "[置顶]abc" becomes "abc" with the pinned icon, while a news entry only loses
            // its tag.
            if (texts[i].startsWith("[置顶]")) { // 置顶公告与最新动态
                texts[i] = texts[i].substring(4);
                images[i] = R.drawable.ad_up;
            } else if (texts[i].startsWith("[新闻]")) {
                texts[i] = texts[i].substring(4);
            }
        }

        // 设置自定义的适配器
        setListAdapter(new AdAdapter(this));

        // 动态注册广播接收器
        msgReceiver = new MsgReceiver();
        // The receiver is registered here and unregistered in onDestroy, so each instance holds
        // one registration for its lifetime.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("de.blinkt.mashang6.RECEIVER");
        registerReceiver(msgReceiver, intentFilter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The list position doubles as the index into AppParam's link list, matching the order of
        // the ad texts.
        openBrowser(position);
    }

    /**
     * 打开浏览器并链接到相应的网页
     *
     * @param pos
     */
    private void openBrowser(int pos) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(AppParam.getAdLinkList().get(pos));
        intent.setData(content_url);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println(data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on focus rather than in onCreate, and only while isFrist is true, so the VPN launch
        // happens once per process even if the activity is created again.
        if (hasFocus && isFrist) {

            VpnProfile profile = new VpnProfile("mashang6");// 对象，根据配置文件配置VPN
            Intent intent = new Intent(this, LaunchVPN.class);
            // Passes the UUID of a newly built profile under the shortcut extra key that LaunchVPN
            // reads.
            intent.putExtra("de.blinkt.mashang6.shortcutProfileUUID", profile.getUUID().toString());
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);
            isFrist = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Clears the shared reference so AppParam no longer points at this closing instance.
            AppParam.mainAct = null;
            finish();
        }
        // Back is always consumed here; other keys fall through to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // isActive is true only between onStart and onStop, so other code can tell whether this
        // screen is visible.
        AppParam.isActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppParam.isActive = false;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(msgReceiver);
        super.onDestroy();
    }

    private class OptionButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (isClick == false) {
                isClick = true;
                Intent intent = new Intent();
                intent.setClass(getApplication(), OptionActivity.class);
                startActivity(intent);
                // Finishing after the start means back from OptionActivity does not return here;
                // the slide animation replaces the default transition.
                finish();
                overridePendingTransition(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);
            }
        }
    }

    // 获取到参数
    public class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status defaults to 0, which shows the bar again; values other than 0 and 1
            // change nothing.
            int status = intent.getIntExtra("status", 0);
            if (status == 1) {
                setBtnHeight(0);
                textMode.setText("免费上网模式");// 免费上网模式
            } else if (status == 0) {
                setBtnHeight(50);
            }

        }

    }

    private class NetButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
        }

    }

    /**
     * Holder kept in each row's tag so recycled rows skip the findViewById lookups.
     */
    private static class ItemViewCache {
        public TextView mTextView;
        public ImageView mImageView;
    }

    private class AdAdapter extends BaseAdapter {
        private Context mContext;

        public AdAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // The row count follows texts, which onCreate sized from adArrayCount().
            return texts.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView already carries its ItemViewCache tag, so only a new row
            // needs inflating and a new holder.
            View view = null;
            if (convertView == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.ad_item,
                        null);
                ItemViewCache viewCache = new ItemViewCache();

                viewCache.mTextView = (TextView) view
                        .findViewById(R.id.ad_text);
                viewCache.mImageView = (ImageView) view
                        .findViewById(R.id.ad_image);
                view.setTag(viewCache);
            } else
                view = convertView;
            ItemViewCache cache = (ItemViewCache) view.getTag();
            cache.mTextView.setText(texts[position]);
            cache.mImageView.setImageResource(images[position]);
            return view;
        }
    }

    /**
     * Only the height of the status bar's existing LinearLayout params changes; setLayoutParams is
     * called so the new height takes effect.
     */
    private void setBtnHeight(int height) {
        // 修改按钮尺寸TextView
        android.widget.LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) btnStatus
                .getLayoutParams();
        linearParams.height = height;
        btnStatus.setLayoutParams(linearParams);
    }
}
