/*
 * Screen that lets the user start the VPN with Google or OpenDNS servers, or stop it, and shows
 * the service's state. Choosing servers saves the config as JSON under DNS_INFO_KEY and stops any
 * running service. It then asks for VPN permission if needed and sends a start intent. The saved
 * copy lets onActivityResult start the VPN again after the permission dialog. The status text
 * follows the service's sticky events 40 and 41 on the main thread.
 */
package com.weltevel.tv.service;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.TextView;

import com.weltevel.baselib.abs.AbsFragmentActivity;
import com.weltevel.baselib.com.MessageEvent;
import com.weltevel.baselib.json.JSON;
import com.weltevel.baselib.utils.MMKVUtil;
import com.weltevel.tv.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AbsFragmentActivity {

    /**
     * Snapshot taken from the running-service check in onCreate and onResume and cleared by
     * stopVpn; it decides whether startDNS stops the service first.
     */
    private boolean vpnRunning;
    private TextView dnsInfo;

    @Override
    protected boolean supportEventBus() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        vpnRunning = DNSVpnService.checkVPNServiceRunning(MainActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        dnsInfo = findViewById(R.id.dnsInfo);
        vpnRunning = DNSVpnService.checkVPNServiceRunning(MainActivity.this);
        try {
            if (vpnRunning) {
                // If the saved config is missing or unreadable, the resulting exception is only
                // logged by the catch below and the text is left unchanged.
                DnsBean bean = JSON.parseObject((String) MMKVUtil.getValue(DNSVpnService.DNS_INFO_KEY, ""), DnsBean.class);
                dnsInfo.setText(String.format("%s%s", "  已启动", bean.dnsName));
            } else {
                dnsInfo.setText("请选择要启动DNS服务");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        findViewById(R.id.btn_stop_dns).setOnClickListener(v -> stopVpn());
        findViewById(R.id.btn_google_dns).setOnClickListener((view) -> {
            startDNS(new DnsBean("GoogleDns", "8.8.8.8", "8.8.4.4"));
        });

        findViewById(R.id.btn_open_dns).setOnClickListener((view) -> {
            startDNS(new DnsBean("OpenDns", "208.67.222.222", "208.67.220.220"));
        });
    }

    /**
     * Saving first matters: when the permission screen has to be shown, onActivityResult rebuilds
     * the config from this saved copy. A failed save is only logged.
     */
    private void startDNS(DnsBean dnsBean) {
        try {
            MMKVUtil.setValue(DNSVpnService.DNS_INFO_KEY, JSON.toJSONString(dnsBean));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Stopping first ends the old worker, so its stopped event comes before the new service's
        // running events.
        if (vpnRunning) {
            stopVpn();
        }
        startVpn(dnsBean);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void startVpn(DnsBean dnsBean) {
        // prepare returns null when this app already holds VPN permission; otherwise it returns
        // the system consent screen, which is launched with request code 0.
        Intent intent = VpnService.prepare(this);
        if (intent == null) {
            String config = JSON.toJSONString(dnsBean);
            Intent serviceIntent = new Intent(MainActivity.this, DNSVpnService.class);
            serviceIntent.putExtra(DNSVpnService.DNS_START_STOP_STATE_KEY, DNSVpnService.DNS_START_SERVICE);
            serviceIntent.putExtra(DNSVpnService.DNS_INFO_KEY, config);
            startService(serviceIntent);
        } else {
            startActivityForResult(intent, 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshTaskData(MessageEvent event) {
        // Event 40 carries a DnsBean in values[0] and a timestamp in values[1]; event 41 carries
        // only the name in values[0]; other event types are ignored.
        switch (event.eventType) {
            // DNS running refresh event
            case 40: {
                DnsBean dnsBean = (DnsBean) event.values[0];
                String date = (String) event.values[1];
                dnsInfo.setText(String.format("%s  %s  %s", "已启动", dnsBean.dnsName, date));
            }
            break;
            // DNS stopped event
            case 41: {
                String dnsName = (String) event.values[0];
                dnsInfo.setText(String.format("%s  %s", "已停止", dnsName));
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0, the VPN consent screen, counts, and only when the user approved;
        // the config comes from the copy saved by startDNS.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            DnsBean dnsBean = JSON.parseObject((String) MMKVUtil.getValue(DNSVpnService.DNS_INFO_KEY, ""), DnsBean.class);
            startVpn(dnsBean);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void stopVpn() {
        // The stop intent makes the service end its worker, which posts the stopped event;
        // stopService then destroys the service, and onDestroy interrupts any worker still
        // present.
        Intent intent = new Intent(MainActivity.this, DNSVpnService.class);
        intent.putExtra(DNSVpnService.DNS_START_STOP_STATE_KEY, DNSVpnService.DNS_STOP_SERVICE);
        startService(intent);
        stopService(new Intent(MainActivity.this, DNSVpnService.class));
        // Cleared at once so that a following startDNS does not send a second stop.
        vpnRunning = false;
    }

}
