/*
 * Looks up the profile named by the UUID extra, then checks with VpnService.prepare whether the
 * user still has to grant the VPN permission. If so, it shows the system dialog; if not, it calls
 * onActivityResult itself with RESULT_OK. The result either starts OpenVpnService with the same
 * UUID or broadcasts a refusal, and the activity finishes in both cases.
 */
package de.blinkt.mashang6;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import de.blinkt.mashang6.core.OpenVpnService;

/**
 * Started with ACTION_MAIN and the extra EXTRA_KEY (a profile's UUID): asks for the VPN permission,
 * then starts OpenVpnService with that profile.
 */
public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.mashang6.shortcutProfileUUID";
    private static final int START_VPN_PROFILE = 70;

    private VpnProfile mSelectedProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra(EXTRA_KEY);
        // An absent UUID, or one that matches no profile made in this process, closes the activity
        // at once, so mSelectedProfile is non-null whenever onActivityResult runs.
        if (uuid == null || (mSelectedProfile = VpnProfile.get(uuid)) == null) {
            finish();
            return;
        }
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, START_VPN_PROFILE);
        } else {
            // A null intent means the permission is already held, so the result path runs right
            // away with RESULT_OK and no dialog is shown.
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != START_VPN_PROFILE)
            return;
        if (resultCode == Activity.RESULT_OK) {
            Intent startVPN = new Intent(this, OpenVpnService.class);
            // The service looks this UUID up again through VpnProfile.get, so it finds the profile
            // only when the profile was made in this same process.
            startVPN.putExtra(EXTRA_KEY, mSelectedProfile.getUUID().toString());
            startService(startVPN);
        } else {
            // 用户拒绝了VPN权限
            Intent status = new Intent("de.blinkt.mashang6.RECEIVER");
            // Status 2 is the same value OpenVpnService broadcasts when it can't reach the
            // gateway, so on this broadcast a refusal looks like a failed connection.
            status.putExtra("status", 2);
            sendBroadcast(status);
        }
        finish();
    }
}
