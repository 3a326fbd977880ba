/*
 * Lets the user pick a collage background from a grid of remote thumbnails, then fetches the full
 * image and returns its cache file path to the caller. A tap calls startDownloadCollageBg, which
 * shows a progress dialog and runs downloadCollageBg on a new thread. That method tries the cache
 * on external storage first, then downloads and writes the file. The volatile flags isRunning,
 * isStarting and downloadCount are shared between the UI thread and the worker, so a cancelled or
 * outdated download drops its result. The UI thread then either finishes with the path or shows a
 * connection error dialog.
 */
package com.taldetor.android.photo.collage;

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

public class SelectCollageBgActivity extends Activity implements ImageReceivedCallback {

    /**
     * Ids for showDialog, removeDialog and onCreateDialog; each id builds one dialog kind.
     */
    private final static int DIALOG_PROGRESS = 1;
    private final static int DIALOG_NO_CONNECTION = 2;

    private ProgressDialog mProgressDialog;

    private RelativeLayout adLayout;
    
    private int downloadIndex = 0;

    /**
     * Set to true when a download starts, before its worker runs. Cancelling the progress dialog
     * clears it, but only while isStarting is still false. A false value makes the worker drop its
     * result.
     */
    private volatile boolean isRunning = false;

    /**
     * Counts the downloads started. A worker whose number is no longer the latest was cancelled
     * and followed by another tap, so it drops its result.
     */
    private volatile int downloadCount = 0;

    /**
     * Set true by the worker once its connection is confirmed as the latest live download and
     * reading begins. While true, grid taps are ignored and cancelling the dialog no longer clears
     * isRunning. The worker resets it when it ends as the latest download.
     */
    private volatile boolean isStarting = false;
    
    /**
     * Cache file path written by the worker before any decode, and read later on the UI thread by
     * finishedDownloading. It points at the cache file even when the bitmap was decoded straight
     * from the stream.
     */
    private String collageBgPath = null;
    
    private TaldetorAdView taldetorAdView = null;
    
