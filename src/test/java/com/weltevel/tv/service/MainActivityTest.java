/*
 * Drives MainActivity and DNSVpnService together under Robolectric: button clicks only record
 * service intents, runStartedService delivers each to a real service instance, and awaitScreen
 * polls the DNS info label while idling the main looper, since results arrive from the service's
 * own thread. The VPN builder shadow keeps the session, addresses and DNS servers so tunnel() can
 * check them. EventBus sticky events are cleared before and after each test, and tearDown destroys
 * every service and joins its thread so no state leaks into the next test.
 */
package com.weltevel.tv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.weltevel.baselib.com.MessageEvent;
import com.weltevel.tv.R;
import com.weltevel.tv.shadows.ShadowVpnServiceBuilder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Restored in tearDown because the running service replaces the default handler, as the
     * uncaught-exception test relies on.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Every service built by runStartedService, kept so tearDown can destroy it and wait for its
     * thread.
     */
    private final List<ServiceController<DNSVpnService>> services = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Sticky events live in the process-wide default bus and would otherwise carry a previous
        // test's state into launch.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @After
    public void tearDown() throws InterruptedException {
        // controller stays null in tests that never launch the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<DNSVpnService> service : services) {
            // The field is read before destroy so the thread can still be joined afterwards; the
            // null check covers a field that was never set.
            Thread loop = ReflectionHelpers.getField(service.get(), "thread");
            service.destroy();
            if (loop != null) {
                // A bounded join keeps a stuck thread from hanging the whole suite.
                loop.join(2000);
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void launcherShowsPromptAndThreeButtons() {
        launch();
        assertEquals("请选择要启动DNS服务", text());
        // Each control must be visible and labelled, not merely present in the layout.
        for (int id : new int[] {R.id.btn_google_dns, R.id.btn_open_dns, R.id.btn_stop_dns}) {
            Button button = activity.findViewById(id);
            assertTrue(button.isShown());
            assertFalse(button.getText().toString().isEmpty());
        }
    }

    @Test
    public void googleDnsStartsAfterConsent() throws InterruptedException {
        launch();
        activity.findViewById(R.id.btn_google_dns).performClick();
        // Without prior consent the click only asks for VPN permission: an activity-for-result is
        // recorded and no service starts yet.
        Intent consent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertNull(shadowOf(app).peekNextStartedService());

        // A null prepare result makes later prepare calls report consent as already given, as
        // VpnService.prepare does.
        ShadowVpnService.setPrepareResult(null);
        // Delivering RESULT_OK for the consent intent is what produces the start intent.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(DNSVpnService.DNS_START_SERVICE, start.getIntExtra(DNSVpnService.DNS_START_STOP_STATE_KEY, -1));
        ServiceController<DNSVpnService> service = runStartedService();

        // The status line is the started text, the chosen name, then more text, with two spaces
        // between parts.
        assertTrue(awaitScreen("已启动").matches("已启动  GoogleDns  .+"));
        ShadowVpnServiceBuilder tunnel = tunnel(service);
        assertEquals("DNSVpnService", tunnel.session);
        assertEquals(List.of("192.168.0.1/24"), tunnel.addresses);
        assertEquals(List.of("8.8.8.8", "8.8.4.4"), tunnel.dnsServers);
    }

    @Test
    public void consentRefusedStartsNothing() {
        launch();
        activity.findViewById(R.id.btn_google_dns).performClick();
        Intent consent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        // A cancelled consent must leave the service unstarted.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void stopShowsSavedNameAndEndsTheLoop() throws InterruptedException {
        ServiceController<DNSVpnService> service = startGoogleDns();
        // The thread is captured while the service runs so the test can check that it ends after
        // stop.
        Thread loop = ReflectionHelpers.getField(service.get(), "thread");

        activity.findViewById(R.id.btn_stop_dns).performClick();
        // One stop click records both a start intent carrying the stop state and a stopService
        // call for DNSVpnService.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(DNSVpnService.DNS_STOP_SERVICE, stop.getIntExtra(DNSVpnService.DNS_START_STOP_STATE_KEY, -1));
        assertEquals(DNSVpnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Delivering the stop intent as start id 2 and then destroying the service reproduces both
        // calls as Android would make them.
        service.withIntent(stop).startCommand(0, 2).destroy();

        loop.join(2000);
        assertFalse(loop.isAlive());
        // Idle after the join so any status update queued for the main thread reaches the label.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已停止  GoogleDns", text());
    }

    @Test
    public void choosingOpenDnsWhileRunningStopsTheTunnelFirst() throws InterruptedException {
        ServiceController<DNSVpnService> google = startGoogleDns();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DNSVpnService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        // Listing DNSVpnService among running services, then pausing and resuming, lets the
        // activity observe that list before the click.
        controller.pause().resume();

        activity.findViewById(R.id.btn_open_dns).performClick();
        // With a tunnel reported as running, the Open DNS click must send a stop intent before any
        // new start.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(DNSVpnService.DNS_STOP_SERVICE, stop.getIntExtra(DNSVpnService.DNS_START_STOP_STATE_KEY, -1));
        google.withIntent(stop).startCommand(0, 2).destroy();
        // The next recorded start intent, after the stop, brings up Open DNS on a fresh service
        // instance.
        ServiceController<DNSVpnService> openDns = runStartedService();

        assertTrue(awaitScreen("已启动  OpenDns").startsWith("已启动  OpenDns  "));
        assertEquals(List.of("208.67.222.222", "208.67.220.220"), tunnel(openDns).dnsServers);
    }

    @Test
    public void choosingOpenDnsRightAfterGoogleDnsUsesOnlyOpenDnsServers() throws InterruptedException {
        ServiceController<DNSVpnService> service = startGoogleDns();
        activity.findViewById(R.id.btn_open_dns).performClick();
        // With no running service listed, the recorded intent goes to the service still running
        // Google DNS, as start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        assertTrue(awaitScreen("已启动  OpenDns").startsWith("已启动  OpenDns  "));
        // Checking the exact lists shows that Google's servers and the address were neither
        // carried over nor added twice.
        assertEquals(List.of("208.67.222.222", "208.67.220.220"), tunnel(service).dnsServers);
        assertEquals(List.of("192.168.0.1/24"), tunnel(service).addresses);
    }

    @Test
    public void stopBeforeAnyDnsWasChosenKeepsThePrompt() {
        launch();
        activity.findViewById(R.id.btn_stop_dns).performClick();
        // The stop intent is still delivered to a service, yet the prompt must stay.
        runStartedService();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请选择要启动DNS服务", text());
    }

    @Test
    public void startIntentWithoutOrWithBadInfoRunsGoogleDefaults() throws InterruptedException {
        // A missing extra and text that Gson cannot parse must both fall back to Google DNS.
        for (String info : new String[] {null, "not json"}) {
            // Cleared on each pass so the poll below sees only this run's sticky event.
            EventBus.getDefault().removeAllStickyEvents();
            app.startService(new Intent(app, DNSVpnService.class).putExtra(DNSVpnService.DNS_INFO_KEY, info));
            ServiceController<DNSVpnService> service = runStartedService();
            MessageEvent running = null;
            // Polls at most 250 times with 20 ms sleeps, about five seconds, for the service's
            // sticky event.
            for (int i = 0; i < 250 && running == null; i++) {
                Thread.sleep(20);
                running = EventBus.getDefault().getStickyEvent(MessageEvent.class);
            }
            // values[0] of the sticky event carries the DnsBean in use.
            assertEquals("GoogleDns", ((DnsBean) running.values[0]).dnsName);
            assertEquals(List.of("8.8.8.8", "8.8.4.4"), tunnel(service).dnsServers);
        }
    }

    @Test
    public void uncaughtExceptionOpensErrorDialogAndStopsService() throws InterruptedException {
        ServiceController<DNSVpnService> service = startGoogleDns();
        // The exception escapes to the default handler, which the running service has replaced.
        Thread failing = new Thread(() -> {
            throw new IllegalStateException("tunnel failed");
        });
        failing.start();
        failing.join();

        // The handler both stops the service itself and starts ErrorDialogActivity with the trace.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        Intent error = shadowOf(app).getNextStartedActivity();
        assertEquals(ErrorDialogActivity.class.getName(), error.getComponent().getClassName());
        // Building the activity from the recorded intent runs its onCreate, which shows the
        // dialog.
        ErrorDialogActivity errorActivity = Robolectric.buildActivity(ErrorDialogActivity.class, error).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("tunnel failed"));
        dialog.dismiss();
        // Dialog dismiss listeners run through the main looper, so it must idle before finishing
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(errorActivity.isFinishing());
    }

    private void launch() {
        // setup() runs create, start, postCreate, resume and visible, so the layout is ready for
        // clicks.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** A user who has granted VPN consent taps Google DNS. */
    private ServiceController<DNSVpnService> startGoogleDns() throws InterruptedException {
        // With consent reported as given, the click starts the service directly and skips the
        // consent result step.
        ShadowVpnService.setPrepareResult(null);
        launch();
        activity.findViewById(R.id.btn_google_dns).performClick();
        ServiceController<DNSVpnService> service = runStartedService();
        // Waiting for the started text means the service is running before the caller inspects it.
        awaitScreen("已启动");
        return service;
    }

    /** Robolectric only records startService: this runs the intent as Android would. */
    private ServiceController<DNSVpnService> runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Start id 1 matches a first start; later deliveries in these tests use 2.
        ServiceController<DNSVpnService> service = Robolectric.buildService(DNSVpnService.class, intent).create().startCommand(0, 1);
        services.add(service);
        return service;
    }

    private ShadowVpnServiceBuilder tunnel(ServiceController<DNSVpnService> service) {
        // The service's private builder field holds the VpnService.Builder whose shadow recorded
        // the tunnel settings.
        return Shadow.extract(ReflectionHelpers.getField(service.get(), "builder"));
    }

    private String text() {
        return ((TextView) activity.findViewById(R.id.dnsInfo)).getText().toString();
    }

    private String awaitScreen(String prefix) throws InterruptedException {
        // At most 250 tries of 20 ms, about five seconds, each idling the main looper; the label
        // is returned even without the prefix so the caller's assertion shows it.
        for (int i = 0; i < 250 && !text().startsWith(prefix); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return text();
    }
}
