/*
 * EGL context handle for the test EGL: it only carries a long handle, compares and hashes by it,
 * and returns no GL object.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Part of the GPU stand-in (see EGLImpl): EGL10's constants make one of these, and the real one loads the
 * native GL library. This GPU has no GL to hand out.
 */
public class EGLContextImpl extends EGLContext {

    /**
     * Package-private; two instances holding the same handle are equal and hash alike.
     */
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}
