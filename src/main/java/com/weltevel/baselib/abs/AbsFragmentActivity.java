package com.weltevel.baselib.abs;

import android.app.Activity;

import org.greenrobot.eventbus.EventBus;

public class AbsFragmentActivity extends Activity {

    /**
     * When true the activity receives EventBus events while it is started. Registering in
     * onStart, after the subclass's onCreate has bound its views, lets sticky events land safely.
     */
    protected boolean supportEventBus() {
        // A subclass that returns true needs at least one @Subscribe method, or EventBus register
        // throws.
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (supportEventBus()) {
            // Paired with onStop, so a stopped activity gets no events and a restart never
            // registers twice.
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        if (supportEventBus()) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }
}
