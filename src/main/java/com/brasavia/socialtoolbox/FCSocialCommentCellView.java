/*
 * Shows one comment row: an avatar, a line with author and elapsed time, a scrollable message, a
 * bottom shadow and a one-pixel separator. Row height comes from the message text wrapped at 78%
 * of the parent's width, scaled by a static base height that all rows share. setViewData shows the
 * text at once, then fetches on a worker thread the author's name (only if it is unknown) and the
 * avatar from the Facebook Graph endpoint for the user id. Results are posted back to the UI
 * thread and applied only if the row still shows the same comment or user, since a row can be
 * rebound to new data before its requests finish.
 */
package com.brasavia.socialtoolbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavia.FCFoloBoxController;
import com.brasavia.FCMainActivity;
import com.brasavia.cauet.R;
import com.brasavia.modules.datas.FCModuleDataItemList;
import com.brasavia.utils.FCPixelSizeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FCSocialCommentCellView extends ViewGroup {
	/**
	 * Base size that every row shares, set on the first measure of any row; -1 means not yet
	 * computed.
	 */
	public static int orgHeight = -1;
	private TextView elapsedTime = null;
	private TextView message = null;
	private ImageView shadow = null;
	private ImageView separator = null;
	private ImageView picture = null;
	/**
	 * Comment currently bound to this row; background results compare against it to drop stale
	 * updates.
	 */
	public HashMap<String, String> datas = null;

	public FCSocialCommentCellView(Context cnt) {
		super(cnt);
	}

	public FCSocialCommentCellView(Context cnt, AttributeSet attrs) {
		super(cnt, attrs);
	}

	public FCSocialCommentCellView(Context cnt, AttributeSet attrs, int defStyle) {
		super(cnt, attrs, defStyle);
	}

	/**
	 * Looks up the children once; a null elapsedTime marks the lookup as not yet done.
	 */
	private void init() {
		if (elapsedTime == null) {
			elapsedTime = (TextView) findViewById(R.id.socialcommententryelapsed);
			message = (TextView) findViewById(R.id.socialcommententrymsg);
			shadow = (ImageView) findViewById(R.id.socialcommententryshadow);
			separator = (ImageView) findViewById(R.id.socialcommententrysep);
			picture = (ImageView) findViewById(R.id.socialcommententrypic);
		}
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		init();
		// Width is taken from the parent's current width, not from widthMeasureSpec.
		int width = ((View) getParent()).getWidth();
		if (orgHeight == -1) {
			orgHeight = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.75f, 1.5f, FCMainActivity.dm.heightPixels / 15);
		}
		TextPaint tp = message.getPaint();
		// The paint gets the same size that onLayout sets on the message (16% of orgHeight), so
		// the wrapped height measured below matches what is drawn.
		tp.setTextSize(orgHeight * 16 / 100);

		// The wrapped text height plus half of orgHeight goes to the helper; for example,
		// orgHeight 100 and three lines of 19 px gives 57 + 50 = 107.
		int cellHeight = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.5f, 2, new StaticLayout(message.getText(), tp, width * 78 / 100,
				Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true).getHeight() + (orgHeight >> 1));
		// Caps the row at four base heights (400 when orgHeight is 100); longer messages scroll
		// inside the row through the movement method set in setViewData.
		if (cellHeight > orgHeight * 4) {
			cellHeight = orgHeight * 4;
		}

		elapsedTime.measure(MeasureSpec.makeMeasureSpec(width * 78 / 100, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(orgHeight * 30 / 100, MeasureSpec.EXACTLY));
		// The message gets the row height minus the 35% of orgHeight used by the author and time
		// line above it.
		message.measure(MeasureSpec.makeMeasureSpec(width * 78 / 100, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(cellHeight - orgHeight * 35 / 100, MeasureSpec.EXACTLY));

		setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		init();
		int width = r - l;
		int height = b - t;
		// The avatar is 15% of the width on each side, so it is square: with width 1000, it spans
		// x 30-180 and y 11 to 161 when orgHeight is 100.
		picture.layout(width * 3 / 100, orgHeight * 11 / 100, width * 18 / 100, width * 15 / 100 + orgHeight * 11 / 100);
		separator.layout(0, height - 1, width, height);
		shadow.layout(0, height - orgHeight * 30 / 100, width, height);
		elapsedTime.layout(width * 20 / 100, orgHeight * 2 / 100, width * 98 / 100, orgHeight * 32 / 100);
		// The message starts at 30% of orgHeight, just where the author and time line (2%-32%)
		// ends.
		message.layout(width * 20 / 100, orgHeight * 30 / 100, width * 98 / 100, height - orgHeight * 5 / 100);
		elapsedTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, orgHeight * 13 / 100);
		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, orgHeight * 16 / 100);
	}

	/**
	 * The map must hold user_id, timestamp and message entries, and a user_name entry that is
	 * empty when the name is unknown.
	 */
	public void setViewData(final HashMap<String, String> comment) {
		datas = comment;
		init();
		// The old avatar stays hidden until a bitmap for this row's current user arrives.
		picture.setVisibility(View.INVISIBLE);
		String elapsedText;
		// An empty user_name means the name is unknown, so only the elapsed time is shown while a
		// lookup runs.
		if (comment.get("user_name").length() == 0) {
			elapsedText = FCModuleDataItemList.elapsedTime(comment.get("timestamp"));
			FCFoloBoxController.instance.worker.execute(new Runnable() {
				@Override
				public void run() {
					AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
					HttpGet getRequest = new HttpGet(String.format("https://graph.facebook.com//%s", comment.get("user_id")));
					try {
						HttpResponse response = httpClient.execute(getRequest);
						HttpEntity entity = response.getEntity();
						// Only a 200 response with a body is parsed; any other outcome leaves the
						// row showing the time alone.
						if ((entity != null) && (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {
							String content = EntityUtils.toString(entity);
							if (content != null) {
								try {
									JSONObject contentJSON = new JSONObject(content);
									String userName = "";
									// Tries name first, then username, then firstname; if none is
									// present, user_name stays empty and the lookup runs again the
									// next time this map is bound.
									if (contentJSON.has("name")) {
										userName = contentJSON.getString("name");
									} else
									if (contentJSON.has("username")) {
										userName = contentJSON.getString("username");
									} else
									if (contentJSON.has("firstname")) {
										userName = contentJSON.getString("firstname");
									}
									if (userName.length() > 0) {
										final String foundName = userName;
										final String elapsedText = String.format("%s, %s", foundName,
												FCModuleDataItemList.elapsedTime(comment.get("timestamp")));
										// Posted because the UI thread reads the map and alone may
										// change the label; the label is changed only while this
										// cell still shows that comment.
										elapsedTime.post(new Runnable() {
											@Override
											public void run() {
												// Storing the name in the map lets later binds of
												// the same comment skip the request.
												comment.put("user_name", foundName);
												if (datas == comment)
													elapsedTime.setText(elapsedText);
											}
										});
									}
								} catch (JSONException e) {
								}
							}
						}
					} catch (IOException e) {
					}
					// Runs after both success and a caught IOException; JSON errors are caught
					// inside, so they also reach this line.
					httpClient.close();
				}
			});
		} else {
			elapsedText = String.format("%s, %s", comment.get("user_name"), FCModuleDataItemList.elapsedTime(comment.get("timestamp")));
		}

		elapsedTime.setText(elapsedText);
		message.setText(comment.get("message"));
		message.setMovementMethod(new ScrollingMovementMethod());

		// The avatar is fetched on every bind, whether or not the name is known.
		FCFoloBoxController.instance.worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Reads the id from the comment bound when the task runs; the check on the UI
					// thread drops the bitmap if the row has moved to another user since then.
					final String userid = datas.get("user_id");
					URL url = new URL(String.format("https://graph.facebook.com//%s/picture", userid));
					try {
						InputStream in = url.openStream();
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inScaled = true;
						// Equal source and target densities of 1 make the decode keep the image's
						// own pixel size, with no density scaling.
						opts.inDensity = 1;
						opts.inTargetDensity = 1;
						opts.inPurgeable = true;
						final Bitmap pict = BitmapFactory.decodeStream(in, null, opts);
						FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (userid.equals(datas.get("user_id"))) {
									picture.setImageBitmap(pict);
									picture.setVisibility(View.VISIBLE);
								}
							}
						});
						in.close();
					} catch (IOException e) {
					}
				} catch (MalformedURLException e) {
				} // unlikely
			}
		});
	}
}
