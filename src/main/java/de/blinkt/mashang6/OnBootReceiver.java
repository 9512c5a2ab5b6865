/*
 * Reacts to the boot-completed broadcast by loading the app's private preferences into AppParam
 * and, when the stored auto-run flag is set, opening StartPage.
 */
package de.blinkt.mashang6;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import de.blinkt.mashang6.activities.StartPage;
import de.blinkt.mashang6.api.AppParam;

public class OnBootReceiver extends BroadcastReceiver {
    public static SharedPreferences preferences;
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Main","OnReceive");
        String action = intent.getAction();
        if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
            Log.d("Main","boot start");
            // Preferences must be installed in AppParam before the flag is read, because the read
            // goes through AppParam.getPreferences().
            AppParam.setPreferences(context.getSharedPreferences("mashang6", Context.MODE_PRIVATE));
            // The flag defaults to false, so auto-run stays off until the key has been written.
            boolean useStartOnBoot = AppParam.getPreferences().getBoolean("OPEN_AUTO_RUN", false);
            VpnProfile vp = new VpnProfile("mashang6");
            if(useStartOnBoot){
                Log.d("Main","useStart");
                Intent myIntent = new Intent();
                myIntent.setClass(context, StartPage.class);
                // A receiver has no activity task of its own, so starting an activity from it
                // needs FLAG_ACTIVITY_NEW_TASK.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(myIntent);
            }
        }
    }
}
