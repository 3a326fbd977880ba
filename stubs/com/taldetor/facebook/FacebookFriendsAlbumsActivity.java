package com.taldetor.facebook;

/**
 * Stand-in for Facebook's albums of one friend: the same photo URL screen as
 * FacebookMainScreenActivity.
 */
public class FacebookFriendsAlbumsActivity extends FacebookMainScreenActivity {
}
