package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PromotionActivity extends Activity implements PhotoLoader.Listener
{
	// Constants
	private static final String TAG = PromotionActivity.class.getSimpleName();
	// Callback to library's caller that the promotion is closed.
	public static PromotionClosedCallback onPromotionClosedCallback = null;
	// Variables
	private String packageName;
	private String imageUrl;
	private String videoUrl;
	private String headerImageUrl;
	private String logoImageUrl;
	private String playImageUrl;
	private String tmpImagePath; // Path of the image to promote.
	private List<String> cachedImages = new ArrayList<>();
	private int widthPixel;
	private int heightPixel;
	private MediaPlayer mediaPlayer;
	private VideoLoader videoLoader; // The loader whose player this activity shows.
	private PhotoLoader photoLoader;

	// ---------------------------------------------------------
	// --- Activity/Fragment Section ---------------------------
	// ---------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promotion);
		// Get info from intent.
		Intent intent = getIntent();
		tmpImagePath = intent.getStringExtra("com.veldanix.EXTRA_TMP_IMAGE_PATH");
		packageName = intent.getStringExtra("com.veldanix.EXTRA_PACKAGE_NAME");
		imageUrl = intent.getStringExtra("com.veldanix.EXTRA_IMAGE_URL");
		videoUrl = intent.getStringExtra("com.veldanix.EXTRA_VIDEO_URL");
		headerImageUrl = intent.getStringExtra("com.veldanix.EXTRA_HEADER_IMAGE_PATH");
		logoImageUrl = intent.getStringExtra("com.veldanix.EXTRA_LOGO_IMAGE_PATH");
		playImageUrl = intent.getStringExtra("com.veldanix.EXTRA_PLAY_IMAGE_PATH");
		// If the extra is missing, 0 is passed to FromInt. Any type that is neither image nor
		// video is only logged, and the activity stays open with no content laid out.
		Promotion.PromotionType promotionType = Promotion.PromotionType.FromInt(intent.getIntExtra("com.veldanix.EXTRA_PROMOTION_TYPE", 0));
		// Get the screen size.
		Display display = getWindowManager().getDefaultDisplay();
		// These are the raw display sizes, used as the base for the 92% content area.
		widthPixel = display.getWidth();
		heightPixel = display.getHeight();
		// Cache the promotion image.
		if(tmpImagePath != null) cachedImages.add(tmpImagePath);
		// The header, logo and play images only exist for video promotions. Each arrives later
		// through onPhotoLoaded, so they appear after the video layout is already in place.
		if(promotionType == Promotion.PromotionType.PROMOTION_TYPE_VIDEO)
		{
			// Load the video promotion's items.
			photoLoader = new PhotoLoader(this, 2, this);
			if(headerImageUrl != null)photoLoader.load(headerImageUrl);
			if(logoImageUrl != null)photoLoader.load(logoImageUrl);
			if(playImageUrl != null)photoLoader.load(playImageUrl);
		}
		// Type of promotion? Image/Video?
		if(promotionType == Promotion.PromotionType.PROMOTION_TYPE_IMAGE)
		{
			showImagePromotion(tmpImagePath);
		}
		else if(promotionType == Promotion.PromotionType.PROMOTION_TYPE_VIDEO)
		{
			showVideoPromotion();
		}
		else
		{
			Log.e(TAG, "Unknown promotion type " + promotionType);
		}
	}

	// ---------------------------------------------------------
	// --- UI Section ------------------------------------------
	// ---------------------------------------------------------

	/** Show the video promotion. */
	private void showVideoPromotion()
	{
		// Video is only shown when VideoLoader already has a prepared player. Without one, the
		// activity closes immediately.
		if(VideoLoader.getCurrentInstance() == null) finish();
		else
		{
			videoLoader = VideoLoader.getCurrentInstance();
			mediaPlayer = videoLoader.getMediaPlayer();
			if(mediaPlayer == null) finish();
			else
			{
				SurfaceView videoView = findViewById(R.id.surfaceView);
				// Open store on click.
				videoView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						openStore();
						// Tapping the video also reports the promotion as closed, since openStore
						// finishes the activity.
						if(onPromotionClosedCallback != null) onPromotionClosedCallback.OnCallback();
					}
				});
				// Attach the player to the surface and play while it exists.
				videoView.getHolder().addCallback(new SurfaceHolder.Callback()
				{
					@Override
					public void surfaceCreated(SurfaceHolder surfaceHolder)
					{
						// The player is bound to the surface only while the surface exists.
						// Playback starts or resumes each time the surface is created again, for
						// example on returning to the activity.
						mediaPlayer.setDisplay(surfaceHolder);
						if(!mediaPlayer.isPlaying()) mediaPlayer.start();
					}

					@Override
					public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) { }

					@Override
					public void surfaceDestroyed(SurfaceHolder surfaceHolder)
					{
						Log.e(TAG, "Surface destroyed");
						// onDestroy releases the player and sets this field to null, so a late
						// surface callback must not touch it.
						if(mediaPlayer == null) return;
						// Detach the surface before it goes away so the player does not render
						// into a destroyed surface.
						mediaPlayer.setDisplay(null);
						if(mediaPlayer.isPlaying()) mediaPlayer.pause();
					}
				});
				findViewById(R.id.banner_image).setVisibility(View.INVISIBLE);
				// Get the width and height of video to calculate the right frame size.
				int width = getIntent().getIntExtra("com.veldanix.EXTRA_VIDEO_WIDTH", 720);
				int height = getIntent().getIntExtra("com.veldanix.EXTRA_VIDEO_HEIGHT", 1080);
				// Leave an 8% margin around the content so the dimmed activity still shows around
				// it.
				int effectiveWidth = (int) (widthPixel * 0.92);
				int effectiveHeight = (int) (heightPixel * 0.92);
				// Fit the video inside 92% of the screen by its aspect ratio. If the video is
				// wider than the area, keep the full width and scale the height; otherwise keep
				// the full height and scale the width. Example: a 720x1080 video on a 1000x2000
				// screen gives a 920x1840 area; 0.667 is above 0.5, so the height becomes
				// 920/720*1080 = 1380.
				if(((float)width)/height > ((float)effectiveWidth)/effectiveHeight)
				{
					effectiveHeight = (int) ((((float)effectiveWidth) / width)*height);
				}
				else
				{
					effectiveWidth = (int) ((((float) effectiveHeight) / height)*width);
				}
				layoutContentView(effectiveWidth, effectiveHeight);
			}
		}
	}

	/** Show the image promotion. */
	private void showImagePromotion(String imagePath)
	{
		// Hide the video part of the promotion
		findViewById(R.id.video_view).setVisibility(View.INVISIBLE);
		// Show the image part.
		ImageView bannerImage = findViewById(R.id.banner_image);
		// Get the available size.
		int effectiveWidth = (int) (widthPixel * 0.92);
		int effectiveHeight = (int) (heightPixel * 0.92);
		// Show the promotion banner.
		Bitmap bitmap = Utils.getBitmap(imagePath);
		if(bitmap != null)
		{
			bannerImage.setImageBitmap(bitmap);
			// Layout view.
			if(((float)effectiveWidth)*bitmap.getHeight()/bitmap.getWidth() < effectiveHeight)
			{
				effectiveHeight = (int) (((float)effectiveWidth)*bitmap.getHeight()/bitmap.getWidth());
			}
			else
			{
				effectiveWidth = (int) (((float)effectiveHeight)*bitmap.getWidth()/bitmap.getHeight());
			}
		}
		bannerImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openStore();
				if(onPromotionClosedCallback != null) onPromotionClosedCallback.OnCallback();
			}
		});
		layoutContentView(effectiveWidth, effectiveHeight);
	}

	/** Layout the content view. */
	private void layoutContentView(int width, int height)
	{
		RelativeLayout contentView = findViewById(R.id.content_view);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentView.getLayoutParams();
		params.width = width;
		params.height = height;
		params.gravity = Gravity.CENTER;
		contentView.setLayoutParams(params);
		// Close the promotion on click.
		ImageView closeButton = findViewById(R.id.closeBtn);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				back();
			}
		});
	}

	private void displayImage(int viewId, String bitmapPath, boolean isBackground)
	{
		Bitmap bitmap = Utils.getBitmap(bitmapPath);
		if(bitmap != null)
		{
			ImageView view = findViewById(viewId);
			view.setVisibility(View.VISIBLE);
			if(isBackground)
			{
				BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
				//noinspection deprecation
				view.setBackgroundDrawable(bitmapDrawable);
			}
			else view.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onPhotoLoaded(String url, String bitmapPath)
	{
		// Every downloaded file is recorded here so that onDestroy can delete it along with the
		// promotion image.
		cachedImages.add(bitmapPath);
		// The URLs are checked one by one rather than with else-if, so if two extras hold the same
		// URL, that one image fills each of the matching views.
		if(url.equals(headerImageUrl)) displayImage(R.id.ivHeader, bitmapPath, false);
		// The logo goes in as a background, not as image content.
		if(url.equals(logoImageUrl)) displayImage(R.id.ivLogo, bitmapPath, true);
		if(url.equals(playImageUrl)) displayImage(R.id.ivPlay, bitmapPath, false);
	}

	@Override
	public void onPhotoFailedToLoad(String url, int code)
	{
	}

	/** Open the play store. */
	private void openStore()
	{
		Utils.openStore(this, packageName);
		finish();
	}

	/** Close the promotion. */
	private void back()
	{
		// The fade-out transition is set after finish so that it applies to this activity's exit.
		finish();
		// A little animation.
		overridePendingTransition(0, R.anim.fade_out);
		if(onPromotionClosedCallback != null)
		{
			onPromotionClosedCallback.OnCallback();
		}
	}

	@Override
	protected void onDestroy()
	{
		// The player is released here, and then the VideoLoader it came from as well; a square's
		// loader, which may be the current one, is left alone.
		super.onDestroy();
		if(mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if(photoLoader != null) photoLoader.shutdown();
		// Release the video loader.
		if(videoLoader != null) videoLoader.release();
		// Delete all cached images.
		for(String imagePath : cachedImages)
		{
			File file = new File(imagePath);
			// The result of delete is ignored. A file that is already missing is skipped without
			// error.
			file.delete();
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// A little animation.
		overridePendingTransition(0, R.anim.fade_out);
		if(onPromotionClosedCallback != null)
		{
			onPromotionClosedCallback.OnCallback();
		}
	}

	@Override
	public void finish()
	{
		super.finish();
	}

	// ---------------------------------------------------------
	// --- Promotion Listener Section --------------------------
	// ---------------------------------------------------------

	public interface PromotionClosedCallback
	{
		/** The function to call by the library caller. */
		void OnCallback();
	}
}
