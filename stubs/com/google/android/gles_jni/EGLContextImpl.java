/*
 * Stand-in for the platform's EGL context handle (com.google.android.gles_jni.EGLContextImpl),
 * whose GL is the GPU's OpenGL ES 1.x binding. There is no GPU here, so getGL() gives a GL10 that
 * draws nothing: it answers the queries a renderer makes with ordinary values (version and
 * extension strings, a 1024 texture size limit, texture names, no error) and reads back zeros.
 */
package com.google.android.gles_jni;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EGLContextImpl extends EGLContext {
	static final int MAX_TEXTURE_SIZE = 1024;

	long mEGLContext;
	private GL gl;

	public EGLContextImpl(long ctx) {
		mEGLContext = ctx;
		gl = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] { GL10.class },
				new InvocationHandler() {
					private int textures = 0;

					public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
						if (m.getDeclaringClass() == Object.class)
							return m.invoke(this, a);
						String name = m.getName();
						if (name.equals("glGetString")) {
							int what = (Integer) a[0];
							return what == GL10.GL_VERSION ? "OpenGL ES-CM 1.0"
									: (what == GL10.GL_EXTENSIONS ? "" : "stand-in");
						}
						// GL_MAX_TEXTURE_SIZE always reads 1024 here, where the platform's GL
						// reports the device's own limit.
						if (name.equals("glGetIntegerv") && (Integer) a[0] == GL10.GL_MAX_TEXTURE_SIZE) {
							if (a[1] instanceof IntBuffer)
								((IntBuffer) a[1]).put(((IntBuffer) a[1]).position(), MAX_TEXTURE_SIZE);
							else
								((int[]) a[1])[(Integer) a[2]] = MAX_TEXTURE_SIZE;
						} else if (name.equals("glGenTextures")) {
							for (int i = 0; i < (Integer) a[0]; i++) {
								if (a[1] instanceof IntBuffer)
									((IntBuffer) a[1]).put(((IntBuffer) a[1]).position() + i, ++textures);
								else
									((int[]) a[1])[(Integer) a[2] + i] = ++textures;
							}
						} else if (name.equals("glReadPixels")) {
							// Nothing was drawn, so every pixel read back is 0.
							int pixels = (Integer) a[2] * (Integer) a[3];
							Buffer b = (Buffer) a[6];
							for (int i = 0; i < pixels; i++) {
								if (b instanceof IntBuffer)
									((IntBuffer) b).put(b.position() + i, 0);
								else
									((ByteBuffer) b).putInt(b.position() + 4 * i, 0);
							}
						}
						// Any other GL10 call does nothing and answers 0, false or null, where the
						// platform's GL runs it on the GPU and returns real results.
						Class<?> r = m.getReturnType();
						if (r == int.class)
							return 0;
						if (r == boolean.class)
							return false;
						return r == float.class ? 0f : null;
					}
				});
	}

	public GL getGL() {
		return gl;
	}

	public boolean equals(Object o) {
		return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
	}

	public int hashCode() {
		return (int) mEGLContext;
	}
}
