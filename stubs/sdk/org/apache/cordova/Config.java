// Stand-in for Apache Cordova 3.x's Config: reads the <access origin> entries of the app's
// res/xml/config.xml into a Whitelist.
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class Config {
    private static Whitelist whitelist = new Whitelist();

    /**
     * Only access origins are read here, while Cordova's Config.init also reads the content start
     * page and the preferences.
     */
    public static void init(Activity action) {
        int id = action.getResources().getIdentifier("config", "xml", action.getPackageName());
        if (id == 0) {
            Log.e("Config", "res/xml/config.xml is missing");
            return;
        }
        Whitelist list = new Whitelist();
        XmlResourceParser xml = action.getResources().getXml(id);
        try {
            for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                if (e == XmlPullParser.START_TAG && "access".equals(xml.getName())) {
                    list.addWhiteListEntry(xml.getAttributeValue(null, "origin"));
                }
            }
        } catch (Exception ex) {
            Log.e("Config", "config.xml", ex);
        } finally {
            xml.close();
        }
        whitelist = list;
    }

    public static Whitelist getWhitelist() {
        return whitelist;
    }
}
