/*
 * Full-screen Android screen that hosts a GooView drawn by a GooRenderer and saves its rendered
 * image. The view calls back through RequestBitmapCallback to load the recent image at
 * requestedResX by requestedResY. It calls back through GooBitmapImportListner to hand over the
 * rendered bitmap once startScreenshot has been called. The isBusy flag links these callbacks to
 * the buttons: it is set when a load or screenshot starts, it is cleared when one of them reports
 * back, and button clicks are refused while it is set. A failed load is retried at a smaller size
 * until the floor size is reached.
 */
package com.torvifen.goo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galvonor.rat.R;
import com.taldetor.android.L;
import com.taldetor.android.PhotoContext;
import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.PhotoUtils;
import com.taldetor.android.util.Utils;

import java.io.File;

public class GooActivity extends Activity implements
		View.OnClickListener, GooBitmapImportListner, RequestBitmapCallback {
	public static final String TAG = "GooActivity - ";
	/**
	 * Starting load size. Each failed load lowers it by 200 per axis, down to a floor of 240. A
	 * failed load at the floor closes the screen.
	 */
	private static final int MAX_SIZE_X = 1024;
	private static final int MAX_SIZE_Y = 1024;
	private GooView gooView;
	/**
	 * Refers to this activity, so that anonymous inner classes can pass it as the Context for
	 * toasts.
	 */
	private Activity self = this;
	
	/**
	 * Size used for both loading and screenshots. Only onBitmapLoadFailed changes it, and only
	 * downward, so after one failure every later load and save in this screen uses the smaller
	 * size.
	 */
	private int requestedResX = MAX_SIZE_X;
	private int requestedResY = MAX_SIZE_Y;

	private int curAngle = 0;
	private boolean isBusy;
	private ProgressDialog progressDialog = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		L.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		// The window feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.goo_layout);

		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.gooCont);

		Button doneButton = (Button) findViewById(R.id.dashboardDoneId);
		Button cancelButton = (Button) findViewById(R.id.dashboardCancelId);
		Button undoButton = (Button) findViewById(R.id.dashboardUndolId);

		doneButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		undoButton.setOnClickListener(this);

		// gooView stays null until createGooView runs, so this call has to come before addView and
		// the setters below.
		createGooView();
		mainLayout.addView(gooView);
		gooView.setMultitouch(true);
		gooView.requestFocus();
		gooView.setFocusableInTouchMode(true);
		// Clicks are refused from here until the first load reports back through onBitmapLoaded or
		// onBitmapLoadFailed.
		isBusy = true;
	}

	private void createGooView() {
		gooView = new GooView(this);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The renderer is sized to the whole display in pixels, which matches the full-screen
		// window set up in onCreate.
		GooRenderer r = new GooRenderer(
				getApplicationContext(),
				metrics.widthPixels,
				metrics.heightPixels);
		
		gooView.setRenderer(r);
		gooView.setRequestBitmapCallback(this);
		gooView.setGooBitmapImportListner(this);
	}

	protected void onStart() {
		super.onStart();
		gooView.requestRedraw();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onResume() {
		super.onResume();
		gooView.renderer.postNeedRedraw();
		// Preferences are read again on every resume, so values changed in PreferencesActivity
		// take effect when the user comes back to this screen.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		gooView.setPreferences(pref);
		gooView.onResume();
		AccelerometerManager.startListening(this, gooView);
	}
	
	protected void onPause() {
		// Teardown runs in the reverse order of onResume: accelerometer listening stops first,
		// then the view is paused.
		AccelerometerManager.stopListening();
		gooView.onPause();
		super.onPause();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// This is the only menu item, and selecting it starts PreferencesActivity through the
		// attached intent.
		menu.add("Settings").setIntent(new Intent(this, PreferencesActivity.class));
		return true;
	}

	@Override
	public void onClick(final View v) {
		// One guard covers all three buttons, Cancel included, so the screen can't be closed with
		// Cancel while a load or a save is running.
		if (this.isBusy) {
			Utils.showToastLong(self, "Still Working. Please wait...");
			return;
		}

		switch (v.getId()) {
		case R.id.dashboardCancelId:
			finish();
			break;

		case R.id.dashboardUndolId:
			if (!this.isBusy) {
				// isBusy is set only when dropBitmap returns true. On false no load is awaited,
				// and the buttons stay usable.
				if (this.gooView.dropBitmap()) {
					this.isBusy = true;
				}
			}
			
			
			break;

		case R.id.dashboardDoneId:
			saveHd();
			break;

		default:
			break;
		}
	}

	private void saveHd() {
		// Without an SD card nothing is started, and isBusy stays false. If startScreenshot
		// returns false, isBusy also stays false and no bitmap is awaited.
		if (!FileUtils.isSdcardAvailable()) {
			Utils.showToastLong(this, R.string.msg_text_no_sdcard);
		} else {
			Utils.dumpMemory();
			Runtime.getRuntime().gc();

			// The rendered result comes back through onBitmapGenerated. Busy until then.
			this.isBusy = this.gooView.startScreenshot(requestedResX, requestedResY);
		}
		return;
	}

	public void onBitmapGenerated(final Bitmap bmp) {
		// The new thread only posts a Runnable to the UI thread, so the PNG save itself runs on
		// the UI thread. bmp is recycled in finally whatever the outcome, so no caller may use it
		// after this call. Only a successful save records the file path as the original image
		// path.
		Thread handlerThread = new Thread() {
			@Override
			public void run() {
				GooActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						try {
							// The file name carries the current time in milliseconds, so
							// successive saves get different names in the recent directory.
							File workingFile = PhotoUtils.saveBitmapToSdCard(
									getResources()
											.getString(R.string.resent_dir),
									"recent_" + System.currentTimeMillis(),
									bmp, getContext(),
									Bitmap.CompressFormat.PNG, false);
							String path = workingFile.getAbsolutePath();
							PhotoContext.getContext().setOriginalImagePath(
									path);
							setResult(Activity.RESULT_OK);

							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} catch (Throwable th) {
							// A failed save is told, and the activity finishes without RESULT_OK.
							th.printStackTrace();
							Utils.showToastLong(self, R.string.msg_error_cannot_save_file);
						} finally {
							bmp.recycle();
							Utils.dumpMemory();
							Runtime.getRuntime().gc();
							Log.i("goo",
									"mem before screenshot = "
											+ Runtime.getRuntime()
													.freeMemory());
						}

						isBusy = false;
						finish();
					}
				});
			}
		};
		handlerThread.start();
	}

	/**
	 * Lets the Runnable in onBitmapGenerated pass the activity as a Context, because inside that
	 * Runnable this refers to the Runnable.
	 */
	public Context getContext() {
		return this;
	}

	@Override
	public Bitmap requestBitmap() {
		L.d(TAG,
				"requestBitmap() - callback for loading bitmap after "
						+ "dropBitmap() was called - loading with " + requestedResX + "x" + requestedResY + " resolution");

		Bitmap bitmap = null;
		try {
			bitmap = rotate(this.curAngle);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} finally {
			Utils.dumpMemory();
			Runtime.getRuntime().gc();
			Utils.dumpMemory();
		}
		return bitmap;
	}

	/**
	 * Any Throwable, OutOfMemoryError included, is printed and turned into a null return. The
	 * image is scaled to requestedResX by requestedResY, so a lower size set in onBitmapLoadFailed
	 * changes what the next call loads.
	 */
	private Bitmap rotate(int angle) {
		Bitmap origBitmap = null;
		
		Utils.dumpMemory();
		Runtime.getRuntime().gc();
		
		try {
			L.d(TAG, "rotate() loading bitmap from path:", PhotoContext.getContext().getRecentImagePath());
			origBitmap = PhotoUtils.getScaledBitmapFromRealPath(PhotoContext.getContext().getRecentImagePath(),
					requestedResX, requestedResY, 0);
		} catch (Throwable th) {
			th.printStackTrace();
		}

		return origBitmap;
	}

	@Override
	public void onBitmapLoaded() {
		this.isBusy = false;
	}

	@Override
	public void onBitmapLoadFailed() {
		this.isBusy = false;
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (requestedResX <= 240 && requestedResY <= 240) {
					// Nothing smaller is tried: the screen closes instead of loading again.
					Utils.showToastShort(GooActivity.this.self, "Failed loading image");
					finish();
					return;
				}
				Utils.showToastShort(GooActivity.this.self, "Failed loading image with resolution " + requestedResX + "x" + requestedResY + "\nWill try loading with less resolution..");
				
				requestedResX -= 200;
				requestedResY -= 200;
				
				// Clamping keeps the size at no less than 240 by 240, which is exactly what makes
				// the floor check above match on the next failure.
				if (requestedResX < 240) {
					requestedResX = 240;
				}

				if (requestedResY < 240) {
					requestedResY = 240;
				}
				
				L.d(TAG, "onBitmapLoadFailed() - force loading bitmap after fail with " + requestedResX + "x" + requestedResY + " resolution");
				GooActivity.this.gooView.dropBitmap();
				isBusy = true;
			}
		});
	}
}
