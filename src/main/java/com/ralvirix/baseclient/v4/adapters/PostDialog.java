/*
 * Shows a dialog with a title, a left icon, an edit field prefilled with text2post and an optional
 * image. The data string is parsed as JSON; when it holds "img_id", that id is loaded into the
 * image view asynchronously and is also handed back when Send is pressed. Send passes the current
 * text and that media id to the PostDialogCallBack and then dismisses. Cancel only dismisses,
 * without calling back.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Class which shows a dialog when an user wants to comment
 */

public class PostDialog extends Dialog {
	
	// Presentation attributes
	private EditText mEditText;
	private String mTitle;
	private String mText2Post;

	private int mIcon;
	private ImageView mImage;

	private Context mContext;
	private String mData;

	// ---------------------------------------------------------Constructor

	public PostDialog(Context context, String title, String text2post,
			String data, int icon, PostDialogCallBack pdc) {
		super(context);
		mText2Post = text2post;
		mTitle = title;
		mPostDialogCallback = pdc;
		mData = data;
		mIcon = icon;
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// requestWindowFeature must run before setContentView, otherwise Android throws once
		// content has been added.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.post_dialog);
		// Width matches the parent so the dialog spans the window width, while height wraps its
		// content.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);

		// Set the title
		setTitle(mTitle);
		// This only takes effect because FEATURE_LEFT_ICON was requested above; mIcon must be a
		// drawable resource id.
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, mIcon);

		mEditText = (EditText) findViewById(R.id.post_edit_text);
		Button mSend = (Button) findViewById(R.id.send_post);
		Button mCancel = (Button) findViewById(R.id.cancel_post);
		mImage = (ImageView) findViewById(R.id.post_image);
		String mediaID = null;
		// The image stays hidden on every path except a successful "img_id" lookup, and mediaID
		// stays null unless "img_id" was read.
		if (mData != null) {
			Log.d("PostDialog", "Data " + mData);
			try {
				JSONObject dataj = new JSONObject(mData);
				if (dataj.has("img_id")) {
					mediaID = dataj.getString("img_id");
					ImageHelper.getBitmapFromID(mContext, mediaID, 
							new AtcodeManager.BitmapCallback() {
								@Override
								public void onFinishRequest(Bitmap bitmap) {
									// The view is shown first and hidden again if the loader hands
									// back a null bitmap.
									mImage.setVisibility(View.VISIBLE);
									if (bitmap != null) {
										mImage.setImageBitmap(bitmap);
									} else{
										mImage.setVisibility(View.GONE);
									}
								}
							});
				} else {
					mImage.setVisibility(View.GONE);
				}
			} catch (JSONException e) {

				// Malformed data JSON hides the image and leaves mediaID null, so Send reports no
				// media.
				mImage.setVisibility(View.GONE);

				e.printStackTrace();
			}

		} else {
			mImage.setVisibility(View.GONE);
		}
		// Copied into a final local so the Send listener can capture it.
		final String mediaId = mediaID;

		mEditText.setText(mText2Post);
		mSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is read at click time, so it reflects any edits; mediaId may be null.
				mPostDialogCallback.onFinishEditDialog(mEditText.getText()
						.toString(), mediaId);
				dismiss();
			}

		});

		mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}

		});

		super.onCreate(savedInstanceState);
	}

	// -----------------------------------------/// CallBack ///
	// A callback to send the data back
	private PostDialogCallBack mPostDialogCallback;

	public interface PostDialogCallBack {
		/**
		 * inputText is the edited text when Send is pressed; mediaId is the "img_id" value from
		 * data or null.
		 */
		void onFinishEditDialog(String inputText, String mediaId);
	}
}
