/*
 * Reads the crop request from intent extras, loads a scaled bitmap and hands it to CropImageView
 * with the aspect ratio and any face squares. On Save it cuts the view's crop rectangle out of
 * that same bitmap, rescales it if asked, writes it to storage and returns the file's path. The
 * crop rectangle is kept in the bitmap's own pixels, so no conversion is needed between the view
 * and the save. Subclasses change only the layout, through getLayoutId.
 */
package com.taldetor.android.photo.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.taldetor.android.photo.PhotoidContext;
import com.taldetor.android.util.PhotoUtils;
import com.taldetor.android.util.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * The crop screen. Opens the file in "imagePath" within "width" x "height", turned by "degree",
 * and lets the user move and resize a crop rectangle, held to aspectX:aspectY when both are above
 * 0. Unless "noFaceDetection" is set, the faces found are proposed first. Save writes the crop,
 * scaled to outputX x outputY when both are above 0, and returns its file as "path" with
 * RESULT_OK; Discard returns RESULT_CANCELED.
 */
public class CropImage extends Activity implements View.OnClickListener {
	private static final int MAX_FACES = 3;

	private Bitmap bitmap;
	private CropImageView cropView;
	private int outputX;
	private int outputY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayoutId());

		Bundle extras = getIntent().getExtras();
		// Absent extras read as 0, which means no output scaling and, for the aspect, a free
		// rectangle.
		outputX = extras.getInt("outputX");
		outputY = extras.getInt("outputY");
		int aspectX = extras.getInt("aspectX");
		int aspectY = extras.getInt("aspectY");
		try {
			bitmap = PhotoUtils.getScaledBitmapFromRealPath(extras.getString("imagePath"), extras.getInt("width"),
					extras.getInt("height"), extras.getInt("degree"));
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showToastShort(this, R.string.sin_photo_msg_faild);
			// A failed load closes the screen before any view is looked up, so the caller gets
			// RESULT_CANCELED.
			finish();
			return;
		}

		cropView = (CropImageView) findViewById(R.id.sin_crop_image_view);
		// aspectX 4 and aspectY 3 give 1.333; if either is 0 the aspect is 0, which means a free
		// rectangle.
		cropView.setImage(bitmap, aspectX > 0 && aspectY > 0 ? (float) aspectX / aspectY : 0);
		// An absent flag reads as false, so faces are searched unless the caller turns the search
		// off.
		if (!extras.getBoolean("noFaceDetection")) {
			ArrayList<RectF> faces = findFaces();
			// The help toast appears only when there are several faces to choose from.
			if (faces.size() > 1)
				Utils.showToastShort(this, R.string.sin_photo_crop_multiface_crop_help);
			cropView.setFaces(faces);
		}

		findViewById(R.id.sin_photo_crop_image_save).setOnClickListener(this);
		findViewById(R.id.sin_photo_crop_image_discard).setOnClickListener(this);
	}

	/**
	 * Overridden to swap the layout; the layout must contain the crop view and both buttons with
	 * these ids.
	 */
	protected int getLayoutId() {
		return R.layout.sin_photo_crop_image;
	}

	/** A square around each face that FaceDetector finds, twice the eye distance from its middle. */
	private ArrayList<RectF> findFaces() {
		// FaceDetector takes RGB_565 bitmaps of even width only.
		Bitmap faceBitmap = Bitmap.createBitmap(bitmap.getWidth() & ~1, bitmap.getHeight(), Bitmap.Config.RGB_565);
		new Canvas(faceBitmap).drawBitmap(bitmap, 0, 0, null);
		FaceDetector.Face[] found = new FaceDetector.Face[MAX_FACES];
		int count = new FaceDetector(faceBitmap.getWidth(), faceBitmap.getHeight(), MAX_FACES).findFaces(faceBitmap, found);
		// The copy serves only the detection, so it is freed right away.
		faceBitmap.recycle();

		ArrayList<RectF> faces = new ArrayList<RectF>();
		PointF mid = new PointF();
		for (int i = 0; i < count; i++) {
			found[i].getMidPoint(mid);
			// Each square is four eye distances wide: eyes 30 apart with the middle at (200, 150)
			// give (140, 90, 260, 210). Squares may extend past the picture; setFaces pulls them
			// back inside.
			float r = found[i].eyesDistance() * 2;
			faces.add(new RectF(mid.x - r, mid.y - r, mid.x + r, mid.y + r));
		}
		return faces;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.sin_photo_crop_image_discard) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (v.getId() == R.id.sin_photo_crop_image_save) {
			save();
		}
	}

	private void save() {
		Rect r = new Rect();
		// round turns the float crop into whole pixels of the loaded bitmap.
		cropView.getCrop().round(r);
		Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
		if (outputX > 0 && outputY > 0)
			cropped = PhotoUtils.scale(cropped, outputX, outputY);

		// The timestamp keeps file names apart. JPEG is used on low-memory devices and PNG
		// otherwise.
		File file = PhotoUtils.saveBitmapToSdCard(getString(R.string.resent_dir), "crop_" + System.currentTimeMillis(), cropped,
				this, PhotoidContext.memoryType == PhotoidContext.LOW_MEMORY ? Bitmap.CompressFormat.JPEG
						: Bitmap.CompressFormat.PNG, false);
		// If the write fails, the screen stays open so Save can be tried again.
		if (file == null) {
			Utils.showToastShort(this, R.string.sin_photo_msg_faild);
			return;
		}
		Intent data = new Intent();
		data.putExtra("path", file.getPath());
		setResult(RESULT_OK, data);
		finish();
	}
}
