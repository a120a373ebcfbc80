/*
 * Runs a social panel with two faces, an action menu and a comment view, which flip into each
 * other, and turns taps into tasks queued on FCSocialManager's worker. The host sets datalink and
 * toolboxView, and optionally selectedTab, and then calls init. init wires the listeners and
 * adapters, queues the first Facebook and profile queries and builds the first menu. Results come
 * back through the FCSocialManagerListener callbacks, which store status flags or the comment list
 * and rebuild the menu on the UI thread. Menu rows are rebuilt from selectedTab, those flags and
 * the manager's connection state each time, and each row's id picks the task doMenuAction queues.
 */
package com.brasavia.socialtoolbox;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavia.FCAppDataManager;
import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLink;
import com.brasavia.modules.datalink.FCModuleDataLinkProfile;
import com.brasavia.modules.datas.FCModuleDataProfile;
import com.brasavia.utils.FCAnimatableImageView;
import com.brasavia.utils.FCAnimationFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class FCSocialToolboxController implements FCSocialManagerListener
	{
	/**
	 * Which side panel is active. TAB_NONE only lasts until init picks a default, and TAB_COMMENT
	 * means the comment face is shown and no menu rows are produced.
	 */
	public enum TAB_TYPE
		{
		TAB_NONE,
		TAB_FACEBOOK,
		TAB_COMMENT,
		TAB_TWITTER,
		TAB_OTHER
		}

	
	/**
	 * One menu row. The flags decide which widgets in the inflated cell are visible, and the id is
	 * what doMenuAction switches on when the row is tapped.
	 */
	public class FCSocialMenuAction
		{
		public int id;
		public String title;
		public boolean hasPicto;
		public boolean hasCheck;
		public boolean hasAnim;
		/**
		 * The cell view this action last bound to. generateView inflates it at most once, and
		 * setViewData points it at whatever recycled view the list hands back.
		 */
		public FCSocialMenuCellView v=null;
		/**
		 * Set only for the stop-liking row, so the like icon and its animation are drawn flipped
		 * vertically instead of needing a separate drawable.
		 */
		public boolean mirrorPictoAnim=false;
		
		
		/**
		 * Inflates and binds a cell only on the first call; later calls return the cached view
		 * unchanged.
		 */
		public FCSocialMenuCellView generateView()
			{
			if (v==null)
				{
				setViewData((FCSocialMenuCellView)FCFoloBoxController.instance.appContext.getLayoutInflater().inflate(R.layout.fcsocialmenucell,null));
				}
			return v;
			}
		
		/**
		 * The cell has two label widgets. The one without an icon is used only when there is
		 * neither picto nor animation; otherwise the label sits next to the icon. Every widget's
		 * visibility is set on each call because the list may hand back a view last bound to a
		 * different action.
		 */
		public void setViewData(FCSocialMenuCellView view)
			{
			v=view;
			if ((hasPicto==false)&&(hasAnim==false))
				{
				((TextView)view.findViewById(R.id.socialmenucelllabelwithouticon)).setText(title);
				// The check mark always starts hidden; only the item click listener makes it
				// visible, after the row is tapped.
				view.findViewById(R.id.socialmenucellcheck).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.socialmenucelllabelwithicon).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.socialmenucellicon).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.socialmenucelliconanim).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.socialmenucelllabelwithouticon).setVisibility(View.VISIBLE);
				}
			else
				{
				((TextView)view.findViewById(R.id.socialmenucelllabelwithicon)).setText(title);
				view.findViewById(R.id.socialmenucellcheck).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.socialmenucelllabelwithouticon).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.socialmenucelllabelwithicon).setVisibility(View.VISIBLE);
				view.findViewById(R.id.socialmenucellicon).setVisibility(View.VISIBLE);
				if (hasPicto)
					{
					view.findViewById(R.id.socialmenucellicon).setVisibility(View.VISIBLE);
					((ImageView)view.findViewById(R.id.socialmenucellicon)).setImageResource(R.drawable.social_menu_like);
					}
				if (hasAnim)
					{
					((FCAnimatableImageView)view.findViewById(R.id.socialmenucelliconanim)).setFrameResources(FCFoloBoxController.instance.appContext.getResources(),R.drawable.pouce_facebook001,R.drawable.pouce_facebook030);
					((FCAnimatableImageView)view.findViewById(R.id.socialmenucelliconanim)).hideOnStop=true;
					((FCAnimatableImageView)view.findViewById(R.id.socialmenucelliconanim)).loop=false;
					((FCAnimatableImageView)view.findViewById(R.id.socialmenucelliconanim)).removeOnStop=false;
					}
				// Scale is written in both branches because a recycled cell may still carry -1
				// from a previously bound stop-liking row.
				if (mirrorPictoAnim)
					{
					((ImageView)view.findViewById(R.id.socialmenucellicon)).setScaleY(-1);
					if (hasAnim)
						((ImageView)view.findViewById(R.id.socialmenucelliconanim)).setScaleY(-1);
					}
				else
					{
					((ImageView)view.findViewById(R.id.socialmenucellicon)).setScaleY(1);
					if (hasAnim)
						((ImageView)view.findViewById(R.id.socialmenucelliconanim)).setScaleY(1);
					}
				}
			}
		}
	
	
	
	
	
	/**
	 * Feeds the comment list straight from the outer comments field on each call, so replacing
	 * that field and calling notifyDataSetChanged is enough to show a new set.
	 */
	public class FCSocialCommentTableAdapter extends BaseAdapter
		{
		
		@Override
		public int getCount()
			{
			return comments.size();
			}

		@Override
		public Object getItem(int index)
			{
			return comments.get(index);
			}

		@Override
		public long getItemId(int index)
			{
			// Ids are just positions, so they do not follow a comment when the list is replaced.
			return index;
			}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position,View convertView,ViewGroup parentView)
			{
			View result;
			HashMap<String,String> comment=(HashMap<String,String>)getItem(position);
			// A recycled view is assumed to be an FCSocialCommentCellView, which holds because
			// this adapter is the only one attached to commentTable.
			if (convertView!=null)
				{
				result=convertView;
				((FCSocialCommentCellView)convertView).setViewData(comment);
				}
			else
				{
				result=FCFoloBoxController.instance.appContext.getLayoutInflater().inflate(R.layout.fcsocialcommentcell,null);
				((FCSocialCommentCellView)result).setViewData(comment);
				}
			return result;
			}

		@Override
		public boolean areAllItemsEnabled()
			{
			return true;
			}

		@Override
		public boolean isEnabled(int position)
			{
			return true;
			}
		}
	
	
	
	
	
	/**
	 * Owns the current list of menu rows. determineActionList refills it, and reloadMenu calls
	 * that together with notifyDataSetChanged on the UI thread.
	 */
	public class FCSocialMenuTableAdapter extends BaseAdapter
		{
		private ArrayList <FCSocialMenuAction> actions=new ArrayList <FCSocialMenuAction>();
		
		/**
		 * Rebuilds the rows from selectedTab, the status flags and the manager's connection state.
		 * For example, on the Facebook tab with a live session, canLikeItemOnFacebook and
		 * hasFacebookLikingInfo true, isLikingFacebook true and hasFacebookInfo false, it yields
		 * two rows: stop liking (mirrored, with picto and animation), then share.
		 */
		public void determineActionList()
			{
			FCSocialMenuAction action;
			// Cleared first, so every call fully replaces the rows rather than appending to them.
			actions.clear();
			switch (selectedTab)
				{
				case TAB_FACEBOOK:
					{
					// A failed connection or a missing session reduces the tab to a single connect
					// row. The like, share and fan rows appear only after a later rebuild sees a
					// session.
					if (FCSocialManager.instance.facebookConnectionFailed||(FCSocialManager.instance.facebookSession==null))
						{
						action=new FCSocialMenuAction();
						action.id=ID_FACEBOOK_CONNECT_ID;
						action.hasPicto=false;
						action.hasAnim=false;
						action.title=FCFoloBoxController.instance.appContext.getString(R.string.social_action_facebook_connect);
						actions.add(action);
						}
					else
						{
						// The like row waits for the like-status callback. Until
						// hasFacebookLikingInfo is set, neither like nor stop-liking is offered,
						// so the row can't show a stale choice.
						if ((datalink.canLikeItemOnFacebook)&&(hasFacebookLikingInfo))
							{
							action=new FCSocialMenuAction();
							if (isLikingFacebook)
								{
								action.id=ID_FACEBOOK_STOP_LIKING_ID;
								action.title=FCFoloBoxController.instance.appContext.getString(R.string.social_action_facebook_do_not_like);
								action.mirrorPictoAnim=true;
								}
							else
								{
								action.id=ID_FACEBOOK_LIKE_ID;
								action.title=FCFoloBoxController.instance.appContext.getString(R.string.social_action_facebook_like);
								}
							action.hasPicto=true;
							action.hasAnim=true;
							actions.add(action);
							}

						action=new FCSocialMenuAction();
						action.id=ID_FACEBOOK_SHARE_ID;
						// The share title comes from the data link rather than from string
						// resources, so it can vary per item.
						action.title=datalink.social_action_share_menu_title;
						action.hasAnim=false;
						action.hasPicto=false;
						
						actions.add(action);
						
						// The fan row is gated on hasFacebookInfo, which init clears and only the
						// isFacebookFan callback sets.
						if (hasFacebookInfo)
							{
							action=new FCSocialMenuAction();
							if (isFanOfFacebook)
								{
								action.id=ID_FACEBOOK_STOP_FAN_ID;
								action.title=FCFoloBoxController.instance.appContext.getString(R.string.social_action_facebook_stop_fan);
								}
							else
								{
								action.id=ID_FACEBOOK_BECOME_FAN_ID;
								action.title=FCFoloBoxController.instance.appContext.getString(R.string.social_action_facebook_become_fan);
								}
							action.hasPicto=false;
							action.hasAnim=false;
							actions.add(action);
							}
						}
					}
					break;
					
				case TAB_TWITTER:
					{
					// Same gating as the Facebook tab: without a working Twitter helper, the
					// connect row is the only row.
					if (FCSocialManager.instance.twitterConnexionFailed||(FCSocialManager.instance.twitterHelper==null))
						{
						action=new FCSocialMenuAction();
						action.id=ID_TWITTER_CONNECT_ID;
						action.hasPicto=false;
						action.hasAnim=false;
						action.title=FCFoloBoxController.instance.appContext.getString(R.string.social_action_twitter_connect);
						
						actions.add(action);
						}
					else
						{
						action=new FCSocialMenuAction();
						action.id=ID_TWITTER_TWEET_ID;
						action.title=FCFoloBoxController.instance.appContext.getString(R.string.social_action_twitter_tweet);
						action.hasAnim=false;
						action.hasPicto=false;
						
						actions.add(action);

						if (datalink.socialSource==2) // Video from twitter
							{
							action=new FCSocialMenuAction();
							action.id=ID_TWITTER_RETWEET_ID;
							action.title=FCFoloBoxController.instance.appContext.getString(R.string.social_action_twitter_retweet);
							action.hasAnim=false;
							action.hasPicto=false;
							// hasCheck makes the item click listener reveal the check mark on this
							// row once it is tapped.
							action.hasCheck=true;

							actions.add(action);
							}
						
						// The follow row appears only after the isFollowingTwitter callback has
						// set hasTwitterInfo.
						if (hasTwitterInfo)
							{
							action=new FCSocialMenuAction();
							action.hasAnim=false;
							action.hasPicto=false;

							if (isFollowingTwitter)
								{
								action.id=ID_TWITTER_STOP_FOLLOW_ID;
								action.title=FCFoloBoxController.instance.appContext.getString(R.string.social_action_twitter_stop_follow);
								}
							else
								{
								action.id=ID_TWITTER_FOLLOW_ID;
								action.title=FCFoloBoxController.instance.appContext.getString(R.string.social_action_twitter_follow);
								}	
							actions.add(action);
							}
						}
					}
					break;
					
				// The comment face has no menu rows, so the list stays empty.
				case TAB_COMMENT:
					
					break;
					
				case TAB_OTHER:
					{
					action=new FCSocialMenuAction();
					action.id=ID_MAIL_ID;
					action.title=FCFoloBoxController.instance.appContext.getString(R.string.social_action_mail);
					action.hasAnim=false;
					action.hasPicto=false;
					
					// Mail is always offered on this tab; SMS depends on the SIM check below.
					actions.add(action);

					boolean  canMakeCalls=false;
					TelephonyManager telMgr=(TelephonyManager)FCFoloBoxController.instance.appContext.getSystemService(Context.TELEPHONY_SERVICE);
					int simState=telMgr.getSimState();
					// Only SIM_STATE_READY enables SMS. The listed states and any state not listed
					// leave canMakeCalls false.
					switch (simState)
						{
						case TelephonyManager.SIM_STATE_ABSENT :
						case TelephonyManager.SIM_STATE_NETWORK_LOCKED :
						case TelephonyManager.SIM_STATE_PIN_REQUIRED :
						case TelephonyManager.SIM_STATE_PUK_REQUIRED :
						case TelephonyManager.SIM_STATE_UNKNOWN :
							canMakeCalls=false;
							break;
								
						case TelephonyManager.SIM_STATE_READY :
							canMakeCalls=true;
							break;
						}
					if (canMakeCalls)
						{
						action=new FCSocialMenuAction();
						action.id=ID_SMS_ID;
						action.title=FCFoloBoxController.instance.appContext.getString(R.string.social_action_sms);
						action.hasAnim=false;
						action.hasPicto=false;
					
						actions.add(action);
						}
					}
					break;
				}
			}
		
		
		@Override
		public View getView(int position,View convertView,ViewGroup parent)
			{
			View v;
			// Rows are rebuilt on every reload, so getView rebinds even a recycled view to the
			// current action.
			FCSocialMenuAction action=(FCSocialMenuAction)getItem(position);
			if (convertView!=null)
				{
				v=convertView;
				action.setViewData((FCSocialMenuCellView)v);
				}
			else
				v=action.generateView();
			return v;
			}
		
		@Override
		public int getCount()
			{
			return actions.size();
			}
		
		@Override
		public Object getItem(int index)
			{
			return actions.get(index);
			}
		
		@Override
		public long getItemId(int index)
			{
			return index;
			}

		@Override
		public boolean areAllItemsEnabled()
			{
			return true;
			}

		@Override
		public boolean isEnabled(int position)
			{
			return true;
			}
		}
	
	/**
	 * Public so a host can preselect a tab before init. A preset TAB_COMMENT makes init flip to
	 * the comment face after a delay.
	 */
	public TAB_TYPE selectedTab=TAB_TYPE.TAB_NONE;
	
	public FCSocialToolboxView toolboxView;
	
	/**
	 * Status flags are written by the listener callbacks and read by determineActionList on the UI
	 * thread, hence volatile. Each value flag is trusted only once its matching has-flag is true.
	 */
	private volatile boolean isFanOfFacebook;
	private volatile boolean hasFacebookInfo;
	private volatile boolean isFollowingTwitter;
	private volatile boolean hasTwitterInfo;
	private volatile boolean isLikingFacebook;
	private volatile boolean hasFacebookLikingInfo;
	
	/**
	 * Must be set before init. Its socialSource, Facebook ids and share title decide which tasks
	 * are queued and which rows appear.
	 */
	public FCModuleDataLink datalink;

	private FCSocialMenuTableAdapter menuDatasource;
	private FCSocialCommentTableAdapter commentDataSource;
	
	/**
	 * Replaced as a whole by facebookComments, never edited in place. It starts empty, so the
	 * comment list shows nothing until comments arrive.
	 */
	private ArrayList <HashMap<String,String>>comments=new ArrayList <HashMap<String,String>>();

	/**
	 * Row ids dispatched by doMenuAction. They must stay distinct because they are switch cases
	 * there.
	 */
	public static final int ID_FACEBOOK_CONNECT_ID=1000;
	public static final int ID_FACEBOOK_BECOME_FAN_ID=1002;
	public static final int ID_FACEBOOK_STOP_FAN_ID=1001;
	public static final int ID_FACEBOOK_LIKE_ID=1003;
	public static final int ID_FACEBOOK_STOP_LIKING_ID=1004;
	public static final int ID_FACEBOOK_SHARE_ID=1005;
	public static final int ID_TWITTER_TWEET_ID=1006;
	public static final int ID_TWITTER_RETWEET_ID=1007;
	public static final int ID_TWITTER_STOP_FOLLOW_ID=1008;
	public static final int ID_TWITTER_FOLLOW_ID=1009;
	public static final int ID_MAIL_ID=1010;
	public static final int ID_SMS_ID=1011;
	public static final int ID_TWITTER_CONNECT_ID=1012;
	
	
	/**
	 * Told when either close button removes the panel. It may stay null.
	 */
	public FCSocialToolboxCaller caller=null;
	
	/**
	 * Requires toolboxView and datalink to be set. Widget references are resolved first because
	 * setListeners and everything after it read toolboxView's widgets.
	 */
	public void init()
		{
		// Reset before any menu cell is inflated for this panel.
		FCSocialMenuCellView.orgHeight=-1;
		
		toolboxView.initWidgetsRef();
		
		// Cleared so the fan, follow and like rows stay hidden until fresh callbacks arrive for
		// this item. The matching value flags are left as they are, because the has-flags gate
		// them.
		hasFacebookInfo=false;
		hasTwitterInfo=false;
		hasFacebookLikingInfo=false;
		
		setListeners();
		
		// Only an unset tab gets a default: Facebook-sourced and unknown sources open on Facebook,
		// and Twitter-sourced ones open on Twitter.
		if (selectedTab==TAB_TYPE.TAB_NONE)
			{
			if (datalink.socialSource==1)
				selectedTab=TAB_TYPE.TAB_FACEBOOK;
			else if (datalink.socialSource==2)
				selectedTab=TAB_TYPE.TAB_TWITTER;
			else
				selectedTab=TAB_TYPE.TAB_FACEBOOK;
			}
		
		toolboxView.menuTable.setSelector(R.drawable.socialmenuselector);

		toolboxView.commentView.init();
		
		if (datalink.socialSource==1) // Video from facebook
			{
			// Fetch comments, user pic and liking status
			toolboxView.menuTable.setBackgroundColor(0xff3b5999);
			
			ArrayList<Object> parameters;
			
			parameters=new ArrayList<Object>();
			// Each task gets a WeakReference, so a queued or running task does not keep this
			// controller reachable after the panel is dropped.
			parameters.add(new WeakReference<FCSocialToolboxController>(this));
			parameters.add(datalink);
			FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCFacebookGetComments(parameters));
			
			parameters=new ArrayList<Object>();
			parameters.add(new WeakReference<FCSocialToolboxController>(this));
			parameters.add(toolboxView.commentView.commentUser);
			FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCFacebookSetUserPic(parameters));

			parameters=new ArrayList<Object>();
			parameters.add(new WeakReference<FCSocialToolboxController>(this));
			parameters.add(datalink.facebookIdOfObject);
			// An empty string takes the alternative id's slot when there is none, keeping the
			// parameter positions fixed for the task.
			if (datalink.facebookAlternativeId!=null)
				parameters.add(datalink.facebookAlternativeId);
			else
				parameters.add("");
			FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCFacebookIsLiking(parameters));
			}
		else
			{
			// Comments can only be fetched and posted for Facebook-sourced items, so the comment
			// button is disabled and dimmed otherwise.
			toolboxView.menuComment.setEnabled(false);
			toolboxView.menuComment.setAlpha((float)0.5);
			}
		// The fan and follow checks run only when a profile module exists, and each only when its
		// own connection is live. Both tasks share one parameter list.
		FCModuleDataProfile moduleProfil=(FCModuleDataProfile)FCAppDataManager.instance.getModuleDataWithType("Profil");
		if (moduleProfil!=null)
			{
			FCModuleDataLinkProfile profileLink;
			ArrayList<Object> parameters;
			
			profileLink=new FCModuleDataLinkProfile();
			profileLink.moduleData=moduleProfil;
			
			parameters=new ArrayList<Object>();
			parameters.add(new WeakReference<FCSocialToolboxController>(this));
			parameters.add(profileLink);
			if ((FCSocialManager.instance.facebookConnectionFailed==false)&&(FCSocialManager.instance.facebookSession!=null))
				FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCIsFanOfFacebookItem(parameters));
			
			if ((FCSocialManager.instance.twitterConnexionFailed==false)&&(FCSocialManager.instance.twitterHelper!=null))
				FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCIsFollowingTwitter(parameters));
			}
			
		// Builds the first menu only after the default tab is settled and the adapters exist.
		setCurrentTab();
		
		if (selectedTab==TAB_TYPE.TAB_COMMENT)
			{
			// The flip is delayed by 500 ms instead of run directly, so it starts after init
			// returns and the panel has had time to lay out.
			toolboxView.postDelayed(new Runnable(){
				public void run()
					{
					flipToComment();
					}
				},500);
			}
		}

	/**
	 * Wires both faces' buttons to shared listeners, so a tab button acts the same from the menu
	 * face and from the comment face. It also creates the two adapters that reloadMenu and
	 * facebookComments rely on.
	 */
	private void setListeners()
		{
		// Detaches the panel from its parent, shows the player view again and notifies the caller.
		// The parent check makes a second tap harmless.
		OnClickListener closeListener=new OnClickListener()
			{
			public void onClick(View v)
				{
			   if ((toolboxView!=null)&&(toolboxView.getParent()!=null))
				   {
				   ViewGroup viewGroup=(ViewGroup)toolboxView.getParent();
				   viewGroup.removeView(toolboxView);
				   }
			   if (FCFoloBoxController.instance.mainViewLayout.playerView!=null)
		         FCFoloBoxController.instance.mainViewLayout.playerView.setVisibility(View.VISIBLE);
		      if (caller!=null)
		      	caller.toolboxClosing();
				}
			};
		toolboxView.menuClose.setSoundEffectsEnabled(false);
		toolboxView.menuClose.setOnClickListener(closeListener);
		toolboxView.commentRightClose.setSoundEffectsEnabled(false);
		toolboxView.commentRightClose.setOnClickListener(closeListener);
		
		menuDatasource=new FCSocialMenuTableAdapter();
		toolboxView.menuTable.setAdapter(menuDatasource);
	
		commentDataSource=new FCSocialCommentTableAdapter();
		toolboxView.commentTable.setAdapter(commentDataSource);
		
		OnClickListener facebookListener=new OnClickListener()
			{
			public void onClick(View v)
				{
				toolboxView.hideAdditionalCommentView();
				selectedTab=TAB_TYPE.TAB_FACEBOOK;
				// When the comment face is showing, flipToMenu returns true and the flip itself
				// refreshes buttons and menu once the menu becomes visible. Only when already on
				// the menu is the refresh done here.
				if (!flipToMenu())
					{
					updateButtons();
					reloadMenu();
					}
				}
			};
		toolboxView.menuFacebook.setSoundEffectsEnabled(false);
		toolboxView.menuFacebook.setOnClickListener(facebookListener);
		toolboxView.commentFacebook.setSoundEffectsEnabled(false);
		toolboxView.commentFacebook.setOnClickListener(facebookListener);
		
		
		
		toolboxView.menuComment.setSoundEffectsEnabled(false);
		// The comment button only exists on the menu face, so it always flips and never rebuilds
		// rows.
		toolboxView.menuComment.setOnClickListener(new OnClickListener()
			{
			public void onClick(View v)
				{
				selectedTab=TAB_TYPE.TAB_COMMENT;
				flipToComment();
				}
			});
		
		OnClickListener twitterListener=new OnClickListener()
			{
			public void onClick(View v)
				{
				toolboxView.hideAdditionalCommentView();
				selectedTab=TAB_TYPE.TAB_TWITTER;
				if (!flipToMenu())
					{
					updateButtons();
					reloadMenu();
					}
				}
			};
		toolboxView.menuTwitter.setSoundEffectsEnabled(false);
		toolboxView.menuTwitter.setOnClickListener(twitterListener);
		toolboxView.commentTwitter.setSoundEffectsEnabled(false);
		toolboxView.commentTwitter.setOnClickListener(twitterListener);
		
		OnClickListener otherListener=new OnClickListener()
			{
			public void onClick(View v)
				{
				toolboxView.hideAdditionalCommentView();
				selectedTab=TAB_TYPE.TAB_OTHER;
				if (!flipToMenu())
					{
					updateButtons();
					reloadMenu();
					}
				}
			};
		toolboxView.menuOther.setSoundEffectsEnabled(false);
		toolboxView.menuOther.setOnClickListener(otherListener);
		toolboxView.commentOther.setSoundEffectsEnabled(false);
		toolboxView.commentOther.setOnClickListener(otherListener);
		
		toolboxView.commentSend.setSoundEffectsEnabled(false);
		toolboxView.commentSend.setOnClickListener(new OnClickListener()
			{
			public void onClick(View v)
				{
				ArrayList<Object> parameters=null;

				parameters=new ArrayList<Object>();
				parameters.add(new WeakReference<FCSocialToolboxController>(FCSocialToolboxController.this));
				parameters.add(datalink);
				// The text is read before the field is cleared on the next line. Reversing the
				// order would post an empty comment.
				parameters.add(toolboxView.commentEdit.getText().toString());
				FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCFacebookComment(parameters));

				toolboxView.commentEdit.setText("");

				InputMethodManager imm=(InputMethodManager)FCFoloBoxController.instance.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(toolboxView.commentEdit.getWindowToken(),0);
				}
			});
		toolboxView.commentCancel.setSoundEffectsEnabled(false);
		toolboxView.commentCancel.setOnClickListener(new OnClickListener()
			{
			public void onClick(View v)
				{
				toolboxView.commentEdit.setText("");
				InputMethodManager imm=(InputMethodManager)FCFoloBoxController.instance.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(toolboxView.commentEdit.getWindowToken(),0);
				}
			});
		
		toolboxView.menuTable.setSoundEffectsEnabled(false);
		toolboxView.menuTable.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
			public void onItemClick(AdapterView<?> parent,View view,int position,long id)
				{
				// The action runs first; the animation and check mark are then applied to the
				// tapped view itself, not to the action's cached view.
				final FCSocialMenuAction action=(FCSocialMenuAction)menuDatasource.getItem(position);
				doMenuAction(action);
				if (action.hasAnim)
					{
					((FCAnimatableImageView)view.findViewById(R.id.socialmenucelliconanim)).setVisibility(View.VISIBLE);
					((FCAnimatableImageView)view.findViewById(R.id.socialmenucelliconanim)).startAnimating();
					}
				if (action.hasCheck)
					((ImageView)view.findViewById(R.id.socialmenucellcheck)).setVisibility(View.VISIBLE);
				}
			});
		}
	
	/**
	 * Called once from init; the tab listeners repeat the same pair when no flip is needed.
	 */
	private void setCurrentTab()
		{
		updateButtons();
		reloadMenu();
		}
	
	/**
	 * Clears all eight tab backgrounds, then highlights only the selected one. TAB_NONE leaves
	 * everything cleared, and TAB_COMMENT keeps the menu table's previous color.
	 */
	private void updateButtons()
		{
		toolboxView.menuFacebookBack.setBackgroundColor(0x00000000);
		toolboxView.menuTwitterBack.setBackgroundColor(0x00000000);
		toolboxView.menuCommentBack.setBackgroundColor(0x00000000);
		toolboxView.menuOtherBack.setBackgroundColor(0x00000000);
		toolboxView.commentFacebookBack.setBackgroundColor(0x00000000);
		toolboxView.commentCommentBack.setBackgroundColor(0x00000000);
		toolboxView.commentTwitterBack.setBackgroundColor(0x00000000);
		toolboxView.commentOtherBack.setBackgroundColor(0x00000000);
		
		switch (selectedTab)
			{
			case TAB_FACEBOOK:
				toolboxView.menuFacebookBack.setBackgroundColor(0xff3b5999);
				toolboxView.menuTable.setBackgroundColor(0xff3b5999);
				break;
				
			case TAB_TWITTER:
				toolboxView.menuTwitterBack.setBackgroundColor(0xff009ed1);
				toolboxView.menuTable.setBackgroundColor(0xff009ed1);
				break;
				
			case TAB_COMMENT:
				toolboxView.commentCommentBack.setBackgroundColor(0xff3b5999);
				break;

			case TAB_OTHER:
				toolboxView.menuOtherBack.setBackgroundColor(0xff313131);
				toolboxView.menuTable.setBackgroundColor(0xff313131);
				break;
			}
		}
	
	/**
	 * Can be called from any thread because the whole flip is posted to the UI thread. The menu
	 * face is hidden when its animation ends, the comment face is shown at the start of its own,
	 * and the comment view expands once the flip finishes.
	 */
	private void flipToComment()
		{
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable()
			{
			public void run()
				{
				Animation[] animations=FCAnimationFactory.flipAnimation(toolboxView.menuView,toolboxView.commentView,FCAnimationFactory.FlipDirection.LEFT_RIGHT,500,new LinearInterpolator());
				
				animations[0].setAnimationListener(new Animation.AnimationListener()
					{
					public void onAnimationStart(Animation animation)
						{
						}
					
					public void onAnimationRepeat(Animation animation)
						{
						}
					
					public void onAnimationEnd(Animation animation)
						{
						toolboxView.menuView.post(new Runnable()
							{
							public void run()
								{
								toolboxView.menuView.setVisibility(View.INVISIBLE);
								}
							});
						}
					});
				
				animations[1].setAnimationListener(new Animation.AnimationListener()
					{
					public void onAnimationStart(Animation animation)
						{
						toolboxView.commentView.post(new Runnable()
							{
							public void run()
								{
								toolboxView.commentView.setVisibility(View.VISIBLE);
								// Buttons are refreshed when the comment face appears, so the
								// comment tab highlight shows during the flip.
								updateButtons();
								}
							});
						}
					
					public void onAnimationRepeat(Animation animation)
						{
						}
					
					public void onAnimationEnd(Animation animation)
						{
						FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable()
							{
							public void run()
								{
								toolboxView.expandCommentView(true,null);
								}
							});
						}
					});
				
				toolboxView.menuView.startAnimation(animations[0]);
				toolboxView.commentView.startAnimation(animations[1]);
				}
			});
		}
	
	/**
	 * Returns at once whether a flip was started, based on the comment face being visible now. The
	 * flip itself runs later: the comment view collapses first, and only when that animation ends
	 * does the flip back to the menu begin.
	 */
	private boolean flipToMenu()
		{
		boolean result=false;
		
		if (toolboxView.commentView.getVisibility()==View.VISIBLE)
			{
			result=true;
			FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable()
				{
				public void run()
					{
					Animation.AnimationListener launchFlip=new Animation.AnimationListener()
						{
						public void onAnimationStart(Animation animation)
							{
							}
						
						public void onAnimationRepeat(Animation animation)
							{
							}
						
						public void onAnimationEnd(Animation animation)
							{				
							Animation[] animations=FCAnimationFactory.flipAnimation(toolboxView.commentView,toolboxView.menuView,FCAnimationFactory.FlipDirection.LEFT_RIGHT,500,new LinearInterpolator());
							
							animations[0].setAnimationListener(new Animation.AnimationListener()
								{
								public void onAnimationStart(Animation animation)
									{							
									}
								
								public void onAnimationRepeat(Animation animation)
									{
									}
								
								public void onAnimationEnd(Animation animation)
									{
									toolboxView.menuView.post(new Runnable()
										{
										public void run()
											{
											toolboxView.commentView.setVisibility(View.INVISIBLE);
											}
										});
									}
								});
							
							animations[1].setAnimationListener(new Animation.AnimationListener()
								{
								public void onAnimationStart(Animation animation)
									{
									toolboxView.menuView.post(new Runnable()
										{
										public void run()
											{
											// Showing the menu face and rebuilding its rows at the
											// start of the incoming animation means the new tab's
											// rows are already in place while it turns into view.
											toolboxView.menuView.setVisibility(View.VISIBLE);
											updateButtons();
											reloadMenu();
											}
										});
									}
								
								public void onAnimationRepeat(Animation animation)
									{
									}
								
								public void onAnimationEnd(Animation animation)
									{
									}
								});
							
							toolboxView.commentView.startAnimation(animations[0]);
							toolboxView.menuView.startAnimation(animations[1]);
							}
						};
					toolboxView.expandCommentView(false,launchFlip);
					}
				});
			}
		
		return result;
		}
	
	/**
	 * A null action is ignored, and an id not listed here does nothing. Every task gets the same
	 * two parameters: a weak reference to this controller and the data link.
	 */
	private void doMenuAction(FCSocialMenuAction action)
		{
		if (action!=null)
			{
			ArrayList<Object> parameters=null;
			parameters=new ArrayList<Object>();
			parameters.add(new WeakReference<FCSocialToolboxController>(FCSocialToolboxController.this));
			parameters.add(datalink);
			
			switch (action.id)
				{
				case FCSocialToolboxController.ID_FACEBOOK_CONNECT_ID:
					FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCFacebookConnect(parameters));
					break;
					
				case FCSocialToolboxController.ID_FACEBOOK_STOP_FAN_ID:
					FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCFacebookStopFan(parameters));
					break;
					
				case FCSocialToolboxController.ID_FACEBOOK_BECOME_FAN_ID:
					FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCFacebookBecomeFan(parameters));
					break;
					
				case FCSocialToolboxController.ID_FACEBOOK_STOP_LIKING_ID:
					FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCFacebookStopLike(parameters));
					break;
					
				case FCSocialToolboxController.ID_FACEBOOK_LIKE_ID:
					FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCFacebookLike(parameters));
					break;
					
				case FCSocialToolboxController.ID_FACEBOOK_SHARE_ID:
					{
					// Share and tweet do not queue a task here. They open the additional comment
					// view and pass the send and cancel handlers, and those handlers queue the
					// task once the user confirms.
					toolboxView.initAdditionalCommentView(datalink,1,new FCSocialShareCancel(),new FCSocialFacebookShareSend());
					toolboxView.showAdditionalCommentView();
					}
					break;
					
				case FCSocialToolboxController.ID_TWITTER_CONNECT_ID:
					FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCTwitterConnect(parameters));
					break;
					
				case FCSocialToolboxController.ID_TWITTER_TWEET_ID:
					{
					toolboxView.initAdditionalCommentView(datalink,2,new FCSocialShareCancel(),new FCSocialTwitterShareSend());
					toolboxView.showAdditionalCommentView();
					}
					break;
					
				case FCSocialToolboxController.ID_TWITTER_RETWEET_ID:
					FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCTwitterRetweet(parameters));
					break;
					
				case FCSocialToolboxController.ID_TWITTER_FOLLOW_ID:
					FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCTwitterFollow(parameters));
					break;
					
				case FCSocialToolboxController.ID_TWITTER_STOP_FOLLOW_ID:
					FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCTwitterStopFollow(parameters));
					break;
					
				case FCSocialToolboxController.ID_MAIL_ID:
					FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCSendMail(parameters));
					break;
					
				case FCSocialToolboxController.ID_SMS_ID:
					FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCSendSMS(parameters));
					break;
				}
			}
		}

	/**
	 * Reads the typed text from the additional comment view under the menu face, queues the
	 * Facebook share with it, and then closes that view.
	 */
	public class FCSocialFacebookShareSend implements OnClickListener
		{
		public void onClick(View v)
			{
			ArrayList<Object> parameters=new ArrayList<Object>();
			
			FCSocialAdditionalCommentView additionalCommentView=(FCSocialAdditionalCommentView)toolboxView.menuView.findViewById(R.id.socialadditionnalcommentview);
			parameters.add(new WeakReference<FCSocialToolboxController>(FCSocialToolboxController.this));
			parameters.add(datalink);
			parameters.add(((EditText)additionalCommentView.findViewById(R.id.social_addcomment_text)).getText().toString());
			
			FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCFacebookShare(parameters));
			
			toolboxView.hideAdditionalCommentView();
			}
		}
	
	public class FCSocialTwitterShareSend implements OnClickListener
		{
		public void onClick(View v)
			{
			ArrayList<Object> parameters=new ArrayList<Object>();
			
			// Same flow as the Facebook share, but it also hides the soft keyboard using the
			// comment field's window token.
			FCSocialAdditionalCommentView additionalCommentView=(FCSocialAdditionalCommentView)toolboxView.menuView.findViewById(R.id.socialadditionnalcommentview);
			parameters.add(new WeakReference<FCSocialToolboxController>(FCSocialToolboxController.this));
			parameters.add(datalink);
			parameters.add(((EditText)additionalCommentView.findViewById(R.id.social_addcomment_text)).getText().toString());
			
			FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCTwitterShare(parameters));
			
			toolboxView.hideAdditionalCommentView();
			InputMethodManager imm=(InputMethodManager)FCFoloBoxController.instance.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(toolboxView.commentEdit.getWindowToken(),0);
			}
		}
	
	/**
	 * Closes the additional comment view and the keyboard without queuing anything.
	 */
	public class FCSocialShareCancel implements OnClickListener
		{
		public void onClick(View v)
			{
			toolboxView.hideAdditionalCommentView();
			
			InputMethodManager imm=(InputMethodManager)FCFoloBoxController.instance.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(toolboxView.commentEdit.getWindowToken(),0);
			}
		}
	
	
	/*
	 * From FCSocialManagerListener
	 */
	
	public void isFacebookFan(boolean isFan,String id)
		{
		// Stores the answer and marks it known, then rebuilds the menu so the fan row appears or
		// changes.
		isFanOfFacebook=isFan;
		hasFacebookInfo=true;
		reloadMenu();
		}
	
	/**
	 * Marks follow status known and stores it, then rebuilds so the Twitter tab shows follow or
	 * stop following.
	 */
	public void isFollowingTwitter(boolean isFollowing)
		{
		hasTwitterInfo=true;
		isFollowingTwitter=isFollowing;
		reloadMenu();
		}
	
	public void facebookLikesItem(String objId,boolean like)
		{
		// The object id is not checked here. Any like-status answer updates the flag and triggers
		// a rebuild.
		hasFacebookLikingInfo=true;
		isLikingFacebook=like;
		reloadMenu();
		}
	
	/**
	 * Counts are not shown by this panel, so these count callbacks change nothing.
	 */
	public void facebookFanCount(int fanCount)
		{
		}

	public void facebookLikeCount(String objId,int likeCount)
		{
		}

	public void twitterFollowerCount(int followerCount)
		{
		}
	
	public void facebookCommentCount(String id,int commentCount)
		{
		}
	
	public void facebookComments(String objId,ArrayList <HashMap<String,String>> faceComments)
		{
		// Comments for any other object are ignored. The list is replaced rather than merged, and
		// it is replaced and the adapter notified together on the UI thread, where the ListView
		// reads the list, because this callback is not assumed to run there.
		if (objId.equals(datalink.facebookIdOfObject))
			{
			FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable()
				{
				public void run()
					{
					comments=faceComments;
					commentDataSource.notifyDataSetChanged();
					}
				});
			}
		}

	/**
	 * Rebuilds the menu from the manager's current state, so connect rows give way to action rows
	 * once a session or helper exists.
	 */
	public void updateStatus()
		{
		reloadMenu();
		}
	
	/**
	 * Both steps are posted to the UI thread together, so the list never changes without the
	 * ListView being told, whatever thread the callbacks come from.
	 */
	public void reloadMenu()
		{
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable()
			{
			public void run()
				{
				menuDatasource.determineActionList();
				menuDatasource.notifyDataSetChanged();
				}
			});
		}

	/**
	 * Has nothing to do in this controller.
	 */
	public void closeLoader()
		{
		}

	}
