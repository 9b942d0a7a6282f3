// Stand-in for Apache Cordova 3.x's CordovaPreferences: the app only passes it on.
package org.apache.cordova;

public class CordovaPreferences {
}
