/*
 * Shows the buy_pro_dialog layout with two buttons. The buy button first sends a referrer request
 * and ignores its outcome, then opens a store page URL built from SinContext.appsUrl, the app's
 * short name, type and package, a fixed promo query and the encoded referrer string. The later
 * button only closes the activity. Both URL values are built once in onCreate and shared by the
 * click handler.
 */
package com.taldetor.android.photo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.net.RequestObserver;
import com.taldetor.android.util.NetUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

public class TaldetorInstallAlertActivity extends Activity {
    public static final String NEVER_ASK_FOR_SEND_BY_CONTACTS_PREF = "neverSendByContacts";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_pro_dialog);
        
        getString(R.string.msg_installpro_message);

        // Built once and reused by the request URL and the opened page. For example, with app_type
        // "free" and short name "pid" it starts "from=free_pid&to=photoidpro".
        final String referrerURI  = "from="+ getString(R.string.app_type) + "_" + getString(R.string.app_name_short)
                                + "&to=photoidpro&campaign=photoid2photoidpro&action=1";
        final String adturnsUrl = "http://referrer.example/app/referrer.php?"+referrerURI;
        
        View.OnClickListener buyClickListener = new View.OnClickListener() {
            public void onClick(View v) {

                // Both observer methods are empty, so neither success nor failure changes what the
                // click does next. The page URL below is opened no matter how this request ends.
                NetUtils.getToJsonAsync(adturnsUrl, new RequestObserver() {                
                    @Override
                    public void onSuccess(final JSONObject serverResponse) {
                    }

                    @Override
                    public void onError(final JSONObject serverResponse, final Exception e) {
                    }                            
                });

                // Short name and type are appended as they are, without encoding, so they must
                // already be valid query text.
                String url = SinContext.appsUrl + "?app_short_name="+getString(R.string.app_name_short)+
                             "&app_type="+getString(R.string.app_type)+
                             "&app_package="+getPackageName();

                String query = "com.taldetor.android.photo.photoidpro";
                url += "&promoQuery="+query;
                // referrerURI contains '&' and '=', so it is encoded to travel as a single
                // referrer value instead of splitting into extra query parameters.
                url += "&referrer="+URLEncoder.encode(referrerURI);

                NetUtils.openUrl(TaldetorInstallAlertActivity.this, url);
            }
        };

        final View.OnClickListener neverClickListener = new View.OnClickListener() {
            public void onClick(View v) {

                NetUtils.getToJsonAsync(adturnsUrl, new RequestObserver() {                
                    @Override
                    public void onSuccess(final JSONObject serverResponse) {
                    }

                    @Override
                    public void onError(final JSONObject serverResponse, final Exception e) {
                    }                            
                });

                String url = SinContext.appsUrl + "?app_short_name="+getString(R.string.app_name_short)+
                             "&app_type="+getString(R.string.app_type)+
                             "&app_package="+getPackageName();

                String query = "com.taldetor.android.photo.photoidpro";
                url += "&promoQuery="+query;

                url += "&referrer="+URLEncoder.encode(referrerURI);

                NetUtils.openUrl(TaldetorInstallAlertActivity.this, url);
            }
        };

        // Only the buy and later buttons get listeners; later closes the dialog without sending
        // any request.
        Button btnBuy = (Button) findViewById(R.id.buyButtonId);
        btnBuy.setOnClickListener(buyClickListener);
    
        Button btnLater = (Button) findViewById(R.id.buyLaterId);
        btnLater.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TaldetorInstallAlertActivity.this.finish();
            }
        });                
    }        
}
