/*
 * Asks the user for a photo source and returns the choice to the calling activity with RESULT_OK,
 * then closes. The result is a "socialType" extra of "gallery", "camera", "fbPhotos" or
 * "flickrPhotos". Gallery and camera rows show only when the starting intent sets "showGallery".
 * The Flickr row shows only when ReflectionUtils.isApiMoreThan4() is true.
 */
package com.taldetor.android.photo.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.util.ReflectionUtils;

public class SocialDialogActivity extends Activity implements View.OnClickListener {
    private boolean showGalleryButton = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.social_dialog);

        Bundle extras = getIntent().getExtras();

        // getBoolean gives false for a missing key. The catch covers null extras, which leaves the
        // flag false and the gallery and camera rows hidden.
        try {
            showGalleryButton = extras.getBoolean("showGallery");
        } catch (Exception e) {

            e.printStackTrace();
        }

        final LinearLayout llGallery = (LinearLayout) findViewById(R.id.select_from_gallery);

        final LinearLayout llCamera = (LinearLayout) findViewById(R.id.select_from_camera);

        final LinearLayout llFbPhotos = (LinearLayout) findViewById(R.id.select_from_fb_album);

        final LinearLayout llFlickrPhotos = (LinearLayout) findViewById(R.id.select_from_flickr);
        
        if (!ReflectionUtils.isApiMoreThan4()) {
            llFlickrPhotos.setVisibility(View.GONE);
        }

        if (!showGalleryButton) {
            llGallery.setVisibility(View.GONE);
            llCamera.setVisibility(View.GONE);
        }

        // Hidden rows still get the listener, but a GONE view takes no clicks.
        llGallery.setOnClickListener(this);
        llCamera.setOnClickListener(this);
        llFbPhotos.setOnClickListener(this);
        llFlickrPhotos.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // return the chosen photo source to the caller
        switch (view.getId()) {
        // A view id outside these four cases sets no result and leaves the dialog open.
        case R.id.select_from_gallery:
            setResult("gallery");
            break;
        case R.id.select_from_camera:
            setResult("camera");
            break;

        case R.id.select_from_fb_album:
            setResult("fbPhotos");
            break;
        
        case R.id.select_from_flickr:
            setResult("flickrPhotos");
            break;

        }

    }

    /**
     * This overload takes the source name and builds the result intent. It then calls the
     * framework's setResult(int, Intent), so each click both reports a result and closes the
     * screen.
     */
    private void setResult(String type) {
        L.d("startMainActivityFor type:", type);

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("socialType", type);
        setResult(Activity.RESULT_OK, intent);
        // Finishing returns the intent to the caller's onActivityResult.
        finish();
    }

}
