/*
 * Shows the frames of one category as a grid of icons and, on a tap, fetches the full frame image
 * into a file cache on external storage before returning. Icons come from local resources or from
 * the image server, and frames past the category's free count open a purchase screen instead. The
 * download runs on a worker thread that shares the volatile flags isRunning, isStarting and
 * downloadThread with the progress dialog on the UI thread, so a cancel or a newer tap makes the
 * worker drop its outcome. On success the file path is left in Frame.downloadedFramePath.
 */
package com.taldetor.android.photo.frame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.ads.TaldetorAdManager;
import com.taldetor.android.ads.TaldetorAdView;
import com.taldetor.android.photo.AdUtil;
import com.taldetor.android.photo.TaldetorInstallAlertActivity;
import com.taldetor.android.photo.adapter.Image;
import com.taldetor.android.photo.adapter.ImageAdapter;
import com.taldetor.android.photo.adapter.ImageDisplayer;
import com.taldetor.android.photo.adapter.ImageReceivedCallback;
import com.taldetor.android.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class SelectFrameActivity extends Activity implements ImageReceivedCallback{
	private static final int DIALOG_PROGRESS = 1;
	private static final int DIALOG_NO_CONNECTION = 2;
	private ProgressDialog mProgressDialog;
	private int downloadFrameIndex = 0;
	/**
	 * isRunning turns false when the progress dialog is cancelled before reading starts.
	 * isStarting is true while the response body is read, and while it is set, new taps and
	 * cancels are ignored.
	 */
	private volatile boolean isRunning = false;
	private volatile boolean isStarting = false;
	/**
	 * The thread of the last tap's download. A thread that a later tap replaced drops its result.
	 */
	private volatile Thread downloadThread = null;
	
	/**
	 * Request code whose result forwards the returned "path" extra, or a cancel, straight to this
	 * activity's own caller.
	 */
	public static final int REQUEST_GET_FRAME_IMAGE = 111;
	private RelativeLayout adLayout;
	
	private int selectedCategory = 0;
	private int[] frameFree = null;
	private int[] frameIcons = null;
	/**
	 * Count of free frames at the start of the category; -1 means no free table exists, so every
	 * frame can be downloaded.
	 */
	private int freeFramesCount = -1;
	
	private TaldetorAdView taldetorAdView = null;
	
	public final Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Intent intent = this.getIntent();
		selectedCategory = intent.getExtras().getInt("selectedCategory");
		
		frameFree = FrameRes.frameCategoryItemsFree;
		if(frameFree != null){
			// selectedCategory indexes the per-category tables directly, so it must lie within
			// both frameCategoryItemsFree and frameCategoryItemsIcons.
			freeFramesCount = frameFree[selectedCategory];
		}
		frameIcons = FrameRes.frameCategoryItemsIcons[selectedCategory];
		
		setContentView(R.layout.select_frame);
		
		// The adapter gets this activity as its ImageReceivedCallback, so icons fetched from the
		// server come back through onImageReceived.
		ImageAdapter adapter = new ImageAdapter(this, this, frameIcons.length, R.layout.frame_adapter_item,freeFramesCount, -1);
		
		for (int i = 0; i < frameIcons.length; i++) {
			Image icon = new Image();
			int imageResId = frameIcons[i];
			// -256 marks an icon that has to be loaded from the server
			if(imageResId != FrameRes.NONE){
				icon.setResId(imageResId);
			}else{
				// Folder entry 0 is the root shared by all categories, so category c uses entry
				// c+1. Icon numbers are one-based: category 0, position 2 asks for
				// frame_<folder>_3.jpg under the icons folder of entry 1.
				String url = "http://images.example/android/photo/"+ FrameRes.frameCategoryItemsFolders[0] +"/" + FrameRes.frameCategoryItemsFolders[selectedCategory+1] + "/icons/frame_" +FrameRes.frameCategoryItemsFolders[selectedCategory+1] + "_" + (i + 1) + ".jpg";
				icon.setImageUrl(url);
			}
			adapter.addItem(icon);
		}
		
		GridView grid = (GridView) findViewById(R.id.frameGrid);
		grid.setAdapter(adapter);
		
		grid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// Example: with freeFramesCount 3, positions 0 to 2 download and position 3 or
				// later opens the purchase screen.
				if(freeFramesCount != -1){
					if(position > freeFramesCount-1){
						showBuyDialog();
					}else{
						startDownloadFrame(position);
					}
				}else{
					startDownloadFrame(position);
				}
			}
		});

		Button backButton = (Button) findViewById(R.id.frame_backId);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Back reports RESULT_FIRST_USER while close reports RESULT_CANCELED, so the
				// caller receives a different code for each button.
				setResult(RESULT_FIRST_USER);
				finish();
			}
		});
		
		Button closeButton = (Button) findViewById(R.id.frame_closeId);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		adLayout = (RelativeLayout) findViewById(R.id.ad_panel);
		taldetorAdView =  new TaldetorAdView(this);
		adLayout.addView(taldetorAdView);
		TaldetorAdManager.onCreate(this);
		JSONObject jsonConf = SinContext.getContext().getJsonConfig();
		if(jsonConf != null){
			AdUtil.onSinConfigurationChange(this, jsonConf, taldetorAdView, handler);
		}
	}
	
	private void showBuyDialog(){
		Intent intent = new Intent(SelectFrameActivity.this, TaldetorInstallAlertActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
			case DIALOG_PROGRESS:
				// Built by showDialog and reused until removeDialog drops it; each removal makes
				// the next download build a fresh dialog.
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage(getString(R.string.msg_downloading));
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(true);
				
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Once reading has started, a cancel is ignored and the worker still
						// delivers its result. Before that, clearing isRunning makes the worker
						// drop its outcome.
						if(isStarting){
							return;
						}else{
							isRunning = false;
						}
					}
				});
				dialog = mProgressDialog;
				break;
			case DIALOG_NO_CONNECTION:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.msg_error_downloading))
					.setCancelable(false)
					.setNegativeButton(getResources().getString(R.string.button_close), 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// removeDialog rather than a plain dismiss, so the dialog is built
							// anew if the error happens again.
							if (!isFinishing()) {
								removeDialog(DIALOG_NO_CONNECTION);
							}
						}
					}).create();
				break;
				default:
					dialog = super.onCreateDialog(id);
					break;
		}
		
		return dialog;
	}
	
	private void startDownloadFrame(int index) {
		// A tap while a response is being read is dropped. A tap before that starts a new thread
		// that replaces downloadThread.
		if(isStarting){
			return;
		}
		showDialog(DIALOG_PROGRESS);
		
		downloadFrameIndex = index;
		final String url = "http://images.example/android/photo/"+ FrameRes.frameCategoryItemsFolders[0] +
				"/" + FrameRes.frameCategoryItemsFolders[selectedCategory+1] + "/frame_" + (downloadFrameIndex + 1) + ".png";
		// The cache name joins the category folder and the one-based frame number, so frame index
		// 4 gives "<folder>_frame_5". The same name is used for both the cache lookup and the
		// write.
		final String cacheFileName = FrameRes.frameCategoryItemsFolders[selectedCategory+1] + "_" + "frame_" + (downloadFrameIndex + 1);
		final String cacheFolder = (getString(R.string.image_dir) + "/" + getString(R.string.download_dir));
		// Set before the thread starts, so that a cancel coming first is kept.
		isRunning = true;
		downloadThread = new Thread() {
			@Override
			public void run() {
				boolean success = downloadFrame(url, true, cacheFolder, cacheFileName);
				// The outcome is ignored if the dialog was cancelled before reading began.
				// It is also ignored once a later tap has started another download.
				if (isRunning && downloadThread == this) {
					// isStarting is cleared first so the next tap or cancel is handled again. The
					// UI work is posted because this code runs on the worker thread.
					if (success) {
						isStarting = false;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								finishedDownloading();
							}
						});
					}
					if (!success) {
						isStarting = false;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Skips the dialogs when the activity is already finishing, since
								// it could no longer show them.
								if (!isFinishing()) {
									removeDialog(DIALOG_PROGRESS);
									showDialog(DIALOG_NO_CONNECTION);
								}
							}
						});
					}
				}
			}
		};
		downloadThread.start();
	}
	
	private boolean downloadFrame(String address, boolean useCache, String cacheRootPathRelativeToSdcard, String cacheFileName){
		// Cleared first so a path left by an earlier frame cannot count as this download's
		// success; the final check below relies on this.
		Frame.downloadedFramePath = null;
		long start = System.currentTimeMillis();

		boolean success = true;
		
		Bitmap b = null;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at a quarter of the width and height. The bitmap only proves that the file
		// decodes, since the result hands on the path and not the bitmap.
		options.inSampleSize = 4;
		
		if (useCache) {
			File file = FileUtils.getFileFromSdCard(cacheRootPathRelativeToSdcard, cacheFileName);
			
			// A cached file that is missing or does not decode gives null, and control falls
			// through to the network.
			b = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			
			if (b != null){
				Frame.downloadedFramePath = file.getAbsolutePath();
				
				L.d("Cache Hit - ", file.getAbsolutePath());
			}
		}

		if (b == null) {
			L.d("No Cach - download from - ", address);
			
			URL url;
			
			try {
				url = new URL(address);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.setDefaultUseCaches(false);
				connection.setUseCaches(false);
				connection.connect();
				// A cancel during connect skips reading. success stays true here, but the null
				// path turns it false below. A later tap's download skips it the same way.
				if(isRunning && downloadThread == Thread.currentThread()){
					try {
						// From here on, cancels are ignored and startDownloadFrame refuses new
						// taps until run() clears the flag.
						isStarting = true;
						mProgressDialog.setCancelable(true);

						InputStream is = connection.getInputStream();

						if (useCache) {
							// The stream is written to the cache file first and then decoded from
							// disk. A null file or bitmap leaves the path null, which makes the
							// result false.
							File file = FileUtils.writeSdCard(cacheRootPathRelativeToSdcard, cacheFileName, is);
							if(file != null){
								b = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
							}
							if(b != null){
								Frame.downloadedFramePath = file.getAbsolutePath();
							}
						}

						is.close();
						
						L.d(L.LOGTAG,"~Utils.downloadImage()-"+address+" downloadTime:"+(System.currentTimeMillis()-start));
					} catch (Exception e) {
						e.printStackTrace();
						success = false;
					}
				}
				// Runs whether or not the body was read, including after a cancel during connect.
				connection.disconnect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				success = false;
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			}
		}
		
		// Covers outcomes with no exception but no usable file, such as a cancel during connect or
		// a body that does not decode.
		if(Frame.downloadedFramePath == null){
			success = false;
		}

		return success;
	}
	
	private void finishedDownloading(){
		removeDialog(DIALOG_PROGRESS);
		
		Intent intent = new Intent();
		// Sends -1 as "frameResId"; the chosen frame reaches the caller only through the file path
		// left in Frame.downloadedFramePath.
		intent.putExtra("frameResId", -1);
		setResult(RESULT_OK, intent);
		finish();
		
		// Requests a collection after finishing, as the decoded frame bitmap is no longer
		// referenced.
		System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Sends the same RESULT_FIRST_USER as the back button; the event still goes on to the
			// default key handling.
			setResult(RESULT_FIRST_USER);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
			case REQUEST_GET_FRAME_IMAGE:
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
				break;
			default:
				break;
			}
		}

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_GET_FRAME_IMAGE: {
				// On RESULT_OK for this request, data and its extras must be present, because the
				// path is read without a null check.
				String path = data.getExtras().getString("path");
				Intent intent = new Intent();
				intent.putExtra("path", path);
				setResult(RESULT_OK, intent);
				finish();
				break;
			}
			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onImageReceived(ImageDisplayer displayer) {
    	// Image loads can complete off the UI thread, so the displayer is run on the UI thread,
    	// where it can touch views.
    	runOnUiThread(displayer);
    }
}
