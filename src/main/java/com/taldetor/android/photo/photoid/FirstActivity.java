/*
 * Start screen of the photo editor: the user picks an image from the gallery, the camera, a
 * collage background, Facebook or Flickr, and the chosen file path is handed to MainActivity
 * through PhotoContext and shared preferences. Each source is opened with startActivityForResult
 * under its own request code. onActivityResult turns the returned data into a local path, often on
 * a worker thread, then calls startMainActivityFor. A visit counter kept in shared preferences
 * rises on each creation and decides which like page, rating dialog or Facebook prompt is shown.
 * An image shared in through EXTRA_STREAM opens the editor at once, unless its path lies in the
 * app's own data directory.
 */
package com.taldetor.android.photo.photoid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galvonor.rat.ExceptionHandler;
import com.taldetor.android.BaseActivity;
import com.taldetor.android.L;
import com.taldetor.android.PhotoContext;
import com.taldetor.android.SinContext;
import com.taldetor.android.activity.ExceptionReportActivity;
import com.taldetor.android.flickr.webview.FlickrOAuth;
import com.taldetor.android.photo.MainActivity;
import com.taldetor.android.photo.PhotoidContext;
import com.taldetor.android.photo.TaldetorInstallAlertActivity;
import com.taldetor.android.photo.collage.SelectCollageBgActivity;
import com.taldetor.android.photo.dialog.FacebookLoginDialogActivity;
import com.taldetor.android.photo.dialog.FacebookRandomFriendsDialogActivity;
import com.taldetor.android.photo.dialog.SocialDialogActivity;
import com.taldetor.android.promo.PromoManager;
import com.taldetor.android.util.DialogUtils;
import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.PhotoUtils;
import com.taldetor.android.util.ResManager;
import com.taldetor.android.util.Utils;
import com.taldetor.facebook.FacebookGetRandomFriends;
import com.taldetor.facebook.FacebookMainScreenActivity;
import com.taldetor.facebook.FacebookSessionListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the five buttons of R.layout.first, and as a listener registered
 * with SinContext in onCreate.
 */