    /**
     * Passed to AdUtil so ad configuration work can be posted back to this activity's thread.
     */
    public final Handler handler = new Handler();
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.select_collage_background);
        
        // This activity is also the ImageReceivedCallback, so thumbnails loaded by the adapter are
        // shown through onImageReceived.
        ImageAdapter adapter = new ImageAdapter(this, this, CollageRes.BG_COUNT,
                R.layout.frame_adapter_item,-1,-1);
        // Thumbnail names are 1-based: grid position 0 loads i_collage_bg_1.jpg, and the last one
        // is BG_COUNT.
        for (int i = 0; i < CollageRes.BG_COUNT; i++) {
            Image icon = new Image();
            String url = "http://collage-assets.example/android/photo/" + CollageRes.DOWNLOAD_PATH + "icons/i_collage_bg_" + (i + 1) + ".jpg";
            icon.setImageUrl(url);
            adapter.addItem(icon);
        }
        GridView grid = (GridView) findViewById(R.id.collageBgGrid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView parent, View v, int position, long id) {
                startDownloadCollageBg(position);
            }
        });

        Button backButton = (Button) findViewById(R.id.collage_backId);
        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });
        
        adLayout = (RelativeLayout) findViewById(R.id.ad_panel);
        taldetorAdView = new TaldetorAdView(SelectCollageBgActivity.this);
        adLayout.addView(taldetorAdView);
        TaldetorAdManager.onCreate(SelectCollageBgActivity.this);
        // Ads are configured only when a JSON config is already present; otherwise the ad view
        // stays added but unconfigured.
        JSONObject jsonConf = SinContext.getContext().getJsonConfig();
        if(jsonConf != null){
        	AdUtil.onSinConfigurationChange(SelectCollageBgActivity.this, jsonConf, taldetorAdView, handler);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialogForReturn;
        switch (id) {
        case DIALOG_PROGRESS:
            // Built anew after every removeDialog(DIALOG_PROGRESS), so the cancel listener and
            // cancelable flag are set again for each download.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.msg_downloading));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (!isStarting) {
                        isRunning = false;
                    }
                }
            });

            dialogForReturn = mProgressDialog;
            break;

        case DIALOG_NO_CONNECTION: {
            dialogForReturn = new AlertDialog.Builder(this).setTitle(
                    getResources().getString(R.string.msg_error_downloading)).setCancelable(false)
                    .setNegativeButton(getResources().getString(R.string.button_close),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (!isFinishing()) {
                                        // Removed rather than dismissed, so the next failure
                                        // builds this dialog again.
                                        removeDialog(DIALOG_NO_CONNECTION);
                                    }
                                }
                            }).create();
        }
            break;

        default:
            dialogForReturn = super.onCreateDialog(id);
            break;
        }
        return dialogForReturn;
    }

    /**
     * Starts one background download for the tapped grid position, unless a download is already
     * reading its body.
     */
    private void startDownloadCollageBg(int index) {
        if(!isStarting){
            showDialog(DIALOG_PROGRESS);
     
            downloadIndex = index;
            
            // Full images use the same 1-based numbering; a tap at position 2 fetches
            // collage_bg_3.jpg and caches it as collage_bg_3.
            final String url = "http://collage-assets.example/android/photo/" + CollageRes.DOWNLOAD_PATH + "collage_bg_" + 
                    (downloadIndex+1) + ".jpg";
            final String cacheFileName = "collage_bg_" + (downloadIndex+1);
    
            final String cacheFolder = getString(R.string.image_dir) + "/" + 
                    getString(R.string.download_dir) + "/" + CollageRes.DOWNLOAD_PATH;
            
            // Both values are set before the thread starts, so the worker sees this download as
            // current and live.
            isRunning = true;
            // Each start gets a new number, for example 1 and then 2 after a cancel and a second
            // tap; worker 1 then fails the download == downloadCount test and drops its result.
            final int download = ++downloadCount;
            new Thread() {
                @Override
                public void run() {
                    boolean success = downloadCollageBg(url, true, cacheFolder, cacheFileName, download);
                    // Only the latest download, if not cancelled, may finish the activity or show
                    // the error. Both outcomes clear isStarting before posting to the UI thread.
                    if(isRunning && download == downloadCount){
                        if (success) {
                            isStarting = false;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    finishedDownloading();
                                }
                            });
                        }
    
                        // The dialogs must be handled on the UI thread, hence runOnUiThread.
                        if (!success) {
                            isStarting = false;
                            
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    if (!isFinishing()) {
                                        showDialog(DIALOG_NO_CONNECTION);
                                    }
                                }
                            });
                        }
                    } else if (download == downloadCount) {
                        // dropped after a cancel, which may have come just before the body
                        // started: the next tap starts a download again
                        isStarting = false;
                    }
                }
            }.start();
        }
    }

    /**
     * Returns true only when a bitmap was decoded, either from the cache file or after
     * downloading. When the download was cancelled or superseded after connect, it skips the body
     * and returns false.
     */
    private boolean downloadCollageBg(String address, boolean useCache, String cacheRootPathRelativeToSdcard, 
            String cacheFileName, int download) {
        long startTime = System.currentTimeMillis();
        
        boolean success = true;
        Bitmap b = null;
        
        if(useCache){
            File file = FileUtils.getFileFromSdCard(cacheRootPathRelativeToSdcard, cacheFileName);
            // The path is recorded before decoding, so finishedDownloading has it for both a cache
            // hit and a fresh download.
            collageBgPath = file.getAbsolutePath();
            b = BitmapFactory.decodeFile(file.getAbsolutePath());
            if(b != null){
                L.d("Cache Hit - ", file.getAbsolutePath());
            }
        }

        if (b == null) {
            L.d("No Cach - download from - ", address);
            try {
                final URL aURL = new URL(address);
                final HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
                conn.setDoInput(true);
                conn.setDefaultUseCaches(false);
                conn.setUseCaches(false);
                
                conn.connect();
                // Checked again after connect, because the user may have cancelled or tapped again
                // while connecting.
                if(isRunning && download == downloadCount){
                    try{
                        // From this point the download can no longer be cancelled through the
                        // dialog, and new taps are ignored.
                        isStarting = true;
                        mProgressDialog.setCancelable(true);
                        
                        final InputStream is = conn.getInputStream();
                        
                        
                        if(useCache){
                            // The stream is written to the cache file, and the bitmap is decoded
                            // from that file. If writing returns null, it decodes from the stream
                            // instead.
                            File file = FileUtils.writeSdCard(
                                    cacheRootPathRelativeToSdcard, cacheFileName, is);
                            if(file != null){
                                b = BitmapFactory.decodeFile(file.getAbsolutePath());
                            }
                            else{
                                b = BitmapFactory.decodeStream(is);
                            }
                            L.d("CollageBg - put in cache ");
                        }
                        else{
                            b = BitmapFactory.decodeStream(is);
                        }
                        is.close();
                        L.d(L.LOGTAG, "~Utils.downloadImage()-" + address + " downloadTime:"
                                        + (System.currentTimeMillis() - startTime));
                    }catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }
                }
                conn.disconnect();
            } catch (final MalformedURLException e) {
                e.printStackTrace();
                success = false;
            } catch (final IOException e) {
                e.printStackTrace();
                success = false;
            }
        }
        // A null bitmap covers every failed path: cancelled before reading, an unreadable stream,
        // or data that cannot be decoded.
        if(b==null)
            success = false;
        
        return success;
    }

    /**
     * Runs on the UI thread after a successful download and returns the cache path under the
     * "path" extra.
     */
    private void finishedDownloading() {
        removeDialog(DIALOG_PROGRESS);
        
        Intent intent = new Intent();
        intent.putExtra("path", collageBgPath);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The hardware back key finishes with result code RESULT_CANCELED + 1, which is 1. The
     * on-screen back button leaves the default RESULT_CANCELED, so the caller can tell the two
     * apart.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED + 1);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onImageReceived(ImageDisplayer displayer) {
        runOnUiThread(displayer);
    }
}
