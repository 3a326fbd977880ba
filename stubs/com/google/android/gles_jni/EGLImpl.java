/*
 * Stand-in for the platform's EGL binding to the GPU (com.google.android.gles_jni.EGLImpl, the
 * EGL10 that EGLContext.getEGL() hands out). There is no GPU or EGL driver here and the platform
 * class only binds native code the JVM lacks, so this one, found first on the class path, takes
 * its place: every call succeeds on one display with one config (the attributes asked for), and
 * contexts and surfaces are plain handles. A device's own class always wins over this one.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
	private long handles = 0;
	private int[] configAttribs = new int[] { EGL_NONE };
	private EGLDisplay currentDisplay = EGL_NO_DISPLAY;
	private EGLSurface currentSurface = EGL_NO_SURFACE;
	private EGLContext currentContext = EGL_NO_CONTEXT;

	private synchronized long nextHandle() {
		return ++handles;
	}

	public EGLDisplay eglGetDisplay(Object nativeDisplay) {
		return new EGLDisplayImpl(nextHandle());
	}

	public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
		if (majorMinor != null && majorMinor.length >= 2) {
			majorMinor[0] = 1;
			majorMinor[1] = 0;
		}
		return true;
	}

	/** The one config has exactly the attributes asked for. */
	public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] numConfig) {
		// The platform picks matching configs from the driver; this one only remembers the
		// attributes asked for, and eglGetConfigAttrib echoes them back, with 0 for any not asked.
		if (attribs != null)
			configAttribs = attribs.clone();
		return eglGetConfigs(display, configs, size, numConfig);
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] numConfig) {
		if (configs != null && size > 0)
			configs[0] = new EGLConfigImpl(1);
		if (numConfig != null)
			numConfig[0] = 1;
		return true;
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		value[0] = 0;
		for (int i = 0; i + 1 < configAttribs.length && configAttribs[i] != EGL_NONE; i += 2)
			if (configAttribs[i] == attribute)
				value[0] = configAttribs[i + 1];
		return true;
	}

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribs) {
		return new EGLContextImpl(nextHandle());
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribs) {
		return new EGLSurfaceImpl(nextHandle());
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
		return new EGLSurfaceImpl(nextHandle());
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribs) {
		return new EGLSurfaceImpl(nextHandle());
	}

	public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		currentDisplay = display;
		currentSurface = draw;
		currentContext = context;
		return true;
	}

	public synchronized EGLContext eglGetCurrentContext() {
		return currentContext;
	}

	public synchronized EGLDisplay eglGetCurrentDisplay() {
		return currentDisplay;
	}

	public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
		return currentSurface;
	}

	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
		return true;
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return true;
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	public boolean eglTerminate(EGLDisplay display) {
		return true;
	}

	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		value[0] = 0;
		return true;
	}

	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		// Every surface attribute, width and height included, reads 0 here, while the platform
		// reports the window's real values.
		value[0] = 0;
		return true;
	}

	public String eglQueryString(EGLDisplay display, int name) {
		return name == EGL_VERSION ? "1.0" : (name == EGL_VENDOR ? "stand-in" : "");
	}

	public int eglGetError() {
		// Always EGL_SUCCESS, unlike the platform, which returns the last EGL error raised on the
		// calling thread.
		return EGL_SUCCESS;
	}

	public boolean eglReleaseThread() {
		return true;
	}

	public boolean eglWaitGL() {
		return true;
	}

	public boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}
}
