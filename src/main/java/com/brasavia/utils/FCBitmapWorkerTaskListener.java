/*
 * Callback that a bitmap worker task fires after setting its decoded image.
 */
package com.brasavia.utils;

public interface FCBitmapWorkerTaskListener
{
	public void workDone();
}
