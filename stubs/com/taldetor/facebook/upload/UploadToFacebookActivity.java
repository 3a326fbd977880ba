package com.taldetor.facebook.upload;

import com.taldetor.facebook.WallPostActivity;

/**
 * Stand-in for uploading a photo to a Facebook album: the same screen as the wall-post stand-in,
 * showing the photo in "path" and returning RESULT_OK on OK.
 */
public class UploadToFacebookActivity extends WallPostActivity {
}
