package com.weltevel.tv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.weltevel.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Test
    public void launcherShowsPromptAndThreeButtons() {
        launch();
        assertEquals("请选择要启动DNS服务", text());
        for (int id : new int[] {R.id.btn_google_dns, R.id.btn_open_dns, R.id.btn_stop_dns}) {
            Button button = activity.findViewById(id);
            assertTrue(button.isShown());
            assertFalse(button.getText().toString().isEmpty());
        }
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private String text() {
        return ((TextView) activity.findViewById(R.id.dnsInfo)).getText().toString();
    }
}
