package com.taldetor.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;


import com.taldetor.android.SinContext;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void signatureIsStableDistinctAndFileNameSafe() {
		String a = SinContext.getContext().getSigner().getSignature("http://images.example/a.jpg?x=1&y=/2");
		assertEquals(a, SinContext.getContext().getSigner().getSignature("http://images.example/a.jpg?x=1&y=/2"));
		assertNotEquals(a, SinContext.getContext().getSigner().getSignature("http://images.example/b.jpg"));
		assertTrue(a.matches("[0-9a-f]{32}"));
	}

	@Test
	public void scaledDecodeFitsBoundsAndKeepsAspect() throws Exception {
		Bitmap src = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.RED);
		File f = new File(Environment.getExternalStorageDirectory(), "src.png");
		FileOutputStream os = new FileOutputStream(f);
		src.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		Bitmap b = PhotoUtils.getScaledBitmapFromRealPath(f.getPath(), 100, 100, 0);
		assertEquals(100, b.getWidth());
		assertEquals(50, b.getHeight());
		Bitmap turned = PhotoUtils.getScaledBitmapFromRealPath(f.getPath(), 100, 100, 90);
		assertEquals(50, turned.getWidth());
		assertEquals(100, turned.getHeight());
	}
}
