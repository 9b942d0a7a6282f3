// Stand-in for Baidu frontia's FrontiaApplication (push SDK base application, not served by any
// registry): the plain Application.
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
