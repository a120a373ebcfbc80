/*
 * Lays out a comment panel by hand: a header band, a right column of four icon buttons with their
 * backgrounds, a comment list, an entry area with avatar, bubble and text field, and a bottom bar
 * with cancel and send buttons. Both onMeasure and onLayout call init first, which finds the
 * children once by id. The first size seen in either pass is frozen into orgWidth and orgHeight,
 * and offsets and sizes are percentages of those values, while right and bottom edges follow the
 * current size. dispatchDraw then strokes a border over the children.
 */
package com.brasavia.socialtoolbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.brasavia.FCMainActivity;
import com.brasavia.cauet.R;
import com.brasavia.utils.FCAutoScaleTextView;
import com.brasavia.utils.FCPixelSizeUtils;

public class FCSocialToolboxCommentView extends ViewGroup {
	
	/**
	 * These stay null until init runs, and they are only filled if the inflated children carry the
	 * ids looked up there.
	 */
	public ListView commentTable = null;
	public View commentHeaderBack = null;
	public View commentRightBack = null;
	public ImageView commentHeaderPic = null;
	public ImageView commentRightClose = null;
	public FCAutoScaleTextView commentTitle = null;
	public ImageView commentFacebook = null;
	public View commentFacebookBack = null;
	public ImageView commentComment = null;
	public View commentCommentBack = null;
	public ImageView commentTwitter = null;
	public View commentTwitterBack = null;
	public ImageView commentOther = null;
	public View commentOtherBack = null;
	public ImageView commentShadow = null;
	public ImageView commentSep = null;
	public FCAutoScaleTextView commentRecent = null;
	public ImageView commentUser = null;
	public ImageView commentBulle = null;
	public EditText commentEdit;
	public View commentEditBack = null;
	public ImageView commentBar = null;
	public Button commentSend = null;
	public Button commentCancel = null;
	
	private Paint paint = new Paint();
	
	/**
	 * First width and height seen in onMeasure or onLayout, with -1 meaning not yet captured; once
	 * set they never change, so proportions keep their first scale after a resize.
	 */
	private int orgWidth = -1;
	private int orgHeight = -1;

	public FCSocialToolboxCommentView(Context context) {
		super(context);

	}
	
	public FCSocialToolboxCommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FCSocialToolboxCommentView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The null check on commentTable makes repeat calls from onMeasure and onLayout no-ops; it
	 * must run after the children are attached or the layout code works on nulls.
	 */
	public void init()
	{
		if (commentTable == null)
		{
			commentTable = (ListView)findViewById(R.id.socialcommenttable);
			commentHeaderBack = findViewById(R.id.socialcommentheaderback);
			commentRightBack = findViewById(R.id.socialcommentrightback);
			commentHeaderPic = (ImageView)findViewById(R.id.socialcommentheaderpic);
			commentRightClose = (ImageView)findViewById(R.id.socialcommentrightclose);
			commentTitle = (FCAutoScaleTextView) findViewById(R.id.socialcommenttitle);
			commentFacebook = (ImageView)findViewById(R.id.socialcommentfacebook);
			commentFacebookBack = findViewById(R.id.socialcommentfacebookback);
			commentComment = (ImageView)findViewById(R.id.socialcommentcomment);
			commentCommentBack = findViewById(R.id.socialcommentcommentback);
			commentTwitter = (ImageView)findViewById(R.id.socialcommenttwitter);
			commentTwitterBack = findViewById(R.id.socialcommenttwitterback);
			commentOther = (ImageView)findViewById(R.id.socialcommentother);
			commentOtherBack = findViewById(R.id.socialcommentotherback);
			commentShadow = (ImageView)findViewById(R.id.socialcommentshadow);
			commentSep = (ImageView)findViewById(R.id.socialcommentseparator);
			commentRecent = (FCAutoScaleTextView) findViewById(R.id.socialcommentrecent);
			commentUser = (ImageView)findViewById(R.id.socialcommententrypic);
			commentEdit = (EditText)findViewById(R.id.socialcommentedittext);
			commentBulle = (ImageView)findViewById(R.id.socialcommentbulle);
			commentEditBack = findViewById(R.id.socialcommenteditback);
			commentBar = (ImageView)findViewById(R.id.social_addcommententry_bar);
			commentSend = (Button)findViewById(R.id.social_addcommententry_send);
			commentCancel = (Button)findViewById(R.id.social_addcommententry_cancel);
		}	
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent call sets this view's own size from the specs; only the list is measured
		// here, and the other children are measured inside onLayout.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		init();
		
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        if (orgWidth == -1)
        	orgWidth = widthSize;
    	if (orgHeight == -1)
    		orgHeight = heightSize;
        
    	// The list gets the width less the 18% right column and the height less 30%; e.g. a
    	// 1000x800 first spec gives 820x560. Integer division truncates, so 18 * 1001 / 100 is
    	// 180.
    	commentTable.measure(MeasureSpec.makeMeasureSpec(widthSize - 18 * orgWidth / 100, MeasureSpec.EXACTLY), 
    			MeasureSpec.makeMeasureSpec(heightSize - 30 * orgHeight / 100, MeasureSpec.EXACTLY));
	
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t,
            int r, int b) {
		
		init();
		
		int vWidth = r - l;
        int vHeight = b - t;
        
        if (orgWidth == -1)
        	orgWidth = vWidth;
    	if (orgHeight == -1)
    		orgHeight = vHeight;
    	
    	// Height of the bottom bar, from the helper given 0.3 inch, 1 inch and 4% of the screen
    	// height; the bar, entry area and list bottom are stacked upward from vHeight by this
    	// amount.
    	int commentLabelHeight = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.3f, 1f, 4 * FCMainActivity.dm.heightPixels / 100);
    	
