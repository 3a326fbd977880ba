/*
 * Builds an alert dialog with a buy button, an install-free button and a later button. Buy and
 * install-free first send an asynchronous tracking GET whose result is ignored. They then open an
 * apps URL built from the app short name, app type, this app's package, the promoted package and
 * the encoded referrer. The buy and install-free buttons each appear only when their package name
 * is non-null, while later always appears and only closes the dialog.
 */
package com.taldetor.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.net.RequestObserver;
import com.taldetor.android.util.NetUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

public final class TaldetorInstallAlert extends AlertDialog.Builder {

    private static final String  NOW = "Install Free";
    private static final String  LATER = "Later";
    private final Activity parent;

    public static final String NEVER_ASK_FOR_SEND_BY_CONTACTS_PREF = "neverSendByContacts";

    public TaldetorInstallAlert(final Context context, final String packageName, final String packageNameBuy, String message, final String referrerURI, final String appType, final String appUID) {
        super(context);
        // The context must be an Activity, or this cast throws ClassCastException.
        parent = (Activity) context;
        setMessage(message);

        // Here referrerURI is appended unencoded, unlike the encoded copy sent in the apps URL.
        final String adturnsUrl = "http://adturns.com/taldetor/referrer.php?"+referrerURI;

        DialogInterface.OnClickListener buyClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                    NetUtils.getToJsonAsync(adturnsUrl, new RequestObserver() {

                        @Override
                        public void onSuccess(JSONObject json) {
                        }

                        @Override
                        public void onError(JSONObject json, Exception e) {
                        }
                    });

                    // With appUID "cam" and appType "free" this yields
                    // appsUrl?app_short_name=cam&app_type=free&app_package= followed by the
                    // running app's package name.
                    String url = SinContext.appsUrl+"?"+"app_short_name="+appUID+"&app_type="+appType+"&app_package=" + context.getPackageName();
                    url += "&promoQuery=" + packageNameBuy;
                    // Encoding keeps any & or = inside the referrer from splitting into extra
                    // parameters of the outer query.
                    url += "&referrer=" + URLEncoder.encode(referrerURI);
                    NetUtils.openUrl(context, url);
            }
        };

        DialogInterface.OnClickListener freeClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                    NetUtils.getToJsonAsync(adturnsUrl, new RequestObserver() {

                        @Override
                        public void onSuccess(JSONObject json) {
                        }

                        @Override
                        public void onError(JSONObject json, Exception e) {
                        }
                    });

                    String url = SinContext.appsUrl+"?"+"app_short_name="+appUID+"&app_type="+appType+"&app_package=" + context.getPackageName();
                    // Same flow as the buy listener, except the promoted package is packageName.
                    url += "&promoQuery=" + packageName;
                    url += "&referrer=" + URLEncoder.encode(referrerURI);

                    NetUtils.openUrl(context, url);
            }
        };

        // Empty body, because the dialog closes itself when any of its buttons is pressed.
        DialogInterface.OnClickListener laterClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        };

        // Positive, neutral and negative slots give each action a fixed place. If both package
        // names are null, only Later is shown.
        if (packageNameBuy != null) {
            setPositiveButton(context.getString(R.string.sin_button_buy), buyClickListener);
        }

        if (packageName != null) {
            setNeutralButton(context.getString(R.string.sin_button_install_free), freeClickListener);
        }

        setNegativeButton(context.getString(R.string.sin_button_later), laterClickListener);

    }
}
