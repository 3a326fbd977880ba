/*
 * Shows a grid of Facebook friends passed in by the starting intent and turns the user's choice
 * into a saved photo opened in the editor. Tapping a friend opens that friend's albums. The "all
 * friends" button opens the full friend list when the network is available, and shows the download
 * error dialog when it is not. Both screens answer through onActivityResult, which downloads the
 * returned URL on a background thread, saves it, puts the saved path in PhotoContext and starts
 * MainActivity. onImageReceived passes the adapter's image displayers to the UI thread.
 */
package com.taldetor.android.photo.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.taldetor.android.L;
import com.taldetor.android.PhotoContext;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.photo.MainActivity;
import com.taldetor.android.photo.adapter.Image;
import com.taldetor.android.photo.adapter.ImageAdapter;
import com.taldetor.android.photo.adapter.ImageDisplayer;
import com.taldetor.android.photo.adapter.ImageReceivedCallback;
import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.NetUtils;
import com.taldetor.facebook.FacebookFriendsActivity;
import com.taldetor.facebook.FacebookFriendsAlbumsActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class FacebookRandomFriendsDialogActivity extends Activity implements ImageReceivedCallback {

    /**
     * Parallel to friendNames and friendPictures: index i of all three describes the friend in
     * grid position i. Only friendIds.length bounds the loop, so the other two arrays must be at
     * least that long.
     */
    private String[] friendIds = null;

    private String[] friendNames = null;

    private String[] friendPictures = null;

    /**
     * Both request codes take the same path in onActivityResult, because each screen returns the
     * chosen photo's URL in a "path" extra.
     */
    private final static int REQUEST_GET_PICTURE_FROM_FACEBOOK_FRIENDS = 6;

    private final static int REQUEST_GET_FRIEND_PHOTOS = 5;

    private static final int DIALOG_ERROR_NETWORK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_fb_random_friends);

        Button btnAllfriends = (Button) findViewById(R.id.allFriendsButtonId);

        btnAllfriends.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SinContext.trackEvent("clicks", "facebook_random_friends_see_all", "clicked");
                getFacebookFriends();
            }
        });



        // The starting intent must carry extras holding all three arrays, and friendIds sets the
        // grid size.
        Bundle extras = getIntent().getExtras();

        friendIds = extras.getStringArray("friendIds");
        friendNames = extras.getStringArray("friendNames");
        friendPictures = extras.getStringArray("friendPictures");

        GridView facebookFriendsGrid = (GridView) findViewById(R.id.fbFriendsGrid);

        ImageAdapter friendsAdapter = new ImageAdapter(this, this, friendIds.length, R.layout.fb_random_adapter_item, -1, -1);

        // Each friend becomes one Image with its picture URL and name, added in array order, so a
        // grid position indexes straight back into the arrays.
        for (int i = 0; i < friendIds.length; i++) {

            Image friend = new Image();
            friend.setImageUrl(friendPictures[i]);
            friend.setImageTitle(friendNames[i]);

            friendsAdapter.addItem(friend);

        }

    
        facebookFriendsGrid.setAdapter(friendsAdapter);

        facebookFriendsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {

                SinContext.trackEvent("clicks", "facebook_random_friends_item", "clicked");

                Intent albumsIntent = new Intent(FacebookRandomFriendsDialogActivity.this, FacebookFriendsAlbumsActivity.class);
                albumsIntent.putExtra("direct", true);
                albumsIntent.putExtra("fbFriendId", friendIds[position]);
                albumsIntent.putExtra("fbSelectedFriendName", friendNames[position]);
                albumsIntent.putExtra("fbSelectedFriendImageUrl", friendPictures[position]);

                // The albums screen's answer comes back to onActivityResult under
                // REQUEST_GET_FRIEND_PHOTOS.
                FacebookRandomFriendsDialogActivity.this.startActivityForResult(albumsIntent, REQUEST_GET_FRIEND_PHOTOS);

            }
        });

    }

    /**
     * This is called from a click listener on the UI thread, so runOnUiThread shows the dialog at
     * once rather than queuing it.
     */
    private void getFacebookFriends() {
        if (NetUtils.isNetworkAvailable(this)) {

            Intent intent = new Intent(FacebookRandomFriendsDialogActivity.this, FacebookFriendsActivity.class);

            intent.putExtra("fbAppId", getString(R.string.facebook_app_id));
            intent.putExtra("useAuth", true);

            startActivityForResult(intent, REQUEST_GET_PICTURE_FROM_FACEBOOK_FRIENDS);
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
     * Only DIALOG_ERROR_NETWORK is built here, and other ids go to the base class. The no-title
     * feature is requested right after create(), before the dialog's content is shown, since a
     * window feature cannot be requested later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ERROR_NETWORK: {
            AlertDialog.Builder error = new AlertDialog.Builder(this);
            error.setMessage(R.string.msg_error_downloading);
            dialog = error.create();
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }
        }

        dialog = super.onCreateDialog(id);
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled child screen leaves this screen open and unchanged.
        if (resultCode != Activity.RESULT_OK) {

            return;
        }

        switch (requestCode) {

        case REQUEST_GET_PICTURE_FROM_FACEBOOK_FRIENDS:
        case REQUEST_GET_FRIEND_PHOTOS:

            // On RESULT_OK, data is assumed to be non-null and to hold the "path" extra.
            final String url = data.getExtras().getString("path");

            // The download and the write run off the UI thread.
            new Thread() {

                @Override
                public void run() {
                    try {
                        InputStream is = NetUtils.fetch(url);

                        // The file goes into the download_dir folder, named by the signer's
                        // signature of the URL.
                        final File f = FileUtils.writeSdCard(getString(R.string.download_dir), SinContext.getContext().getSigner().getSignature(url),
                                is);
                        if (f != null) {
                            PhotoContext context = PhotoContext.getContext();

                            final String photoPath = f.getPath();

                            // MainActivity is started with no extras, so the saved path reaches it
                            // only through the shared PhotoContext.
                            context.setOriginalImagePath(photoPath);

                            Intent editIntent = new Intent(FacebookRandomFriendsDialogActivity.this, MainActivity.class);
                            startActivity(editIntent);
                        }

                        // This runs even when the write returned null, so a failed save closes the
                        // screen without opening the editor. A thrown exception skips it, and the
                        // screen stays open with the download error.
                        finish();

                    } catch (MalformedURLException mue) {
                        // MalformedURLException is a subclass of IOException, so it must be caught
                        // first. Here it is only logged, with no dialog, and the screen stays
                        // open.
                        mue.printStackTrace();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                showDialog(DIALOG_ERROR_NETWORK);
                            }
                        });
                    }
                }
            }.start();

            break;

        default:
            break;

        }

    }

    /**
     * The adapter may call this from a loading thread, and views can only be changed on the UI
     * thread, so the displayer is posted there.
     */
    @Override
    public void onImageReceived(ImageDisplayer displayer) {

        FacebookRandomFriendsDialogActivity.this.runOnUiThread(displayer);

    }

}
