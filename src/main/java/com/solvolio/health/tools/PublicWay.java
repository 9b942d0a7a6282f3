/*
 * Exposes a static activity list and a static int set to 3, shared by all users of the class.
 */
package com.solvolio.health.tools;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class PublicWay {
    public static List<Activity> activityList = new ArrayList<Activity>();
    
    public static int num = 3;

}
