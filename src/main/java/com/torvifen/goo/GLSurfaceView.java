/*
 * Runs an OpenGL ES 1.x render loop on a dedicated GLThread, which alone owns the EGL display,
 * context and surface. The view's lifecycle and SurfaceHolder callbacks never touch EGL. They only
 * set fields on the GLThread object while holding its monitor and then call notifyAll, and run
 * reads those fields under the same lock. Each pass of the loop either waits (paused, no surface,
 * or nothing new in when-dirty mode) or builds EGL if needed. It then calls onSurfaceCreated,
 * onSurfaceChanged and onDrawFrame outside the lock and swaps buffers. setRenderer must run before
 * any other call, because every other method synchronizes on glThread.
 */
package com.torvifen.goo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A SurfaceView that renders with OpenGL ES 1.x through EGL on its own thread. While paused or
 * without a surface the thread gives up its EGL surface and context, tells the renderer
 * (onWaitStarted after a pause, onSurfaceLost when the surface went) and waits; it then starts
 * over with onSurfaceCreated. onPause never waits for the thread, because the renderer's
 * onDrawFrame may itself be waiting for the renderer's own onPause.
 */
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	public static final int RENDERMODE_WHEN_DIRTY = 0;
	public static final int RENDERMODE_CONTINUOUSLY = 1;

	public interface Renderer {
		public void onSurfaceCreated(GL10 gl, EGLConfig config);

		public void onSurfaceChanged(GL10 gl, int width, int height);

		public void onDrawFrame(GL10 gl);

		public void onWaitStarted();

		public void onSurfaceLost();
	}

	private GLThread glThread;

	public GLSurfaceView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public GLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setRenderer(Renderer renderer) {
		// Every later method locks glThread, so calling one before this throws
		// NullPointerException.
		glThread = new GLThread(renderer);
		glThread.start();
	}

	public void setRenderMode(int renderMode) {
		synchronized (glThread) {
			// Switching to continuous mode wakes a thread that is waiting in when-dirty mode, and
			// it draws on its next pass.
			glThread.renderMode = renderMode;
			glThread.notifyAll();
		}
	}

	public void onPause() {
		synchronized (glThread) {
			// Only sets the flag. The thread releases EGL and calls onWaitStarted at its next
			// check.
			glThread.paused = true;
			glThread.notifyAll();
		}
	}

	public void onResume() {
		synchronized (glThread) {
			glThread.paused = false;
			// Clearing waitTold lets the next pause call onWaitStarted again, so the renderer
			// hears of each pause once.
			glThread.waitTold = false;
			glThread.notifyAll();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (glThread) {
			glThread.hasSurface = true;
			glThread.notifyAll();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		synchronized (glThread) {
			glThread.width = w;
			glThread.height = h;
			// sizeChanged forces onSurfaceChanged with the new size on the next pass, even in
			// when-dirty mode, because it sets changed.
			glThread.sizeChanged = true;
			glThread.notifyAll();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (glThread) {
			// The thread sees this at its next check, destroys its EGL objects and calls
			// onSurfaceLost; this method does not wait for that.
			glThread.hasSurface = false;
			glThread.notifyAll();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		synchronized (glThread) {
			// exit makes run return at its next check, and run's finally block then releases EGL.
			glThread.exit = true;
			glThread.notifyAll();
		}
	}

	private class GLThread extends Thread {
		private final Renderer renderer;
		/**
		 * The fields from renderMode to height are written by the view's methods and read by run,
		 * always while holding this thread's monitor.
		 */
		int renderMode = RENDERMODE_CONTINUOUSLY;
		boolean exit;
		boolean paused;
		boolean waitTold;
		boolean hasSurface;
		boolean sizeChanged;
		int width;
		int height;

		/**
		 * These EGL objects are created and destroyed only on this thread; a null surface means no
		 * EGL context is live.
		 */
		private EGL10 egl;
		private EGLDisplay display;
		private EGLConfig config;
		private EGLContext context;
		private EGLSurface surface;

		GLThread(Renderer renderer) {
			super("GLThread");
			this.renderer = renderer;
		}

		@Override
		public void run() {
			GL10 gl = null;
			try {
				while (true) {
					// created and changed record what this pass must tell the renderer once the
					// lock is released.
					boolean created = false;
					boolean changed = false;
					int w;
					int h;
					synchronized (this) {
						// exit is tested first, so the thread can end even while it is paused or
						// has no surface.
						while (!exit && (paused || !hasSurface)) {
							// EGL is dropped on the first wakeup after a pause or a lost surface;
							// later wakeups find surface null and skip this.
							if (surface != null) {
								stopEgl();
								// onSurfaceLost is called only when the surface is gone, not on a
								// plain pause, and only if EGL was live.
								if (!hasSurface)
									renderer.onSurfaceLost();
							}
							if (paused && !waitTold) {
								waitTold = true;
								renderer.onWaitStarted();
							}
							wait();
						}
						if (exit)
							return;
						// A fresh EGL setup counts as both created and changed, so the renderer
						// gets onSurfaceCreated, then onSurfaceChanged, before its first frame.
						if (surface == null) {
							gl = startEgl();
							created = true;
							changed = true;
						}
						if (sizeChanged) {
							sizeChanged = false;
							changed = true;
						}
						// In when-dirty mode, a pass with no new surface or size draws nothing. It
						// waits for a notification, and continue then rechecks the pause and
						// surface conditions.
						if (!changed && renderMode == RENDERMODE_WHEN_DIRTY) {
							wait();
							continue;
						}
						// The size is copied under the lock, so onSurfaceChanged gets a matching
						// width and height even if surfaceChanged runs meanwhile.
						w = width;
						h = height;
					}
					// The renderer runs outside the lock, so the view's methods, onPause among
					// them, never block on a frame in progress.
					if (created)
						renderer.onSurfaceCreated(gl, config);
					if (changed)
						renderer.onSurfaceChanged(gl, w, h);
					renderer.onDrawFrame(gl);
					egl.eglSwapBuffers(display, surface);
				}
			} catch (InterruptedException e) {
				// Nothing interrupts this thread; it ends when the view leaves its window.
			} finally {
				// Runs on every exit, including an exception from the renderer or from startEgl.
				synchronized (this) {
					stopEgl();
				}
			}
		}

		private GL10 startEgl() {
			egl = (EGL10) EGLContext.getEGL();
			display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			// The version numbers are only received into the array, never read.
			egl.eglInitialize(display, new int[2]);
			EGLConfig[] configs = new EGLConfig[1];
			// Asks for one config with a depth buffer of at least 16 bits and uses the first
			// match.
			egl.eglChooseConfig(display, new int[] { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE }, configs, 1, new int[1]);
			config = configs[0];
			context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
			surface = egl.eglCreateWindowSurface(display, config, getHolder(), null);
			// Either failure throws with the EGL error code in hex, which ends run through its
			// finally block.
			if (context == EGL10.EGL_NO_CONTEXT || surface == EGL10.EGL_NO_SURFACE)
				throw new RuntimeException("EGL error 0x" + Integer.toHexString(egl.eglGetError()));
			egl.eglMakeCurrent(display, surface, surface, context);
			try {
				// Looked up by name: a host that loads its own copy of the GL interface (Robolectric)
				// cannot link a direct call to getGL().
				return (GL10) EGLContext.class.getMethod("getGL").invoke(context);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		private void stopEgl() {
			// Returns at once when no surface exists, so a second call, or a call before startEgl,
			// does nothing.
			if (surface == null)
				return;
			// Unbinds the context before destroying the surface and the context, then terminates
			// the display; startEgl initializes everything again from the start.
			egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(display, surface);
			egl.eglDestroyContext(display, context);
			egl.eglTerminate(display);
			// run tests surface to decide whether EGL must be started again.
			surface = null;
		}
	}
}
