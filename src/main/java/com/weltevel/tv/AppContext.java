/*
 * Application class that initializes MMKV storage when the process starts and holds a static,
 * shared, mutable list of API URL strings.
 */
package com.weltevel.tv;

import com.weltevel.baselib.abs.AbsApplication;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;

public class AppContext extends AbsApplication {

    public final static ArrayList<String> urls = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        MMKV.initialize(this);
    }

    public static ArrayList<String> getApiUrls() {
        return urls;
    }

}
