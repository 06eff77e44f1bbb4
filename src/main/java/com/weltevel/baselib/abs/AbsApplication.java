/*
 * Application subclass that adds nothing to android.app.Application's behaviour.
 */
package com.weltevel.baselib.abs;

import android.app.Application;

public class AbsApplication extends Application {
}
