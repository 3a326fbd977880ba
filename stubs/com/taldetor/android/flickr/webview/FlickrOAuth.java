package com.taldetor.android.flickr.webview;

import com.taldetor.facebook.FacebookMainScreenActivity;

/**
 * Stand-in for Flickr's OAuth log-in and photo browser: the same photo URL screen as the Facebook
 * stand-in, returning the URL as "path" with RESULT_OK.
 */
public class FlickrOAuth extends FacebookMainScreenActivity {
}
