package com.solvolio.health.tools;

import java.util.ArrayList;

/**
 * The pictures of the post being written, and how many of them the grid has shown.
 */
public class Bimp {
	/**
	 * Static, so it lasts for the process and is shared by every screen that uses it.
	 */
	public static int max = 0;
	public static ArrayList<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();
}
