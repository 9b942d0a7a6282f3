/*
 * Plain data holder: a bucket name, its image items and a count that starts at 0.
 */
package com.solvolio.health.tools;

import java.util.List;

public class ImageBucket 
{
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;
}
