/*
 * Locates and writes pictures under the external root's image_dir and turns picked or captured
 * results into file paths. It also decodes those files scaled and rotated. In the usual chain,
 * getRealPathFromCameraPic or getRealPathFromAlbumPic yields a path and getImageOrientation gives
 * the degrees. getScaledBitmapFromRealPath then decodes within bounds and calls getRotatedBitmap.
 * Writes go through FileUtils, which takes paths relative to the external root, hence relative().
 */
package com.taldetor.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.taldetor.android.PhotoContext;
import com.taldetor.android.R;
import com.taldetor.android.ui.TaldetorInstallAlert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Pictures on external storage, under the app's image folder (the string image_dir). */
public class PhotoUtils {
	static final String ANDRAWING_PACKAGE = "com.taldetor.android.andrawing";

	private static File imageDir(Context ctx, String subDir) {
		File dir = new File(Environment.getExternalStorageDirectory(), ctx.getString(R.string.image_dir));
		// subDir null means the image folder itself.
		return subDir == null ? dir : new File(dir, subDir);
	}

	public static void createCustomDir(String dirName, Context ctx) {
		imageDir(ctx, dirName).mkdirs();
	}

	/** Deletes the files of a folder given relative to the external storage root. */
	public static void clearDir(Context ctx, String dirPath) {
		// Only regular files are deleted, so subfolders and their contents stay. listFiles is null
		// when the folder is missing or is not a directory.
		File[] files = new File(Environment.getExternalStorageDirectory(), dirPath).listFiles();
		if (files == null)
			return;
		for (File f : files)
			if (f.isFile())
				f.delete();
	}

	public static boolean checkSDcardavailible(Context ctx) {
		return FileUtils.isSdcardAvailable();
	}

