/*
 * Shows a grid of clip art for one category, fetches the tapped item from cache or the network,
 * and returns it to the caller. onCreate builds the grid from ClipartRes tables, giving bundled
 * icons by resource id and the rest by URL; a tap beyond the free count opens the buy screen
 * instead. startDownloadClipart runs downloadClipart or downloadSvgClipart on a worker thread,
 * which leaves the result in ClipArt's static fields, and the UI thread then finishes with
 * clipartResId -1 and the type. isRunning, isStarting and downloadThread are shared between the UI
 * and worker threads so that cancelled or replaced downloads report nothing.
 */
package com.taldetor.android.photo.clipart;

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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.ads.TaldetorAdManager;
import com.taldetor.android.ads.TaldetorAdView;
import com.taldetor.android.photo.AdUtil;
import com.taldetor.android.photo.PhotoidContext;
import com.taldetor.android.photo.TaldetorInstallAlertActivity;
import com.taldetor.android.photo.adapter.Image;
import com.taldetor.android.photo.adapter.ImageAdapter;
import com.taldetor.android.photo.adapter.ImageDisplayer;
import com.taldetor.android.photo.adapter.ImageReceivedCallback;
import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.PhotoUtils;
import com.taldetor.android.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class SelectClipartActivity extends Activity implements ImageReceivedCallback {

	/**
	 * Ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int DIALOG_PROGRESS    = 1;
	private static final int DIALOG_NO_CONNECTION = 2;
	
	/**
	 * isRunning is set per tap and cleared by cancelling the progress dialog; the worker checks it
	 * before reading the stream and again before reporting.
	 */
	private volatile boolean isRunning = false;
	/**
	 * isStarting becomes true once a worker starts reading the stream; while it is set, a cancel
	 * no longer clears isRunning and further taps are ignored.
	 */
	private volatile boolean isStarting = false;
	/** the thread of the last tap's download; a thread that a later tap replaced drops its result */
	private volatile Thread downloadThread = null;
	private ProgressDialog mProgressDialog;
	
	private RelativeLayout adLayout;
	
	private int selectedCategory = 0;
	/**
	 * Each row holds a resource id or ClipartRes.NONE at [0] and the clip art type at [1].
	 */
	private int[][] clipartIcons = null;
	private int[] clipartFree = null;
	/**
	 * -1 means every item is free; otherwise positions 0 to count-1 are free.
	 */
	private int freeClipartsCount = -1;
	
	private TaldetorAdView taldetorAdView = null;
	public final Handler handler = new Handler();
	
	/**
	 * Holds either an empty string or "_" plus the category's download version, for example "_2".
	 * It is appended to the category folder in URLs and to cache file names, so a new version does
	 * not reuse older cache entries.
	 */
	private String version = "";
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Intent intent = getIntent();
		// The "selectedCategory" extra is required, because it indexes every per-category table
		// here. The folder table is read at selectedCategory+1 because entry 0 is used as the
		// leading path segment.
		selectedCategory = intent.getExtras().getInt("selectedCategory");
		
		//free clipart counts per category
		clipartFree = ClipartRes.clipartCategoryItemsFree;
		clipartFree = ClipartRes.clipartCategoryItemsFree;
		
		if (clipartFree != null)
		freeClipartsCount = clipartFree[selectedCategory];
		clipartIcons = ClipartRes.clipartCategoryItemsIcons[selectedCategory];
		//the current version of clipart
		if (ClipartRes.clipartCategoryDownloadVersions[selectedCategory] != -1)
		version = "_" + ClipartRes.clipartCategoryDownloadVersions[selectedCategory];
		
		setContentView(R.layout.select_clipart);
				
		
		GridView grid = (GridView)findViewById(R.id.clipartGrid);
		
		ImageAdapter adapter = new ImageAdapter(this, this, clipartIcons.length, R.layout.clipart_adapter_item, freeClipartsCount, ClipartRes.clipartCategoryDownloadVersions[selectedCategory]);
		
		for (int i = 0; i < clipartIcons.length;i++) {
			Image icon = new Image();
			int imageResId = clipartIcons[i][0];
			int iconType = clipartIcons[i][1];
			//if the resource Id is -256 it is a downloaded icon; its url is given to the adapter instead of a resource Id
			if (imageResId != ClipartRes.NONE) {
				icon.setResId(imageResId);
			} else {
				// Icon URLs use a 1-based item number, so position 0 loads
				// i_clipart_<folder>_1.png.
				String url = "http://files.example/android/photo/" + ClipartRes.clipartCategoryItemsFolders[0] + "/" + ClipartRes.clipartCategoryItemsFolders[selectedCategory+1]+version + "/icons/i_clipart_" + ClipartRes.clipartCategoryItemsFolders[selectedCategory+1] + "_" + (i+1) + ".png";
				icon.setImageUrl(url);				
			}
			adapter.addItem(icon);
		}
					
		grid.setAdapter(adapter);
			
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        
			public void onItemClick(AdapterView parent, View v, int position, long id) {				
				
				// With freeClipartsCount 5, positions 0 to 4 download and position 5 or higher
				// opens the buy screen.
				if (freeClipartsCount != -1) {
					if (position > (freeClipartsCount - 1)) {
						showBuyDialog();
					} else {
						startDownloadClipart(position, clipartIcons[position][1]);
					}
				} else {
					startDownloadClipart(position, clipartIcons[position][1]);					
				}
			}
		});
		
		
		Button backButton = (Button)findViewById(R.id.clipart_backId);			
		
		backButton.setOnClickListener(new View.OnClickListener() {	
	        public void onClick(View v) {
	        	// RESULT_FIRST_USER lets the caller tell a back step apart from the close button's
	        	// RESULT_CANCELED.
	        	setResult(RESULT_FIRST_USER);
	        	finish();			
	        }
	    });
		
		Button closeButton = (Button)findViewById(R.id.sin_photo_clipart_closeId);
		
		closeButton.setOnClickListener(new View.OnClickListener() {	
	        public void onClick(View v) {
	        	setResult(RESULT_CANCELED);
	        	finish();
	        }
	    });
		
		adLayout = (RelativeLayout) findViewById(R.id.ad_panel); 
		taldetorAdView = new TaldetorAdView(this);
		adLayout.addView(taldetorAdView);
		TaldetorAdManager.onCreate(this);  
		
		// Ad settings are applied only when the shared JSON config has been loaded.
		JSONObject jsonConf = SinContext.getContext().getJsonConfig();
		
		if(jsonConf != null)
			AdUtil.onSinConfigurationChange(this, jsonConf, taldetorAdView, handler);
		
	}
	
	private void showBuyDialog()
	{
		Intent i = new Intent(this, TaldetorInstallAlertActivity.class);
		startActivity(i);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
        case DIALOG_PROGRESS:
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.msg_downloading));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            	
				public void onCancel(DialogInterface dialog) {
					// Once a worker has started reading, a cancel is ignored, the download runs
					// on, and its result still finishes the activity.
					if (!isStarting)
					{				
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
                
                .setNegativeButton(getResources().getString(R.string.button_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// removeDialog makes the next showDialog build the dialog afresh; it is
                    	// skipped while the activity is finishing.
                    	if (!isFinishing())
                    		removeDialog(DIALOG_NO_CONNECTION);
                    }
                })           
                .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
	}

	private void startDownloadClipart(final int index, final int clipartType) {
		
		// A tap while a stream is being read is ignored. A tap before that starts a new thread and
		// replaces downloadThread, so the earlier thread's result is dropped.
		if(!isStarting){
			showDialog(DIALOG_PROGRESS);
			String extention = ".png";
			
			if (clipartType == ClipArt.CLIPART_SVG)

				extention = ".svg";
			
			// Item numbers are 1-based, so index 0 of an SVG item fetches clipart_1.svg. The cache
			// name has no extension but includes the version, for example <folder>_clipart_1_2.
			final String url = "http://files.example/android/photo/" + ClipartRes.clipartCategoryItemsFolders[0] + "/" + ClipartRes.clipartCategoryItemsFolders[selectedCategory+1]+version + "/clipart_" + (index+1) + extention;
			final String cacheFileName = ClipartRes.clipartCategoryItemsFolders[selectedCategory+1] + "_" + "clipart_" + (index+1) + version;
			final String cacheFolder = getString(R.string.image_dir)+"/"+getString(R.string.download_dir);
			
			//set before the thread starts, so that a cancel coming first is kept
			isRunning = true;
			downloadThread = new Thread(){
				public void run()
				{			
					boolean success;
					
					if (clipartType == ClipArt.CLIPART_BITMAP) {
						success = downloadClipart(url, true, cacheFolder, cacheFileName);
					} else {
						success = downloadSvgClipart(url, true, cacheFolder, cacheFileName);
					}
					
					// The worker reports only if the download was not cancelled and it is still
					// the latest tap's thread. A dropped download may still have overwritten
					// ClipArt's static fields.
					if(isRunning && downloadThread == this)
					{
						if(success)
						{
							isStarting = false;
							runOnUiThread(new Runnable() {
								public void run() {
									finishedDownloading(clipartType);
								}
							});
						}
						if(!success)
						{
							isStarting = false;
	
							runOnUiThread(new Runnable() {
								public void run() {
									removeDialog(DIALOG_PROGRESS);
									// On failure, an item with a bundled resource falls back to
									// returning that resource id and type. A download-only item
									// shows a toast and keeps the grid open.
									if (clipartIcons[index][0] == ClipartRes.NONE) {
										Utils.showToastShort(SelectClipartActivity.this, R.string.msg_error_downloading);
									} else {
										Intent intent = new Intent();							
										intent.putExtra("clipartResId", clipartIcons[index][0]);
										intent.putExtra("clipartType", clipartIcons[index][1]);							
										setResult(RESULT_OK, intent);
										finish();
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
	 * First searchs for the image in cache, if its not there, tries to download it.
	 * If the download was a success caches it and stores a scaled copy in ClipArt.downloadedBitmap.
	 */
	private boolean downloadClipart(String address, boolean useCache, String cacheRootPathRelativeToSdcard, String cacheFileName) {
		
		// A cache miss is either a missing file or one that does not decode, and both lead to the
		// network path.
		long startTime = System.currentTimeMillis();
		boolean success = true;
		
		
		Bitmap b = null;
		
		if(useCache)
		{
			File file = FileUtils.getFileFromSdCard(cacheRootPathRelativeToSdcard,cacheFileName);
			
			b = BitmapFactory.decodeFile(file.getAbsolutePath());
			if(b!=null)
				L.d("Cache Hit - ",file.getAbsolutePath());
		}
		
		if(b==null)
		{
			L.d("No Cach - download from - ",address);
			try {
				
				URL webUrl = new URL(address);
		
				HttpURLConnection connection = (HttpURLConnection)webUrl.openConnection();
				
				connection.setDoInput(true);
				connection.setDefaultUseCaches(false);
				connection.setUseCaches(false);
				connection.connect();
				
				// This is checked again after connecting, because a cancel or a newer tap during
				// the connect skips reading. That leaves b null, so the method returns false.
				if(isRunning && downloadThread == Thread.currentThread()) {
		    		try {
		    			isStarting = true;
		    			mProgressDialog.setCancelable(true);
		    			
		    			InputStream is = connection.getInputStream();
						
		    			if(useCache)
	    				{
		    				// The stream is written to the cache and decoded from the file; if the
		    				// write returns null, whatever is left in the stream is decoded
		    				// instead.
		    				File file = FileUtils.writeSdCard(cacheRootPathRelativeToSdcard,cacheFileName,is);
		    				if(file!=null)
		    				{
		    					b = BitmapFactory.decodeFile(file.getAbsolutePath());
		    				}
		    				else
		    				{
		    					b = BitmapFactory.decodeStream(is);						
		    				}
		    				L.d("Clipart - put in cache ");
	    				}
	    				else
	    				{
	    					b = BitmapFactory.decodeStream(is);
	    				}
		    			
						is.close();
						
						L.d(L.LOGTAG,"~Utils.downloadImage()-"+address+" downloadTime:"+(System.currentTimeMillis()-startTime));	
		    		} catch (Exception e) {        			
		    			e.printStackTrace();
		    			success = false;
					}
		    	}
				connection.disconnect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				success = false;
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			}
		}
		// Cache hits and fresh downloads both end here. The bitmap is copied into a mutable one
		// with its own config, or ARGB_8888 when that is unknown, then scaled, and the source is
		// recycled.
		if(b!=null)
		{
			Bitmap.Config config = Bitmap.Config.ARGB_8888;
    		
            if (b.getConfig() != null) {
                config = b.getConfig();
            }
			
			// The bounds are 300 divided by PhotoidContext.scaleFactor, so a scale factor of 1.5
			// gives 200x200.
			ClipArt.downloadedBitmap = PhotoUtils.scale(b.copy(config, true), (int)(ClipArt.CLIPART_BITMAP_MAX_WIDTH/PhotoidContext.scaleFactor), (int)(ClipArt.CLIPART_BITMAP_MAX_HEIGHT/PhotoidContext.scaleFactor));
			b.recycle();
		} else {
			success = false;
		}
		
		return success;
	}
	
/**
 * The SVG is never parsed here; only its file path is published. The path comes only from the
 * cache file, so useCache must be true for this method to succeed.
 */
private boolean downloadSvgClipart(String address, boolean useCache, String cacheRootPathRelativeToSdcard, String cacheFileName) {
		
		long startTime = System.currentTimeMillis();
		boolean success = true;
		File svgFile = null;
		
		boolean isCached = false;
		
		if(useCache)
		{
			File file = FileUtils.getFileFromSdCard(cacheRootPathRelativeToSdcard,cacheFileName);
				
			if(file.exists() && file.canRead())
			{
				isCached = true;
				svgFile = file;				
				L.d("Cache Hit - ",file.getAbsolutePath());
			}
		}
		
		if(!isCached)
		{
			L.d("No Cach - download from - ",address);
			try {
				
				URL webUrl = new URL(address);
		
				HttpURLConnection connection = (HttpURLConnection)webUrl.openConnection();
				
				connection.setDoInput(true);
				connection.setDefaultUseCaches(false);
				connection.setUseCaches(false);
				connection.connect();
				
				if(isRunning && downloadThread == Thread.currentThread()) {
		    		try {
		    			isStarting = true;
		    			mProgressDialog.setCancelable(true);
		    			
		    			InputStream is = connection.getInputStream();
						
		    			if(useCache)
	    				{
		    				svgFile = FileUtils.writeSdCard(cacheRootPathRelativeToSdcard,cacheFileName,is);		    			
		    				L.d("Clipart - put in cache ");
	    				}
		    			
						is.close();
						
						L.d(L.LOGTAG,"~Utils.downloadImage()-"+address+" downloadTime:"+(System.currentTimeMillis()-startTime));	
		    		} catch (Exception e) {        			
		    			e.printStackTrace();
		    			success = false;
					}
		    	}
				connection.disconnect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				success = false;
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			}
		}
		if (svgFile != null) {
			System.out.println("ClipArt.downloadedSvgPath===" + ClipArt.downloadedSvgPath);
			
			// ClipArt's constructor opens this path when it is built with resId -1.
			ClipArt.downloadedSvgPath = svgFile.getAbsolutePath();			
		} else {
			success = false;
		}
		
		return success;
	}

	/**
	 * Returning resId -1 tells the caller to build the ClipArt from the static fields the download
	 * just filled.
	 */
	private void finishedDownloading(int clipartType) {
				
		removeDialog(DIALOG_PROGRESS);

		Intent intent = new Intent();							

		intent.putExtra("clipartResId", -1);
		intent.putExtra("clipartType", clipartType);
		
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns the same result as the back button, and the key event is still
		// passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_FIRST_USER);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Runtime.getRuntime().gc();
	}
	
	/**
	 * Runs the displayer on the UI thread, because views may only be changed there.
	 */
	public void onImageReceived(ImageDisplayer displayer) {
		runOnUiThread(displayer);
	}


	
}