public class FirstActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * onActivityResult dispatches on these request codes, so each must differ from the others.
	 * DIALOG_ERROR_NETWORK also has the value 1, but it is a dialog id and lives in a separate
	 * space.
	 */
	public static final int REQUEST_GET_COLLAGE_BG = 10;
	public static final int DIALOG_ERROR_NETWORK = 1;
	private static final int REQUEST_GET_PICTURE_FROM_FACEBOOK = 3;
	public static final int REQUEST_GET_PICK_FROM_ALBUM = 1;
	public static final int REQUEST_GET_PICK_FROM_CAMERA = 2;
	private static final int REQUEST_LOGIN_FB = 9;
	public static final int REQUEST_GET_SOCIAL_TYPE = 6;
	public static final int REQUEST_GET_PICTURE_FROM_FLICKR = 7;
	private static final int REQUEST_OPEN_EXIT_DIALOG = 8;
	public static final int REQUEST_GET_ACCOUNTS = 123;

	/**
	 * Visit numbers that trigger prompts in getDialogsRelatedWithVisitsCount. The login prompt is
	 * shown when the visit count is divisible by 3 and the Facebook session is invalid.
	 */
	private static final int SHOW_LOGIN_DIALOG_EVERY_TIME = 3;
	private static final int SHOW_COMMENT_DIALOG_TIME = 8;
	private static final int SHOW_LIKE_PAGE_TIME = 4;
	private static final int SHOW_LIKE_BUTTON_TIME = 13;
	
	/**
	 * Set to true just before the editor opens for a shared image. It is static, so it stays true
	 * for the process unless other code resets it.
	 */
	public static boolean fromOtherApp = false; 
	
	public static String TYPE_CAMERA = "camera";
	public static String TYPE_ALBUM = "album";
	public static String TYPE_COLLAGE = "collage";
    
	private Uri currImageURI = null;
	/**
	 * File the camera writes into. It is saved in onSaveInstanceState so the
	 * REQUEST_GET_PICK_FROM_CAMERA result can still find it after the screen is recreated.
	 */
	private File tmpFile = null;
	private ProgressDialog progressDialog = null;
	
	/**
	 * Holds the count after this creation's increment; the Facebook session callback reads it
	 * later.
	 */
	private int visitsCount = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A camera result may reach a screen the system has made anew.
		if (savedInstanceState != null)
			tmpFile = (File) savedInstanceState.getSerializable("tmpFile");
		// Window features must be requested before setContentView, which comes later in this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ExceptionHandler.register(this, ExceptionReportActivity.class);
		
		// Maximum heap in MB. For example, a 16 MB limit gives 16 < 24, so images get a scale
		// factor of 1.3 and memoryType 2 is set.
		int memory = (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);
		if (memory < 24) {
			PhotoidContext.scaleFactor = 1.3f;
			PhotoidContext.memoryType = 2;
		}
		L.d("MAX MEMORY**********"+memory);
		
		
		// An image shared from another app opens the editor directly
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.get(Intent.EXTRA_STREAM) != null) {
			currImageURI = (Uri) extras.get(Intent.EXTRA_STREAM);
			String path;
			if(currImageURI.toString().contains("file://"))
				path = currImageURI.toString().substring("file://".length());
			else
				path = Utils.getRealPathFromURI(currImageURI, this);
			SinContext.trackPageView("canvas_from_share");

			L.d(L.LOGTAG, "onActivityResult() URI from share:" + path);
			
			// The text "null" is rejected as well as null. When the editor is launched this screen
			// finishes, but the rest of onCreate still runs.
			if(path != null && !path.equals("null") && !isInsideAppData(path))
				startMainActivityFromOtherApps(path);
		} 
		setContentView(R.layout.first);

		RelativeLayout buyFullVersion = (RelativeLayout) findViewById(R.id.photoid_buy_id);
		buyFullVersion.setOnClickListener(this);
		Button gallery = (Button) findViewById(R.id.chooseImageButtonId);
		gallery.setOnClickListener(this);
		Button camera = (Button) findViewById(R.id.getImageFromCameraButtonId);
		if (camera != null)
			camera.setOnClickListener(this);

		Button socialNetwork = (Button) findViewById(R.id.webButtonId);
		socialNetwork.setOnClickListener(this);
		
		Button collageMode = (Button) findViewById(R.id.collageModeButtonId);
		collageMode.setOnClickListener(this);
			
		// Registers for configuration changes, then applies the current config at once if one is
		// already loaded.
		SinContext.getContext(null).addListener(this);
		JSONObject jsonConf = SinContext.getContext(null).getJsonConfig();
		if(jsonConf != null)
			onSinConfigurationChange(jsonConf);
		// The order is read, increment, store, then decide, so the prompts see the new count. For
		// example, a stored 3 becomes 4 and opens the like page.
		visitsCount = getVisitsCount();
		this.visitsCount++;
		storeVisitsCount(visitsCount);
		getDialogsRelatedWithVisitsCount();
		
    	PromoManager.getContext().getPromoApps(this, getString(R.string.app_type), getString(R.string.configVersion), 
				getString(R.string.app_name_short));

	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("tmpFile", tmpFile);
	}

	private void openLikePage(final String url){
		SinContext.trackPageView("dialog_like_app");
		Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
	}
	
	/**
	 * Count 4 opens only the like page. Count 8 shows only the comment dialog. Count 13 opens the
	 * like page and also starts the friends check. Any other count starts only the friends check.
	 */
	private void getDialogsRelatedWithVisitsCount() {
		
		if(visitsCount == SHOW_LIKE_PAGE_TIME){
      		openLikePage("http://likepage.example/android/photo/photoid/fblike_button.html");
      	}else{
      		if(visitsCount == SHOW_LIKE_BUTTON_TIME){
      			openLikePage("http://likepage.example/android/photo/photoid/fblike_button.html");
      		}
            
			if(visitsCount == SHOW_COMMENT_DIALOG_TIME){
				
				SinContext.trackPageView("dialog_comment_app");
				DialogUtils.showCommentThisAppDialog(this, handler);
			}else {
				// The friends lookup runs off the UI thread, and its callbacks start activities
				// from there.
				new Thread() {
					public void run() {
						getFacebookRandomFriends();
					}
				}.start();
			}
			
      	}
	}
	
	private void getFacebookRandomFriends() {
		
		// Does nothing without a network. The listener is set before getRandomFriends starts the
		// request. It then receives either onSessionValid, which reads the response, or
		// onSessionInvalid.
		if( NetUtils.isNetworkAvailable(self)){
			final FacebookGetRandomFriends randomFriends = new FacebookGetRandomFriends(
					FirstActivity.this, getString(R.string.facebook_app_id));
			randomFriends.setFacebookSessionListener(new FacebookSessionListener(){

				@Override
				public void onSessionValid() {
					JSONObject response = randomFriends
							.getRandomFriendsResponse();

					try {
						int friendsCount = response
								.getInt("friendsCount");
						
						// With fewer than 5 friends nothing is shown. A JSON error is caught below
						// and also shows nothing.
						if (friendsCount >= 5) {
							JSONArray jsonFriends = response
									.getJSONArray("randomFriends");
							String[] friendIds = new String[jsonFriends.length()];
							String[] friendNames = new String[jsonFriends.length()];
							String[] friendPictures = new String[jsonFriends.length()];
							
							for (int i = 0; i < jsonFriends.length(); i++) {
								friendIds[i] = jsonFriends.getJSONObject(i)
										.getString("friendId");
								friendNames[i] = jsonFriends.getJSONObject(i)
										.getString("friendName");
								friendPictures[i] = jsonFriends.getJSONObject(i)
										.getString("friendPicture");
								L.d("andrawing", "id : " + friendIds[i]
										+ " name : " + friendNames[i]
										+ " friendPicture : " + friendPictures[i]);
							}
							
							// The response may arrive after the user has left this screen, so the
							// dialog is skipped while it is finishing.
							if(!isFinishing()){
								SinContext.trackPageView("dialog_random_friends");
								Intent intent = new Intent(
										FirstActivity.this,
										FacebookRandomFriendsDialogActivity.class);
								
								intent.putExtra("friendIds", friendIds);
								intent.putExtra("friendNames", friendNames);
								intent.putExtra("friendPictures", friendPictures);

								startActivity(intent);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onSessionInvalid() {
					L.d("BaseActivity - ", "FacebookGetRandomFriends : user is logouted.");
					
					// Asks for a login on every third visit, e.g. visits 3, 6 and 9. The login
					// screen opens 3000 ms later from the Timer's thread, and a RESULT_OK from it
					// opens the Facebook picker.
					if (visitsCount % SHOW_LOGIN_DIALOG_EVERY_TIME == 0) {
						Timer t = new Timer();
						t.schedule(new TimerTask() {
							@Override
							public void run() {
								SinContext.trackPageView("dialog_login_fb");
								Intent intent = new Intent(FirstActivity.this,
										FacebookLoginDialogActivity.class);
								FirstActivity.this.startActivityForResult(intent,
										REQUEST_LOGIN_FB);
							}
						}, 3000);

					}
				}

			});
			randomFriends.getRandomFriends();
		}
	}
	
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.chooseImageButtonId) {
			openImagesFromGallery();
			SinContext.trackPageView("image_from_gallery");
		}

		if (v.getId() == R.id.getImageFromCameraButtonId) {
			getImageFromCamera();
			SinContext.trackPageView("image_from_cam");
		}

		// The social and collage buttons open a chooser screen; their results are handled in
		// onActivityResult.
		if (v.getId() == R.id.webButtonId) {
			Intent intent = new Intent(this, SocialDialogActivity.class);
			startActivityForResult(intent, REQUEST_GET_SOCIAL_TYPE);
		}
		if (v.getId() == R.id.collageModeButtonId) {
			Intent intent = new Intent(this, SelectCollageBgActivity.class);
			startActivityForResult(intent, REQUEST_GET_COLLAGE_BG);
		}
		if (v.getId() == R.id.photoid_buy_id) {
			Intent intent = new Intent(this, TaldetorInstallAlertActivity.class);
			startActivity(intent);
		}
	}

	private void openImagesFromGallery() {
		// This progress dialog can be cancelled. It stays up until onActivityResult runs, which
		// dismisses it for any request code.
		progressDialog = ProgressDialog.show(this,  "", "Loading. Please wait...", true, true);

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_GET_PICK_FROM_ALBUM);
	}

	private void getImageFromCamera() {
		// The camera writes the picture into a temporary file in the recent dir
		Intent intent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("return-data", true);

        // The recent dir is created before the file's path is built, so the camera app has a
        // folder to write into. The file is named with the current time in milliseconds.
        PhotoUtils.createCustomDir(getResources().getString(R.string.resent_dir),this);             
		 
        tmpFile = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.image_dir)+"/"+getResources().getString(R.string.resent_dir), String.valueOf(System.currentTimeMillis()));

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
		startActivityForResult(intent, REQUEST_GET_PICK_FROM_CAMERA);
	}
	
	/**
	 * Opens the Facebook photo picker, whose picture comes back under
	 * REQUEST_GET_PICTURE_FROM_FACEBOOK. Without a network it shows the DIALOG_ERROR_NETWORK alert
	 * instead.
	 */
	private void openFacebook() {
		if(NetUtils.isNetworkAvailable(this)){
			Intent intent = new Intent(this, FacebookMainScreenActivity.class);
			intent.putExtra("fbAppId", getString(R.string.facebook_app_id));

			startActivityForResult(intent, REQUEST_GET_PICTURE_FROM_FACEBOOK);
		}else {
			L.d(L.LOGTAG, "Network error occurred");
	    	// runOnUiThread makes sure showDialog runs on the UI thread, whichever thread reaches
	    	// this branch.
	    	runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					FirstActivity.this.showDialog(DIALOG_ERROR_NETWORK);
				}
			});
		}
	}
    
	private void openFlickrImages() {
		if(NetUtils.isNetworkAvailable(this)) {
			Intent intent = new Intent(self, FlickrOAuth.class);
			// CLEAR_TOP together with SINGLE_TOP reuses a FlickrOAuth screen already on top rather
			// than stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("fApiKey", self.getString(R.string.flickr_app_key));
            intent.putExtra("fApiSecret", self.getString(R.string.flickr_app_secret));
            intent.putExtra("method", "getPhotos");
            startActivityForResult(intent, REQUEST_GET_PICTURE_FROM_FLICKR);
		}else {
			L.d(L.LOGTAG, "Network error occurred");
	    	runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					FirstActivity.this.showDialog(DIALOG_ERROR_NETWORK);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ERROR_NETWORK:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.msg_error_downloading);
			dialog = builder.create();
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(true);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK results are routed inside this block. Facebook and Flickr results are
		// handled further down for any result code, as long as data is present.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_GET_PICK_FROM_ALBUM) {
				// Resolve the picked picture and open it in the editor
				new Thread(){
					public void run(){
                        String path = PhotoUtils.getRealPathFromAlbumPic(FirstActivity.this, data);                        
        	            int degree = PhotoUtils.getImageOrientation(FirstActivity.this, data);
        	            PhotoContext.getContext().setImageOrientation(degree);
        				startMainActivityFor(path, TYPE_ALBUM);
					}
				}.start();				
			}
		    if(requestCode == REQUEST_GET_SOCIAL_TYPE){
		        // The social dialog returns "fbPhotos" or "flickrPhotos"; any other value does
		        // nothing.
		        String socialType = data.getExtras().getString("socialType");
                if (socialType.equals("fbPhotos")) {
                    openFacebook();
                    SinContext.trackPageView("first_menu_fbphotos");
                }
                
                if (socialType.equals("flickrPhotos")) {
                    openFlickrImages();
                    SinContext.trackPageView("first_menu_flickrphotos");
                }
            }
			
			if (requestCode == REQUEST_GET_PICK_FROM_CAMERA) {
				// Retrieve the temporary image path and show in EDITOR
				new Thread(){
                    public void run(){
                        // tmpFile is passed along with the intent data, because the camera was
                        // told to write its picture there.
                        String path = PhotoUtils.getRealPathFromCameraPic(FirstActivity.this, data, tmpFile);
                        startMainActivityFor(path,TYPE_CAMERA);
                    }
                }.start();               
			}
			
			if (requestCode == REQUEST_GET_COLLAGE_BG) {
				new Thread(){
                    public void run(){
                    	String path = data.getExtras().getString("path");
                        startMainActivityFor(path, TYPE_COLLAGE);
                    }
                }.start();               
			}
			// A successful login from the prompt in getFacebookRandomFriends goes straight on to
			// the Facebook picker.
			if (requestCode == REQUEST_LOGIN_FB) {
				openFacebook();
			}
			// A RESULT_OK from the promo screen, opened when Back is pressed, closes this screen.
			if (requestCode == REQUEST_OPEN_EXIT_DIALOG) {				
				finish();
			}
		}
		
		if ((requestCode == REQUEST_GET_PICTURE_FROM_FACEBOOK
				|| requestCode == REQUEST_GET_PICTURE_FROM_FLICKR) && data != null) {

			SinContext.trackPageView("use_pic_from_facebook_or_flickr");
			// The returned "path" is a URL. The picture is downloaded into the download dir, and
			// the file is named from the URL's signature.
			String url = data.getExtras().getString("path");
			File f;
			try {
				InputStream is = NetUtils.fetch(url);
				f = FileUtils.writeSdCard(getString(R.string.image_dir)+"/"+ getString(R.string.download_dir), 
						SinContext.getContext().getSigner().getSignature(url), is);
				// If no file was written, the editor is not opened. Errors from fetching or
				// writing are only printed.
				if(f != null)
				{
				    String realPath = f.getPath();
				    System.out.println("real path:: " + realPath);
				    startMainActivityFor(realPath, TYPE_ALBUM);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved before the prefix test.
	 * With dataDir "/data/data/app", "/data/data/app/f/x" counts as inside, but
	 * "/data/data/appx/y" does not, thanks to the separator. A path that cannot be resolved counts
	 * as inside.
	 */
	private boolean isInsideAppData(String path) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String canonical = new File(path).getCanonicalPath();
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one. This
	 * screen then finishes.
	 */
	private void startMainActivityFromOtherApps(String path){
		setData(path);
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		fromOtherApp = true;
		startActivity(intent);
		finish();
	}
	
	/**
	 * Unlike the shared-image route, this screen stays in the back stack, and the editor learns
	 * the source from the "type" extra. It is called from worker threads as well as from the UI
	 * thread.
	 */
	private void startMainActivityFor(String path, String type) {
		setData(path);
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("type", type);
		startActivity(intent);
	}

	/**
	 * Stores the path both in the in-memory PhotoContext and in shared preferences under
	 * "originalImagePath".
	 */
	private void setData(String path) {
        PhotoContext.getContext().setOriginalImagePath(path);
        storeOriginalPath(path);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back never leaves directly. It opens the promo screen when the promo data is valid, and
		// the exit dialog otherwise.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			openPromoDialog();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	private void openPromoDialog(){

    	if (PromoManager.getContext().isJSONValid()) {
    		Intent intent = new Intent();
	        intent.setClassName(this.getPackageName(), "com.taldetor.android.promo.PromoActivity");
	        intent.putExtra("appType", getString(R.string.app_type));
	        intent.putExtra("appId", getString(R.string.app_name_short));
	        intent.putExtra("configVersion", getString(R.string.configVersion));
	        startActivityForResult(intent, REQUEST_OPEN_EXIT_DIALOG);
       } else {   	 
    	   // DIALOG_EXIT is not handled here, so it falls to the parent class.
    	   showDialog(DIALOG_EXIT);
       }    	
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties the cache dir and the recent dir on destroy. This also removes the camera files
		// written by getImageFromCamera.
		String clearCacheDir = getString(R.string.image_dir) + "/" + getString(R.string.cache_dir);
        PhotoUtils.clearDir(this, clearCacheDir);
        clearCacheDir = getString(R.string.image_dir) + "/" + getString(R.string.resent_dir);
        PhotoUtils.clearDir(this, clearCacheDir);
	}
	
	public int getVisitsCount(){
		Resources res = getResources();
        // All three preference methods use the file "sinPref_" plus the app_name_short string, in
        // private mode. The count defaults to 0 on the first run.
        SharedPreferences appPref = this.getSharedPreferences("sinPref_"+res.getString(ResManager.getResStringId(this, "app_name_short")), Context.MODE_PRIVATE);

        return appPref.getInt("visitsCount", 0);
	}
	
	public void storeVisitsCount(int visitsCount){
		Resources res = getResources();
        SharedPreferences appPref = this.getSharedPreferences("sinPref_"+res.getString(ResManager.getResStringId(this, "app_name_short")), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPref.edit(); 
        
        editor.putInt("visitsCount", this.visitsCount);
        // commit writes synchronously, so the new count is saved before the prompts are chosen.
        editor.commit();
	}
	
	public void storeOriginalPath(String path){
		Resources res = getResources();
        SharedPreferences appPref = this.getSharedPreferences("sinPref_"+res.getString(ResManager.getResStringId(this, "app_name_short")), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPref.edit(); 
        
        editor.putString("originalImagePath", path);
        editor.commit();
	}
}
