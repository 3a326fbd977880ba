/*
 * Runs the photo editing screen. It places a MainView in the layout, and the bottom gallery and
 * the options menu launch picker, crop, collage and export activities with startActivityForResult.
 * onActivityResult turns each reply into an editing mode: it sets one of the public static flags,
 * flips bottomMenuFlipper and topMenuFlipper to a dashboard, and binds that dashboard's Done,
 * Cancel and Undo buttons to MainView calls, while initMainMenu returns to the gallery. The static
 * flags and tool state outlive the activity and are reset by clearData. Export paths first call
 * checkSDCardAndSave, which has MainView save, then read getRecentImagePath; file copies,
 * downloads and path lookups run on plain threads.
 */
package com.taldetor.android.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.torvifen.goo.GooActivity;
import com.taldetor.android.L;
import com.taldetor.android.PhotoContext;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.ads.TaldetorAdManager;
import com.taldetor.android.ads.TaldetorAdView;
import com.taldetor.android.flickr.webview.FlickrOAuth;
import com.taldetor.android.photo.brush.BrushEffect;
import com.taldetor.android.photo.brush.BrushPanelController;
import com.taldetor.android.photo.callout.CalloutRes;
import com.taldetor.android.photo.callout.CalloutStyle;
import com.taldetor.android.photo.callout.SelectCalloutActivity;
import com.taldetor.android.photo.clipart.SelectClipartActivity;
import com.taldetor.android.photo.clipart.SelectClipartCategoryActivity;
import com.taldetor.android.photo.collage.CollagePreviewActivity;
import com.taldetor.android.photo.crop.CropImage;
import com.taldetor.android.photo.crop.CropImageVer3;
import com.taldetor.android.photo.dialog.AddTextDialogActivity;
import com.taldetor.android.photo.dialog.CancelDialogActivity;
import com.taldetor.android.photo.dialog.SocialDialogActivity;
import com.taldetor.android.photo.effects.Effects;
import com.taldetor.android.photo.effects.SelectEffectActivity;
import com.taldetor.android.photo.frame.SelectFrameActivity;
import com.taldetor.android.photo.frame.SelectFrameCategoryActivity;
import com.taldetor.android.photo.imgop.ColorMatrixUtil;
import com.taldetor.android.photo.photoid.FirstActivity;
import com.taldetor.android.photo.sticker.SelectStickerActivity;
import com.taldetor.android.photo.textart.SelectTextArtActivity;
import com.taldetor.android.photo.textart.TextArtStyle;
import com.taldetor.android.photo.tools.Tools;
import com.taldetor.android.photo.view.MainView;
import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.PhotoUtils;
import com.taldetor.android.util.ReflectionUtils;
import com.taldetor.android.util.ResManager;
import com.taldetor.android.util.Utils;
import com.taldetor.facebook.FacebookMainScreenActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Receives clicks from every button registered with setOnClickListener(this): the share, send,
 * wallpaper and clean menu items, the rotate undo and redo buttons, and the zoom and drag buttons
 * of the effect and frame dashboards. onClick tells them apart by view id.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Positions in the bottom Gallery, matched in onItemClick. They must follow the order of
     * bottomMenuIcons and bottomMenuText in BottomMenuAdapter, because the click gives only the
     * adapter position: position 5 shows the collage icon and text and opens the collage chooser.
     */
    private final static int MENU_ITEM_TOOL = 0;
    private final static int MENU_ITEM_CALLOUT = 1;
    private final static int MENU_ITEM_TEXT = 2;
    private final static int MENU_ITEM_STICKER = 3;
    private final static int MENU_ITEM_CLIPART = 4;
    private final static int MENU_ITEM_COLLAGE = 5;
    private final static int MENU_ITEM_FRAME = 6;
    private final static int MENU_ITEM_EFFECT = 7;

    /**
     * Ids handed to showDialog and removeDialog and built in onCreateDialog. The platform builds a
     * dialog once per id and reuses it, so the resize dialog, which is removed after use, is the
     * one rebuilt with fresh values each time.
     */
    private static final int DIALOG_SAVE = 1;
    private static final int DIALOG_SET_WALLPAPER = 2;
    private static final int DIALOG_SAVE_BEFORE_CLOSING = 3;
    private static final int DIALOG_CHOOSE_EFFECT_MODE_2 = 4;
    private static final int DIALOG_SAVE_1 = 5;
    private static final int DIALOG_RESIZE_PIC = 6;
    private static final int DIALOG_CHOOSE_EFFECT_MODE_3 = 7;
    private static final int DIALOG_CLEAN_CONFIRM = 8;
    private static final int DIALOG_ERROR_NETWORK = 9;

    /**
     * Item ids of the options menu, added in prepareMenu and matched in onOptionsItemSelected.
     * They share numbers with the MENU_ITEM_ gallery positions, but the two sets are switched on
     * in separate places.
     */
    private static final int MENU_LIKE = 0;
    private static final int MENU_COMMENT = 1;
    private static final int MENU_POST_FACEBOOK = 2;
    private static final int MENU_SHARE = 3;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each must be
     * distinct. Effects and tools share REQUEST_SELECT_EFFECT and are told apart by the reply's
     * type extra, and both crop codes reach the crop activity through openCropImage.
     */
    private static final int REQUEST_SELECT_TEXT_ART = 12;
    private static final int REQUEST_SELECT_CALLOUT = 13;
    private static final int REQUEST_SELECT_CLIP_ART = 14;
    private static final int REQUEST_SELECT_CLIP_ART_CATEGORY = 15;
    private static final int REQUEST_SELECT_SYMBOL = 16;
    private static final int REQUEST_SELECT_EFFECT = 17;
    private static final int REQUEST_STRECH_PHOTO = 18;
    private static final int REQUEST_SELECT_FRAME = 19;
    private static final int REQUEST_SELECT_FRAME_CATEGORY = 20;
    private static final int REQUEST_UPLOAD_TO_FACEBOOK = 21;
    private static final int REQUEST_CANCEL_CONFIRM = 22;
    private static final int REQUEST_POST_TO_FB_WALL = 23;
    private static final int REQUEST_DRAW_DIALOG_TEXT = 24;
    private static final int REQUEST_GET_SOCIAL_TYPE = 25;
    private static final int REQUEST_GET_PICK_FROM_ALBUM_COLLAGE = 26;
    private static final int REQUEST_GET_PICK_FROM_CAMERA_COLLAGE = 27;
    private static final int REQUEST_GET_PICTURE_FROM_FACEBOOK_COLLAGE = 28;
    private static final int REQUEST_GET_PICTURE_FROM_FLICKR_COLLAGE = 29;
    private static final int REQUEST_GET_COLLAGE = 30;
    private static final int REQUEST_GET_CROPPED_IMAGE = 222;
    private static final int REQUEST_GET_CROPPED_IMAGE_POP_ART_2 = 333;

    /**
     * Mode flags kept in static fields, so they outlive this activity instance. Each is set when
     * its picker returns and cleared by its dashboard's Done, and for text and callout also when
     * the picker is cancelled. clearData, run from onDestroy and from the clean dialog, resets
     * most of them.
     */
    public static boolean isSymbolModeActive = false;
    public static boolean isTextModeActive = false;
    public static boolean isClipartModeActive = false;
    public static boolean isFrameModeActive = false;
    public static boolean isEffectModeActive = false;
    public static boolean isCalloutModeActive = false;
    public static boolean isCollageModeActive = false;
    /**
     * Tool state set by the rotate, crop and resize paths; most writes are followed by init(),
     * which replaces the MainView with a new one.
     */
    public static boolean isRotate = false;
    public static boolean isCropped = false;
    public static boolean isCroppedRevert = false;
    /**
     * Path of the last cropped image, taken from the crop activity's path extra for both the plain
     * crop and the pop art 2 strip.
     */
    public static String croppedPath = null;

    /**
     * Target size from the resize dialog, where 0 by 0 means no resize. The values are stored only
     * when a side exceeds 50 and storage is available, and are zeroed by revertTool and clearData.
     * This class only sets isRevertResize to true, in revertTool.
     */
    public static int resizedWidth = 0;
    public static int resizedHeight = 0;
    public static boolean isRevertResize = false;

    /**
     * This class only resets rotateCount to 0: on rotate revert and done, on crop done, and in
     * clearData.
     */
    public static int rotateFactor = 90;
    public static int rotateCount = 0;

    /**
     * Child indices of topMenuFlipper and bottomMenuFlipper, so they must follow the order of the
     * flippers' children in the main layout. The top flipper reaches child 1 only through
     * openFullMenu.
     */
    private final static int VIEW_TOP_MENU_DEFALUT = 0;
    private final static int VIEW_TOP_MENU = 1;

    private final static int VIEW_BOTTOM_MENU_DEFALUT = 0;
    private final static int VIEW_BOTTOM_EDIT = 1;
    private final static int VIEW_BOTTOM_EFFECTS_EDIT = 2;
    private final static int VIEW_BOTTOM_FRAME_EDIT = 3;

    /**
     * Slider range of the current effect, set in selectEffectCallback and applied by
     * effectSelected as the seekBar maximum with the thumb at half. Effects that do not set it,
     * such as SEPIA, keep the previous effect's value.
     */
    private int currentEffectMaxProgress = 100;
    /**
     * Effects id of the effect being edited; the slider listener, Done, Cancel and Undo all act on
     * it.
     */
    private int currentEffect = 0;
    /**
     * Slider maxima. effectSelected also starts each full-image matrix effect at half of them with
     * integer division, so BRIGHTNESS starts at 255 / 2 = 127 and SATURATION at 50.
     */
    private final static int BRIGHTNESS_MAX_PROGRESS = 255;
    private final static int HUE_MAX_PROGRESS = 255;
    private final static int BLACK_AND_WHITE_MAX_PROGRESS = 255;
    private final static int INVERT_MAX_PROGRESS = 255;
    private final static int SATURATION_MAX_PROGRESS = 100;
    private final static int CONTRAST_MAX_PROGRESS = 100;

    /**
     * Tools id of the tool being edited; doneTool and revertTool switch on it when the dashboard's
     * buttons are pressed.
     */
    private int currentTool = 0;

    /**
     * Assigned in initEffectDashboard and null before it first runs. effectSelected and
     * setDashbordClickable dereference it, so the effect dashboard must be set up before an effect
     * is applied, as onActivityResult does.
     */
    public SeekBar seekBar = null;

    /**
     * Also bound in initEffectDashboard; selectToolCallback and selectEffectCallback change their
     * visibility and child, relying on the same order.
     */
    private LinearLayout seekPanel = null;
    private ViewFlipper seekPanelFlipper = null;

    /**
     * The ad view is made in onCreate and added to the ad_panel layout; AdUtil gets it when a JSON
     * configuration exists.
     */
    private TaldetorAdView taldetorAdView = null;
    private RelativeLayout adLayout;

    /**
     * Created when the activity is constructed on the main thread, so it posts to the main looper;
     * onCreate passes it to AdUtil.
     */
    public final Handler handler = new Handler();

    /**
     * Replaced by each call to init(), so a reference taken before an init() points at a view no
     * longer shown.
     */
    public MainView mainView = null;

    private ViewFlipper topMenuFlipper = null;
    private ViewFlipper bottomMenuFlipper = null;

    /**
     * Shared by save, share, the export flow and full-image pixel effects. Each show overwrites
     * the reference, and the worker threads of save, share and export dismiss it when they end.
     */
    public ProgressDialog progressDialog = null;

    /**
     * Set to true when a dashboard's Done is pressed or the stretch activity returns; initMainMenu
     * then shows the top menu as well. This class never sets it back to false.
     */
    private boolean ifDoneChanges = false;
    /**
     * Which resize field drives the other. Focus entering the width field sets it true and focus
     * entering the height field sets it false, so the field the user is typing in leads and the
     * other follows.
     */
    private boolean widthLeads = true;
    /**
     * The type extra of the launching intent, or null when the intent has no extras; read by the
     * delayed task in onCreate.
     */
    private String fromType = null;
    /**
     * Output file of the camera capture, read by getRealPathFromCameraPic when the collage camera
     * reply arrives.
     */
    private File cameraTmpFile = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A camera result may reach a screen the system has made anew.
        if (savedInstanceState != null) {
            cameraTmpFile = (File) savedInstanceState.getSerializable("cameraTmpFile");
        }

        // Both window calls come before setContentView, because the platform rejects
        // requestWindowFeature once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main);

        // getExtras() returns null when the intent carries no extras; the catch leaves fromType
        // null in that case.
        try {
            fromType = getIntent().getExtras().getString("type");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The top flipper slides its menus in from the top and the bottom flipper from below; both
        // change child through setDisplayedChild.
        topMenuFlipper = (ViewFlipper) findViewById(R.id.topMenuFlipper);
        topMenuFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in_top));
        topMenuFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out_top));

        bottomMenuFlipper = (ViewFlipper) findViewById(R.id.bottomMenuFlipper);
        bottomMenuFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
        bottomMenuFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));

        Button menuItemShare = (Button) findViewById(R.id.menu_item_share);
        Button menuItemSend = (Button) findViewById(R.id.menu_item_send);
        Button menuItemWallpaper = (Button) findViewById(R.id.menu_item_wallpaper);
        Button menuItemClean = (Button) findViewById(R.id.menu_item_clean);

        menuItemShare.setOnClickListener(this);
        menuItemSend.setOnClickListener(this);
        menuItemWallpaper.setOnClickListener(this);
        menuItemClean.setOnClickListener(this);

        // The gallery starts on position 1, the callout item, with no scroll animation.
        Gallery gallery = (Gallery) findViewById(R.id.bottomMenuGalleryId);

        gallery.setAdapter(new BottomMenuAdapter());
        gallery.setSelection(1, false);

        gallery.setAnimationDuration(0);

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                switch (position) {
                    case MENU_ITEM_TOOL:
                        openToolList();
                        break;
                    case MENU_ITEM_CALLOUT:
                        openCalloutList();
                        break;
                    case MENU_ITEM_TEXT:
                        openTextList();
                        break;
                    case MENU_ITEM_STICKER:
                        openSymbolList();
                        break;
                    case MENU_ITEM_CLIPART:
                        openClipartList();
                        break;
                    case MENU_ITEM_COLLAGE:
                        openChooseCollageImageActivity();
                        break;
                    case MENU_ITEM_FRAME:
                        openFrameList();
                        break;
                    case MENU_ITEM_EFFECT:
                        openEffectsList();
                        break;
                }
            }
        });
        // PhotoContext's path wins. When it is null, the path stored in preferences is copied into
        // PhotoContext. PhotoidContext.originalPath gets the same value in both branches, and
        // clearData later writes it back to PhotoContext. Both can be null when nothing was ever
        // stored.
        if (PhotoContext.getContext().getOriginalImagePath() != null) {
            PhotoidContext.originalPath = PhotoContext.getContext().getOriginalImagePath();
        } else {
            L.d("Get path from storage - preference");
            PhotoContext.getContext().setOriginalImagePath(getOriginalPath());
            PhotoidContext.originalPath = getOriginalPath();
        }

        // The thread only schedules the Timer; the task runs once, 3000 ms later, on the Timer's
        // thread. It opens the text dialog when the screen was started from the camera, or the
        // collage chooser when started for a collage; any other type, or none, does nothing.
        new Thread() {
            @Override
            public void run() {
                final Timer t = new Timer();
                t.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        if (fromType != null) {

                            if (fromType.equals(FirstActivity.TYPE_CAMERA)) {

                                SinContext.trackPageView("dialog_geolocation_text");
                                Intent intent = new Intent(MainActivity.this, AddTextDialogActivity.class);
                                startActivityForResult(intent, REQUEST_DRAW_DIALOG_TEXT);
                            }
                            if (fromType.equals(FirstActivity.TYPE_COLLAGE)) {

                                openChooseCollageImageActivity();
                            }
                        }
                        // The one task has run; the Timer's thread ends.
                        t.cancel();
                    }
                }, 3000);
            }
        }.start();

        // The ad view goes into ad_panel before the manager is told of the activity; the saved
        // configuration is applied only when one exists.
        adLayout = (RelativeLayout) findViewById(R.id.ad_panel);
        taldetorAdView = new TaldetorAdView(this);
        adLayout.addView(taldetorAdView);
        TaldetorAdManager.onCreate(this);

        JSONObject jsonConf = SinContext.getContext().getJsonConfig();

        if (jsonConf != null) {
            AdUtil.onSinConfigurationChange(this, jsonConf, taldetorAdView, handler);
        }
        // The MainView is built last, after the menus, the original path and the ads are in place.
        init();
    }

    /**
     * Reads the original image path from the app's private preferences. The file name is the
     * sinPref_ prefix plus the string resource named app_name_short, the same file used for the
     * recent path; the result is null when the key was never written.
     */
    public String getOriginalPath() {
        Resources res = getResources();
        SharedPreferences preferences = getSharedPreferences("sinPref_" + res.getString(ResManager.getResStringId(this, "app_name_short")),
                                                             Context.MODE_PRIVATE);
        String path = preferences.getString("originalImagePath", null);

        return path;
    }

    @Override
    protected void onStop() {
        // Tells the ad manager before the platform's onStop runs.
        TaldetorAdManager.onStop(this);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // File is Serializable, so the camera output file travels in the bundle; a null value is
        // stored and restored as null.
        super.onSaveInstanceState(outState);
        outState.putSerializable("cameraTmpFile", cameraTmpFile);
    }

    /**
     * Builds a new MainView sized from the landscape image size divided by
     * PhotoidContext.scaleFactor and truncated to int: a width of 800 with a factor of 2.0 gives
     * 400. The container is emptied first, so one MainView is shown and the old one is dropped.
     */
    public void init() {
        mainView = new MainView(this, (int) (PhotoidContext.LANDSCAPE_IMAGE_WIDTH / PhotoidContext.scaleFactor), (int) (PhotoidContext.LANDSCAPE_IMAGE_HEIGHT / PhotoidContext.scaleFactor));
        RelativeLayout mainCont = ((RelativeLayout) findViewById(R.id.mainCont));
        mainCont.removeAllViews();
        mainCont.addView(mainView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true lets the menu be shown.
        prepareMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt each time it opens, so the four items added in
        // onCreateOptionsMenu are not added twice.
        menu.clear();
        prepareMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    private void prepareMenu(Menu menu) {

        // All four items use Menu.NONE as order, so they appear in the order added: share, post,
        // like, comment.
        menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, getResources().getString(R.string.menu_share))
            .setIcon(android.R.drawable.ic_menu_share);

        menu.add(Menu.NONE, MENU_POST_FACEBOOK, Menu.NONE, getResources().getString(R.string.menu_facebook))
            .setIcon(R.drawable.ic_menu_facebook);
        menu.add(Menu.NONE, MENU_LIKE, Menu.NONE, getResources().getString(R.string.menu_like))
            .setIcon(R.drawable.ic_menu_like);

        menu.add(Menu.NONE, MENU_COMMENT, Menu.NONE, getResources().getString(R.string.menu_comment))
            .setIcon(R.drawable.ic_menu_edit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled items return true; any other id is passed to the platform.
        boolean result = true;

        switch (item.getItemId()) {
            // Opens a fixed web page in whatever app handles ACTION_VIEW for it.
            case MENU_LIKE:
                SinContext.trackPageView("menu_dialog_like_app");
                Intent innerIntent = new Intent(Intent.ACTION_VIEW);
                innerIntent.setData(Uri.parse("http://site.example/android/photo/photoid/fblike.html"));
                startActivity(innerIntent);
                break;
            // Opens this package's store page through the market scheme.
            case MENU_COMMENT:
                SinContext.trackPageView("menu_comment_page");
                Intent commentIntent = new Intent(Intent.ACTION_VIEW);
                commentIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(commentIntent);
                break;
            // Posting needs storage: checkSDCardAndSave has MainView save first, and only then is
            // the recent path read and posted.
            case MENU_POST_FACEBOOK:
                SinContext.trackPageView("menu_post_to_fb_wall");
                if (checkSDCardAndSave()) {
                    postToFbWall(getRecentImagePath());
                }
                break;
            case MENU_SHARE:
                SinContext.trackPageView("menu_dialog_export");
                openSaveExportDialog();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The platform calls this once per id and then reuses the dialog until removeDialog, so a
     * dialog's contents are fixed when it is first shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Save checks for mounted storage; if it is absent a toast says so, otherwise
            // checkSDCardAndSave has MainView write its image and save() copies it out.
            case DIALOG_SAVE:
                dialog = new AlertDialog.Builder(MainActivity.this).setTitle(getResources().getString(R.string.msg_save))
                                                                   .setNegativeButton(getResources().getString(R.string.button_cancel),
                                                                                      new DialogInterface.OnClickListener() {

                                                                                          public void onClick(DialogInterface dialog,
                                                                                                              int whichButton) {
                                                                                              dialog.cancel();
                                                                                          }
                                                                                      })
                                                                   .setPositiveButton(getResources().getString(R.string.button_save),
                                                                                      new DialogInterface.OnClickListener() {

                                                                                          public void onClick(DialogInterface dialog,
                                                                                                              int whichButton) {
                                                                                              if (Environment.getExternalStorageState()
                                                                                                             .equals(Environment.MEDIA_MOUNTED)) {
                                                                                                  L.d(L.LOGTAG,
                                                                                                      "SDcard installed");
                                                                                                  dialog.cancel();
                                                                                                  if (checkSDCardAndSave()) {
                                                                                                      save();
                                                                                                  }
                                                                                              } else {
                                                                                                  L.d(L.LOGTAG,
                                                                                                      "No SDcard installed");

                                                                                                  Utils.showToastShort(MainActivity.this,
                                                                                                                       R.string.msg_text_no_sdcard);
                                                                                              }
                                                                                          }
                                                                                      })
                                                                   .create();
                break;
            // Confirms, then sets the current image as wallpaper through setAsWallPaper.
            case DIALOG_SET_WALLPAPER:
                dialog = new AlertDialog.Builder(MainActivity.this).setTitle(getResources().getString(R.string.msg_wallpaper_pic))
                                                                   .setNegativeButton(getResources().getString(R.string.button_cancel),
                                                                                      new DialogInterface.OnClickListener() {

                                                                                          public void onClick(DialogInterface dialog,
                                                                                                              int whichButton) {
                                                                                              dialog.cancel();
                                                                                          }
                                                                                      })
                                                                   .setPositiveButton(getResources().getString(R.string.button_ok),
                                                                                      new DialogInterface.OnClickListener() {

                                                                                          public void onClick(DialogInterface dialog,
                                                                                                              int whichButton) {
                                                                                              setAsWallPaper();
                                                                                          }
                                                                                      })
                                                                   .create();
                break;
            // Three choices: save and stay, cancel, or start again, which closes the screen
            // without saving.
            case DIALOG_SAVE_BEFORE_CLOSING:
                dialog = new AlertDialog.Builder(MainActivity.this).setTitle(getResources().getString(R.string.msg_save_before_closing))
                                                                   .setPositiveButton(getResources().getString(R.string.button_save),
                                                                                      new DialogInterface.OnClickListener() {

                                                                                          public void onClick(DialogInterface dialog,
                                                                                                              int whichButton) {
                                                                                              dialog.cancel();
                                                                                              if (checkSDCardAndSave()) {
                                                                                                  save();
                                                                                              }
                                                                                          }
                                                                                      })
                                                                   .setNeutralButton(getResources().getString(R.string.button_cancel),
                                                                                     new DialogInterface.OnClickListener() {

                                                                                         public void onClick(DialogInterface dialog,
                                                                                                             int whichButton) {
                                                                                             dialog.cancel();
                                                                                         }
                                                                                     })
                                                                   .setNegativeButton(getResources().getString(R.string.button_start_again),
                                                                                      new DialogInterface.OnClickListener() {

                                                                                          public void onClick(DialogInterface dialog,
                                                                                                              int whichButton) {
                                                                                              dialog.cancel();
                                                                                              finish();
                                                                                          }
                                                                                      })
                                                                   .create();
                break;
            // Two-item mode chooser for black and white and for the pixel effects: item 0 brushes
            // the effect on and item 1 applies it to the whole image. The order of
            // R.array.dialog_effect_2 must match these cases. It cannot be cancelled, so the user
            // has to pick one.
            case DIALOG_CHOOSE_EFFECT_MODE_2:
                dialog = new AlertDialog.Builder(this).setItems(R.array.dialog_effect_2,
                                                                new DialogInterface.OnClickListener() {

                                                                    @Override
                                                                    public void onClick(DialogInterface dialog,
                                                                                        int whichItem) {
                                                                        switch (whichItem) {
                                                                            case 0:
                                                                                effectSelected(MainView.EFFECT_BRUSH_MASK_MODE);
                                                                                break;
                                                                            case 1:
                                                                                effectSelected(MainView.EFFECT_AUTOMATIC_MODE);
                                                                                break;
                                                                        }
                                                                    }
                                                                })
                                                      .setCancelable(false)
                                                      .create();
                break;
            // Item 0 saves a copy to storage and item 1 uploads the recent image; both clicks are
            // tracked.
            case DIALOG_SAVE_1:
                dialog = new AlertDialog.Builder(this).setItems(R.array.dialog_save,
                                                                new DialogInterface.OnClickListener() {

                                                                    public void onClick(DialogInterface dialog,
                                                                                        int which) {

                                                                        switch (which) {
                                                                            case 0:
                                                                                save();
                                                                                SinContext.trackEvent("clicks",
                                                                                                      "save_from_button",
                                                                                                      "clicked",
                                                                                                      1);
                                                                                break;
                                                                            case 1:
                                                                                SinContext.trackEvent("clicks",
                                                                                                      "upload_to_facebook",
                                                                                                      "clicked",
                                                                                                      1);
                                                                                uploadToFacebook(getRecentImagePath());
                                                                                break;
                                                                        }
                                                                    }

                                                                }).create();
                break;
            // The resize dialog is filled with the original image size when it is built, which is
            // why its OK and Cancel paths remove it.
            case DIALOG_RESIZE_PIC:
                LayoutInflater inflater1 = LayoutInflater.from(this);
                View layout = inflater1.inflate(R.layout.resize_pic, null);

                final EditText widthEditText = (EditText) layout.findViewById(R.id.resize_pic_width);
                final EditText heightEditText = (EditText) layout.findViewById(R.id.resize_pic_height);

                widthEditText.setText(String.valueOf(mainView.origWidth));
                heightEditText.setText(String.valueOf(mainView.origHeight));

                // Focus entering the width field makes width lead; focus leaving it hands the lead
                // to height.
                widthEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View view, boolean isFocus) {
                        widthLeads = isFocus;
                    }
                });
                widthEditText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable e) {
                        // keep the aspect ratio while the width is being edited
                        if (widthLeads && !widthEditText.getText().toString().equals("")) {

                            // Example: for an 800x600 image, typing width 400 gives factor 0.75
                            // and height 300; width 401 gives 300.75, truncated to 300. Setting
                            // the height text runs the height watcher, which does nothing while
                            // widthLeads is true.
                            float factor = (float) mainView.origHeight / mainView.origWidth;

                            int width = Integer.parseInt(widthEditText.getText().toString());
                            int height = (int) (width * factor);

                            heightEditText.setText(String.valueOf(height));
                        }
                    }
                });

                // The mirror rule: focus entering the height field makes height lead.
                heightEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View view, boolean isFocus) {
                        widthLeads = !isFocus;
                    }
                });
                heightEditText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable e) {

                        // This is the mirror of the width watcher and runs only while height has
                        // focus (widthLeads false). Example: for an 800x600 image, typing height 300
                        // gives factor 1.333 and width 400. The width text set below does not loop
                        // back, because the width watcher needs widthLeads true.
                        if (!widthLeads && !heightEditText.getText().toString().equals("")) {

                            float factor = (float) mainView.origWidth / mainView.origHeight;

                            int height = Integer.parseInt(heightEditText.getText().toString());
                            int width = (int) (height * factor);

                            widthEditText.setText(String.valueOf(width));
                        }
                    }
                });

                // OK is set as the neutral button and the dialog cannot be dismissed with Back, so
                // the user must press OK or Cancel.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_resize_pic)
                                                      .setIcon(getResources().getDrawable(R.drawable.icon_resize_normal))
                                                      .setView(layout)
                                                      .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                                                          @Override
                                                          public void onClick(DialogInterface dialog, int which) {

                                                              // OK needs both fields filled. A resize is taken
                                                              // when either side is above 50, so 40x60 counts and
                                                              // 40x40 does not. The size is stored only when
                                                              // storage is available, and the view is rebuilt only
                                                              // for sides from 2 to 600: 700x500 is stored but
                                                              // init() is not called here. Without a resize the
                                                              // dialog is removed and the menu returns; with one,
                                                              // the tool dashboard's Done or Cancel finishes the
                                                              // resize.
                                                              boolean isResize = false;

                                                              if (!heightEditText.getText().toString().equals("") && !widthEditText.getText().toString().equals("")) {

                                                                  int width = Integer.parseInt(widthEditText.getText().toString());
                                                                  int height = Integer.parseInt(heightEditText.getText().toString());

                                                                  if (width > 50 || height > 50) {
                                                                      if (checkSDCardAndSave()) {
                                                                          resizedWidth = width;
                                                                          resizedHeight = height;

                                                                          if (width <= 600 && height <= 600
                                                                              && width > 1
                                                                              && height > 1) {
                                                                              init();
                                                                          }
                                                                      }
                                                                      isResize = true;
                                                                  }
                                                              }

                                                              if (!isResize) {
                                                                  initMainMenu();
                                                                  removeDialog(DIALOG_RESIZE_PIC);
                                                              }
                                                          }
                                                      })
                                                      .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                                                          // Cancel leaves the resize values untouched, returns
                                                          // to the menu and removes the dialog so the next one
                                                          // is built anew.
                                                          @Override
                                                          public void onClick(DialogInterface dialog, int which) {
                                                              initMainMenu();
                                                              removeDialog(DIALOG_RESIZE_PIC);
                                                          }
                                                      })
                                                      .setCancelable(false)
                                                      .create();
                break;
            // Three-item mode chooser for the slider effects: brush mask, whole image, or brush
            // add. The order of R.array.dialog_effect_manual_3 must match these cases, and the
            // dialog cannot be cancelled.
            case DIALOG_CHOOSE_EFFECT_MODE_3:
                dialog = new AlertDialog.Builder(this).setItems(R.array.dialog_effect_manual_3,
                                                                new DialogInterface.OnClickListener() {

                                                                    @Override
                                                                    public void onClick(DialogInterface dialog,
                                                                                        int whichItem) {
                                                                        switch (whichItem) {
                                                                            case 0:
                                                                                effectSelected(MainView.EFFECT_BRUSH_MASK_MODE);
                                                                                break;
                                                                            case 1:
                                                                                effectSelected(MainView.EFFECT_AUTOMATIC_MODE);
                                                                                break;
                                                                            case 2:
                                                                                effectSelected(MainView.EFFECT_BRUSH_ADD_MODE);
                                                                                break;
                                                                        }
                                                                    }
                                                                })
                                                      .setCancelable(false)
                                                      .create();
                break;
            // Clean clears the view's bitmaps and the static state, restores the original path in
            // PhotoContext, and then builds a fresh MainView.
            case DIALOG_CLEAN_CONFIRM:
                dialog = new AlertDialog.Builder(MainActivity.this).setTitle(getResources().getString(R.string.msg_clean_confirm))
                                                                   .setNegativeButton(getResources().getString(R.string.button_cancel),
                                                                                      new DialogInterface.OnClickListener() {

                                                                                          public void onClick(DialogInterface dialog,
                                                                                                              int whichButton) {
                                                                                              dialog.cancel();
                                                                                          }
                                                                                      })
                                                                   .setPositiveButton(getResources().getString(R.string.button_ok),
                                                                                      new DialogInterface.OnClickListener() {

                                                                                          public void onClick(DialogInterface dialog,
                                                                                                              int whichButton) {
                                                                                              clearData();
                                                                                              init();
                                                                                          }
                                                                                      })
                                                                   .create();
                break;

            // The no-title feature is requested on the dialog's window before it is first shown;
            // touching outside closes it.
            case DIALOG_ERROR_NETWORK:

                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setMessage(R.string.msg_error_downloading);
                dialog = builder1.create();
                dialog.getWindow()
                      .requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setCanceledOnTouchOutside(true);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    // ////////////////////////////////////////////////////////////

    private void openSymbolList() {
        // Sticker picker; its reply is handled under REQUEST_SELECT_SYMBOL.
        Intent intent = new Intent(this, SelectStickerActivity.class);
        startActivityForResult(intent, REQUEST_SELECT_SYMBOL);
    }

    /**
     * Text art picker; the reply carries the text and a style index into TextArtStyle.all.
     */
    private void openTextList() {
        Intent intent = new Intent(this, SelectTextArtActivity.class);
        startActivityForResult(intent, REQUEST_SELECT_TEXT_ART);
    }

    /**
     * The first callout resource goes along as the callout extra; the reply sends back a callout
     * int array with the text and a style index into CalloutStyle.all.
     */
    private void openCalloutList() {

        Intent intent = new Intent(this, SelectCalloutActivity.class);
        intent.putExtra("callout", CalloutRes.callout_1);
        startActivityForResult(intent, REQUEST_SELECT_CALLOUT);
    }

    /**
     * Clipart is picked in two steps: this opens the category list, and the category reply starts
     * SelectClipartActivity under REQUEST_SELECT_CLIP_ART.
     */
    private void openClipartList() {
        Intent intent = new Intent(this, SelectClipartCategoryActivity.class);
        startActivityForResult(intent, REQUEST_SELECT_CLIP_ART_CATEGORY);
    }

    /**
     * Frames use the same two steps: the category list first, then SelectFrameActivity under
     * REQUEST_SELECT_FRAME.
     */
    private void openFrameList() {

        Intent intent = new Intent(this, SelectFrameCategoryActivity.class);
        startActivityForResult(intent, REQUEST_SELECT_FRAME_CATEGORY);
    }

    /**
     * Sends the effects type, the original path, the orientation from PhotoContext and the Effects
     * item and title arrays. Effects and tools share REQUEST_SELECT_EFFECT, so the reply's type
     * extra tells onActivityResult which dashboard to open.
     */
    private void openEffectsList() {
        Intent intent = new Intent(this, SelectEffectActivity.class);

        intent.putExtra("type", SelectEffectActivity.TYPE_EFFECTS);
        intent.putExtra("path", PhotoidContext.originalPath);

        int degree = PhotoContext.getContext().getImageOrientation();

        intent.putExtra("degree", degree);
        intent.putExtra("effectItems", Effects.items);
        intent.putExtra("effectTitles", Effects.titles);

        startActivityForResult(intent, REQUEST_SELECT_EFFECT);
    }

    /**
     * The same activity with the tools type and no image extras.
     */
    private void openToolList() {

        Intent intent = new Intent(this, SelectEffectActivity.class);

        intent.putExtra("type", SelectEffectActivity.TYPE_TOOLS);

        startActivityForResult(intent, REQUEST_SELECT_EFFECT);
    }

    /**
     * Opens the collage preview for one image; its reply arrives as REQUEST_GET_COLLAGE with the
     * final path. onActivityResult calls this from worker threads.
     */
    private void startCollageActivityFor(String imagePath, int degree) {
        Intent intent = new Intent(this, CollagePreviewActivity.class);
        intent.putExtra("path", imagePath);
        intent.putExtra("degree", degree);
        startActivityForResult(intent, REQUEST_GET_COLLAGE);
    }

    /**
     * Asks where the collage image comes from; the reply's socialType is one of gallery, camera,
     * fbPhotos or flickrPhotos.
     */
    private void openChooseCollageImageActivity() {
        Intent intent = new Intent(this, SocialDialogActivity.class);
        intent.putExtra("showGallery", true);
        startActivityForResult(intent, REQUEST_GET_SOCIAL_TYPE);
    }

    /**
     * Hides the brush panel and starts the chosen tool. Rotate marks rotation active at once but
     * shows the rotate undo and redo buttons, seek panel child 1, only when the save succeeds.
     * Crop opens a free crop, with zero aspect and output, under REQUEST_GET_CROPPED_IMAGE; resize
     * opens its dialog. Other ids only set currentTool.
     */
    private void selectToolCallback(int selectedTool) {
        currentTool = selectedTool;
        findViewById(R.id.effect_dashboardBrushPanel).setVisibility(View.GONE);

        switch (selectedTool) {
            case Tools.ROTATE:
                isRotate = true;
                if (checkSDCardAndSave()) {
                    seekPanelFlipper.setDisplayedChild(1);

                    Button undoButton = (Button) findViewById(R.id.undoButtonId);
                    undoButton.setOnClickListener(this);
                    Button redoButton = (Button) findViewById(R.id.reduButtonId);
                    redoButton.setOnClickListener(this);
                }
                break;
            case Tools.CROP:
                seekPanel.setVisibility(View.INVISIBLE);
                openCropImage(0, 0, 0, 0, false, REQUEST_GET_CROPPED_IMAGE);
                break;
            case Tools.RESIZE:
                seekPanel.setVisibility(View.INVISIBLE);
                showDialog(DIALOG_RESIZE_PIC);
                break;
        }
    }

    /**
     * Undoes the current tool by rebuilding the view: rotate resets the count only while rotation
     * is active, crop marks the crop as reverted, resize zeroes the target size. invalidate then
     * runs on the new view made by init(), or on the current one if no case ran.
     */
    public void revertTool(int toolType) {
        switch (toolType) {
            case Tools.ROTATE:
                if (isRotate) {
                    rotateCount = 0;
                    init();
                    isRotate = false;
                }
                break;
            case Tools.CROP:
                isCroppedRevert = true;
                init();
                break;
            case Tools.RESIZE:
                isRevertResize = true;
                resizedWidth = 0;
                resizedHeight = 0;
                init();
                break;
        }
        mainView.invalidate();
    }

    /**
     * Commits the current tool. For rotate and crop, MainView saves, PhotoContext's recent image
     * path becomes its original path and a new view is built. Resize only resets the view's
     * default properties.
     */
    public void doneTool(int toolType) {
        switch (toolType) {
            case Tools.ROTATE:
                rotateCount = 0;
                isRotate = false;
                mainView.save();
                PhotoContext.getContext().setOriginalImagePath(PhotoContext.getContext()
                                                                          .getRecentImagePath());
                init();
                break;
            case Tools.CROP:
                isCropped = false;
                rotateCount = 0;
                mainView.save();
                PhotoContext.getContext().setOriginalImagePath(PhotoContext.getContext()
                                                                          .getRecentImagePath());
                init();
                break;
            case Tools.RESIZE:
                mainView.initDefaultProperties();
                break;
        }
    }

    /**
     * Sets up the chosen effect. Each starts as a full-image effect with the symbol layer hidden
     * and the brush panel gone. Slider effects set the range and open a mode dialog through
     * showSelectModeDialog; pixel effects either apply at once or offer the two-item chooser; some
     * call MainView directly; the crop-based and external ones start other activities.
     */
    private void selectEffectCallback(int selectedEffect) {
        currentEffect = selectedEffect;

        mainView.hideSymbolBitmap(true);
        mainView.effectMode = MainView.EFFECT_AUTOMATIC_MODE;
        findViewById(R.id.effect_dashboardBrushPanel).setVisibility(View.GONE);

        switch (selectedEffect) {
            case Effects.BLACK_AND_WHITE:
                currentEffectMaxProgress = BLACK_AND_WHITE_MAX_PROGRESS;
                showSelectModeDialog(DIALOG_CHOOSE_EFFECT_MODE_2);
                break;
            case Effects.HUE:
                currentEffectMaxProgress = HUE_MAX_PROGRESS;
                showSelectModeDialog(DIALOG_CHOOSE_EFFECT_MODE_3);
                break;
            case Effects.INVERT:
                currentEffectMaxProgress = INVERT_MAX_PROGRESS;
                showSelectModeDialog(DIALOG_CHOOSE_EFFECT_MODE_3);
                break;
            case Effects.COLORIZE: // invert blue
                currentEffectMaxProgress = INVERT_MAX_PROGRESS;
                mainView.effectType = MainView.EFFECT_MATRIX_TYPE;
                effectSelected(MainView.EFFECT_AUTOMATIC_MODE);
                break;
            case Effects.SATURATION:
                currentEffectMaxProgress = SATURATION_MAX_PROGRESS;
                showSelectModeDialog(DIALOG_CHOOSE_EFFECT_MODE_3);
                break;
            case Effects.BRIGHTNESS:
                currentEffectMaxProgress = BRIGHTNESS_MAX_PROGRESS;
                showSelectModeDialog(DIALOG_CHOOSE_EFFECT_MODE_3);
                break;
            case Effects.CONTRAST:
                currentEffectMaxProgress = CONTRAST_MAX_PROGRESS;
                showSelectModeDialog(DIALOG_CHOOSE_EFFECT_MODE_3);
                break;
            // Sepia has no slider, so the panel is hidden and currentEffectMaxProgress keeps its
            // previous value.
            case Effects.SEPIA:
                seekPanel.setVisibility(View.INVISIBLE);
                showSelectModeDialog(DIALOG_CHOOSE_EFFECT_MODE_3);
                break;

            // Applied directly by MainView, with no mode choice.
            case Effects.POP_ART:
                seekPanel.setVisibility(View.INVISIBLE);
                mainView.popArt();
                break;

            case Effects.POP_ART_2: {
                seekPanel.setVisibility(View.INVISIBLE);
                // The strip is a quarter of the image width by full height, by integer division: a
                // 401-wide image gives 100. Face detection is off, and the cropped path comes back
                // under REQUEST_GET_CROPPED_IMAGE_POP_ART_2, which calls popArt2.
                int outputX = mainView.origWidth / 4;
                int outputY = mainView.origHeight;
                // The strip's aspect goes as outputX:outputY; a 400x300 image gives a 100x300 strip.
                openCropImage(outputX, outputY, outputX, outputY, true, REQUEST_GET_CROPPED_IMAGE_POP_ART_2);
                break;
            }

            // These pixel effects skip the mode choice and are applied to the whole image at once.
            case Effects.SHEAR:
            case Effects.RELIEF_MAP:
            case Effects.CARICATURE:
            case Effects.FISH_EYE:
            case Effects.SWIRLED:
            case Effects.CYLINDER_MIRROR:
            case Effects.BATHROOM_1:
            case Effects.BATHROOM_2:
            case Effects.CONVOLUTION_ENHANCED_EDGES:
                mainView.effectType = MainView.EFFECT_PIXEL_TYPE;
                effectSelected(MainView.EFFECT_AUTOMATIC_MODE);
                break;

            // These pixel effects hide the slider and offer the two-item brush or whole-image
            // chooser. showDialog is called directly, not through showSelectModeDialog, so
            // effectType stays the pixel type.
            case Effects.OIL:
            case Effects.SOLARIZATION:
            case Effects.BLUR:
            case Effects.PIXELIZE:
            case Effects.CONVOLUTION_EMBOSS:
            case Effects.CONVOLUTION_SHARPEN:
            case Effects.GRAYSCALE:
            case Effects.NEGATIVE:
                mainView.effectType = MainView.EFFECT_PIXEL_TYPE;
                seekPanel.setVisibility(View.INVISIBLE);
                showDialog(DIALOG_CHOOSE_EFFECT_MODE_2);
                break;

            // Hands off to PhotoUtils.openAndrawing with whether the save succeeded, then restores
            // the symbol layer and returns to the menu at once.
            case Effects.ANDRAWING:
                if (checkSDCardAndSave()) {
                    PhotoUtils.openAndrawing(this, true);
                } else {
                    PhotoUtils.openAndrawing(this, false);
                }
                mainView.hideSymbolBitmap(false);
                initMainMenu();
                break;

            case Effects.GOO:

                String packageName = "com.taldetor.android.photo.photoidpro";
                String msg = getString(R.string.msg_installpro_message);

                String utm = "from=" + getString(R.string.app_type) + "_" + getString(R.string.app_name_short)
                             + "&to=photoidpro&campaign=photoid2photoidpro&action=1";

                seekPanel.setVisibility(View.INVISIBLE);
                findViewById(R.id.effect_dashboardBrushPanel).setVisibility(View.GONE);

                // GooActivity opens only when the named package is installed and the save
                // succeeds; its reply under REQUEST_STRECH_PHOTO rebuilds the view. Without the
                // package the install alert opens.
                if (Utils.isAppInstalled(this, packageName)) {
                    if (checkSDCardAndSave()) {
                        Intent intent = new Intent(this, GooActivity.class);
                        startActivityForResult(intent, REQUEST_STRECH_PHOTO);
                    }
                } else {
                    showBuyDialog();
                }
                break;

            // Pop color starts straight in brush mask mode.
            case Effects.POP_COLOR:
                mainView.effectType = MainView.EFFECT_PIXEL_TYPE;
                seekPanel.setVisibility(View.INVISIBLE);
                effectSelected(MainView.EFFECT_BRUSH_MASK_MODE);
                break;

            // The three colour-vision matrices apply to the whole image with no slider.
            case Effects.PROTANOMALY:
                seekPanel.setVisibility(View.INVISIBLE);
                mainView.effectType = MainView.EFFECT_MATRIX_TYPE;
                effectSelected(MainView.EFFECT_AUTOMATIC_MODE);
                break;
            case Effects.TRITANOPIA:
                seekPanel.setVisibility(View.INVISIBLE);
                mainView.effectType = MainView.EFFECT_MATRIX_TYPE;
                effectSelected(MainView.EFFECT_AUTOMATIC_MODE);
                break;
            case Effects.DEUTERANOPIA:
                seekPanel.setVisibility(View.INVISIBLE);
                mainView.effectType = MainView.EFFECT_MATRIX_TYPE;
                effectSelected(MainView.EFFECT_AUTOMATIC_MODE);
                break;
            // Uses the black and white range of 255, so the slider starts at 127.
            case Effects.POP_ART_COLOR:
                currentEffectMaxProgress = BLACK_AND_WHITE_MAX_PROGRESS;
                mainView.effectType = MainView.EFFECT_MATRIX_TYPE;
                effectSelected(MainView.EFFECT_AUTOMATIC_MODE);
                break;

            case Effects.POP_ART_3:
                seekPanel.setVisibility(View.INVISIBLE);
                mainView.popArt3();
                break;
        }
    }

    /**
     * Opens the install alert without waiting for a result.
     */
    private void showBuyDialog() {
        Intent intent = new Intent(this, TaldetorInstallAlertActivity.class);
        startActivity(intent);
    }

    /**
     * effectMode is the mode chosen in the mode dialogs. 1 is a brush (initBrushMode with 2), 2 is
     * the full image, 3 is a brush (initBrushMode with 1). Each dialog's item order must match
     * these numbers.
     */
    private void effectSelected(int effectMode) {
        mainView.effectMode = effectMode;

        // The brush modes show the brush panel and a toast, then hand the effect to MainView's
        // brush with the normal or the add mode.
        switch (effectMode) {
            // Brush
            case MainView.EFFECT_BRUSH_MASK_MODE:
                findViewById(R.id.effect_dashboardBrushPanel).setVisibility(View.VISIBLE);
                Utils.showToastLong(MainActivity.this, R.string.select_brush_size);
                mainView.initBrushMode(BrushEffect.NORMAL_MODE, currentEffect);

                break;
            // Full Image
            case MainView.EFFECT_AUTOMATIC_MODE:
                findViewById(R.id.effect_dashboardBrushPanel).setVisibility(View.GONE);

                // Pixel effects run over the whole image through setEffects behind a cancellable
                // progress dialog; matrix effects are applied at half their range, or directly
                // when they have no range.
                if (mainView.effectType == MainView.EFFECT_PIXEL_TYPE) {
                    progressDialog = ProgressDialog.show(MainActivity.this, "", "Working...", true, true);
                    seekPanel.setVisibility(View.INVISIBLE);
                    mainView.setEffects(currentEffect);
                } else {
                    // INVERT and COLORIZE both call invert and differ only in the flag; with HUE
                    // the call is hue(127).
                    switch (currentEffect) {
                        case Effects.BLACK_AND_WHITE:
                            mainView.blackAndWhite(BLACK_AND_WHITE_MAX_PROGRESS / 2);
                            break;
                        case Effects.HUE:
                            mainView.hue(HUE_MAX_PROGRESS / 2);
                            break;
                        case Effects.INVERT:
                            mainView.invert(INVERT_MAX_PROGRESS / 2, true);
                            break;
                        case Effects.COLORIZE:
                            mainView.invert(INVERT_MAX_PROGRESS / 2, false);
                            break;
                        case Effects.SATURATION:
                            mainView.saturation(SATURATION_MAX_PROGRESS / 2);
                            break;
                        case Effects.BRIGHTNESS:
                            mainView.brightness(BRIGHTNESS_MAX_PROGRESS / 2);
                            break;
                        case Effects.CONTRAST:
                            mainView.contrast(CONTRAST_MAX_PROGRESS / 2);
                            break;
                        case Effects.SEPIA:
                            mainView.sepiaTone();
                            break;
                        case Effects.PROTANOMALY:
                            mainView.protanomaly();
                            break;
                        case Effects.TRITANOPIA:
                            mainView.tritanopia();
                            break;
                        case Effects.DEUTERANOPIA:
                            mainView.deuteranopia();
                            break;
                        case Effects.POP_ART_COLOR:
                            mainView.popArtColor(INVERT_MAX_PROGRESS / 2);
                            break;
                    }
                }
                break;

            case MainView.EFFECT_BRUSH_ADD_MODE:
                findViewById(R.id.effect_dashboardBrushPanel).setVisibility(View.VISIBLE);
                Utils.showToastLong(MainActivity.this, R.string.select_brush_size);
                mainView.initBrushMode(BrushEffect.ADD_MODE, currentEffect);

                break;
        }
        // Runs for every mode. If the new progress differs from the old one, the platform calls
        // the slider listener set in initEffectDashboard, which applies the effect again at that
        // value: for CONTRAST the maximum becomes 100 and the progress 50.
        seekBar.setMax(currentEffectMaxProgress);
        seekBar.setProgress(currentEffectMaxProgress / 2);
    }

    /**
     * The type is set before the dialog opens because effectSelected, run from the dialog's item,
     * branches on effectType.
     */
    private void showSelectModeDialog(int dialogId) {
        mainView.effectType = MainView.EFFECT_MATRIX_TYPE;
        showDialog(dialogId);
    }

    /**
     * Binds the effect dashboard for either effects or tools. setOnClickListener replaces any
     * earlier listener, so calling this again for each new choice does not stack handlers, and
     * each listener captures the type. It also binds the slider fields that the later callbacks
     * need.
     */
    private void initEffectDashboard(final int type) {

        topMenuFlipper.setDisplayedChild(VIEW_TOP_MENU_DEFALUT);

        Button doneButton = (Button) findViewById(R.id.effect_dashboardDoneId);
        Button cancelButton = (Button) findViewById(R.id.effect_dashboardCancelId);
        Button undoButton = (Button) findViewById(R.id.effect_dashboardUndolId);
        Button effectsButton = (Button) findViewById(R.id.dashboardEffectId);
        Button brushPanelButton = (Button) findViewById(R.id.effect_dashboardBrushId);
        Button zoomInButton = (Button) findViewById(R.id.effect_dashboardZoomInId);
        Button zoomOutButton = (Button) findViewById(R.id.effect_dashboardZoomOutId);
        Button dragButton = (Button) findViewById(R.id.effect_dashboardDragId);

        dragButton.setOnClickListener(this);
        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);

        if (type == SelectEffectActivity.TYPE_EFFECTS) {
            effectsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.xml_icon_effects));
        }
        if (type == SelectEffectActivity.TYPE_TOOLS) {
            effectsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.xml_icon_crop));
        }

        // The seek fields are bound here and reset to the slider view; rotate later switches the
        // flipper to child 1.
        seekBar = (SeekBar) findViewById(R.id.seekId);

        seekPanel = (LinearLayout) findViewById(R.id.seek_panel);

        seekPanel.setVisibility(View.VISIBLE);

        seekPanelFlipper = (ViewFlipper) findViewById(R.id.seekPanelFlipper);
        seekPanelFlipper.setDisplayedChild(VIEW_BOTTOM_MENU_DEFALUT);

        // Opens the brush size panel over the main layout and disables the dashboard and the
        // slider, which stay unclickable until setDashbordClickable(true) is called.
        brushPanelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MainView.currentImageAction = MainView.ACTION_APPLY_EFFECT;
                RelativeLayout mainCont = (RelativeLayout) findViewById(R.id.mainId);
                findViewById(R.id.effectsDashId).setClickable(false);
                setDashbordClickable(false);
                LayoutInflater.from(MainActivity.this)
                              .inflate(R.layout.brush_size_panel, mainCont);
                new BrushPanelController(mainCont.findViewById(R.id.brushPanelId));
            }
        });

        // Done shows the symbol layer again, marks changes, returns to the menu, then commits the
        // effect or the tool.
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mainView.hideSymbolBitmap(false);
                ifDoneChanges = true;
                initMainMenu();

                if (type == SelectEffectActivity.TYPE_EFFECTS) {
                    mainView.doneEffect(currentEffect);
                }
                if (type == SelectEffectActivity.TYPE_TOOLS) {
                    doneTool(currentTool);
                }
                isEffectModeActive = false;
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                cancelEffect(type);
            }
        });
        // Undo reverts the tool or the effect but stays in the dashboard.
        undoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (type == SelectEffectActivity.TYPE_TOOLS) {
                    revertTool(currentTool);
                } else if (type == SelectEffectActivity.TYPE_EFFECTS) {
                    mainView.revertEffect(currentEffect);
                }
            }
        });
        // For tools, the current tool is committed before the list reopens. For effects, the
        // current one is committed when the next choice arrives, because isEffectModeActive is
        // still true then.
        effectsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (type == SelectEffectActivity.TYPE_TOOLS) {
                    doneTool(currentTool);
                    openToolList();
                }
                if (type == SelectEffectActivity.TYPE_EFFECTS) {
                    openEffectsList();
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // brush modes filter the paint under the brush, other modes redraw the whole image
                if (mainView.effectMode == MainView.EFFECT_BRUSH_ADD_MODE || mainView.effectMode == MainView.EFFECT_BRUSH_MASK_MODE) {
                    // Brush modes change only the paint of the layer under the brush, using the
                    // same effect id and progress, and refresh redraws it.
                    ColorMatrixUtil.filter(currentEffect, progress, mainView.brushEffect.getUnderBmpPaint());
                    mainView.brushEffect.refresh();
                } else {
                    // Only effects with a range react here; for the others only invalidate runs.
                    switch (currentEffect) {
                        case Effects.BLACK_AND_WHITE:
                            mainView.blackAndWhite(progress);
                            break;
                        case Effects.HUE:
                            mainView.hue(progress);
                            break;
                        case Effects.INVERT:
                            mainView.invert(progress, true);
                            break;
                        case Effects.COLORIZE:
                            mainView.invert(progress, false);
                            break;
                        case Effects.SATURATION:
                            mainView.saturation(progress);
                            break;
                        case Effects.BRIGHTNESS:
                            mainView.brightness(progress);
                            break;
                        case Effects.CONTRAST:
                            mainView.contrast(progress);
                            break;
                        case Effects.POP_ART_COLOR:
                            mainView.popArtColor(progress);
                            break;
                    }
                }
                mainView.invalidate();
            }
        });
    }

    /**
     * Leaves the dashboard, then rolls back: tools through revertTool, anything else through
     * MainView's cancelEffect for the current effect.
     */
    public void cancelEffect(int type) {
        mainView.hideSymbolBitmap(false);
        initMainMenu();
        isEffectModeActive = false;

        if (type == SelectEffectActivity.TYPE_TOOLS) {
            revertTool(currentTool);
        } else {
            mainView.cancelEffect(currentEffect);
        }
    }

    /**
     * Turns every dashboard control and the slider on or off together.
     */
    public void setDashbordClickable(boolean clickable) {
        findViewById(R.id.effect_dashboardDoneId).setClickable(clickable);
        findViewById(R.id.effect_dashboardCancelId).setClickable(clickable);
        findViewById(R.id.effect_dashboardUndolId).setClickable(clickable);
        findViewById(R.id.dashboardEffectId).setClickable(clickable);
        findViewById(R.id.effect_dashboardBrushId).setClickable(clickable);
        seekBar.setClickable(clickable);
    }

    /**
     * The sticker, text, callout and clipart dashboards share the same four button ids, so each
     * init replaces the listeners of the previous mode and sets the middle button's icon.
     */
    private void initSymbolDashboard() {
        topMenuFlipper.setDisplayedChild(VIEW_TOP_MENU_DEFALUT);

        Button doneButton = (Button) findViewById(R.id.dashboardDoneId);
        Button symbolButton = (Button) findViewById(R.id.dashboardItemId);
        Button cancelButton = (Button) findViewById(R.id.dashboardCancelId);
        Button undoButton = (Button) findViewById(R.id.dashboardUndolId);

        symbolButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.xml_icon_sticker));

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                isSymbolModeActive = false;
                ifDoneChanges = true;
                initMainMenu();
                mainView.doneSymbol();
            }
        });
        // When a sticker is already placed, the REQUEST_SELECT_SYMBOL reply saves it into the
        // bitmap before drawing the new one.
        symbolButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openSymbolList();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mainView.cancel();
                isSymbolModeActive = false;
                initMainMenu();
            }
        });
        undoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mainView.symbolUndo();
            }
        });
    }

    /**
     * Text dashboard. Its middle button draws the current text art into the bitmap before the list
     * opens, so the next text does not replace it.
     */
    private void initTextDashboard() {

        topMenuFlipper.setDisplayedChild(VIEW_TOP_MENU_DEFALUT);

        Button doneButton = (Button) findViewById(R.id.dashboardDoneId);
        Button symbolButton = (Button) findViewById(R.id.dashboardItemId);
        Button cancelButton = (Button) findViewById(R.id.dashboardCancelId);
        Button undoButton = (Button) findViewById(R.id.dashboardUndolId);

        symbolButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.xml_icon_text));

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ifDoneChanges = true;
                initMainMenu();
                mainView.doneText();
                isTextModeActive = false;
            }
        });
        symbolButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mainView.drawTextartOnMBitmap();
                openTextList();
            }
        });
        // Cancel drops the text in MainView and returns to the menu.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mainView.cancelText();
                initMainMenu();
            }
        });
        undoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mainView.undoText();
            }
        });
    }

    /**
     * Callout dashboard. Like the text one, its middle button fixes the current callout into the
     * bitmap before picking the next; the flag is cleared there and set again when the picker
     * returns, or left clear if it is cancelled.
     */
    private void initCalloutDashboard() {

        topMenuFlipper.setDisplayedChild(VIEW_TOP_MENU_DEFALUT);

        Button doneButton = (Button) findViewById(R.id.dashboardDoneId);
        Button symbolButton = (Button) findViewById(R.id.dashboardItemId);
        Button cancelButton = (Button) findViewById(R.id.dashboardCancelId);
        Button undoButton = (Button) findViewById(R.id.dashboardUndolId);

        symbolButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.xml_icon_callout));

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ifDoneChanges = true;
                initMainMenu();
                mainView.doneCallout();
                isCalloutModeActive = false;
            }
        });
        symbolButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mainView.drawCalloutOnMBitmap();
                isCalloutModeActive = false;
                openCalloutList();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mainView.cancelCallout();
                initMainMenu();
            }
        });
        undoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mainView.undoCallout();
            }
        });
    }

    /**
     * Serves both clipart and collage: isCollageModeActive picks the icon and whether the middle
     * button opens the collage chooser or the clipart list. Done clears both flags.
     */
    private void initClipartDashboard() {
        topMenuFlipper.setDisplayedChild(VIEW_TOP_MENU_DEFALUT);

        Button doneButton = (Button) findViewById(R.id.dashboardDoneId);
        Button symbolButton = (Button) findViewById(R.id.dashboardItemId);
        Button cancelButton = (Button) findViewById(R.id.dashboardCancelId);
        Button undoButton = (Button) findViewById(R.id.dashboardUndolId);

        if (isCollageModeActive) {
            symbolButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.xml_icon_collage));
        } else {
            symbolButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.xml_icon_clipart));
        }
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ifDoneChanges = true;
                initMainMenu();
                mainView.doneClipart();
                isClipartModeActive = false;
                isCollageModeActive = false;
            }
        });
        symbolButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isCollageModeActive) {
                    openChooseCollageImageActivity();
                } else {
                    openClipartList();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mainView.cancelClipart();
                initMainMenu();
            }
        });
        undoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mainView.undoClipart();
            }
        });
    }

    /**
     * Frame dashboard. Entering it switches the view to dragging; Done, which acts only while a
     * frame is active, and Cancel both switch it back to applying effects.
     */
    private void initFrameDashboard() {

        topMenuFlipper.setDisplayedChild(VIEW_TOP_MENU_DEFALUT);
        MainView.currentImageAction = MainView.ACTION_DRAG_IMAGE;
        Button doneButton = (Button) findViewById(R.id.frame_dashboardDoneId);
        Button symbolButton = (Button) findViewById(R.id.frame_dashboardFrameId);
        Button cancelButton = (Button) findViewById(R.id.frame_dashboardCancelId);
        Button zoominButton = (Button) findViewById(R.id.frame_dashboardZoomInId);
        Button zoomoutButton = (Button) findViewById(R.id.frame_dashboardZoomOutId);
        Button dragButton = (Button) findViewById(R.id.frame_dashboardDragId);

        dragButton.setOnClickListener(this);
        zoominButton.setOnClickListener(this);
        zoomoutButton.setOnClickListener(this);

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isFrameModeActive) {
                    ifDoneChanges = true;
                    initMainMenu();
                    mainView.doneFrame();
                    isFrameModeActive = false;
                    MainView.currentImageAction = MainView.ACTION_APPLY_EFFECT;
                }
            }
        });

        symbolButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openFrameList();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mainView.cancelFrame();
                initMainMenu();
                MainView.currentImageAction = MainView.ACTION_APPLY_EFFECT;
            }
        });
    }

    /**
     * When a network is available, starts the upload activity by class name with the image path,
     * the app and gallery names and the app id; its RESULT_OK shows a success toast and finishes
     * this screen. runOnUiThread runs the error toast at once on the main thread or posts it there
     * from any other.
     */
    private void uploadToFacebook(final String path) {
        if (NetUtils.isNetworkAvailable(this)) {
            Intent intent = new Intent();
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setClassName(this, "com.taldetor.facebook.upload.UploadToFacebookActivity");
            intent.putExtra("path", path);
            intent.putExtra("fbAppId", getString(R.string.facebook_app_id));
            intent.putExtra("appGalleryName", getString(R.string.gallery_name));
            intent.putExtra("fbAppName", getString(R.string.app_name));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            intent.putExtra("orientation", 1);
            startActivityForResult(intent, REQUEST_UPLOAD_TO_FACEBOOK);
        } else {
            L.d(L.LOGTAG, "Network error occurred");

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "Network error occurred.", Toast.LENGTH_LONG)
                         .show();
                }
            });
        }
    }

    /**
     * Like uploadToFacebook, but starts the wall post activity and sends the gallery name as
     * appName; its success toasts and finishes this screen.
     */
    private void postToFbWall(final String path) {
        if (NetUtils.isNetworkAvailable(this)) {
            Intent intent = new Intent();
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setClassName(getPackageName(), "com.taldetor.facebook.WallPostActivity");
            intent.putExtra("path", path);
            intent.putExtra("fbAppId", getString(R.string.facebook_app_id));
            intent.putExtra("appName", getString(R.string.gallery_name));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("orientation", 1);
            startActivityForResult(intent, REQUEST_POST_TO_FB_WALL);
        } else {
            L.d(L.LOGTAG, "Network error occurred");
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "Network error occurred.", Toast.LENGTH_LONG)
                         .show();
                }
            });
        }
    }

    /**
     * Copies the recent image file to storage under a timestamped name, such as Photoid12345.png
     * for a time of 12345 ms, on a worker thread that dismisses the progress dialog when done. A
     * missing file is printed and the dialog is still dismissed. The saved toast shows on the main
     * thread as soon as the thread is started.
     */
    private void save() {
        if (Environment.getExternalStorageState()
                       .equals(Environment.MEDIA_MOUNTED)) {
            progressDialog = ProgressDialog.show(MainActivity.this, "", "Saving...", true, true);
            new Thread() {

                @Override
                public void run() {

                    String picName = "Photoid" + System.currentTimeMillis() + ".png";
                    try {
                        FileInputStream file = new FileInputStream(getRecentImagePath());
                        PhotoUtils.writeSdCard(getApplicationContext(), null, picName, file, true);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    progressDialog.dismiss();
                }
            }.start();

            Utils.showToastShort(MainActivity.this, R.string.msg_text_pic_saved);
        } else {
            L.d(L.LOGTAG, "No SDcard installed");

            Utils.showToastShort(MainActivity.this, R.string.msg_text_no_sdcard);
        }
    }

    /**
     * Decodes the recent image into a Bitmap and hands it to setWallpaper; an IOException shows
     * the error toast instead of the success one.
     */
    private void setAsWallPaper() {
        if (checkSDCardAndSave()) {
            Bitmap bitmap = BitmapFactory.decodeFile(getRecentImagePath());
            try {
                setWallpaper(bitmap);
                Toast.makeText(this,
                               R.string.msg_success_wallpaper_set,
                               Toast.LENGTH_SHORT)
                     .show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this,
                               R.string.msg_error_cannot_save_file,
                               Toast.LENGTH_SHORT)
                     .show();
            }
        }
    }

    /**
     * On a worker thread, copies the recent image into the cache directory as cache_ plus
     * milliseconds plus .png, then hands its file URI to Utils.shareImage with the given type and
     * addresses. The send button passes email and null. The save check runs on this worker thread.
     */
    private void share(final String type, final String[] emails) {
        progressDialog = ProgressDialog.show(this, "", "Please wait...", true, true);
        new Thread() {

            @Override
            public void run() {
                if (checkSDCardAndSave()) {
                    String picName = "cache_" + System.currentTimeMillis() + ".png";
                    String cacheImagePath;
                    File file = null;
                    try {
                        FileInputStream is = new FileInputStream(getRecentImagePath());
                        file = PhotoUtils.writeSdCard(MainActivity.this,
                                                      getResources().getString(R.string.cache_dir),
                                                      picName,
                                                      is,
                                                      false);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // With no copy there is nothing to share; the dialog closes.
                    if (file == null) {
                        progressDialog.dismiss();
                        return;
                    }
                    cacheImagePath = "file://" + file.getPath();

                    progressDialog.dismiss();

                    Utils.shareImage(MainActivity.this,
                                     Uri.parse(cacheImagePath),
                                     type,
                                     emails);
                } else {
                    progressDialog.dismiss();
                }
            }
        }.start();
    }

    /**
     * Any app that returns an image can answer; the path and orientation are resolved on a worker
     * thread when the reply arrives.
     */
    private void openCollageImagesFromGallery() {

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                               REQUEST_GET_PICK_FROM_ALBUM_COLLAGE);
    }

    /**
     * Creates the recent directory, names the capture file by the current milliseconds under the
     * image and recent directories of external storage, and passes it as EXTRA_OUTPUT. The file
     * reference is kept for the reply and saved across recreation.
     */
    private void getCollageImageFromCamera() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra("return-data", true);
        PhotoUtils.createCustomDir(getResources().getString(R.string.resent_dir), this);
        cameraTmpFile = new File(Environment.getExternalStorageDirectory() + "/"
                                         + getResources().getString(R.string.image_dir)
                                         + "/"
                                         + getResources().getString(R.string.resent_dir),
                                 "" + String.valueOf(System.currentTimeMillis()));

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraTmpFile));

        startActivityForResult(intent, REQUEST_GET_PICK_FROM_CAMERA_COLLAGE);
    }

    /**
     * Opens the photo browser when a network is available; otherwise the network error dialog is
     * shown on the main thread.
     */
    private void openFacebook() {
        if (NetUtils.isNetworkAvailable(this)) {
            Intent intent = new Intent(this, FacebookMainScreenActivity.class);
            intent.putExtra("fbAppId", getString(R.string.facebook_app_id));
            startActivityForResult(intent, REQUEST_GET_PICTURE_FROM_FACEBOOK_COLLAGE);
        } else {
            L.d(L.LOGTAG, "Network error occurred");
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showDialog(DIALOG_ERROR_NETWORK);
                }
            });
        }
    }

    /**
     * Starts the sign-in activity with the key extras and the getPhotos method; CLEAR_TOP with
     * SINGLE_TOP reuses an instance already in the task instead of stacking a new one.
     */
    private void openFlickrImages() {

        if (NetUtils.isNetworkAvailable(this)) {
            Intent intent = new Intent(this, FlickrOAuth.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("fApiKey", getString(R.string.flickr_app_key));
            intent.putExtra("fApiSecret", getString(R.string.flickr_app_secret));
            intent.putExtra("method", "getPhotos");
            startActivityForResult(intent, REQUEST_GET_PICTURE_FROM_FLICKR_COLLAGE);
        } else {
            L.d(L.LOGTAG, "Network error occurred");
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showDialog(DIALOG_ERROR_NETWORK);

                }
            });
        }
    }

    /**
     * Handles each reply by request code. RESULT_OK, RESULT_CANCELED and RESULT_FIRST_USER are
     * checked separately, and most OK cases read their values from the reply's extras.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                // Upload succeeded: toast on the main thread and close the screen.
                case REQUEST_UPLOAD_TO_FACEBOOK:
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this,
                                           "Your picture is uploaded to Facebook successfully.",
                                           Toast.LENGTH_SHORT)
                                 .show();
                            finish();
                        }
                    });
                    break;
                // Opens the effects dashboard before the callback runs, since the callbacks use
                // the slider fields it binds. For effects, one still active is committed first; a
                // previous tool is not committed here.
                case REQUEST_SELECT_EFFECT:
                    Bundle extras = data.getExtras();
                    int type = extras.getInt("type");

                    bottomMenuFlipper.setDisplayedChild(VIEW_BOTTOM_EFFECTS_EDIT);

                    if (type == SelectEffectActivity.TYPE_EFFECTS) {

                        if (isEffectModeActive) {
                            mainView.doneEffect(currentEffect);
                        }
                        initEffectDashboard(type);

                        int selectedEffect = extras.getInt("selectedEffect");

                        selectEffectCallback(selectedEffect);
                        isEffectModeActive = true;
                    } else {
                        initEffectDashboard(type);

                        int selectedTool = extras.getInt("selectedTool");
                        selectToolCallback(selectedTool);
                    }
                    break;
                // The stretch activity returned: rebuild the view, mark changes and show the full
                // menu.
                case REQUEST_STRECH_PHOTO:
                    init();
                    ifDoneChanges = true;
                    initMainMenu();
                    break;
                // Enters text mode with the text and the style found at styleIndex in
                // TextArtStyle.all.
                case REQUEST_SELECT_TEXT_ART:
                    bottomMenuFlipper.setDisplayedChild(VIEW_BOTTOM_EDIT);
                    isTextModeActive = true;
                    initTextDashboard();

                    extras = data.getExtras();

                    String text = extras.getString("text");
                    int styleIndex = extras.getInt("styleIndex");
                    HashMap<Object, Object> textArtStyle = TextArtStyle.all.get(styleIndex);

                    mainView.initTextProperties(text, textArtStyle);
                    break;
                // Enters callout mode with the callout array, the text and the style from
                // CalloutStyle.all.
                case REQUEST_SELECT_CALLOUT:
                    bottomMenuFlipper.setDisplayedChild(VIEW_BOTTOM_EDIT);
                    isCalloutModeActive = true;
                    initCalloutDashboard();

                    extras = data.getExtras();

                    String calloutText = extras.getString("text");
                    int calloutStyleIndex = extras.getInt("styleIndex");
                    int[] callout = extras.getIntArray("callout");
                    HashMap<Object, Object> calloutStyle = CalloutStyle.all.get(calloutStyleIndex);

                    mainView.initCalloutProperties(callout,
                                                   calloutText,
                                                   calloutStyle);

                    break;
                case REQUEST_SELECT_CLIP_ART:
                    // A clipart already being placed is first drawn into the bitmap, so choosing
                    // another keeps it.
                    if (isClipartModeActive)
                        mainView.drawClipartOnMBitmap();
                    bottomMenuFlipper.setDisplayedChild(VIEW_BOTTOM_EDIT);
                    isClipartModeActive = true;
                    initClipartDashboard();

                    extras = data.getExtras();

                    int clipartResId = extras.getInt("clipartResId");
                    int clipartType = extras.getInt("clipartType");

                    mainView.initClipartProperties(clipartResId,
                                                   clipartType,
                                                   null);
                    break;
                // Second step of clipart picking: open the clipart list for the chosen category.
                case REQUEST_SELECT_CLIP_ART_CATEGORY:
                    extras = data.getExtras();

                    int selectedCategory = extras.getInt("selectedCategory");

                    Intent intent = new Intent(this, SelectClipartActivity.class);
                    intent.putExtra("selectedCategory", selectedCategory);

                    startActivityForResult(intent, REQUEST_SELECT_CLIP_ART);

                    break;
                // Second step of frame picking: open the frame list for the chosen category.
                case REQUEST_SELECT_FRAME_CATEGORY:
                    extras = data.getExtras();

                    int selectedFrameCategory = extras.getInt("selectedCategory");

                    Intent i = new Intent(this, SelectFrameActivity.class);
                    i.putExtra("selectedCategory", selectedFrameCategory);

                    startActivityForResult(i, REQUEST_SELECT_FRAME);
                    break;
                // Enters frame mode; the frame dashboard starts in drag mode.
                case REQUEST_SELECT_FRAME:
                    bottomMenuFlipper.setDisplayedChild(VIEW_BOTTOM_FRAME_EDIT);

                    isFrameModeActive = true;
                    initFrameDashboard();

                    extras = data.getExtras();

                    extras.getInt("frameResId");
                    mainView.initFrameProperties();

                    break;
                // A sticker already placed is saved into the bitmap before the new one is drawn.
                case REQUEST_SELECT_SYMBOL:
                    if (isSymbolModeActive)
                        mainView.saveSymbolToMB();
                    bottomMenuFlipper.setDisplayedChild(VIEW_BOTTOM_EDIT);
                    isSymbolModeActive = true;
                    initSymbolDashboard();

                    extras = data.getExtras();

                    int symbolId = extras.getInt("symbolId");
                    int symbolType = extras.getInt("symbolType");

                    mainView.drawSymbol(symbolId, symbolType);

                    break;
                // Wall post succeeded: toast and close the screen.
                case REQUEST_POST_TO_FB_WALL:
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this,
                                           "Success.",
                                           Toast.LENGTH_SHORT)
                                 .show();
                            finish();
                        }
                    });
                    break;
                // The cancel dialog replies with a button name. button_ok closes; button_saveSD
                // saves and closes only when storage is available; the two social choices start
                // their activities, whose success also closes the screen. Any other name does
                // nothing.
                case REQUEST_CANCEL_CONFIRM:
                    extras = data.getExtras();

                    String button = extras.getString("button");

                    if (button.equals("button_ok")) {
                        finish();
                    }
                    if (button.equals("button_saveSD")) {
                        if (checkSDCardAndSave()) {
                            SinContext.trackEvent("clicks", "cancel_dialog_save_sd", "clicked");
                            save();
                            finish();
                        }
                        return;
                    }
                    if (button.equals("button_uploadFB")) {
                        SinContext.trackEvent("clicks", "cancel_dialog_upload_fb", "clicked");
                        if (checkSDCardAndSave()) {
                            uploadToFacebook(getRecentImagePath());
                        }
                        return;
                    }
                    if (button.equals("button_postFB")) {
                        SinContext.trackEvent("clicks", "cancel_dialog_post_fb", "clicked");
                        if (checkSDCardAndSave()) {
                            postToFbWall(getRecentImagePath());
                        }
                        return;
                    }
                    break;

                // The text dialog opened after a camera start replies with a type; it is tracked
                // and passed on to the text art picker, whose reply comes back under
                // REQUEST_SELECT_TEXT_ART.
                case REQUEST_DRAW_DIALOG_TEXT:

                    extras = data.getExtras();

                    SinContext.trackPageView("use_" + extras.getString("type") + "_from_dialog");

                    Intent textIntent = new Intent(this, SelectTextArtActivity.class);

                    textIntent.putExtra("fromDialog", true);
                    textIntent.putExtra("type", extras.getString("type"));
                    startActivityForResult(textIntent, REQUEST_SELECT_TEXT_ART);
                    break;
                // Routes the chooser's answer to one of four sources; an unknown value does
                // nothing.
                case REQUEST_GET_SOCIAL_TYPE:
                    extras = data.getExtras();
                    String socialType = extras.getString("socialType");

                    if (socialType.equals("gallery")) {
                        openCollageImagesFromGallery();
                        SinContext.trackPageView("draw_pic_gallery");
                    }
                    if (socialType.equals("camera")) {
                        getCollageImageFromCamera();
                        SinContext.trackPageView("draw_pic_camera");
                    }
                    if (socialType.equals("fbPhotos")) {
                        openFacebook();
                        SinContext.trackPageView("draw_pic_fbphotos");
                    }
                    if (socialType.equals("flickrPhotos")) {
                        openFlickrImages();
                        SinContext.trackPageView("draw_pic_flickrphotos");
                    }
                    break;
                // Resolving the picked image's file path and orientation runs on a worker thread,
                // which then starts the collage preview.
                case REQUEST_GET_PICK_FROM_ALBUM_COLLAGE:
                    new Thread() {

                        @Override
                        public void run() {
                            String realPath = PhotoUtils.getRealPathFromAlbumPic(MainActivity.this,
                                                                                 data);
                            int degree = PhotoUtils.getImageOrientation(MainActivity.this, data);

                            startCollageActivityFor(realPath, degree);
                        }
                    }.start();
                    break;
                // The camera image is resolved from the reply and the saved output file, and its
                // degree is passed as 0.
                case REQUEST_GET_PICK_FROM_CAMERA_COLLAGE:
                    new Thread() {

                        @Override
                        public void run() {
                            String realPath = PhotoUtils.getRealPathFromCameraPic(MainActivity.this,
                                                                                  data,
                                                                                  cameraTmpFile);
                            startCollageActivityFor(realPath, 0);
                        }
                    }.start();
                    break;
                // Both photo sources reply with a remote path; a null reply does nothing.
                case REQUEST_GET_PICTURE_FROM_FACEBOOK_COLLAGE:
                case REQUEST_GET_PICTURE_FROM_FLICKR_COLLAGE:

                    if (data != null) {
                        SinContext.trackPageView("use_pic_from_facebook_or_flickr");

                        extras = data.getExtras();

                        final String path = extras.getString("path");
                        // The download and the write run off the UI thread, as the album pick's
                        // lookups do.
                        new Thread() {

                            @Override
                            public void run() {
                                InputStream is;
                                try {

                                    is = NetUtils.fetch(path);
                                    // The download is written to the download directory under a
                                    // name from the signer's signature of the path; a null file
                                    // starts nothing, and failures are only printed.
                                    File f = FileUtils.writeSdCard(getString(R.string.download_dir),
                                                                   SinContext.getContext()
                                                                             .getSigner()
                                                                             .getSignature(path),
                                                                   is);

                                    if (f != null) {
                                        String realPath = f.getPath();
                                        startCollageActivityFor(realPath, 0);
                                    }
                                } catch (final MalformedURLException e) {
                                    e.printStackTrace();
                                } catch (final IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }
                    break;
                // A collage piece already placed is first drawn into the bitmap. The new image
                // enters clipart mode with both flags set, given by path with -1 as resource id.
                case REQUEST_GET_COLLAGE:
                    if (isCollageModeActive)
                        mainView.drawClipartOnMBitmap();

                    extras = data.getExtras();

                    String collagePath = extras.getString("path");

                    bottomMenuFlipper.setDisplayedChild(VIEW_BOTTOM_EDIT);
                    isClipartModeActive = true;
                    isCollageModeActive = true;
                    initClipartDashboard();

                    mainView.initClipartProperties(-1,
                                                   0,
                                                   collagePath);
                    break;
                // Crop done: mark it active and not reverted, keep the cropped path and rebuild
                // the view.
                case REQUEST_GET_CROPPED_IMAGE:
                    isCropped = true;
                    isCroppedRevert = false;
                    extras = data.getExtras();
                    croppedPath = extras.getString("path");
                    init();
                    break;
                // Pop art 2 takes the cropped strip path and calls popArt2 without rebuilding the
                // view.
                case REQUEST_GET_CROPPED_IMAGE_POP_ART_2:
                    extras = data.getExtras();
                    croppedPath = extras.getString("path");
                    mainView.popArt2();
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case REQUEST_SELECT_CALLOUT:
                    isCalloutModeActive = false;
                    break;
                case REQUEST_SELECT_TEXT_ART:
                    isTextModeActive = false;
                    break;
                case REQUEST_GET_CROPPED_IMAGE:
                    initMainMenu();
                    break;
                case REQUEST_STRECH_PHOTO:
                    cancelEffect(32);
                    break;
            }
        }

        // RESULT_FIRST_USER is checked separately from OK and CANCELED, and for
        // the two pickers it reopens their category list.
        if (resultCode == Activity.RESULT_FIRST_USER) {
            switch (requestCode) {
                case REQUEST_SELECT_CLIP_ART:
                    openClipartList();
                    break;
                case REQUEST_SELECT_FRAME:
                    openFrameList();
                    break;
            }
        }
    }

    /**
     * Zoom in is shared by the effect and frame dashboards, while zoom out calls a frame-specific
     * method for frames; both drag buttons switch the view to dragging.
     */
    @Override
    public void onClick(final View view) {
        int id = view.getId();
        switch (id) {

            case R.id.undoButtonId:
                rotateImage(MainView.ROTATE_UNDO);
                break;
            case R.id.reduButtonId:
                rotateImage(MainView.ROTATE_REDO);
                break;

            case R.id.effect_dashboardZoomInId:
            case R.id.frame_dashboardZoomInId:
                mainView.zoomin();
                break;
            case R.id.effect_dashboardZoomOutId:
                mainView.zoomout();
                break;
            case R.id.effect_dashboardDragId:
            case R.id.frame_dashboardDragId:
                MainView.currentImageAction = MainView.ACTION_DRAG_IMAGE;
                break;
            case R.id.frame_dashboardZoomOutId:
                mainView.zoomoutFrame();
                break;

            case R.id.menu_item_wallpaper:
                showDialog(DIALOG_SET_WALLPAPER);
                break;
            case R.id.menu_item_send:
                share("email", null);
                SinContext.trackEvent("clicks", "send_from_button", "clicked", 1);
                break;
            case R.id.menu_item_share:
                openSaveExportDialog();
                break;
            case R.id.menu_item_clean:
                showDialog(DIALOG_CLEAN_CONFIRM);
                break;
        }
    }

    /**
     * Rotates in the given direction, marks rotation active and rebuilds the view.
     */
    private void rotateImage(final int direction) {
        mainView.rotate(direction);
        isRotate = true;
        init();
    }

    /**
     * Copies the recent image into the cache directory on a worker thread and opens the export
     * activity with its file URI.
     */
    public void openSaveExportDialog() {
        // This progress dialog cannot be cancelled by the user. It is dismissed here after the
        // copy if it is still showing, or when there is no storage or no copy.
        progressDialog = ProgressDialog.show(MainActivity.this, "", "Working...", false, false);
        new Thread() {

            @Override
            public void run() {
                if (checkSDCardAndSave()) {
                    final String extension;
                    // Low memory gets a .jpg name and otherwise .png; the name is the image_dir
                    // string plus an underscore and milliseconds, such as name_12345.png.
                    if (PhotoidContext.memoryType == PhotoidContext.LOW_MEMORY) {
                        extension = ".jpg";
                    } else {
                        extension = ".png";
                    }

                    String picName = getString(R.string.image_dir) + "_" + System.currentTimeMillis()
                                     + extension;

                    String cacheImagePath = null;
                    File file = null;
                    try {

                        FileInputStream is = new FileInputStream(getRecentImagePath());
                        file = PhotoUtils.writeSdCard(MainActivity.this,
                                                      getResources().getString(R.string.cache_dir),
                                                      picName,
                                                      is,
                                                      false);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // With no copy there is nothing to export; the dialog closes.
                    if (file == null) {
                        progressDialog.dismiss();
                        return;
                    }
                    cacheImagePath = "file://" + file.getPath();

                    // The null and isShowing check skips a dialog that is already gone.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Starts the export activity by class name with the cached file URI as data,
                    // the app names, the service extras, the email body and the subfolder; the
                    // contact and public gallery icons are turned off.
                    Intent exportIntent = new Intent();
                    exportIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    exportIntent.setClassName(getPackageName(),
                                              "com.taldetor.android.ui.share.SaveExportActivity");
                    exportIntent.setData(Uri.parse(cacheImagePath));
                    exportIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                    exportIntent.putExtra("subject", getString(R.string.app_name));
                    exportIntent.putExtra("fbAppId",
                                          getString(R.string.facebook_app_id));
                    exportIntent.putExtra("fApiKey",
                                          getString(R.string.flickr_app_key));
                    exportIntent.putExtra("fApiSecret",
                                          getString(R.string.flickr_app_secret));

                    exportIntent.putExtra("body", Utils.getEmailBody(MainActivity.this));

                    exportIntent.putExtra("subFolderName", getString(R.string.image_dir));
                    exportIntent.putExtra("orientation", 1);

                    exportIntent.putExtra("appGalleryName", getString(R.string.gallery_name));

                    exportIntent.putExtra("fbAppName", getString(R.string.app_name));

                    exportIntent.putExtra("showContactIcon", false);
                    exportIntent.putExtra("showPublicGallery", false);

                    startActivity(exportIntent);
                } else {
                    progressDialog.dismiss();
                }
            }
        }.start();
    }

    /**
     * Runs only when the save succeeds, choosing CropImageVer3 when
     * ReflectionUtils.isApiLessThan4() is true and CropImage otherwise. The image is the recent
     * path, rotation is 0, scaling is on, and the crop's width and height are 600 divided by
     * scaleFactor: 400 for a factor of 1.5.
     */
    private void openCropImage(final int aspectX, final int aspectY, final int outputX, final int outputY, final boolean nofaceDetect, final int requestCode) {
        if (checkSDCardAndSave()) {
            Intent intent;

            if (ReflectionUtils.isApiLessThan4()) {
                intent = new Intent(this, CropImageVer3.class);
            } else {
                intent = new Intent(this, CropImage.class);
            }
            intent.putExtra("imagePath", getRecentImagePath());
            intent.putExtra("noFaceDetection", nofaceDetect);
            // Each parameter goes under the extra of its own name; 0 leaves the aspect free or the
            // crop unscaled.
            intent.putExtra("outputX", outputX);
            intent.putExtra("outputY", outputY);
            intent.putExtra("aspectX", aspectX);
            intent.putExtra("aspectY", aspectY);
            intent.putExtra("degree", 0);
            intent.putExtra("scale", true);
            intent.putExtra("width", (int) (600.0F / PhotoidContext.scaleFactor));
            intent.putExtra("height", (int) (600.0F / PhotoidContext.scaleFactor));
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * When FirstActivity flags a start from another app, the view is rebuilt, the flag cleared and
     * the full menu shown.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (FirstActivity.fromOtherApp) {

            init();
            FirstActivity.fromOtherApp = false;

            openFullMenu();
        }
    }

    /**
     * Resets the static state and the view's bitmaps after the platform's onDestroy, and sets the
     * stored orientation back to 0.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        clearData();
        PhotoContext.getContext().setImageOrientation(0);

    }

    /**
     * Frees the view's bitmaps and resets the static tool and mode state. It also writes
     * PhotoidContext.originalPath back into PhotoContext, replacing any original path set by
     * doneTool for rotate or crop.
     */
    private void clearData() {
        mainView.clearBitmaps();

        isRotate = false;
        rotateCount = 0;

        isCropped = false;
        isCroppedRevert = false;
        resizedWidth = 0;
        resizedHeight = 0;

        isSymbolModeActive = false;
        isTextModeActive = false;
        isClipartModeActive = false;
        isEffectModeActive = false;
        isCalloutModeActive = false;
        isCollageModeActive = false;

        PhotoContext.getContext().setOriginalImagePath(PhotoidContext.originalPath);

    }

    /**
     * Back is always consumed: it opens the cancel confirmation, whose reply arrives as
     * REQUEST_CANCEL_CONFIRM. Other keys go to the platform.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SinContext.trackPageView("dialog_cancel_drawing");

            Intent intent = new Intent(this, CancelDialogActivity.class);
            startActivityForResult(intent, REQUEST_CANCEL_CONFIRM);
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    // /////////////////////////////////////////////////////////////////

    private boolean checkSDCardAndSave() {
        // More than a check: when storage is available, MainView saves its image before true is
        // returned; otherwise nothing is saved and the result is false. Callers read the recent
        // image path after it.
        boolean result = false;
        if (PhotoUtils.checkSDcardavailible(this)) {
            mainView.save();
            result = true;
        }
        return result;
    }

    /**
     * Shows the bottom gallery and the top menu together.
     */
    private void openFullMenu() {
        bottomMenuFlipper.setDisplayedChild(VIEW_BOTTOM_MENU_DEFALUT);
        topMenuFlipper.setDisplayedChild(VIEW_TOP_MENU);
    }

    /**
     * After any Done the top menu appears too; before that only the bottom gallery comes back.
     */
    private void initMainMenu() {
        if (ifDoneChanges) {
            openFullMenu();
        } else {
            bottomMenuFlipper.setDisplayedChild(VIEW_BOTTOM_MENU_DEFALUT);
        }
    }

    /**
     * Stores the recent path under the resentImagePath key in the same preferences file as the
     * original path; commit writes synchronously.
     */
    public void storeRecentImagePath(final String filePath) {
        Resources res = getResources();
        SharedPreferences preferences = getSharedPreferences("sinPref_" + res.getString(ResManager.getResStringId(this, "app_name_short")),
                                                             Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("resentImagePath", filePath);
        editor.commit();
    }

    /**
     * Reads the path stored under resentImagePath, or null when none was stored.
     */
    public String getStoredRecentImagePath() {
        String path = getSharedPreferences("sinPref_" + getResources().getString(ResManager.getResStringId(this,
                                                                                                           "app_name_short")),
                                           Context.MODE_PRIVATE).getString("resentImagePath",
                                                                           null);
        return path;
    }

    /**
     * PhotoContext's path first, then the stored one; null when neither exists.
     */
    public String getRecentImagePath() {
        String path = PhotoContext.getContext().getRecentImagePath();
        if (path == null) {
            path = getStoredRecentImagePath();
        }
        return path;
    }

    /**
     * Adapter for the bottom Gallery. Its two arrays are parallel, eight entries each, matching
     * MENU_ITEM_TOOL through MENU_ITEM_EFFECT.
     */
    public class BottomMenuAdapter extends BaseAdapter {

        int[] bottomMenuIcons = new int[] { R.drawable.xml_icon_crop,
                R.drawable.xml_icon_callout,
                R.drawable.xml_icon_text,
                R.drawable.xml_icon_sticker,
                R.drawable.xml_icon_clipart,
                R.drawable.xml_icon_collage,
                R.drawable.xml_icon_frames,
                R.drawable.xml_icon_effects };

        int[] bottomMenuText = new int[] { R.string.menu_item_tool,
                R.string.menu_item_callout,
                R.string.menu_item_text,
                R.string.menu_item_sticker,
                R.string.menu_item_clipart,
                R.string.menu_item_collage,
                R.string.menu_item_frame,
                R.string.menu_item_effect };

        /**
         * Inflates a fresh item for every position, ignoring convertView, and wraps it in a
         * LinearLayout with Gallery layout params of 90 by 55 pixels.
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View innerView = LayoutInflater.from(MainActivity.this)
                                           .inflate(R.layout.bottom_menu_item, null);
            LinearLayout view = new LinearLayout(MainActivity.this);
            view.setLayoutParams(new Gallery.LayoutParams(90, 55));

            ImageView button = (ImageView) innerView.findViewById(R.id.bottom_menu_item_icon);
            button.setBackgroundResource(bottomMenuIcons[position]);

            TextView text = (TextView) innerView.findViewById(R.id.bottom_menu_item_text);
            text.setText(bottomMenuText[position]);

            view.addView(innerView);

            return view;
        }

        /**
         * The count comes from the icon array, so both arrays must keep the same length.
         */
        @Override
        public int getCount() {
            return bottomMenuIcons.length;
        }

        /**
         * Items carry no data; onItemClick uses the position only.
         */
        @Override
        public Object getItem(final int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

    }
}
