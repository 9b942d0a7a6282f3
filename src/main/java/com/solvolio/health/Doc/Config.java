/*
 * Holds the base address of the mobile shop server as a single constant.
 */
package com.solvolio.health.Doc;

public class Config {
    public static final String SERVER = "http://shop.wellness.example/mobile/";
}
