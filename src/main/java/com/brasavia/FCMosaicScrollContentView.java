/*
 * A ViewGroup that arranges module buttons on a grid of equal square cells, with cells sized in
 * onMeasure from the parent's size and filled from a model string picked at random. addProfileBtn
 * adds a profile button and animates it onto the first cell, and onAnimationEnd then stores it in
 * buttons[0]. FCShowMenuAnimation runs on the controller's worker and waits until the app data is
 * ready. It then picks the model list through chooseMosaicList, creates a button for each cell
 * whose character maps to existing module data, and adds these buttons on the UI thread. Cells
 * with no module data are recorded in missingButtons so that checkMissingMosaicButtons can retry
 * them later, and FCMosaicButtonAnimation animates queued buttons one per tick.
 */
package com.brasavia;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.brasavia.modules.datalink.FCModuleDataLinkProfile;
import com.brasavia.modules.datas.FCModuleData;
import com.brasavia.mosaicButtons.FCMosaicBtnProfile;
import com.brasavia.mosaicButtons.FCMosaicButton;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class FCMosaicScrollContentView extends ViewGroup implements Animation.AnimationListener {
	
	/**
	 * Each predefined model string holds one character per grid cell, read row by row, so the
	 * 6-column tables have 24 characters for 4 lines and 30 for 5 lines. Only the characters D, E,
	 * N, p, P and V select module data, and every other character leaves its cell without a
	 * button.
	 */
	private static final String[] MOSAIC_MODEL_4_LINES = new String[] {
		"BPEPV0N0D0PPPP00N0PV0PEP",
		"BV0EV0D0V0PP00PPN0EN0PPP",
		"BN0V0EPEPPD0PPV000V0PN0P",
		"BPPN0PPPV0PEPEPD0PN0P00P",
		"BEV0N0PD0PPPP00PEPN0PV0P"
	};
	private static final String[] MOSAIC_MODEL_5_LINES = new String[] {
		"BPPPV0N0D0PPPP00PEPV0PEPPPEPN0",
		"BPPPV0D0V0PP00PPN0EN0V0PPV0PEP",
		"BN0PPEV0PPD0PEV000PPPN0PPV0PV0",
		"BPPN0PPPV0PEPEPD0PN0P00PPV0PV0",
		"BEV0N0PD0PPPP00V0PN0PPEPPPV0PP"
	};
	/**
	 * These tables are used when the Disco module is absent or empty, and none of their strings
	 * contains a 'D'.
	 */
	private static final String[] MOSAIC_MODEL_NO_DISCO_4_LINES = new String[] {
		"BPEPV0N0PPPPPPPPN0PV0PEP",
		"BV0EV0PPV0PPPPPPN0EN0PPP",
		"BN0V0EPEPPPPPPV0PPV0PN0P",
		"BPPN0PPPV0PEPEPPPPN0PPPP",
		"BEV0N0PPPPPPPPPPEPN0PV0P"
	};
	private static final String[] MOSAIC_MODEL_NO_DISCO_5_LINES = new String[] {
		"BPPPV0N0PPPPPPPPPEPV0PEPPPEPN0",
		"BPPPV0PPV0PPPPPPN0EN0V0PPV0PEP",
		"BN0PPEV0PPPPPEV0PPPPPN0PPV0PV0",
		"BPPN0PPPV0PEPEPPPPN0PPPPPV0PV0",
		"BEV0N0PPPPPPPPPV0PN0PPEPPPV0PP"
	};
	/**
	 * These are the 7-column variants, with 28 characters for 4 lines and 35 for 5 lines.
	 */
	private static final String[] MOSAIC_EXT_MODEL_4_LINES = new String[] {
		"BPEPV0PN0D0PPPPP00N0PPV0PEPP",
		"BV0EV0PD0V0PPP00PPN0PEN0PPPP",
		"BN0V0EPPEPPD0PPPV000PV0PN0PP",
		"BPPN0PPPPV0PEPPEPD0PPN0P00PP",
		"BEV0N0PPD0PPPPP00PEPPN0PV0PP"
	};
	private static final String[] MOSAIC_EXT_MODEL_5_LINES = new String[] {
		"BPPPV0PN0D0PPPPP00PEPPV0PEPPPPEPN0P",
		"BPPPV0PD0V0PPP00PPN0PEN0V0PPPV0PEPP",
		"BN0PPEPV0PPD0PPEV000PPPPN0PPPV0PV0P",
		"BPPN0PPPPV0PEPPEPD0PPN0P00PPPV0PV0P",
		"BEV0N0PPD0PPPPP00V0PPN0PPEPPPPV0PPP"
	};
	private static final String[] MOSAIC_EXT_MODEL_NO_DISCO_4_LINES = new String[] {
		"BPEPV0PN0PPPPPPPPPN0PPV0PEPP",
		"BV0EV0PPPV0PPPPPPPN0PEN0PPPP",
		"BN0V0EPPEPPPPPPPV0PPPV0PN0PP",
		"BPPN0PPPPV0PEPPEPPPPPN0PPPPP",
		"BEV0N0PPPPPPPPPPPPEPPN0PV0PP"
	};
	private static final String[] MOSAIC_EXT_MODEL_NO_DISCO_5_LINES = new String[] {
		"BPPPV0PN0PPPPPPPPPPEPPV0PEPPPPEPN0P",
		"BPPPV0PPPV0PPPPPPPN0PEN0V0PPPV0PEPP",
		"BN0PPEPV0PPPPPPEV0PPPPPPN0PPPV0PV0P",
		"BPPN0PPPPV0PEPPEPPPPPN0PPPPPPV0PV0P",
		"BEV0N0PPPPPPPPPPPV0PPN0PPEPPPPV0PPP"
	};
	
	// Number of available mosaic models
	private int mosaicModelCount = 0;
	// Custom Mosaic models
	private String[] customMosaicModels = null;
	// Chosen Mosaic model
	private String[] mosaicModel = null;


	/**
	 * This is the profile button's frame during the splash animation. onAnimationEnd sets it to
	 * null, and from then on onLayout and onMeasure stop using it.
	 */
	private Rect profileBtnRect = new Rect();
	private FCMosaicBtnProfile btnProfile = null;
	/**
	 * The animation is kept so that onAnimationEnd can tell its own animation apart from others
	 * that report to this listener.
	 */
	private Animation splashToMosaicLogoAnim = null;
	
	/**
	 * The array has one slot per cell in row-major order, so index = row * modulePerLine + column,
	 * and empty cells hold null. Access goes through buttons_lock in the layout and animation-end
	 * code.
	 */
	public FCMosaicButton[] buttons = null;
	private Object buttons_lock = new Object();
	/**
	 * This is the top-left corner of the grid, which centres the whole block of cells inside the
	 * view.
	 */
	public Point shiftBlocks = new Point();

	/**
	 * onMeasure sets these fields. lineCount stays 0 until the first measure with a non-zero
	 * parent size, so the cell loops do nothing before then.
	 */
	public int modulePerLine = 6, lineCount = 0, interval = 0, squareSize = 0;
	/**
	 * Buttons that have popped wait here, guarded by the list's own monitor.
	 * FCMosaicButtonAnimation takes from the front and appends to the back.
	 */
	private ArrayList<FCMosaicButton> buttonsToAnimate = new ArrayList<FCMosaicButton>();
	
	private FCMosaicButtonClickListener buttonClickListener = new FCMosaicButtonClickListener();
	
	/**
	 * Each entry is {cell index, model character} for a cell whose module data was null when the
	 * grid was filled.
	 */
	private ArrayList<int[]> missingButtons = new ArrayList<int[]>();

	public FCMosaicScrollContentView(Context context) {
		super(context);
	}
	public FCMosaicScrollContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public FCMosaicScrollContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * While the splash runs, the profile button keeps its own rectangle. Each grid button is
	 * placed at its cell's corner with its measured size, so a multi-cell button spreads over the
	 * cells to its right and below. Using the 7-column example from onMeasure, cell 9 is column 2,
	 * row 1, giving x = 15 + 2*180 = 375 and y = 5 + 180 = 185.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (profileBtnRect != null && btnProfile != null) {
			btnProfile.layout(profileBtnRect.left, profileBtnRect.top, profileBtnRect.right, profileBtnRect.bottom);
		}
		
		synchronized (buttons_lock) {
			if (buttons != null) {
				for (int i = 0, i_end = lineCount * modulePerLine; i < i_end; i++) {
					FCMosaicButton current = buttons[i];
					if (current != null) {
						int x = shiftBlocks.x + (i % modulePerLine) * (squareSize + interval),
							y = shiftBlocks.y + (i / modulePerLine) * (squareSize + interval);
						current.layout(x, y, x + current.getMeasuredWidth(), y + current.getMeasuredHeight());
					}
				}
			}
		}
	}
	
	/**
	 * The button shrinks from w by h to one cell and moves its corner onto shiftBlocks, ending
	 * over cell 0. This needs onMeasure to have run first, otherwise squareSize is 0 and the scale
	 * collapses to nothing.
	 */
	public void addProfileBtn(int l, int t, int w, int h) {
		btnProfile = new FCMosaicBtnProfile(getContext());
		profileBtnRect.set(l, t, l + w, t + h);
		addView(btnProfile);
		
		TranslateAnimation translateAnim = new TranslateAnimation(0, shiftBlocks.x - profileBtnRect.left, 0, shiftBlocks.y - profileBtnRect.top);
		// The 4-argument ScaleAnimation pivots on (0,0), so the top-left corner stays put while
		// the translation moves it to the grid origin.
		ScaleAnimation scaleAnim = new ScaleAnimation(1f, (float)squareSize / (float)profileBtnRect.width(), 1f, (float)squareSize / (float)profileBtnRect.height());
		AnimationSet setAnim = new AnimationSet(true);
		setAnim.addAnimation(scaleAnim);
		setAnim.addAnimation(translateAnim);
		// The duration comes from the properties, with 500 ms when the key is absent.
		setAnim.setDuration(Long.parseLong(FCFoloBoxController.foloboxProperties.getProperty("SplashLogoAnimationDuration", "500")));
		setAnim.setAnimationListener(this);
		splashToMosaicLogoAnim = setAnim;
		btnProfile.startAnimation(setAnim);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Portrait makes the content twice the parent's width. The cell size is the smaller of
		// width/columns and height/rows. For a 1280x720 landscape parent: ratio 1.78 gives 7
		// columns, 1280/7 = 182, 720/182 = 3.96 gives 4 lines, min(182, 180) = 180, interval =
		// 540/50 = 10, squareSize = 170, and the grid is centred at (15, 5).
		int parentWidth = ((View)getParent()).getMeasuredWidth(), parentHeight = ((View)getParent()).getMeasuredHeight();
		int width, height;
		
		if (FCFoloBoxController.instance.isLandscapeMode) {
			width = parentWidth;
		}
		else {
			width = parentWidth << 1;
		}

		height = parentHeight;
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		
		// An unmeasured parent reports 0, and the grid maths is skipped in that case so there is
		// no division by zero.
		if (parentWidth != 0 && parentHeight != 0) {
			// A 16:9 screen (1.78) gets 7 columns, and a 4:3 screen (1.33) gets 6.
			if (((float)parentWidth / (float)parentHeight) >= 1.5) {
				modulePerLine = 7;
			}
			else {
				modulePerLine = 6;
			}
			int tmpSize = width / modulePerLine;
			// Five lines are used only if the height holds more than 5.5 cells of the width-based
			// size. For example, 1080/(540/6 = 90) = 12 gives 5 lines.
			lineCount = ((float)height / (float)tmpSize) > 5.5f ? 5 : 4;
			int tmpSize2 = lineCount == 4 ? height / 4 : height / 5;
			tmpSize = tmpSize < tmpSize2 ? tmpSize : tmpSize2;
			// The gap is 6% of the cell pitch. Subtracting it keeps squareSize + interval equal to
			// the pitch, so the columns still fit the width.
			interval = (3 * tmpSize) / 50;
			tmpSize -= interval;
			squareSize = tmpSize;
			
			int w = tmpSize * modulePerLine + interval * (modulePerLine - 1);
			int h = lineCount == 4 ? tmpSize * 4 + interval * 3 : tmpSize * 5 + interval * 4;
			// The leftover space on each side is halved so that the grid sits centred.
			shiftBlocks.set((width - w) >> 1, (height - h) >> 1);

			// The array is allocated only once. Its length is fixed by the first measure that has
			// a real size.
			if (buttons == null) {
				synchronized (buttons_lock) {
					buttons = new FCMosaicButton[lineCount * modulePerLine];
					for (int i = 0, i_end = lineCount * modulePerLine; i < i_end; i++) {
						buttons[i] = null;
					}
				}
			}
		}
		
		if (btnProfile != null && profileBtnRect != null) {
			btnProfile.measure(MeasureSpec.makeMeasureSpec(profileBtnRect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(profileBtnRect.height(), MeasureSpec.EXACTLY));
		}
		
		synchronized (buttons_lock) {
			if (buttons != null) {
				for (int i = 0, i_end = lineCount * modulePerLine; i < i_end; i++) {
					FCMosaicButton current = buttons[i];
					// A button spanning n cells covers n squares plus the n-1 gaps between them.
					// For example, n = 2 with 170 and 10 gives 350.
					if (current != null && current.moduleData != null) {
						current.measure(MeasureSpec.makeMeasureSpec(squareSize * current.moduleData.buttonWidth + interval * (current.moduleData.buttonWidth - 1), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(squareSize * current.moduleData.buttonHeight + interval * (current.moduleData.buttonHeight - 1), MeasureSpec.EXACTLY));
					}
					else if (current != null) {
						current.measure(MeasureSpec.makeMeasureSpec(squareSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(squareSize, MeasureSpec.EXACTLY));
					}
				}
			}
		}
	}
	
	/**
	 * After the splash, the profile button becomes the button in cell 0, and the splash rectangle
	 * is dropped so that layout uses the grid position instead. 10 ms later the button is measured
	 * and laid out at exactly one cell at shiftBlocks, and its picture is then set.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation == splashToMosaicLogoAnim) {
			synchronized (buttons_lock) {
				buttons[0] = btnProfile;
			}
			profileBtnRect = null;
			splashToMosaicLogoAnim = null;
			
			postDelayed(new Runnable() {
				@Override
				public void run() {
					synchronized (buttons_lock) {
						buttons[0].measure(MeasureSpec.makeMeasureSpec(squareSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(squareSize, MeasureSpec.EXACTLY));
						buttons[0].layout(shiftBlocks.x, shiftBlocks.y, shiftBlocks.x + buttons[0].getMeasuredWidth(), shiftBlocks.y + buttons[0].getMeasuredHeight());
						btnProfile.setBioPicto();
					}
				}
			}, 10);
		}
	}
	@Override
	public void onAnimationRepeat(Animation animation) { }
	@Override
	public void onAnimationStart(Animation animation) { }
	
	/**
	 * A click launches the module only when its data has elements. The pressed state is cleared
	 * after one second either way. The view must be an FCMosaicButton with non-null moduleData.
	 */
	public class FCMosaicButtonClickListener implements OnClickListener {
		@Override
		public void onClick(final View v) {
			if (((FCMosaicButton)v).moduleData.elementCount() > 0) {
				FCFoloBoxController.instance.launchModule(((FCMosaicButton)v).moduleLink);
			}
			
			postDelayed(new Runnable() {
				@Override
				public void run() {
					((FCMosaicButton)v).setPressed(false);
				}
			}, 1000);
		}
	}
	
	/**
	 * This task polls every 500 ms on the worker until the data is ready and onMeasure has
	 * allocated buttons. It reads btnProfile without a check, so addProfileBtn must already have
	 * run.
	 */
	public class FCShowMenuAnimation implements Runnable {
		@Override
		public void run() {
			if (FCAppDataManager.instance.ready && buttons != null) {
				btnProfile.moduleData = FCAppDataManager.instance.getModuleDataWithType("Profil");
				btnProfile.moduleLink = new FCModuleDataLinkProfile();
				btnProfile.moduleLink.moduleData = btnProfile.moduleData;
				
				btnProfile.setSoundEffectsEnabled(false);
				btnProfile.setOnClickListener(buttonClickListener);
				
				chooseMosaicList();
				
				// nextInt needs a positive bound. chooseMosaicList leaves mosaicModelCount at
				// PREDEFINED_MOSAIC_MODEL_NUM or at a custom count above zero.
				int mosaicModelIndex = FCFoloBoxController.rand.nextInt(mosaicModelCount);
				String model = mosaicModel[mosaicModelIndex];
				
				// The character at index i fills cell i. A character with no module data,
				// including any character that has no case, is kept for retry in missingButtons.
				for (int i = 0, i_end = model.length(); i < i_end; i++) {
					char moduleType = model.charAt(i);
					
					FCModuleData module = null;
					switch (moduleType) {
						case 'D':
							module = FCAppDataManager.instance.getModuleDataWithType("Disco");
							break;
						case 'E':
							module = FCAppDataManager.instance.getModuleDataWithType("Events");
							break;
						case 'N':
							module = FCAppDataManager.instance.getModuleDataWithType("News");
							break;
						case 'p':
							module = FCAppDataManager.instance.getModuleDataWithType("Promo");
							break;
						case 'P':
							module = FCAppDataManager.instance.getModuleDataWithType("Photos");
							break;
						case 'V':
							module = FCAppDataManager.instance.getModuleDataWithType("Videos");
							break;
						default:
							break;
					}
					
					if (module != null) {
						final FCMosaicButton button = module.instanciateMosaicButton();
						button.setBorder();
						// The button stays hidden and is measured to its span before being added,
						// and it is shown by popModuleButton.
						button.setVisibility(View.INVISIBLE);
						button.measure(MeasureSpec.makeMeasureSpec(squareSize * module.buttonWidth + interval * (module.buttonWidth - 1), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(squareSize * module.buttonHeight + interval * (module.buttonHeight - 1), MeasureSpec.EXACTLY));
						if (FCFoloBoxController.instance != null) {
							button.animate(FCFoloBoxController.instance, false, true);
						}
						buttons[i] = button;
						button.setSoundEffectsEnabled(false);
						button.setOnClickListener(buttonClickListener);

						// The view is attached on the UI thread, because the view hierarchy is
						// changed only there while this loop runs on the worker.
						FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								FCMosaicScrollContentView.this.addView(button);
								button.popModuleButton(FCMosaicScrollContentView.this);
							}
						});
					}
					else {
						missingButtons.add(new int[] { i, moduleType });
					}
				}
				
				// Once every cell has been tried, the periodic animation loop starts.
				FCFoloBoxController.instance.worker.execute(new FCMosaicButtonAnimation());
			}
			else {
				FCFoloBoxController.instance.worker.schedule(this, 500, TimeUnit.MILLISECONDS);
			}
		}
	}
	
	public class FCMosaicButtonAnimation implements Runnable {
		// The session this task was made in. The task reschedules itself, so a task from an
		// earlier session ends at its next run.
		private final long sessionId = FCMainActivity.sessionId;

		@Override
		public void run() {
			if (FCFoloBoxController.instance != null && FCFoloBoxController.instance.canUpdate && sessionId == FCMainActivity.sessionId) {
				if (FCFoloBoxController.instance != null && !FCFoloBoxController.instance.updating && !FCFoloBoxController.instance.isShowingModule && FCAppDataManager.instance.ready) {
					synchronized (buttonsToAnimate) {
						// The size check makes an empty queue a no-op tick.
						if (buttonsToAnimate.size() > 0 && FCFoloBoxController.instance != null && !FCFoloBoxController.instance.isShowingModule && FCAppDataManager.instance.ready) {
							final FCMosaicButton firstButton = buttonsToAnimate.get(0);

							// Rotate the queue: the animated button goes to the end
							buttonsToAnimate.remove(0);
							buttonsToAnimate.add(firstButton);
							
							// A button that is not ready still rotates to the back, but it is
							// skipped this round.
							if (firstButton.ready && FCFoloBoxController.instance != null) {
								FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (FCFoloBoxController.instance != null) {
											firstButton.animate(FCFoloBoxController.instance, true, true);
										}
									}
								});
							}
						}
					}
				}
				
				// AnimateButtonDelay has no default, so it must be present and numeric. The task
				// keeps rescheduling itself until canUpdate turns false or another session starts.
				// Ticks that occur while updating, while a module is showing or before the data is
				// ready animate nothing but still reschedule.
				FCFoloBoxController.instance.worker.schedule(this, Long.parseLong(FCFoloBoxController.foloboxProperties.getProperty("AnimateButtonDelay")), TimeUnit.MILLISECONDS);
			}
		}
	}
	
	/**
	 * The button joins the rotation without a duplicate check, so a button added twice would be
	 * animated twice per cycle.
	 */
	public void buttonHasPopped(FCMosaicButton fcMosaicButton) {
		synchronized (buttonsToAnimate) {
			buttonsToAnimate.add(fcMosaicButton);
		}
	}
		
	/**
	 * The choice of model key depends on Disco data, the column count and the line count. For
	 * example, 7 columns, 4 lines and no Disco read the count from
	 * MOSAIC_EXT_NO_DISCO_4_LINE_COUNT and the models from MOSAIC_EXT_NO_DISCO_4_LINE_0, then _1,
	 * and so on. The method falls back to the built-in tables when no custom model is usable.
	 */
	public void chooseMosaicList() {
		FCModuleData moduleDisco = FCAppDataManager.instance.getModuleDataWithType("Disco");
		boolean hasDisco = moduleDisco != null && moduleDisco.elementCount() != 0;
		String lineCountKey, suffixNode = "";
		if (hasDisco) {
			if (modulePerLine == 6) {
				lineCountKey = lineCount == 4 ? "MOSAIC_4_LINE_COUNT" : "MOSAIC_5_LINE_COUNT";
			}
			else {
				lineCountKey = lineCount == 4 ? "MOSAIC_EXT_4_LINE_COUNT" : "MOSAIC_EXT_5_LINE_COUNT";
			}
		}
		else {
			suffixNode = "_NO_DISCO";
			if (modulePerLine == 6) {
				lineCountKey = lineCount == 4 ? "MOSAIC_NO_DISCO_4_LINE_COUNT" : "MOSAIC_NO_DISCO_5_LINE_COUNT";
			}
			else {
				lineCountKey = lineCount == 4 ? "MOSAIC_EXT_NO_DISCO_4_LINE_COUNT" : "MOSAIC_EXT_NO_DISCO_5_LINE_COUNT";
			}
		}
		
		boolean customMosaicLoaded = false;
		try {
			if (FCFoloBoxController.instance.appParams.has(lineCountKey) && FCFoloBoxController.instance.appParams.getInt(lineCountKey) > 0) {
				mosaicModelCount = FCFoloBoxController.instance.appParams.getInt(lineCountKey);
				customMosaicModels = new String[mosaicModelCount];
				
				for (int i = 0; i < customMosaicModels.length; i++) {
					String key;
					if (modulePerLine == 6) {
						// A null Locale means the format applies no localisation, so the digits in
						// the key stay ASCII.
						key = String.format((Locale)null, "MOSAIC%s_%d_LINE_%d", suffixNode, lineCount, i);
					}
					else {
						key = String.format((Locale)null, "MOSAIC_EXT%s_%d_LINE_%d", suffixNode, lineCount, i);
					}
					
					// Take a count of 3 where key 0 is missing. The count drops to 2, then key 1
					// goes to slot 1-(3-2) = 0 and key 2 goes to slot 1, which leaves slot 2 null
					// beyond the count.
					if (FCFoloBoxController.instance.appParams.has(key)) {
						// Models found are packed at the front: each key missing so far moves
						// this one down a slot, so the first mosaicModelCount slots are all set.
						customMosaicModels[i - (customMosaicModels.length - mosaicModelCount)] = FCFoloBoxController.instance.appParams.getString(key);
					}
					else {
						// The count is lowered so that the random pick later never selects an
						// unfilled slot.
						mosaicModelCount--;
					}
				}
				
				// When every key is missing, the count reaches 0 and the built-in tables are used
				// instead.
				if (mosaicModelCount > 0) {
					mosaicModel = customMosaicModels;
					customMosaicLoaded = true;
				}
			}
		} catch (JSONException e) {
			customMosaicLoaded = false;
			customMosaicModels = null;
		}
		
		if (!customMosaicLoaded) {
			// This value overwrites any count left over from a failed custom load, and the random
			// index in FCShowMenuAnimation is drawn below it.
			mosaicModelCount = FCDefines.PREDEFINED_MOSAIC_MODEL_NUM;		// No custom mosaic found
			
			if (hasDisco) {
				if (modulePerLine == 6) {
					mosaicModel = lineCount == 4 ? MOSAIC_MODEL_4_LINES : MOSAIC_MODEL_5_LINES;
				}
				else {
					mosaicModel = lineCount == 4 ? MOSAIC_EXT_MODEL_4_LINES : MOSAIC_EXT_MODEL_5_LINES;
				}
			}
			else {
				if (modulePerLine == 6) {
					mosaicModel = lineCount == 4 ? MOSAIC_MODEL_NO_DISCO_4_LINES : MOSAIC_MODEL_NO_DISCO_5_LINES;
				}
				else {
					mosaicModel = lineCount == 4 ? MOSAIC_EXT_MODEL_NO_DISCO_4_LINES : MOSAIC_EXT_MODEL_NO_DISCO_5_LINES;
				}
			}
		}
	}
	
	/**
	 * The same character-to-module mapping is retried for each pending cell. Each cell whose
	 * module now exists is built just as FCShowMenuAnimation builds it and placed in its recorded
	 * slot. The method synchronizes on this view, not on buttons_lock.
	 */
	public synchronized void checkMissingMosaicButtons() {
		ArrayList<int[]> toRemove = new ArrayList<int[]>();
		
		for (int[] entry : missingButtons) {
			FCModuleData module = null;
			switch (entry[1]) {
				case 'D':
					module = FCAppDataManager.instance.getModuleDataWithType("Disco");
					break;
				case 'E':
					module = FCAppDataManager.instance.getModuleDataWithType("Events");
					break;
				case 'N':
					module = FCAppDataManager.instance.getModuleDataWithType("News");
					break;
				case 'p':
					module = FCAppDataManager.instance.getModuleDataWithType("Promo");
					break;
				case 'P':
					module = FCAppDataManager.instance.getModuleDataWithType("Photos");
					break;
				case 'V':
					module = FCAppDataManager.instance.getModuleDataWithType("Videos");
					break;
				default:
					break;
			}
			
			if (module != null) {
				final FCMosaicButton button = module.instanciateMosaicButton();
				button.setBorder();
				button.setVisibility(View.INVISIBLE);
				button.measure(MeasureSpec.makeMeasureSpec(squareSize * module.buttonWidth + interval * (module.buttonWidth - 1), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(squareSize * module.buttonHeight + interval * (module.buttonHeight - 1), MeasureSpec.EXACTLY));
				if (FCFoloBoxController.instance != null) {
					button.animate(FCFoloBoxController.instance, false, true);
				}
				buttons[entry[0]] = button;
				button.setSoundEffectsEnabled(false);
				button.setOnClickListener(buttonClickListener);

				FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						FCMosaicScrollContentView.this.addView(button);
						button.popModuleButton(FCMosaicScrollContentView.this);
					}
				});
				// Entries are collected first, because removing them from missingButtons inside
				// the for-each loop would throw ConcurrentModificationException.
				toRemove.add(entry);
			}
		}
		
		for (int[] entry : toRemove) {
			// For an int[] entry, remove(Object) matches by identity, so exactly the collected
			// entries are removed.
			missingButtons.remove(entry);
		}
	}
}
