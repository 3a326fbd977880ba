/*
 * Draws a bitmap as a texture on a grid mesh with OpenGL ES 1.0 and hands the grid's vertex buffer
 * to a shared GooNative instance, which receives every effect call. setDimensions sizes the grid
 * arrays. onSurfaceCreated then loads the bitmap into a square power-of-two texture, builds the
 * vertices, texture coordinates and two index lists, and marks the renderer ready. onDrawFrame
 * blocks until postNeedRedraw or onPause sets needRedraw, and effect methods lock the same object
 * as drawing so they never overlap a frame. A scaled import (startScaledImport, repeated
 * nextStepScaledImport, stopImport) reads the framebuffer back one screen-sized tile per frame
 * into resultBitmap.
 */
package com.torvifen.goo;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLU;
import android.util.Log;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class GooRenderer implements GLSurfaceView.Renderer {


	private static final String TAG = "GooRender -";

	/**
	 * Hard upper bounds for setImportMaxDimensions and the default caps on importWidth and
	 * importHeight.
	 */
	private static final int IMPORT_MAX_WIDTH = 1024;
	private static final int IMPORT_MAX_HEIGHT = 1024;

	private boolean needChangeTexture;
	/**
	 * Static, so every renderer instance drives the same native state.
	 */
	private static GooNative gooNative = new GooNative();
	
	/**
	 * width and height count grid cells, not pixels; they change only through setDimensions.
	 */
	int width = 0;
	int height = 0;
	int pointsCount;
	int trianglesCount;
	int indexesCount;
	int indexesTestCount;

	/**
	 * Guarded by drawLock; starts true so the first onDrawFrame draws without waiting.
	 */
	private boolean needRedraw = true;
	private Object drawLock = new Object();

	float[] vertexes;
	float[] texCoords;
	short[] indexes;
	short[] indexesTest;

	FloatBuffer vertexBuff = null;
	FloatBuffer texBuff = null;
	ShortBuffer indexBuffer = null;
	ShortBuffer indexBufferTest = null;

	/**
	 * Staging buffer for the texture upload; loadTexture drops the reference again in its finally
	 * block.
	 */
	ByteBuffer bb = null;
	int tex_cur = 0;
	/**
	 * Empty texture of the same size as tex_cur, created by generateTexture and left unbound.
	 */
	int tex_offscreen = 0;

	private Bitmap resultBitmap;
	
	Bitmap bmp = null;
	private boolean wirelineTest = false;

	// Buffers to be passed to gl*Pointer() functions
	// must be direct, i.e., they must be placed on the
	// native heap where the garbage collector cannot
	// move them.
	
	private boolean rendererInitialised = false;
	/**
	 * rendererInitialised means the mesh arrays and buffers match the current dimensions;
	 * rendererReady is cleared by onPause and set again by onSurfaceCreated under InitLock.
	 */
	private boolean rendererReady = false;
	/**
	 * Last GL object given to onSurfaceCreated; saveSurface reads it through getGL.
	 */
	private static GL10 gl10;

	public int maxTextureSize = 256;

	private Object InitLock = new Object();

	private boolean importStarted = false;
	/**
	 * Set by onDrawFrame once a tile has been read back, and cleared by nextStepScaledImport after
	 * it advances to the next tile.
	 */
	private Boolean thisStepProceeded = false;
	private int curImportX = 0;
	private int curImportY = 0;
	int importStepsW = 0;
	int importStepsH = 0;
	private int importMaxWidth = IMPORT_MAX_WIDTH;
	private int importMaxHeight = IMPORT_MAX_HEIGHT;
	private int importWidth = 0;
	private int importHeight = 0;
	/**
	 * False on the first import frame, which only clears the surface; tiles are read from the
	 * following frame on.
	 */
	private boolean importSurfaceCleared = false;
	/**
	 * Set by onWaitStarted and polled by waitForSurfaceStopped; onSurfaceCreated resets it to
	 * false.
	 */
	private Boolean GlSurfaceStopped = false;
	/**
	 * Readback scratch for one tile, sized importScreenWidth * (importScreenHeight + 1) ints.
	 */
	private int[] screenShotTile = null;
	private RequestBitmapCallback requestBitmapCallback = null;


	int screenWidth;
	int screenHeight;

	int importScreenWidth;
	int importScreenHeight;
	/**
	 * After loadTexture these hold the size of the bitmap that was uploaded, which is the fitted
	 * size, not the original one.
	 */
	int sourceWidth;
	int sourceHeight;
	int textureWidth;
	int textureHeight;

	/**
	 * Fraction of the square texture the image covers, used as the largest texture coordinate,
	 * e.g. 1024x768 in a 1024 texture gives 1.0 and 0.75.
	 */
	float widthScale;
	float heightScale;
	
	/**
	 * Import tiles are the size of the screen, and the given bitmap is uploaded on the first
	 * onSurfaceCreated.
	 */
	public GooRenderer(int _screenWidth, int _screenHeight, Bitmap defaultBitmap)
	{
		bmp = defaultBitmap;
		screenWidth = _screenWidth;
		screenHeight = _screenHeight;
		importScreenWidth = screenWidth;
		importScreenHeight = screenHeight;
	}
	
	/**
	 * No initial bitmap is set, so onSurfaceCreated asks requestBitmapCallback for one if a
	 * callback has been set.
	 */
	public GooRenderer(Context c, int _screenWidth, int _screenHeight)
	{
		screenWidth = _screenWidth;
		screenHeight = _screenHeight;
		importScreenWidth = screenWidth;
		importScreenHeight = screenHeight;
	}
	
	/**
	 * Reallocates only when the size changes, and clears rendererInitialised so the next
	 * onSurfaceCreated rebuilds the mesh and resets the effect.
	 */
	public void setDimensions(int newWidth, int newHeight)
	{
		if ((width != newWidth) || (height != newHeight))
		{
			width = newWidth;
	        height = newHeight;
			rendererInitialised = false;
	        // Example, width 2 and height 1: 6 points, 4 triangles, 12 triangle indices and (2*2 +
	        // 3*1)*2 = 14 line indices. Indices are drawn as GL_UNSIGNED_SHORT, so the 16 bits
	        // hold vertex numbers up to 65535.
	        pointsCount = (width + 1) * (height + 1);
			trianglesCount = width * 2 * height;
			indexesCount = trianglesCount * 3;
			indexesTestCount = (width * (height + 1) + (width + 1) * height) * 2;
			vertexes = new float[pointsCount * 3];
			texCoords = new float[pointsCount * 2];
			indexes = new short[indexesCount];  
			indexesTest = new short[indexesTestCount];
		}
	}

	/**
	 * Wakes onDrawFrame's wait; it also takes this renderer's lock, so it waits for any frame or
	 * effect call in progress.
	 */
	public synchronized void postNeedRedraw()
	{
		synchronized (drawLock)
		{
			needRedraw = true;
			drawLock.notifyAll();
		}
	}
	
	
	/**
	 * Clears rendererReady so waitForInit stops reporting ready, and forces a redraw so a render
	 * thread blocked in onDrawFrame returns.
	 */
	public synchronized void onPause()
	{
		synchronized (InitLock)
		{
			rendererReady = false;
		}
		synchronized (drawLock)
		{
			needRedraw = true;
			drawLock.notifyAll();
		}
	}
	

	/**
	 * Waits on drawLock without holding this renderer's lock, so effect methods can run while no
	 * frame is pending. The loop repeats after spurious wakeups, and interrupts are ignored.
	 */
	public void onDrawFrame(GL10 gl)
	{
		synchronized (drawLock)
		{
			if (!needRedraw)
			{
				while (!needRedraw) 
				{
					try 
					{
						drawLock.wait();
					} 
					catch (InterruptedException e) 
					{ }
				}
			}
			needRedraw = false;
		}
		checkGLError(gl);
		// Drawing runs under the renderer's lock, so effect and import calls never change the mesh
		// in the middle of a frame.
		synchronized (this)
		{
	        // Clear the screen buffer

			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			// Vertices sit at z 0.5, so this translation places the mesh at z 0, inside the -3 to
			// 3 depth range set in init.
			gl.glTranslatef(0.0f, 0.0f, -0.5f);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			gl.glNormal3f(0.0f, 0.0f, 1.0f);
			if (!wirelineTest)
			{
				gl.glDrawElements(GL10.GL_TRIANGLES, indexesCount,
						GL10.GL_UNSIGNED_SHORT, indexBuffer);
			} 
			else
			{
				gl.glDrawElements(GL10.GL_LINES, indexesTestCount,
						GL10.GL_UNSIGNED_SHORT, indexBufferTest);
			}
			// During an import the drawn mesh is read back before being shown, then the buffers
			// are cleared again, so the frame ends holding no tile content.
			if (importStarted)
			{
				// The first import frame only sets importSurfaceCleared; later frames copy the
				// current tile while tiles remain.
				if (importSurfaceCleared && (curImportY < importStepsH) && (curImportX < importStepsW))
				{
					int pixelHeight = importScreenHeight;
					int pixelWidth = importScreenWidth;
					// Edge tiles are clipped to the import size; e.g. importWidth 1000 and tiles
					// 480 wide give tile 2 a width of 1000 - 960 = 40.
					if ((curImportX + 1) * importScreenWidth > importWidth)
					{
						pixelWidth = importWidth - curImportX * importScreenWidth;
					}
					if ((curImportY + 1) * importScreenHeight > importHeight)
					{
						pixelHeight = importHeight - curImportY * importScreenHeight;
					}
					savePixels2(0, 0, pixelWidth, pixelHeight, gl);
					thisStepProceeded = true;
				}
				else
				{
					importSurfaceCleared = true;
				}
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glLoadIdentity();
				gl.glTranslatef(0.0f, 0.0f, -0.5f);
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				gl.glNormal3f(0.0f, 0.0f, 1.0f);
				
			}

		}
	}


	/**
	 * Only the viewport follows the surface size; the projection stays the unit square set in
	 * init.
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		gl.glViewport(0, 0, width, height);
	}


	public void ToggleWirelineTestMode()
	{
		wirelineTest = !wirelineTest;
	}

	public void setDebugMode(boolean enabled)
	{
		wirelineTest = enabled;
	}

	/**
	 * Needs a non-null bmp. generateTexture leaves its new texture bound, so tex_cur is bound
	 * again afterwards for drawing.
	 */
	public void loadBitmapToTexture(GL10 gl, boolean[] success) 
	{

		tex_cur = loadTexture(gl, success);
		checkGLError(gl);
		tex_offscreen = generateTexture(gl, textureWidth, textureHeight);
		checkGLError(gl);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, tex_cur);
        checkGLError(gl);
	}

	/**
	 * Recycles the previous bitmap before replacing it.
	 */
	private synchronized void setBitmap(Bitmap lbmp)
	{
		if (bmp != null)
		{
			bmp.recycle();
			Runtime.getRuntime().gc();
		}
		Log.i("goo", "Retderer::setBitmap <-- ");
		dumpMemory();
		bmp = lbmp;
		needChangeTexture = true;
		Log.i("goo", "Retderer::setBitmap --> ");
		dumpMemory();
	}
	/**
	 * The bitmap has to be uploaded before the mesh is built, because loadTexture sets widthScale,
	 * heightScale and sourceWidth/Height, which the texture coordinates and setVertexBuffer use.
	 * The bitmap is recycled after upload since its pixels now live in the GL texture. If no
	 * bitmap is available, success stays false and the callback gets onBitmapLoadFailed.
	 */
	public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// Test extensions
		String extensions = " " + gl.glGetString(GL10.GL_EXTENSIONS) + " ";
		String version = gl.glGetString(GL10.GL_VERSION);
		String renderer = gl.glGetString(GL10.GL_RENDERER);
		Log.i("Goo", String.format("extensions: %s\n", extensions));
		Log.i("Goo", String.format("version: %s\n", version));
		Log.i("Goo", String.format("renderer: %s\n", renderer));
		Log.i("goo", "Retderer::onSurfaceCreated <-- ");
		boolean[] success = new boolean[1];
		dumpMemory();
		gl10 = gl;
		GlSurfaceStopped = false;
		if ((bmp == null) && (requestBitmapCallback != null))
		{
			setBitmap(requestBitmapCallback.requestBitmap());
		}
		if (bmp != null)
		{
			Runtime r = Runtime.getRuntime();
			loadBitmapToTexture(gl, success);
			Log.i("goo", "mem before recycle = " + r.freeMemory());
			bmp.recycle();
			Log.i("goo", "mem before null = " + r.freeMemory());
			bmp = null;
			Log.i("goo", "mem before gc = " + r.freeMemory());
			r.gc();
			Log.i("goo", "mem after gc = " + r.freeMemory());
			
		}
		// Needs setDimensions with positive sizes first, or the arrays are null. Vertex p = i +
		// (width+1)*j covers the unit square row by row along x, matching the glOrthof projection.
		if (!rendererInitialised)
		{
			int p = 0;
			for (int i = 0; i <= width; i++)
			{
				for (int j = 0; j <= height; j++)
				{
					float x = ((float) i) / ((float) width);
					float y = ((float) j) / ((float) height);
					
					p = i + (width + 1) * j;
					vertexes[p * 3] = x;
					vertexes[p * 3 + 1] = y;
					vertexes[p * 3 + 2] = 0.5f;
					texCoords[p * 2] = widthScale * x;
					// Texture y is shifted by 0.002 of the texture height.
					texCoords[p * 2 + 1] = heightScale * y + 0.002f;
				}
			}
			// Each cell gives two triangles, bottom-left/bottom-right/top-left and
			// bottom-right/top-right/top-left; with width 2, cell (0,0) gives 0,1,3 and 1,4,3.
			// Both wind counter-clockwise, so back-face culling in init keeps them.
			for (int i = 0; i < width; i++)
			{
				for (int j = 0; j < height; j++)
				{
					p = i + width * j;
					indexes[p * 6] = (short) ((width + 1) * j + i);
					indexes[p * 6 + 1] = (short) (i + 1 + (width + 1) * j);
					indexes[p * 6 + 2] = (short) ((j + 1) * (width + 1) + i);
					indexes[p * 6 + 3] = (short) (i + 1 + (width + 1) * j);
					indexes[p * 6 + 4] = (short) (i + 1 + (j + 1) * (width + 1));
					indexes[p * 6 + 5] = (short) ((j + 1) * (width + 1) + i);
				}
			}
			// Line list used in wireline mode: first the horizontal edges of every row, then the
			// vertical edges of every column, which fills exactly indexesTestCount entries.
			p = 0;
			for (int i = 0; i < width; i++)
			{
				for (int j = 0; j <= height; j++)
				{

					indexesTest[p++] = (short) ((width + 1) * j + i);
					indexesTest[p++] = (short) (i + 1 + (width + 1) * j);
				}
			}
			for (int i = 0; i <= width; i++)
			{
				for (int j = 0; j < height; j++)
				{
					indexesTest[p++] = (short) ((width + 1) * j + i);
					indexesTest[p++] = (short) ((j + 1) * (width + 1) + i);
				}
			}
			vertexBuff = makeFloatBuffer(vertexes);
			texBuff = makeFloatBuffer(texCoords);
			
			gooNative.setVertexBuffer(vertexBuff, width, height, screenWidth, screenHeight, sourceWidth, sourceHeight);
			// This local bb hides the field of the same name.
			ByteBuffer bb = ByteBuffer.allocateDirect(indexes.length * 2);
			bb.order(ByteOrder.nativeOrder());
			indexBuffer = bb.asShortBuffer();
			indexBuffer.put(indexes);
			indexBuffer.position(0);
			bb = ByteBuffer.allocateDirect(indexesTest.length * 2);
			bb.order(ByteOrder.nativeOrder());
			indexBufferTest = bb.asShortBuffer();
			indexBufferTest.put(indexesTest);
			indexBufferTest.position(0);
		}
		
		
		// Runs on every surface creation after the buffers exist, since glVertexPointer and
		// glTexCoordPointer take the current buffer objects.
		init(gl);
		// The native effect is reset only when the mesh was just rebuilt, before
		// rendererInitialised is set below.
		if (!rendererInitialised)
		{
			gooNative.resetEffect();
		}
		// Publishing under InitLock wakes waitForInit callers.
		synchronized (InitLock)
		{
			rendererInitialised = true;
			rendererReady = true;
			InitLock.notifyAll();
		}
		Log.i("goo", "Retderer::onSurfaceCreated --> ");
		dumpMemory();
		Runtime.getRuntime().gc();
		if (requestBitmapCallback != null)
		{
			if (success[0])
				requestBitmapCallback.onBitmapLoaded();
			else 
				requestBitmapCallback.onBitmapLoadFailed();
		}
		
	}

	private void init(GL10 gl)
	{

		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
		gl.glClearDepthf(1.0f);

		// Orthographic projection over the unit square
		// left, right, bottom, top, near, far

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Orthographic projection over the unit square, the same range as the vertex coordinates.
		gl.glOrthof(0.0f, 1.0f, 0.0f, 1.0f, -3.0f, 3.0f);

		gl.glDisable(GL10.GL_BLEND);
		// Depth testing with LEQUAL plus back-face culling; the clear in onDrawFrame resets depth
		// every frame.
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuff);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuff);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glCullFace(GL10.GL_BACK);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		
	}


	/**
	 * GL reads these buffers from their current position, so the position is reset to 0 after
	 * filling. Native byte order keeps the float layout GL expects.
	 */
	private static FloatBuffer makeFloatBuffer(float[] arr)
	{
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(arr);
		fb.position(0);
		return fb;
	}


	/**
	 * Fits the bitmap within maxTextureSize along whichever side is the limiting one against the
	 * screen aspect. Example: 2048x1536 on a 480x800 screen is wider (0.75 < 1.67), so it is
	 * scaled to 1024x768 when the limit is 1024, giving a 1024 square texture with widthScale 1.0
	 * and heightScale 0.75. Any Throwable, out-of-memory included, returns texture 0 and sets
	 * success[0] false.
	 */
	private int loadTexture(GL10 gl,boolean[] success)
	{
		IntBuffer maxTextureSizeBuff = IntBuffer.allocate(10);
		gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTextureSizeBuff);
		maxTextureSize = 256;
		if (maxTextureSizeBuff != null)
			maxTextureSize = maxTextureSizeBuff.get(0);
		sourceWidth = bmp.getWidth();
		sourceHeight = bmp.getHeight();
		// Zero sizes are only logged; the code carries on.
		if (sourceWidth == 0f)
		{
			Log.e("goo", "Error! sourceWidth = 0!");
		}
		
		if (sourceHeight == 0f)
		{
			Log.e("goo", "Error! sourceHeight = 0!");
		}

		if (screenWidth == 0f)
		{
			Log.e("goo", "Error! screenWidth = 0!");
		}
		int targetHeight;
		int targetWidth;
		if (((float)sourceHeight / (float)sourceWidth) < ((float)screenHeight / (float)screenWidth))
		{
			targetWidth = sourceWidth;
			targetHeight = sourceHeight;
			if (targetWidth > maxTextureSize)
			{
				int newHeight = (int)Math.round(Math.floor((float)sourceHeight * maxTextureSize / targetWidth));
				int newWidth = maxTextureSize;
				Bitmap lbmp = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
				bmp.recycle();
				Runtime.getRuntime().gc();
				bmp = lbmp;
				sourceWidth = bmp.getWidth();
				sourceHeight = bmp.getHeight();
				targetWidth = maxTextureSize;
				targetHeight = sourceHeight;

			}
		}
		else
		{
			targetWidth = sourceWidth;
			targetHeight = sourceHeight;
			if (targetHeight > maxTextureSize)
			{
				int newWidth = Math.round((float)sourceWidth * maxTextureSize / targetHeight);
				int newHeight = Math.round((float)sourceHeight * maxTextureSize / targetHeight);
				Bitmap lbmp = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
				bmp.recycle();
				Runtime.getRuntime().gc();
				bmp = lbmp;
				sourceWidth = bmp.getWidth();
				sourceHeight = bmp.getHeight();
				targetWidth = sourceWidth;
				targetHeight = maxTextureSize;
			}
		}

		// Both sides are rounded up to a power of two, then the larger one is used for both, so
		// the texture is square.
		textureWidth = getTextureDimension(targetWidth);
		textureHeight = getTextureDimension(targetHeight);
		if (textureWidth > textureHeight)
		{
			textureHeight = textureWidth;
		} 
		else
		{
			textureWidth = textureHeight;
		}
		widthScale = (float) targetWidth / (float) textureWidth;
		heightScale = (float) targetHeight / (float) textureHeight;
		// In each branch above the target size ends equal to the bitmap size, so both offsets come
		// out 0.
		int offsetX = (targetWidth-sourceWidth) / 2;
		int offsetY = (targetHeight-sourceHeight) / 2;
		bb = ByteBuffer.allocateDirect(textureWidth * textureHeight * 4);
		// A big-endian int view writes each int most significant byte first, which is the byte
		// order GL reads for GL_RGBA with GL_UNSIGNED_BYTE.
		bb.order(ByteOrder.BIG_ENDIAN);
		IntBuffer ib = bb.asIntBuffer();

		int tex = 0;
		try
		{
			int[] pixels = new int[sourceWidth * sourceHeight];
			bmp.getPixels(pixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
			gooNative.loadTexture(pixels, offsetX, offsetY, sourceWidth, sourceHeight, textureWidth, textureHeight, ib);
			// From here on sourceWidth/Height hold the fitted size used for the mesh and for
			// imports.
			sourceWidth = targetWidth;
			sourceHeight = targetHeight;
			
			ib.position(0);
			bb.position(0);

			int[] tmp_tex = new int[1];
			gl.glGenTextures(1, tmp_tex, 0);
			tex = tmp_tex[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);

			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

			// Use Vertex Color when Drawing the Texture
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
					GL10.GL_MODULATE);

			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, textureWidth,
					textureHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
			checkGLError(gl);
			success[0] = true;
		} 
		catch (Throwable e)
		{
			e.printStackTrace();
			Log.i("goo", "OOM in loadTexture!");
			e.printStackTrace();
			tex = 0;
			success[0] = false;
		} 
		finally
		{
			bb = null;
			Runtime.getRuntime().gc();
		}

		return tex;
	}

	/**
	 * Allocates texture storage of the given size with no pixel data, and leaves the new texture
	 * bound.
	 */
	private int generateTexture (GL10 gl, int texWidth, int texHeight)
	{
		int[] tmp_tex = new int[1];
		gl.glGenTextures(1, tmp_tex, 0);
		int tex = tmp_tex[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, texWidth,
				texHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		// Use Vertex Color when Drawing the Texture
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_MODULATE);

		return tex;
	
	}
	
	/**
	 * Returns the smallest power of two not below the input. For 768, nine shifts give 512, which
	 * differs, so 1024 is returned; 1024 returns itself; 1 returns 1 and 0 returns 2.
	 */
	private int getTextureDimension(int sourceDimension) 
	{
        int texDimension = 0;
        int[] tmp;
        int curResolution = sourceDimension;
        while(curResolution>=2)
        {
        	curResolution = curResolution >> 1;
        	texDimension++;
        }
        tmp = new int[1];
        tmp[0] = 1 << texDimension;
        if (tmp[0] != sourceDimension)
        {
        	tmp[0] *= 2;
        }
        return tmp[0];
    }
	
	/**
	 * Throws on the first pending GL error; reading it with glGetError also clears that error.
	 */
	static void checkGLError(GL gl)
	{
		int error;
		while ((error = ((GL10) gl).glGetError()) != GL10.GL_NO_ERROR)
		{
			throw new RuntimeException("GLError 0x"
					+ Integer.toHexString(error) + " Message: "
					+ GLU.gluErrorString(error));
		}
	}

	private boolean checkIfContextSupportsFrameBufferObject(GL10 gl) {
		return checkIfContextSupportsExtension(gl,
				"GL_OES_framebuffer_object");
	}

	/**
	 * Padding with spaces makes only a whole extension name match, not a prefix of a longer name.
	 */
	private boolean checkIfContextSupportsExtension(GL10 gl, String extension)
	{
		String extensions = " " + gl.glGetString(GL10.GL_EXTENSIONS) + " ";
		return extensions.indexOf(" " + extension + " ") >= 0;
	}

	/**
	 * These effect methods forward to GooNative under the renderer's lock, so they run between
	 * frames, never during one.
	 */
	public synchronized void resetEffect()
	{
		gooNative.resetEffect();
	}
	public synchronized void vertexMoveEffect(float oldMX, float oldMY, float mX, float mY, float influenceRadius, float limit)
	{
		gooNative.vertexMoveEffect(oldMX, oldMY, mX, mY, influenceRadius, limit);
	}
	
	public synchronized void accelerometerEffect(float accX, float accY)
	{
		gooNative.accelerometerEffect(accX, accY);
	}

	public synchronized void physicsAccelerometerEffect(float accX, float accY)
	{
		gooNative.physicsAccelerometerEffect(accX, accY);
	}

	/**
	 * Skipped during an import so the mesh stays fixed while its tiles are read back.
	 */
	public synchronized void applyEffect()
	{
		if (!importStarted)
			gooNative.applyEffect();
	}
	
	public synchronized void enableResetPlay(boolean enabled)
	{
		gooNative.enableResetPlay(enabled);
	}
	
	public synchronized void addWaveEffect(float x, float y, float r, float maxR, float power, float waveForm)
	{
		gooNative.addWaveEffect(x, y, r, maxR, power, waveForm);
	}

	public synchronized void rubberStartEffect(float x, float y, float radius)
	{
		gooNative.rubberStartEffect(x, y, radius);
	}
	
	public synchronized void rubberMoveEffect(float dx, float dy, float time)
	{
		gooNative.rubberMoveEffect(dx, dy, time);
	}
	
	public synchronized void resetWaveEffect()
	{
		gooNative.resetWaveEffect();
	}

	public synchronized void resetRubberEffect()
	{
		gooNative.resetRubberEffect();
	}

	public synchronized void physicsVertexMoveEffect(float oldMX, float oldMY, float mX, float mY, float influenceRadius, float limit, boolean isStarting, float multiplyer)
	{
		gooNative.physicsVertexMoveEffect(oldMX, oldMY, mX, mY, influenceRadius, limit, isStarting, multiplyer);
	}

	public synchronized void physicsRubberStartEffect(float x, float y, float radius, float effectTreshold, int waveSteps, float waveForce)
	{
		gooNative.physicsRubberStartEffect(x, y, radius, effectTreshold, waveSteps, waveForce);
	}

	public synchronized void physicsRubberMoveEffect(float dx, float dy, float time)
	{
		gooNative.physicsRubberMoveEffect(dx, dy, time);
	}

	public synchronized void physicsWavePressEffect(float x, float y, float radius, float attractionForce)
	{
		gooNative.physicsWavePressEffect(x, y, radius, attractionForce);
	}

	public synchronized void physicsWaveReleaseEffect(float x, float y, float radius, float detractionForce)
	{
		gooNative.physicsWaveReleaseEffect(x, y, radius, detractionForce);
	}

	public synchronized void physicsResetRubberEffect(int backSteps)
	{
		gooNative.physicsResetRubberEffect(backSteps);
	}

	public synchronized float physicsApplyEffect(int timeSkew)
	{
		return gooNative.physicsApplyEffect(timeSkew);
	}

	public synchronized void physicsStartEffect()
	{
		gooNative.physicsStartEffect();
	}

	public synchronized void physicsSetParams(int _maxInertiaDepth, float _InertiaCoef)
	{
		gooNative.physicsSetParams(_maxInertiaDepth, _InertiaCoef);
	}

	public synchronized void physicsMotionedVertexMoveEffect(float oldMX, float oldMY, float mX, float mY, float influenceRadius, float limit, boolean isStarting, float multiplyer, int pointNumber)
	{
		gooNative.physicsMotionedVertexMoveEffect(oldMX, oldMY, mX, mY, influenceRadius, limit, isStarting, multiplyer, pointNumber);
	}

	/**
	 * Not synchronized itself; startScaledImport and nextStepScaledImport call it while already
	 * holding the lock.
	 */
	public void scaleVertexes(float scaleX, float scaleY, float scaleZ)
	{
		gooNative.ScaleVertexes(scaleX, scaleY, scaleZ);
	}
	
	public void moveVertexes(float dX, float dY, float dZ)
	{
		gooNative.MoveVertexes(dX, dY, dZ);
	}

	public void onSurfaceLost() {
		Log.i("goo", "onSurfaceLost");
		
	}

	/**
	 * Waits at most 20 ms once. It returns true at once if ready; otherwise it returns
	 * rendererInitialised, which can be true while rendererReady is still false after onPause.
	 */
	public boolean waitForInit()
	{
		synchronized (InitLock)
		{
			if (rendererReady)
				return true;
			try
			{
				InitLock.wait(20);
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		return rendererInitialised;
	}

	/**
	 * Sizes the output from the mesh's current extent. targetWidth/targetHeight are the image's
	 * share of the unit square when fitted to the tile, e.g. 1024x768 in 480x800 gives 1.0 by
	 * 360/800 = 0.45. w and h compare the mesh extent with that share, never below 1, and scale
	 * the source size; the result is then capped while keeping its aspect ratio. Any failure,
	 * including out of memory, frees the tile buffer and the result bitmap and returns false.
	 */
	public boolean startScaledImport()
	{
		synchronized (this)
		{
			if (importStarted || (!rendererInitialised) || (!rendererReady)) 
			{
				return false;
			}
			try
			{
				if (screenShotTile == null)
				{
					screenShotTile = new int [importScreenWidth * (importScreenHeight + 1)]; 
				}
				
				float targetHeight;
				float targetWidth;
				
				if (((float)sourceHeight / (float)sourceWidth) > ((float)importScreenHeight / (float)importScreenWidth))
				{
					targetHeight = 1.0f;
					targetWidth = (sourceWidth * ((float)importScreenHeight / sourceHeight)) / importScreenWidth;
				}
				else
				{
					targetWidth = 1.0f;
					targetHeight = (sourceHeight * ((float)importScreenWidth / sourceWidth)) / importScreenHeight;
				}
				gooNative.reCalculateActualDimensions();
				float maxX = gooNative.getMaxX();
				float maxY = gooNative.getMaxY();
				float minX = gooNative.getMinX();
				float minY = gooNative.getMinY();
				float w = Math.abs(maxX - minX)/ targetWidth;
				if (w < 1.0f)
					w = 1.0f;
				float h = Math.abs(maxY - minY) / targetHeight;
				if (h < 1.0f)
					h = 1.0f;
				importWidth = (int) Math.round(Math.floor(sourceWidth*w));
				importHeight = (int) Math.round(Math.floor(sourceHeight*h));
				if (importWidth > importMaxWidth)
				{
					importHeight = (int)Math.round(Math.floor((float)importHeight * importMaxWidth / importWidth));
					importWidth = importMaxWidth;
				}

				if (importHeight > importMaxHeight)
				{
					importWidth = (int)Math.round(Math.floor((float)importWidth * importMaxHeight / importHeight));
					importHeight = importMaxHeight;
				}

				resultBitmap = Bitmap.createBitmap(importWidth, importHeight, Bitmap.Config.ARGB_8888);
				// Tile counts are rounded up: 1000 pixels in 480-wide tiles gives floor 2, and 960
				// < 1000 makes it 3.
				importStepsW = (int) Math.round(Math.floor((float) importWidth / importScreenWidth));
				importStepsH = (int) Math.round(Math.floor((float) importHeight / importScreenHeight));
				if (importStepsW * importScreenWidth < importWidth)
				{
					importStepsW++;
				}
				if (importStepsH * importScreenHeight < importHeight)
				{
					importStepsH++;
				}
				
				// Moves the mesh's minimum corner to the origin and scales it so that one unit of
				// the view equals one tile of output pixels; nextStepScaledImport then shifts by
				// whole units to expose each tile.
				moveVertexes(-minX, -minY, 0);
				float scale = importHeight / (importScreenHeight * h * targetHeight);
				scaleVertexes(scale, scale, 1);

				curImportX = 0;
				curImportY = 0;
				importStarted = true;
				thisStepProceeded = false;
				importSurfaceCleared = false;
				return true;
				
			}
			catch(Throwable e)
			{
				e.printStackTrace();
				screenShotTile = null;
				if (resultBitmap != null)
				{
					resultBitmap.recycle();
					resultBitmap = null;
				}
				Runtime.getRuntime().gc();
			}
			return false;
		}
	}

	/**
	 * Advances only after onDrawFrame has read the current tile, so a frame must be drawn between
	 * calls. percents[0] gets the index of the tile just read over the total, e.g. 0/6 up to 5/6
	 * for 3x2 tiles. Tiles go left to right, and each new row moves the mesh back importStepsW-1
	 * units and down one. Returns false once every row is done, after posting a redraw.
	 */
	public boolean nextStepScaledImport(Float[] percents)
	{
		boolean needNextStep = importStarted;
		synchronized (this)
		{
			if (needNextStep && thisStepProceeded)
			{
				percents[0] = (float)(curImportX + (curImportY * importStepsW)) / (float)(importStepsW*importStepsH);
				curImportX++;
				if (curImportX >= importStepsW)
				{
					curImportY++;
					if (curImportY < importStepsH || curImportX < importStepsW )
					{
						moveVertexes(importStepsW - 1, -1, 0);
					}
					else
					{
						needNextStep = false;
						postNeedRedraw();
					}
					curImportX = 0;
				}
				else
				{
					moveVertexes(-1, 0, 0);
				}
				thisStepProceeded = false;
			}
		}
		return needNextStep;
	}
	
	/**
	 * Ends the import state; resultBitmap is kept for getImportedBitmap.
	 */
	public void stopImport()
	{
		synchronized (this)
		{
			screenShotTile = null;
			importStarted = false;
			Runtime.getRuntime().gc();
		}
	 }

	/**
	 * Logs memory and opens then closes a stream on screenshot_result.png in /sdcard, which leaves
	 * an empty file; failures are only printed.
	 */
	public void mergeImportedBitmap()
	{
		Runtime r = Runtime.getRuntime();
		r.gc();
		Log.i("goo", "mergeImportedBitmap <-- ");
		dumpMemory();
		r.gc();
	    try
	    {
	        File filename  = new File("/sdcard", "screenshot_result.png");
	        new FileOutputStream(filename).close();
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    } 
		Log.i("goo", "mergeImportedBitmap --> ");
		dumpMemory();
	}

	public Bitmap getImportedBitmap()
	{
		Runtime.getRuntime().gc();
		return resultBitmap;
	}
	
	public boolean isThisImportStepProceeded()
	{
		synchronized (this)
		{
			return thisStepProceeded;
		}
	}

	/**
	 * glReadPixels takes the bottom-left block of the framebuffer. Tile row 0 is the bottom band
	 * of the output, e.g. importHeight 1000 with 800-pixel tiles puts row 0 at y 200 and row 1 at
	 * -600, which is clamped to 0 for its 200-pixel band. Always returns null.
	 */
	public Bitmap savePixels2(int x, int y, int w, int h, GL10 gl)
	{
		IntBuffer ib = IntBuffer.wrap(screenShotTile);
		ib.position(0);
		gl.glReadPixels(x, 0, w, y + h, GL10.GL_RGBA,
				GL10.GL_UNSIGNED_BYTE, ib);
		int offsetY = importHeight - importScreenHeight * (curImportY + 1);
		int offsetX = importScreenWidth*curImportX;
		
		movePixelsToBitmap(screenShotTile, w-x, h-y, resultBitmap, importWidth, importHeight, offsetX, offsetY);
		return null;
	}

	/**
	 * Flips the rows in place, because GL rows run bottom to top and Bitmap rows top to bottom. It
	 * also swaps bits 16-23 with bits 0-7 of each pixel, e.g. 0x11223344 becomes 0x11443322. An
	 * out-of-range size is only logged before setPixels.
	 */
	public void movePixelsToBitmap(int[] b, int sizeX, int sizeY, Bitmap bitmap, int w, int h, int offsetX, int offsetY)
	{
		  if ((sizeX + offsetX > w) || (sizeY + offsetY > h))
			  Log.e("goo", "size error?");
		  if (offsetY < 0)
		  {
			  offsetY = 0;
		  }
		  int i=0;
		  int k=0;
		  // Half the rows, rounded up; with an odd count the middle row pairs with itself, so the
		  // check below only converts it once.
		  int halfYsize = (sizeY / 2) + sizeY % 2;
		  // Flip rows vertically while swapping the red and blue channels
		  while (i < halfYsize)
		  {
			    for(int j=0;j<sizeX;j++)
			    {
									int pix = b[i*sizeX+j];
			          int pb=(pix>>16)&0xff;
			          int pr=(pix<<16)&0xff0000;
			          int pix1 =(pix & 0xff00ff00)| pr | pb;
			          if (i*sizeX+j != (sizeY - i - 1) * sizeX + j)
			          {
			        	  pix = b[(sizeY - i - 1) * sizeX + j];
					      pb=(pix>>16)&0xff;
				          pr=(pix<<16)&0xff0000;
				          int pix2 =(pix & 0xff00ff00)| pr | pb;
						  b[i*sizeX+j] = pix2;
			          }
					  b[(sizeY - i - 1) * sizeX + j] = pix1;
			    }
				i++;
				k++;
		 }
		 bitmap.setPixels(b, 0, sizeX, offsetX, offsetY, sizeX, sizeY);
		 b=null;
	}

	/**
	 * Same channel swap and row flip as movePixelsToBitmap, but writes into an int array of row
	 * width w and skips pixels outside importWidth by importHeight.
	 */
	public void movePixels2(int[] b, int sizeX, int sizeY ,int[] bt, int w, int h, int offsetX, int offsetY)
	{
		  if ((sizeX + offsetX > w) || (sizeY + offsetY > h))
			  Log.e("goo", "size error?");
		  if (offsetY < 0)
		  {
			  offsetY = 0;
		  }
		  int i=0;
		  int k=0;
		  while (i < sizeY)
		  {
			  if (sizeY+offsetY-k-1 < importHeight)
			  {
			    for(int j=0;j<sizeX;j++)
			    {
			      if(j+offsetX < importWidth)
			      {
								int pix = b[i*sizeX+j];
						          int pb=(pix>>16)&0xff;
						          int pr=(pix<<16)&0xff0000;
						          int pix1 =(pix & 0xff00ff00)| pr | pb;

								  bt[(sizeY+offsetY-k-1)*w+(j+offsetX)] = pix1;
			      }
			    }
			  }
				i++;
				k++;
		 }
		 
	}

	/**
	 * Rejects sizes above the hard limits and leaves the current caps unchanged in that case.
	 */
	public boolean setImportMaxDimensions(int maxWidth, int maxHeight)
	{
		if ((maxHeight > IMPORT_MAX_HEIGHT) || (maxWidth > IMPORT_MAX_WIDTH))
		{
			return false;
		}
		importMaxHeight = maxHeight;
		importMaxWidth = maxWidth;
		return true;
	}

	/**
	 * Sets the flag and wakes threads in waitForSurfaceStopped.
	 */
	public void onWaitStarted() 
	{
		Log.i("goo", "Wait Started");
		synchronized (GlSurfaceStopped)
		{
			GlSurfaceStopped = true;
		}
		synchronized (GlSurfaceStopped)
		{
			GlSurfaceStopped.notifyAll();
		}
	}

	/**
	 * Polls in 20 ms waits until onWaitStarted has set the flag; returns at once if it is already
	 * set.
	 */
	public void waitForSurfaceStopped()
	{
		boolean lSurfaceStopped;
		synchronized (GlSurfaceStopped)
		{
			lSurfaceStopped = GlSurfaceStopped;
		}
		if (!lSurfaceStopped)
		{
			while (!lSurfaceStopped)
			{
				synchronized (GlSurfaceStopped)
				{
					try
					{
						GlSurfaceStopped.wait(20);
					} 
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					lSurfaceStopped = GlSurfaceStopped;
				}
			}
		}
	}


	public void physicsMotionedVertexResetEffect(int pointNumber)
	{
		gooNative.physicsMotionedVertexResetEffect(pointNumber);
	}

	public void physicsAttractorsStartEffect(float x, float y, float radius,
			float effectTreshold, int pointNumber)
	{
		gooNative.physicsAttractorsStartEffect(x, y, radius, effectTreshold, pointNumber);
	}

	public void physicsSetAttractor(float x, float y, int pointNumber)
	{
		gooNative.physicsSetAttractor(x, y, pointNumber);
	}

	public void physicsAttractorsResetEffect(int pointNumber)
	{
		gooNative.physicsAttractorsResetEffect(pointNumber);
	}
	/**
	 * Logs the heap size and external allocation in megabytes; any exception is only printed.
	 */
	public static void dumpMemory()
	{
        try
        {
            long heap = Runtime.getRuntime().totalMemory()/1024/1024;
            long allocated = VMRuntime.getRuntime().getExternalBytesAllocated()/1024/1024;
            Log.i("goo", "Memory - heap:" + heap + " external:" + allocated + " total:" + (heap + allocated));
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
	}

	public void setRequestBitmapCallback(RequestBitmapCallback rbc) 
	{
		requestBitmapCallback = rbc;
	}

	/**
	 * Refused while an import is running. Otherwise the next onSurfaceCreated rebuilds the mesh,
	 * resets the effect and, with bmp null, asks the callback for a new bitmap.
	 */
	public boolean dropBitmap()
	{
		if (importStarted)
		{
			return false;
		} 
		else
		{
			rendererInitialised = false;
			bmp = null;
			return true;
		}
	}

	/**
	 * Reads a w by h block from the bottom-left of the surface through the GL object from
	 * onSurfaceCreated, which works only on the thread where that context is current. It returns
	 * an ARGB_8888 bitmap with rows flipped and the same channel swap as movePixelsToBitmap.
	 */
	public static Bitmap saveSurface(int w, int h)
	{
		int[] b = new int[(0 + h) * w];
		
		int[] bt = new int[w * h];
		IntBuffer ib = IntBuffer.wrap(b);
		ib.position(0);
		int x = 0;
		int y = 0;
		GL10 gl = getGL();
		gl.glReadPixels(x, 0, w, y+h, GL10.GL_RGBA,
				GL10.GL_UNSIGNED_BYTE, ib);
		
	      for(int i=0; i<h; i++)
	      {
	          for(int j=0;j<w;j++)
	          {
	          
	            int pix = b[i*w+j];
	          int pb=(pix>>16)&0xff;
	          int pr=(pix<<16)&0xff0000;
	          int pix1 =(pix & 0xff00ff00)| pr | pb;
	        
	          bt[(h-i-1)*w+j] = pix1;
	          }
	      }
	      
		return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
	}
	
	
	/**
	 * Null until onSurfaceCreated has run at least once.
	 */
	public static GL10 getGL()
	{
		return gl10;
	}
}
