/*
 * Shows a grid of sticker images, and on a tap loads the matching sticker in a background thread,
 * first from an SD-card cache and otherwise over HTTP. The loaded bitmap is stored in
 * StickerRes.downloadedBitmap. A progress dialog covers the load, and cancelling it clears
 * isRunning unless reading has begun (isStarting). The worker checks isRunning and downloadThread
 * before reading and again before posting to the UI thread. Success returns RESULT_OK with the
 * size chosen in the radio group, and failure shows an error dialog.
 */
package com.taldetor.android.photo.sticker;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.ads.TaldetorAdManager;
import com.taldetor.android.ads.TaldetorAdView;
import com.taldetor.android.photo.AdUtil;
import com.taldetor.android.photo.PhotoidContext;
import com.taldetor.android.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class SelectStickerActivity extends Activity {

	/**
	 * Size codes returned to the caller as the "symbolType" extra.
	 */
	public static final int STICKER_SMALL = 0;
	public static final int STICKER_BIG = 1;
	
	private RelativeLayout adLayout;
	
	private ProgressDialog mProgressDialog;
	private static final int DIALOG_PROGRESS = 1;
	private static final int DIALOG_NO_CONNECTION = 2;
	
	/**
	 * Kept when neither radio option is checked, so a tap with no choice reuses the last size,
	 * initially big.
	 */
	private int selectedStickerType = STICKER_BIG;
	/**
	 * Zero-based grid position; URLs and cache names use position+1.
	 */
	private int downloadStickerIndex = 0;
	private volatile boolean isRunning = false;
	/**
	 * True from when the worker starts reading the response until it posts its result; while true,
	 * taps are ignored and cancels have no effect.
	 */
	private volatile boolean isStarting = false;
	/**
	 * The thread of the last tap's download. A thread that a later tap replaced drops its result.
	 */
	private volatile Thread downloadThread = null;
	
	private TaldetorAdView taldetorAdView = null;
	public final Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.select_symbol);
		
		GridView grid = (GridView) findViewById(R.id.symbolGrid);
		grid.setAdapter(new SymbolAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				// Read at tap time, so the size in effect when the download starts is the one
				// returned.
				RadioGroup group = (RadioGroup)findViewById(R.id.symbolSizeGroup);
				int optionId = group.getCheckedRadioButtonId();
				if (optionId == R.id.option1) {
					selectedStickerType = STICKER_SMALL;
				}
				if (optionId == R.id.option2) {
					selectedStickerType = STICKER_BIG;
				}
				startDownloadSticker(position);
			}
		});
		
		
		Button backButton = (Button) findViewById(R.id.symbolBackId);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	
		
		//Ads
		adLayout = (RelativeLayout)findViewById(R.id.ad_panel);

		taldetorAdView = new TaldetorAdView(this);
		adLayout.addView(taldetorAdView);
		TaldetorAdManager.onCreate(this);
		// Ad configuration is applied only when a JSON config has been loaded; otherwise the ad
		// view is added without it.
		JSONObject jsonConf = SinContext.getContext().getJsonConfig(); 
		if(jsonConf!=null){
			AdUtil.onSinConfigurationChange(this, jsonConf, taldetorAdView, handler );	
		} 
	}
	
	/**
	 * A tap during the connect phase is not blocked and replaces downloadThread, so the earlier
	 * thread skips its read and its result.
	 */
	private void startDownloadSticker(int index) {
		if(!isStarting) {
		showDialog(DIALOG_PROGRESS);
		downloadStickerIndex = index;
		// For example, grid position 4 gives sticker_5.png and cache file sticker_5.
		final String url = 
			"http://stickers.example/android/photo/" +
			"/photoid_stickers_2/sticker_"+ (downloadStickerIndex+1) + ".png";
		final String cacheFileName = "sticker_" + (downloadStickerIndex+1);
		final String cacheFolder = getString(R.string.image_dir)+"/"+
			getString(R.string.download_dir)+"/stickers_2";
		// Set before the thread starts, so that a cancel coming first is kept.
		isRunning = true;
		downloadThread = new Thread() {
			public void run() { 
				boolean ok = downloadSticker(url, true,cacheFolder,cacheFileName);
				// After a cancel nothing is shown and no result is set, so the activity stays
				// open. A download that a later tap replaced ends the same way.
				if(isRunning && downloadThread == this) {	
					if(ok) {
						// Cleared before posting so that later taps are accepted again.
						isStarting = false;
						runOnUiThread(new Runnable() {
							
						public void run() {
							finishedDownloading();
						}
					});
					}
					if(!ok){
						isStarting = false;
						runOnUiThread(new Runnable() {
							
						public void run() {
							removeDialog(DIALOG_PROGRESS);
							// Skips showing the error when the activity is already closing.
							if (!isFinishing()) {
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
	}
	
	
	/**
	 * Returns true only when a bitmap was obtained from the cache or the download; a download
	 * failure or an undecodable file gives false.
	 */
	private boolean downloadSticker(String address, boolean cacheit,
			String cachePathRel,String cacheFilename) {
		long time0 = System.currentTimeMillis();
		boolean ok = true; 
		Bitmap b = null;		
		if (cacheit) {
			//check in cache
			File cacheFile = FileUtils.getFileFromSdCard(cachePathRel,cacheFilename);
			// decodeFile yields null for a missing or unreadable file, which falls through to the
			// download.
			b = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
			if (b != null){
				L.d("Cache Hit - ",cacheFile.getAbsolutePath());				
			}
		}
		if (b == null) { 		 

		    	L.d("No Cach -" + " download from - ", address);
				try {
					HttpURLConnection con = (HttpURLConnection) 
							new URL(address).openConnection();
					con.setDoInput(true);
					// Caching is turned off so each download goes to the server rather than the
					// HTTP cache.
					con.setDefaultUseCaches(false);
				 	con.setUseCaches(false);
				 	con.connect();
				 	// Cancelled while connecting: nothing is read, b stays null and false is
				 	// returned. The same holds once a later tap has started another download.
				 	if(isRunning && downloadThread == Thread.currentThread()) {
				 		try { 
							
							// Set before reading so that, from here on, a cancel on the progress
							// dialog no longer aborts this load.
							isStarting = true;
							mProgressDialog.setCancelable(true);
				 			InputStream is = con.getInputStream();
				 			if (cacheit) {	
				 				File cacheFile = FileUtils.writeSdCard(
				 						cachePathRel, cacheFilename, is);
				 				// When the cache file can't be written, the bitmap is decoded
				 				// straight from the stream instead.
				 				if (cacheFile != null) {
									b = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
								}else {					
									b = BitmapFactory.decodeStream(is);
								}
				 				L.d("Sticker - put in cache ");	
				 			}
				 			else {
				 				b = BitmapFactory.decodeStream(is);
				 			}
				 			is.close();
				 		 	L.d(L.LOGTAG,"~Utils.downloadImage()-"+address+" downloadTime:" + (System.currentTimeMillis() - time0));
				 		}
				 		catch (Exception e) {
				 			e.printStackTrace();
				 			// Any error while reading or decoding marks the load failed; the
				 			// connection is still disconnected below.
				 			ok = false;
				 		}
				 	}
				 	con.disconnect();
				}
				catch (MalformedURLException e) {
					e.printStackTrace();
					ok = false;
				}
				catch (IOException e) {
					e.printStackTrace();
					ok = false;
				}
		     
		 } 
		 if (b != null) {
			 Bitmap.Config config =  Bitmap.Config.ARGB_8888;
			 if (null!=b.getConfig()) {
				 config = b.getConfig();
			 }		
			
			 // Only one downloaded bitmap is held: the previous one is recycled before the new one
			 // replaces it.
			 if (null != StickerRes.downloadedBitmap) {
				 StickerRes.downloadedBitmap.recycle();
				 StickerRes.downloadedBitmap = null;
			 }
			 
			 StickerRes.downloadedBitmap = b;
			
		 }else{ ok = false; }
		 
		 return ok;
	}
	
	
	
	 /**
	  * Runs on the UI thread after a successful load; the result carries symbolId -1 and the
	  * chosen size.
	  */
	 private void finishedDownloading() {
		 	removeDialog(DIALOG_PROGRESS);
			Intent intent = new Intent();
			intent.putExtra("symbolId", -1);
			intent.putExtra("symbolType", selectedStickerType);		
			setResult(RESULT_OK, intent);
			finish();
     }
	 
	
	 /**
	  * Each dialog is built on its first showDialog; removeDialog discards it, so the next
	  * showDialog rebuilds it and reassigns mProgressDialog.
	  */
	 @Override
		protected Dialog onCreateDialog(int id) {
			Dialog result;			
			switch (id) {
				case DIALOG_PROGRESS: {
					mProgressDialog = new ProgressDialog(this);
					mProgressDialog.setMessage(getString(R.string.msg_downloading));
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCancelable(true);	
					
					mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Once reading has started the cancel is ignored, and the worker still
							// delivers its result.
							if(!isStarting) {
								isRunning = false;
							}
						}
					});
					
					result = mProgressDialog;
				}
				break;
				case DIALOG_NO_CONNECTION: {
					// Not cancelable, so only the Close button dismisses it, and the user stays on
					// the grid to try again.
					result = new AlertDialog.Builder(this)
					.setTitle(
							getResources().getString(
									R.string.msg_error_downloading)).setCancelable(false)
							.setNegativeButton(getResources().getString(R.string.button_close),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											if (!isFinishing())
												removeDialog(DIALOG_NO_CONNECTION);
										}
									}).create();
				}	
				break;
				default:
					result = super.onCreateDialog(id);
			}

			return result;
		}

	/**
	 * Supplies the grid from StickerRes.symbol_big; the grid position is the index used to build
	 * the download URL.
	 */
	public class SymbolAdapter extends BaseAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			
			// Reuses a recycled row view when the grid offers one and inflates a new item
			// otherwise.
			if (convertView != null) {
				v = convertView;
			}
			else {
				v = LayoutInflater.from(SelectStickerActivity.this).inflate(R.layout.select_sticker_item, null);
			}
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			if (PhotoidContext.memoryType == 2) {
				opts.inSampleSize = 2;
			}
			
			ImageView image = (ImageView)v.findViewById(R.id.sticker_image_id);
			image.setImageResource(StickerRes.symbol_big[position]);
			
			return v;
		}

		@Override
		public final int getCount() {
			return StickerRes.symbol_big.length;
		}

		@Override
		public final Object getItem(int i) {
			return StickerRes.symbol_big[i];
		}

		@Override
		public final long getItemId(int i) {
			// The id is the position itself, matching the index passed to startDownloadSticker.
			return i;
		}
	}

}