	/** Copies the stream into the image folder (dirName null: its root); null on failure. */
	public static File writeSdCard(Context ctx, String dirName, String fileName, InputStream is, boolean addToGallery) {
		try {
			// Null comes back when storage is not mounted, the stream is null or the write throws.
			File file = FileUtils.writeSdCard(relative(imageDir(ctx, dirName)), fileName, is);
			if (file != null && addToGallery)
				MediaScannerConnection.scanFile(ctx, new String[] { file.getPath() }, null, null);
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static File saveBitmapToSdCard(String dirName, String fileName, Bitmap bmp, Context ctx,
			Bitmap.CompressFormat format, boolean addToGallery) {
		File dir = imageDir(ctx, dirName);
		dir.mkdirs();
		File file = new File(dir, fileName);
		try {
			FileOutputStream os = new FileOutputStream(file);
			try {
				// Quality 100; PNG ignores the quality argument.
				bmp.compress(format, 100, os);
			} finally {
				os.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (addToGallery)
			MediaScannerConnection.scanFile(ctx, new String[] { file.getPath() }, null, null);
		return file;
	}

	private static String relative(File dir) {
		// Strips the storage root prefix: with root /sdcard, the folder /sdcard/Pics/tmp gives
		// /Pics/tmp, which FileUtils joins back under the root.
		return dir.getPath().substring(Environment.getExternalStorageDirectory().getPath().length());
	}

	/** The readable file of a picked picture. */
	public static String getRealPathFromAlbumPic(Activity a, Intent data) {
		Uri uri = data.getData();
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		return Utils.getRealPathFromURI(uri, a);
	}

	/** The picture's rotation in degrees, from its EXIF orientation. */
	public static int getImageOrientation(Activity a, Intent data) {
		// Any failure, such as an unreadable stream or no EXIF data, yields 0.
		try {
			InputStream is = a.getContentResolver().openInputStream(data.getData());
			try {
				return degrees(new ExifInterface(is).getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL));
			} finally {
				is.close();
			}
		} catch (Exception e) {
			return 0;
		}
	}

	static int degrees(int exifOrientation) {
		switch (exifOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			// Mirrored and transposed orientations also land here and count as unrotated.
			return 0;
		}
	}

	/** The camera's picture: the file it was told to write, else what its result carries. */
	public static String getRealPathFromCameraPic(Activity a, Intent data, File tmpFile) {
		// The tmp file wins when the camera wrote into it; an empty or missing file falls through
		// to the result intent.
		if (tmpFile != null && tmpFile.length() > 0)
			return tmpFile.getPath();
		if (data == null)
			return null;
		if (data.getData() != null)
			return getRealPathFromAlbumPic(a, data);
		Bitmap thumb = (Bitmap) data.getParcelableExtra("data");
		if (thumb == null)
			return null;
		// A thumbnail-only result is saved as JPEG into resent_dir under the image folder, named
		// by the current time with no extension, and kept out of the gallery.
		File f = saveBitmapToSdCard(a.getString(R.string.resent_dir), "" + System.currentTimeMillis(), thumb, a,
				Bitmap.CompressFormat.JPEG, false);
		return f == null ? null : f.getPath();
	}

	/** Decodes the file within width x height (after turning it by degree), keeping its aspect. */
	public static Bitmap getScaledBitmapFromRealPath(String path, int width, int height, int degree) {
		// For 90 or 270 degrees the bounds are swapped so the picture fits width x height after
		// turning.
		boolean turned = degree % 180 != 0;
		int maxW = turned ? height : width, maxH = turned ? width : height;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles the sample while the next step still leaves both sides at or above the bounds:
		// 4000x3000 into 800x600 stops at 4 and decodes about 1000x750.
		while (opts.outWidth / (sample * 2) >= maxW && opts.outHeight / (sample * 2) >= maxH)
			sample *= 2;
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bmp = BitmapFactory.decodeFile(path, opts);
		// ratio never exceeds 1, so small pictures are not enlarged. For 1000x750 into 800x600 it
		// is 0.8, giving 800x600, and each side is kept at least 1 px.
		float ratio = Math.min(1f, Math.min((float) maxW / bmp.getWidth(), (float) maxH / bmp.getHeight()));
		if (ratio < 1f)
			bmp = scale(bmp, Math.max(1, Math.round(bmp.getWidth() * ratio)), Math.max(1, Math.round(bmp.getHeight() * ratio)));
		return getRotatedBitmap(bmp, degree);
	}

	public static Bitmap getRotatedBitmap(Bitmap src, int degree) {
		// Multiples of 360, negative ones included, return the same instance; any other angle
		// builds a new filtered bitmap and leaves src as is.
		if (degree % 360 == 0)
			return src;
		Matrix m = new Matrix();
		m.postRotate(degree);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
	}

	/** A new bitmap of exactly width x height. */
	public static Bitmap scale(Bitmap src, int width, int height) {
		Bitmap dst = Bitmap.createScaledBitmap(src, width, height, true);
		// createScaledBitmap returns src itself when the size already matches; the copy keeps the
		// result a separate, mutable bitmap.
		return dst == src ? src.copy(src.getConfig(), true) : dst;
	}

	/** Hands the saved picture to the drawing app, or offers to install it. */
	public static void openAndrawing(Activity a, boolean imageSaved) {
		Intent intent = a.getPackageManager().getLaunchIntentForPackage(ANDRAWING_PACKAGE);
		if (intent != null) {
			String path = PhotoContext.getContext().getRecentImagePath();
			// Only when a picture was saved does the launch intent become ACTION_EDIT on that
			// file; otherwise the app just opens.
			if (imageSaved && path != null)
				intent.setDataAndType(Uri.fromFile(new File(path)), "image/*").setAction(Intent.ACTION_EDIT);
			try {
				a.startActivity(intent);
				return;
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Reached when the package is missing or its launch fails; the referrer carries the app
		// type and short name.
		String referrer = "from=" + a.getString(R.string.app_type) + "_" + a.getString(R.string.app_name_short)
				+ "&to=andrawing&action=1";
		new TaldetorInstallAlert(a, ANDRAWING_PACKAGE, null, "Install AnDrawing to draw on your picture?", referrer,
				a.getString(R.string.app_type), a.getString(R.string.app_name_short)).show();
	}
}
