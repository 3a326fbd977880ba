/*
 * Builds its menu at creation from inflated category blocks and clickable rows. Each row is bound
 * to a listener that opens the save dialog, fires an ACTION_SEND chooser or starts an upload
 * activity inside this package. The picture's Uri, plus the name and extension split from its last
 * path segment, are kept in fields that every later action reads. Caller extras such as
 * subFolderName, subject and body are read when needed and copied whole into upload intents.
 * Upload results return through onActivityResult, where only success is reported.
 */
package com.taldetor.android.ui.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.Utils;

import java.io.File;
import java.io.IOException;

/**
 * The share screen of the picture in the intent's data Uri: save it to the SD card under the
 * sub-folder "subFolderName", send it by e-mail or to another app, or upload it to Facebook or Flickr.
 */
public class SaveExportActivity extends Activity {
	/**
	 * Dialog ids and request codes are separate namespaces, so sharing the value 1 does not clash.
	 */
	private static final int DIALOG_SAVE_TO_SD_CARD = 1;
	private static final int REQUEST_FACEBOOK = 1;
	private static final int REQUEST_FLICKR = 2;

	private Uri imageUri;
	private String imageName;
	/**
	 * Stays empty when the name has no dot or only a leading one.
	 */
	private String extension = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_export_main_layout);

		imageUri = getIntent().getData();
		imageName = imageUri.getLastPathSegment();
		// dot > 0 keeps a name like .nomedia whole, while photo.jpg splits into the name photo and
		// the extension .jpg.
		int dot = imageName.lastIndexOf('.');
		if (dot > 0) {
			extension = imageName.substring(dot);
			imageName = imageName.substring(0, dot);
		}

		ViewGroup body = (ViewGroup) findViewById(R.id.bodyExportPanelId);
		ViewGroup save = addCategory(body, getString(R.string.button_save));
		addItem(save, getString(R.string.sin_share_save_to_sd_card_title), new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_SAVE_TO_SD_CARD);
			}
		});
		ViewGroup share = addCategory(body, getString(R.string.menu_share));
		addItem(share, "E-mail", new View.OnClickListener() {
			public void onClick(View v) {
				send("message/rfc822");
			}
		});
		addItem(share, getString(R.string.menu_facebook), new View.OnClickListener() {
			public void onClick(View v) {
				upload("com.taldetor.facebook.upload.UploadToFacebookActivity", REQUEST_FACEBOOK);
			}
		});
		addItem(share, "Flickr", new View.OnClickListener() {
			public void onClick(View v) {
				upload("com.taldetor.android.flickr.webview.FlickrOAuth", REQUEST_FLICKR);
			}
		});
		addItem(share, "Other apps", new View.OnClickListener() {
			public void onClick(View v) {
				send("image/*");
			}
		});
	}

	private ViewGroup addCategory(ViewGroup body, String title) {
		// Inflated against its parent for layout params but attached by hand; the inner group it
		// returns is where addItem puts rows.
		View category = getLayoutInflater().inflate(R.layout.save_export_adapter_category_layout, body, false);
		((TextView) category.findViewById(R.id.export_category_text)).setText(title);
		body.addView(category);
		return (ViewGroup) category.findViewById(R.id.export_category);
	}

	private void addItem(ViewGroup category, String title, View.OnClickListener listener) {
		View item = getLayoutInflater().inflate(R.layout.save_export_adapter_category_item_layout, category, false);
		((TextView) item.findViewById(R.id.export_category_item_text)).setText(title);
		item.setOnClickListener(listener);
		category.addView(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != DIALOG_SAVE_TO_SD_CARD)
			return super.onCreateDialog(id);
		// showDialog caches the dialog per id, so this runs once: the filename box gets imageName
		// only the first time, and later openings show whatever was last typed.
		final View view = getLayoutInflater().inflate(R.layout.save_export_to_sd_card_layout, null);
		((EditText) view.findViewById(R.id.save_export_filename)).setText(imageName);
		((TextView) view.findViewById(R.id.save_export_packagename)).setText(getIntent().getStringExtra("subFolderName"));
		return new AlertDialog.Builder(this).setTitle(R.string.sin_share_save_to_sd_card_title).setView(view)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A blank or whitespace-only entry falls back to the original base name.
						String name = ((EditText) view.findViewById(R.id.save_export_filename)).getText().toString().trim();
						saveToSdCard(name.length() == 0 ? imageName : name);
					}
				}).setNegativeButton(R.string.button_cancel, null).create();
	}

	/** Copies the picture to <external storage>/<subFolderName>/<name> and adds it to the gallery. */
	private void saveToSdCard(String name) {
		if (!FileUtils.isSdcardAvailable()) {
			Utils.showToastShort(this, R.string.sin_share_sdcard_notavailable);
			return;
		}
		// A name without a dot gets the original extension, so holiday becomes holiday.jpg when
		// the picture was photo.jpg. A typed name containing any dot is used as is.
		if (name.indexOf('.') < 0)
			name += extension;
		try {
			// FileUtils.writeSdCard closes the opened stream and throws if the target cannot be
			// written.
			File file = FileUtils.writeSdCard(getIntent().getStringExtra("subFolderName"), name,
					getContentResolver().openInputStream(imageUri));
			// The scan enters the new file into the media store so galleries list it.
			MediaScannerConnection.scanFile(this, new String[] { file.getPath() }, null, null);
			Utils.showToastLong(this, getString(R.string.sin_share_saved_in, file.getParent()));
		} catch (IOException e) {
			e.printStackTrace();
			Utils.showToastShort(this, R.string.msg_error_cannot_save_file);
		}
	}

	/** ACTION_SEND of the picture with the caller's subject and body. */
	private void send(String type) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type);
		intent.putExtra(Intent.EXTRA_STREAM, imageUri);
		intent.putExtra(Intent.EXTRA_SUBJECT, getIntent().getStringExtra("subject"));
		intent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("body"));
		startActivity(Intent.createChooser(intent, getString(R.string.sin_share_title)));
	}

	/** Starts the upload screen with the caller's keys and names and the picture's path. */
	private void upload(String className, int requestCode) {
		if (!NetUtils.isNetworkAvailable(this)) {
			Utils.showToastShort(this, R.string.sin_share_network_error);
			return;
		}
		Intent intent = new Intent();
		// setClassName with this app's package, so the named activity must be declared by this
		// app.
		intent.setClassName(getPackageName(), className);
		// Copies every extra of the launching intent; path is put afterwards, so it replaces any
		// caller extra of that name.
		intent.putExtras(getIntent());
		intent.putExtra("path", imageUri.getPath());
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed uploads stay silent, and unknown request codes are ignored.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == REQUEST_FACEBOOK)
			Utils.showToastShort(this, R.string.sin_share_upload_into_gallery_success);
		else if (requestCode == REQUEST_FLICKR)
			Utils.showToastShort(this, R.string.sin_share_upload_to_flickr_success);
	}
}
