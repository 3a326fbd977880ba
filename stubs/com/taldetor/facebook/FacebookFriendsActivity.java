package com.taldetor.facebook;

/**
 * Stand-in for Facebook's list of all friends and their photos: the same photo URL screen as
 * FacebookMainScreenActivity.
 */
public class FacebookFriendsActivity extends FacebookMainScreenActivity {
}
