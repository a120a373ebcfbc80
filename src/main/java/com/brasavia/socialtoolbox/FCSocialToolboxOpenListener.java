/*
 * On a click, posts a runnable to the UI thread that inflates the toolbox layout for the current
 * orientation, wires a new controller with the caller's data link, places the toolbox under the
 * main header, adds it to the caller's parent and hides the player. The same click also plays a
 * short sound at once.
 */
package com.brasavia.socialtoolbox;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;

import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLink;

import java.io.IOException;

public class FCSocialToolboxOpenListener implements android.view.View.OnClickListener {
	
	private FCSocialToolboxCaller caller;
	/**
	 * Read when the posted runnable runs; when true, the controller is set to the comment tab
	 * before init.
	 */
	public boolean openComments = false;

	public FCSocialToolboxOpenListener(FCSocialToolboxCaller caller)
	{
		this.caller = caller;
	}
	
	public void onClick(View v) {
		
		{
			
			FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable()
			{
				public void run() {
					
					FCModuleDataLink myDataLink = caller.getDataLink();
					
					// A new controller is made per click, and init runs only after its data link,
					// view, caller and tab are set.
					final FCSocialToolboxController toolboxController = new FCSocialToolboxController();
					
					LayoutInflater inflater = FCFoloBoxController.instance.appContext.getLayoutInflater();
					
					
					FCSocialToolboxView toolboxView;
					
					{
						if (FCFoloBoxController.instance.isLandscapeMode)
							toolboxView = (FCSocialToolboxView)inflater.inflate(R.layout.fcsocialtoolbox_landscape, null);
						else
							toolboxView = (FCSocialToolboxView)inflater.inflate(R.layout.fcsocialtoolbox, null);
						
					}
					
					
					toolboxController.datalink = myDataLink;
					toolboxController.toolboxView = toolboxView;
					toolboxController.caller = caller;
					
					if (openComments)
						toolboxController.selectedTab = FCSocialToolboxController.TAB_TYPE.TAB_COMMENT;
					
					toolboxController.init();
					
					// The toolbox starts below the header and fills the parent's measured height
					// minus the header, and in landscape minus the player's fixed height too. E.g.
					// parent 1200, header 100 and player 400 give y 100 to 800.
					int headerHeight = FCFoloBoxController.instance.mainViewLayout.headerBackgroundView.getMeasuredHeight();
					int bodyHeight = caller.getSocialToolboxParentView().getMeasuredHeight() - headerHeight;
					
					if (FCFoloBoxController.instance.isLandscapeMode)
					{
						int playerHeight = 0;
						if (FCFoloBoxController.instance.mainViewLayout.playerView != null)
							playerHeight = (int)FCFoloBoxController.instance.mainViewLayout.playerView.fixedHeight;
						bodyHeight = bodyHeight - playerHeight;
					}
					
					// Bounds are set explicitly before the view is added to the parent.
					toolboxView.layout(0, headerHeight, caller.getSocialToolboxParentView().getMeasuredWidth(), headerHeight + bodyHeight);
					
					caller.setToolbox(toolboxView);
					caller.getSocialToolboxParentView().addView(toolboxView);
					
					if (FCFoloBoxController.instance.mainViewLayout.playerView != null)
						FCFoloBoxController.instance.mainViewLayout.playerView.setVisibility(View.INVISIBLE);
				}
				
			});
		}

		// Plays on the click thread right away, independently of the posted runnable, so the sound
		// may start before the toolbox appears. An IOException only skips the sound. Each click's
		// player is released once played, or failed (an error without its own listener ends in
		// completion too).
		MediaPlayer player = new MediaPlayer();
		try {
		AssetFileDescriptor descriptor =
		    FCFoloBoxController.instance.appContext.getAssets().openFd("box.mp3");
		try {
			player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		} finally {
			descriptor.close();
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});

		player.prepare();
		player.start();

		} catch (IOException e) {
			player.release();
		}
		
	}

}
