// Stand-in for Apache Cordova 3.x's PluginEntry: the app only passes the list on.
package org.apache.cordova;

public class PluginEntry {
}
