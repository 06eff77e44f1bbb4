/*
 * Runs a device VPN whose tunnel has one address and two DNS servers, so lookups made over the VPN
 * go to the chosen servers. Each start intent carries a JSON DnsBean. A worker thread builds the
 * tunnel and then posts a sticky running event every 250 ms until the shared runDns flag is
 * cleared or the thread is interrupted. Stop requests, unknown actions and onDestroy all end the
 * worker this way, and its finally block posts the stopped event and closes what it opened.
 * MainActivity drives the service through intents and follows its state through the events.
 */
package com.weltevel.tv.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.weltevel.baselib.com.MessageEvent;
import com.weltevel.baselib.json.JSON;
import com.weltevel.baselib.utils.MMKVUtil;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class DNSVpnService extends VpnService {

    /**
     * Intent extra that holds the action, DNS_STOP_SERVICE or DNS_START_SERVICE; an intent without
     * it counts as a start.
     */
    public static final String DNS_START_STOP_STATE_KEY = "DNS_START_STOP_STATE_KEY";

    /**
     * Used both as the intent extra that carries the JSON config and as the MMKV key under which
     * MainActivity saves the last chosen config.
     */
    public static final String DNS_INFO_KEY = "DNS_INFO_KEY";

    public static final int DNS_STOP_SERVICE = 0;

    public static final int DNS_START_SERVICE = 1;

    /**
     * Latest tunnel established by any worker; cleanup closes the worker's own local reference, so
     * this field can still point at a descriptor that is already closed.
     */
    private ParcelFileDescriptor tunnelInterface = null;

    /**
     * Loop condition shared by the worker and the caller's thread: cleared to end the loop, and
     * set again just before a new worker starts.
     */
    private boolean runDns = true;
    private VpnService.Builder builder = new VpnService.Builder();

    private Thread thread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // a null intent is treated as a stop request
        int action = DNS_STOP_SERVICE;
        // Fallback config: if the start intent's JSON is missing or fails to parse, the catch
        // below leaves these Google values in place.
        final DnsBean dnsBean = new DnsBean("GoogleDns", "8.8.8.8", "8.8.4.4");
        if (intent != null) {
            // A null intent keeps the stop action, so the start branch below always has a non-null
            // intent.
            action = intent.getIntExtra(DNS_START_STOP_STATE_KEY, DNS_START_SERVICE);
        }
        switch (action) {
            case DNS_STOP_SERVICE: {
                // The name comes from the last config saved by the activity, not from the running
                // thread's bean. With no saved config there is no name and no event. The event is
                // sticky, so a subscriber that registers later still gets it.
                DnsBean bean = JSON.parseObject((String)MMKVUtil.getValue(DNS_INFO_KEY,""), DnsBean.class);
                // 41: DNS stopped event
                if (bean != null)
                    EventBus.getDefault().postSticky(new MessageEvent(41, bean.dnsName));
                if (thread != null) {
                    runDns = false;
                    thread.interrupt();
                    thread = null;
                }
            }
            // The stop branch returns without stopSelf; MainActivity follows the stop intent with
            // stopService, which triggers onDestroy.
            return Service.START_NOT_STICKY;
            case DNS_START_SERVICE: {
                try {
                    DnsBean bean = JSON.parseObject(intent.getStringExtra(DNS_INFO_KEY), DnsBean.class);
                    dnsBean.dnsName = bean.dnsName;
                    dnsBean.dnsIp = bean.dnsIp;
                    dnsBean.dnsIp1 = bean.dnsIp1;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // Any previous loop is told to end before its replacement is built. Each start
                // gets a new VPN builder, so no earlier address or DNS server stays in it.
                if (thread != null) {
                    runDns = false;
                    thread.interrupt();
                }
                builder = new VpnService.Builder();
                // The worker captures this call's dnsBean, so later starts cannot change the
                // servers of a worker that is already running.
                thread = new Thread(() -> {

                    DatagramChannel vpnChannel = null;

                    DatagramSocket socket = null;
                    ParcelFileDescriptor established = null;
                    try {
                        // This handler is set for the whole process, not just this thread: any
                        // uncaught exception goes to ErrorDialogActivity.show and then stops this
                        // service.
                        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                            ErrorDialogActivity.show(DNSVpnService.this, e);
                            DNSVpnService.this.stopSelf();
                        });
                        tunnelInterface = established = builder.setSession("DNSVpnService")
                                .addAddress("192.168.0.1", 24)
                                .addDnsServer(dnsBean.dnsIp)
                                .addDnsServer(dnsBean.dnsIp1)
                                .establish();
                        // Opens a UDP channel connected to local port 8087, and protect() keeps
                        // this socket's traffic outside the tunnel.
                        vpnChannel = DatagramChannel.open();
                        vpnChannel.connect(new InetSocketAddress("127.0.0.1", 8087));
                        socket = vpnChannel.socket();
                        protect(socket);

                        try {
                            // An interrupt during the sleep throws InterruptedException, which is
                            // caught below and ends the loop, so a stop takes effect at once
                            // rather than after up to 250 ms.
                            while (runDns) {
                                // 40: DNS running refresh event
                                EventBus.getDefault().postSticky(new MessageEvent(40, dnsBean, new Date().toString()));
                                Thread.sleep(250);
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Every exit path, whether a normal stop, an interrupt or a setup failure,
                        // posts the stopped event and closes this thread's own tunnel, channel and
                        // socket, never a tunnel that a newer start has established.
                        EventBus.getDefault().postSticky(new MessageEvent(41, dnsBean.dnsName));
                        if (established != null) {
                            try {
                                established.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (vpnChannel != null) {
                            try {
                                vpnChannel.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                });
                // Set after any old worker was told to stop and before the new one starts, so the
                // new loop begins with the flag true.
                runDns = true;
                thread.start();
            }
            break;
            default: {
                if (thread != null) {
                    runDns = false;
                    thread.interrupt();
                }
                stopSelf();
            }
        }
        // START_NOT_STICKY means the system does not recreate the service by itself after killing
        // it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Reached through stopService in MainActivity.stopVpn; ending the worker here lets its
        // finally block close the tunnel, so the VPN goes down with the service.
        runDns = false;
        if (thread != null)
            thread.interrupt();
        thread = null;
        super.onDestroy();
    }

    /**
     * Matches running services by this class's full name, asking for the whole list with
     * Integer.MAX_VALUE; MainActivity calls it from onCreate and onResume.
     */
    public static boolean checkVPNServiceRunning(final Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final String className = DNSVpnService.class.getName();
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TextUtils.equals(className, service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
