/*
 * A settings screen. Two switches store the connect-on-start preference and the notification
 * status, and one entry opens AboutActivity. When the library reports more than one protocol, a
 * radio group sets the preferred protocol to "ov" or "ipsec" and calls onProtocolChanged. Turning
 * notifications off saves the change first and then asks for confirmation, and the confirmation
 * can turn the switch back on.
 */
package free.vpn.unblock.proxy.turbo2020.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnManager;

import free.vpn.unblock.proxy.turbo2020.R;
import free.vpn.unblock.proxy.turbo2020.d.AppUtils;

public class SettingsActivity extends BaseActivity {
    private Context context;
    /**
     * Kept as a field so that the confirmation dialog can check it again.
     */
    private SwitchCompat notificationSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        context = this;
        setupViews();
    }

    private void setupViews() {
        findViewById(R.id.textview_about_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, AboutActivity.class));
            }
        });

        SwitchCompat connectSwitchBtn = findViewById(R.id.connect_vpn_starts_btn);
        notificationSwitch = findViewById(R.id.switchNotification);
        boolean rememberStatus = AppUtils.getPrefs(context).getBoolean("connect_when_vpn_starts", false);
        boolean notificationStatus = ACVpnService.getNotificationStatus(context);
        // The saved states are applied before the listener is attached, so loading them neither
        // writes the preferences again nor opens the notification dialog.
        connectSwitchBtn.setChecked(rememberStatus);
        notificationSwitch.setChecked(notificationStatus);

        connectSwitchBtn.setOnCheckedChangeListener(checkedListener);
        notificationSwitch.setOnCheckedChangeListener(checkedListener);

        // The protocol section is made visible only when more than one protocol is available. Any
        // stored protocol other than "ov" selects the IPsec button.
        if (VpnManager.getInstance(context).isMultiProtoAvailable()) {
            findViewById(R.id.tvConnectionMode).setVisibility(View.VISIBLE);
            RadioGroup mRgMode = findViewById(R.id.rgMode);
            mRgMode.setVisibility(View.VISIBLE);
            findViewById(R.id.tvOpenVpn).setVisibility(View.VISIBLE);
            findViewById(R.id.tvIPsec).setVisibility(View.VISIBLE);
            findViewById(R.id.divider1).setVisibility(View.VISIBLE);

            if (TextUtils.equals(VpnManager.getInstance(context).getPreferredProtocol(), "ov")) {
                mRgMode.check(R.id.rbOpenVpn);
            } else {
                mRgMode.check(R.id.rbIPsec);
            }

            mRgMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                    // Each choice stores the protocol and then calls onProtocolChanged. An id
                    // matching neither button changes nothing.
                    VpnManager vpnManager = VpnManager.getInstance(context);
                    if (checkedId == R.id.rbOpenVpn) {
                        vpnManager.setPreferredProtocol("ov");
                        vpnManager.onProtocolChanged();
                    } else if (checkedId == R.id.rbIPsec){
                        vpnManager.setPreferredProtocol("ipsec");
                        vpnManager.onProtocolChanged();
                    }
                }
            });
        }
    }

    /**
     * Shared by both switches and told apart by view id. The connect preference is written with
     * apply, and the notification status goes through the service's own setter.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.connect_vpn_starts_btn) {
                AppUtils.getPrefs(context).edit().putBoolean("connect_when_vpn_starts", isChecked).apply();
            } else if (buttonView.getId() == R.id.switchNotification) {
                ACVpnService.setNotificationStatus(context, isChecked);
                if (!isChecked) {
                    showDisableNotificationDialog();
                }
            }
        }
    };

    private void showDisableNotificationDialog() {
        // The button labelled with the platform's "no" text checks the switch again, which fires
        // checkedListener and saves the status as on. The "yes" button only dismisses, leaving
        // notifications off. Touching outside the dialog does not close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setTitle(R.string.notification_switch_title)
                .setMessage(R.string.notification_switch_message)
                .setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notificationSwitch.setChecked(true);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
        dialog.setCanceledOnTouchOutside(false);
    }


}