    	// Header takes the top 20% of the original height (0 to 160 when orgHeight is 800); the
    	// right column starts below it, 18% of the original width wide, flush with the current
    	// right edge.
    	commentHeaderBack.layout(0, 0, vWidth, orgHeight * 20 / 100);
    	commentRightBack.layout(vWidth - 18 * orgWidth / 100, orgHeight * 20 / 100, vWidth, vHeight);
    	
    	commentHeaderPic.layout(2 * orgWidth / 100, (int)(2.5 * orgHeight / 100.0), 19 * orgWidth / 100, 18 * orgHeight / 100);
    	
    	// The title is measured to exactly its 58.5% by 16% frame, and its text is 8% of the
    	// original height, i.e. 64 px for 800.
    	commentTitle.layout((int)(22.5 * orgWidth / 100.0f), 2 * orgHeight / 100, 81 * orgWidth / 100, 18 * orgHeight /100);
    	commentTitle.measure(MeasureSpec.makeMeasureSpec((int)(58.5 * orgWidth / 100.0f), MeasureSpec.EXACTLY), 
    			MeasureSpec.makeMeasureSpec(16 * orgHeight / 100, MeasureSpec.EXACTLY));
    	commentTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 8 * orgHeight / 100);
    	
    	commentRightClose.layout(vWidth - 16 * orgWidth / 100, 2 * orgHeight / 100, vWidth - 2 * orgWidth / 100, 18 * orgHeight / 100);
    	
    	// Each right-column icon sits in a 20% height band inset by 2% on every side, and each
    	// band has a background view of the same rows: 20-40%, 40-60%, 60-80%, then 80% to the
    	// bottom.
    	commentFacebook.layout(vWidth - 16 * orgWidth / 100, 22 * orgHeight / 100, vWidth - 2 * orgWidth / 100, 38 * orgHeight / 100);
    	commentCommentBack.layout(vWidth - 18 * orgWidth / 100, 40 * orgHeight / 100, vWidth, 60 * orgHeight / 100);
    	commentComment.layout(vWidth - 16 * orgWidth / 100, 42 * orgHeight / 100, vWidth - 2 * orgWidth / 100, 58 * orgHeight / 100);
    	commentFacebookBack.layout(vWidth - 18 * orgWidth / 100, 20 * orgHeight / 100, vWidth, 40 * orgHeight / 100);
    	commentTwitter.layout(vWidth - 16 * orgWidth / 100, 62 * orgHeight / 100, vWidth - 2 * orgWidth / 100, 78 * orgHeight / 100);
    	commentOther.layout(vWidth - 16 * orgWidth / 100, 82 * orgHeight / 100, vWidth - 2 * orgWidth / 100, 98 * orgHeight / 100);
    	commentTwitterBack.layout(vWidth - 18 * orgWidth / 100, 60 * orgHeight / 100, vWidth, 80 * orgHeight / 100);
    	commentOtherBack.layout(vWidth - 18 * orgWidth / 100, 80 * orgHeight / 100, vWidth, vHeight);

    	commentShadow.layout(vWidth - 18 * orgWidth / 100, 0, vWidth, vHeight);
    	
    	// The list ends at the top of the entry area; with vHeight and orgHeight 800 and a 40 px
    	// bar it ends at 800 - 184 - 40 = 576.
    	commentTable.layout(0, 30 * orgHeight / 100, vWidth - 18 * orgWidth / 100, vHeight - 23 * orgHeight / 100 - commentLabelHeight);
    	
    	commentSep.layout(0, commentHeaderBack.getBottom() - 1, vWidth, commentHeaderBack.getBottom());
    	
    	// The avatar is square, both sides 18% of the original height (144 px for 800). The bubble
    	// and text field start at 23% and 25% of the height, so their left edges scale with the
    	// avatar rather than the width.
    	commentUser.layout(3 * orgWidth / 100, vHeight - commentLabelHeight - 21 * orgHeight / 100, 3 * orgWidth / 100 + 18 * orgHeight / 100, vHeight - commentLabelHeight - 3 * orgHeight / 100);
    	commentBulle.layout(23 * orgHeight / 100, vHeight - commentLabelHeight - 22 * orgHeight / 100, vWidth - 20 * orgWidth / 100, vHeight - commentLabelHeight - 2 * orgHeight / 100);
    	commentEditBack.layout(0, vHeight - commentLabelHeight - 23 * orgHeight / 100, vWidth - 18 * orgWidth / 100, vHeight - commentLabelHeight);
    	commentEdit.layout(25 * orgHeight / 100, vHeight - commentLabelHeight - 23 * orgHeight / 100, vWidth - 24 * orgWidth / 100, vHeight - commentLabelHeight - 3 * orgHeight / 100);
    	// The field is measured to exactly the frame just given, so its text fits those bounds.
    	commentEdit.measure(MeasureSpec.makeMeasureSpec(commentEdit.getRight() - commentEdit.getLeft(), MeasureSpec.EXACTLY), 
    			MeasureSpec.makeMeasureSpec(commentEdit.getBottom() - commentEdit.getTop(), MeasureSpec.EXACTLY));
    	commentEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, FCPixelSizeUtils.getPixelHeightForInchMinMax(0.05f, 0.2f, 5 * orgHeight / 100));
    	
    	// Caption row fills the gap between the header at 20% and the list top at 30%.
    	commentRecent.layout(2 * orgWidth / 100, 20 * orgHeight / 100, vWidth - 20 * orgWidth / 100, 30 * orgHeight / 100);
    	commentRecent.measure(MeasureSpec.makeMeasureSpec(commentRecent.getRight() - commentRecent.getLeft(), MeasureSpec.EXACTLY), 
    			MeasureSpec.makeMeasureSpec(commentRecent.getBottom() - commentRecent.getTop(), MeasureSpec.EXACTLY));
    	
    	commentBar.layout(0, vHeight - commentLabelHeight, vWidth - 18 * orgWidth / 100, vHeight);
    	
    	// Cancel spans 2% to 32% of the width; Send mirrors it against the right column's left
    	// edge, and both cover 10% to 90% of the bar height. With vWidth and orgWidth 1000, cancel
    	// is 20-320 and send 500-800.
    	commentCancel.layout(vWidth * 2 / 100, vHeight - commentLabelHeight * 90 / 100, vWidth * 32 / 100, vHeight - commentLabelHeight * 10 / 100);
    	commentSend.layout(vWidth - 18 * orgWidth / 100 - vWidth * 32 / 100, vHeight - commentLabelHeight * 90 / 100, vWidth - 18 * orgWidth / 100 - vWidth * 2 / 100, vHeight - commentLabelHeight * 10 / 100);
    	
    	commentCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, commentLabelHeight * 30 / 100);
    	commentSend.setTextSize(TypedValue.COMPLEX_UNIT_PX, commentLabelHeight * 30 / 100);
    	
    	commentCancel.measure(MeasureSpec.makeMeasureSpec(vWidth * 30 / 100, MeasureSpec.EXACTLY), 
    			MeasureSpec.makeMeasureSpec(commentLabelHeight * 80 / 100, MeasureSpec.EXACTLY));
        commentSend.measure(MeasureSpec.makeMeasureSpec(vWidth * 30 / 100, MeasureSpec.EXACTLY), 
    			MeasureSpec.makeMeasureSpec(commentLabelHeight * 80 / 100, MeasureSpec.EXACTLY));
    	
    	// The background colour is reapplied on every layout pass.
    	this.setBackgroundColor(0xff18191a);
    	
	}

	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The border is drawn after the children, so the 2 px stroke, centred on the view edges,
		// lies on top of them.
		super.dispatchDraw(canvas);
		
		paint.setColor(0xff141414);
    	paint.setStyle(Style.STROKE);
    	paint.setStrokeWidth(2.0f);
    	paint.setAntiAlias(true);
    	canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}
	
	
}
