/*
 * Plays a frame animation in an ImageView, taking frames from a consecutive range of resource ids
 * or from every file in a directory. startAnimating spawns a worker thread that, every 30 ms,
 * picks the frame from elapsed time, decodes it, shrinks it if it is larger than the view and
 * posts it to the UI thread. stopAnimating clears a volatile flag that ends the loop, and
 * interruptAllAnimations stops the workers of all instances through a static registry. When a loop
 * ends, the view can be removed, or hidden and reset to its first frame.
 */
package com.brasavia.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class FCAnimatableImageView extends ImageView
{
	public FCAnimatableImageView(Context context)
	{
		super(context);
	}

	public FCAnimatableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FCAnimatableImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Ids are taken as consecutive: from 10 to 14 gives 5 frames, ids 10 through 14.
	 */
	public void setFrameResources(Resources resources, int fromID, int toID)
	{
		frameResources = resources;
		frameSource = PACKAGE;
		frameNumber = toID - fromID + 1;
		frameResIds = new int[frameNumber];
		int i = fromID, j = 0;
		while(i <= toID)
			frameResIds[j++] = i++;
	}
	
	/**
	 * A path that is missing or is not a directory leaves the previous frame source in place.
	 * Frames play in the order list returns the names, and that order is not guaranteed to be
	 * sorted.
	 */
	public void setFrameDirectory(String folder)
	{
		File directory = new File(folder);
		
		if(directory != null && directory.exists() && directory.isDirectory())
		{
			frameFilenames = directory.list();
			frameNumber = frameFilenames.length;
			frameDirectory = folder;
			frameSource = DIRECTORY;
		}
	}
	
	public void startAnimating()
	{
		// Does nothing while a thread is animating, so repeated calls never start a second
		// animation. A thread that was stopped but has not left its loop yet is replaced: it
		// leaves its loop once it is no longer the current one.
		if(animationThread == null || !animating)
		{
			animationThread = new Thread()
			{
				private int currentFrame = 0;
				private int previousFrame = -1;
				private long startTime;
				
				public void run()
				{
					try
					{
						currentFrame = 0;
						startTime = System.currentTimeMillis();
						
						// The second test lets a replaced thread exit even when animating has been
						// set true again for its successor.
						while(animating && animationThread == this)
						{ 
							if(frameNumber > 0)
							{
								// The frame index is elapsed time divided by rate, 40 ms per
								// frame. After 1000 ms with 10 frames that is 25, which gives
								// frame 5 when looping; without looping, 25 >= 10 ends the run on
								// the last frame, 9.
								if(!loop && (System.currentTimeMillis() - startTime) / rate >= frameNumber)
								{
									animating = false;
									currentFrame = frameNumber - 1;
								}
								else
									currentFrame = (int)((System.currentTimeMillis() - startTime) / rate) % frameNumber;
									
								Bitmap bmp = null;
								BitmapFactory.Options opts = new BitmapFactory.Options();
								
								// Density 1 on both sides with scaling off decodes each frame at
								// its stored pixel size.
								opts.inDensity = 1;
								opts.inScaled = false;
								opts.inTargetDensity = 1;
								
								if(frameSource == PACKAGE)
									bmp = BitmapFactory.decodeResource(frameResources, frameResIds[currentFrame], opts);
								else if(frameSource == DIRECTORY)
									bmp = BitmapFactory.decodeFile(frameDirectory+"/"+frameFilenames[currentFrame], opts);
								
								// Only bitmaps larger than the laid-out view are shrunk, and the
								// result covers the view while overflowing on one axis. A 400x400
								// frame in a 200x100 view has ratio 1.0, which is not above 2.0,
								// so it becomes 200x200.
								if(bmp != null && getWidth() != 0 && getHeight() != 0 && (bmp.getWidth() > getWidth() || bmp.getHeight() > getHeight()))
								{
									float bmpRatio = (float)bmp.getWidth() / (float)bmp.getHeight();
									int w, h;
								
									if(bmpRatio > (float)getWidth() / (float)getHeight())
									{
										w = (int)((float)getHeight() * bmpRatio);
										h = getHeight();
									}
									else
									{
										w = getWidth();
										h = (int)((float)getWidth() / bmpRatio);
									}
								
									bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
								}
								
								final Bitmap finalBmp = bmp;
								
								// Posts only when the index changes, so the UI thread is not sent
								// the same frame on every 30 ms pass.
								if(currentFrame != previousFrame)
								{
									post(new Runnable()
									{
										public void run()
										{
											setImageBitmap(finalBmp);
										
											// The old bitmap is recycled on the UI thread only
											// after the new one is set, so the view never draws a
											// recycled bitmap.
											if(lastBmp != null)
												lastBmp.recycle();
											
											lastBmp = finalBmp;
										}
									});
									
									previousFrame = currentFrame;
								}
							}
							
							Thread.sleep(30);
						}
						
						// Locks the same list as startAnimating and interruptAllAnimations,
						// because the registry is one static list shared by all instances.
						synchronized(registeredThreads)
						{
							registeredThreads.remove(this);
							if(animationThread == this)
								animationThread = null;
						}
						
						// The flags are read only once the loop has ended, so they can be set at
						// any time before that.
						if(removeOnStop || hideOnStop)
						{
							post(new Runnable()
							{
								public void run()
								{
									// A restarted animation keeps its view.
									if(animationThread != null)
										return;
									if(removeOnStop)
										((ViewGroup)getParent()).removeView(FCAnimatableImageView.this);
									else if(hideOnStop)
									{
										setVisibility(View.INVISIBLE);
										
										// reset animation first frame
										currentFrame = 0;
										
										if(frameSource == PACKAGE)
											setImageResource(frameResIds[currentFrame]);
										else
										{
											BitmapFactory.Options opts = new BitmapFactory.Options();
											
											opts.inScaled = false;
											opts.inDensity = 1;
											opts.inTargetDensity = 1;
											opts.inPurgeable = true;
											setImageBitmap(BitmapFactory.decodeFile(frameDirectory+"/"+frameFilenames[currentFrame], opts));
										}
									}
								}
							});
						}
					}
					catch(InterruptedException e)
					{
						// The interrupt arrives through sleep; registry and thread cleanup happen
						// only if this is still the view's current thread.
						animating = false;
						synchronized(registeredThreads)
						{
							if(animationThread == this)
							{
								registeredThreads.remove(animationThread);
								animationThread = null;
							}
						}
					}
				}
			};
			
			animating = true;
			synchronized(registeredThreads)
			{
				registeredThreads.add(animationThread);
			}
			animationThread.start();
		}
	}
	
	/**
	 * Interrupts each registered thread, which then ends in its catch block at its next sleep, and
	 * empties the registry.
	 */
	public static void interruptAllAnimations()
	{
		synchronized(registeredThreads)
		{
			Iterator<Thread> i = registeredThreads.iterator();
		
			while(i.hasNext())
			{
				Thread current = i.next();
			
				current.interrupt();
			}
		
			registeredThreads.clear();
		}
	}
	
	/**
	 * Only lowers the flag. The thread finishes its current pass, exits within about one 30 ms
	 * sleep, and then does its removal or hiding.
	 */
	public void stopAnimating()
	{
		// only if an animation thread is running
		if(animationThread != null)
			animating = false;
	}
	
	private static final int PACKAGE = 0;
	private static final int DIRECTORY = 1;
	
	/**
	 * Live workers of all instances, guarded by synchronizing on the list itself.
	 */
	public static ArrayList<Thread> registeredThreads = new ArrayList<Thread>();
	private int frameResIds[] = null;
	/**
	 * Milliseconds per frame, which is 25 frames a second.
	 */
	private float rate = 40.0f;
	private Thread animationThread = null;
	/**
	 * Volatile because callers write it and the worker thread polls it.
	 */
	private volatile boolean animating = false;
	private int frameNumber = 0;
	private int frameSource = PACKAGE;
	private Resources frameResources = null;
	private String frameFilenames[] = null;
	private String frameDirectory = null;
	
	public volatile boolean removeOnStop = false;
	public volatile boolean hideOnStop = false;
	public boolean loop = true;
	
	/**
	 * Bitmap now shown, touched only on the UI thread and kept so it can be recycled when it is
	 * replaced.
	 */
	private Bitmap lastBmp = null;
}
