/*
 * Answers EGL10 calls for code that only probes the display's configuration. One shared display
 * and one shared config exist. eglGetDisplay, eglInitialize, eglGetConfigs, eglChooseConfig and
 * eglGetConfigAttrib all succeed and describe them. Every call that would create, bind or draw
 * with a context or surface returns an EGL_NO_ constant or false. eglGetError always reports
 * EGL_SUCCESS, so error checks after any call find nothing.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stands in for the device's GPU (the native EGL behind EGLContext.getEGL(), which Robolectric lacks;
 * javax.* classes are never loaded by its sandbox, so a shadow cannot reach them). Being on the test class
 * path ahead of android-all, this class is the one EGLContext creates. One display with one config whose
 * largest pbuffer is 4096 pixels wide, as DisplayUtils.getMaxTextureSize() reads it; nothing renders.
 */
public class EGLImpl implements EGL10 {

    /**
     * Single instances: eglGetDisplay returns the same display whatever native display is asked
     * for, and no method checks the display argument it is given.
     */
    private static final EGLDisplay DISPLAY = new EGLDisplay() { };
    private static final EGLConfig CONFIG = new EGLConfig() { };

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return DISPLAY;
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] version) {
        // Reports version 1.4 in the major and minor slots when an array is passed; a null array
        // is accepted and left alone.
        if (version != null) {
            version[0] = 1;
            version[1] = 4;
        }
        return true;
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
        // Writes at most one config, and only when the caller gives room for it, while count is
        // always 1. A caller that first asks with a null array for the count, then with an array
        // of that size, gets CONFIG. count must not be null.
        if (configs != null && size > 0) configs[0] = CONFIG;
        count[0] = 1;
        return true;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        // Every attribute other than EGL_MAX_PBUFFER_WIDTH reads as 0, including the pbuffer
        // height and colour sizes; value must hold at least one element.
        value[0] = attribute == EGL_MAX_PBUFFER_WIDTH ? 4096 : 0;
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Override
    public int eglGetError() {
        // No method here records an error, so this never reports one.
        return EGL_SUCCESS;
    }

    // No contexts or surfaces: nothing is drawn with this GPU.
    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
        // The requested attributes are ignored: every attribute list matches the one config.
        return eglGetConfigs(display, configs, size, count);
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
        return false;
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
        // Creation always yields the EGL_NO_ constant and eglMakeCurrent returns false, so no
        // context ever becomes current; the getCurrent queries agree by returning EGL_NO_
        // constants.
        return EGL_NO_CONTEXT;
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
        return EGL_NO_SURFACE;
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) {
        return EGL_NO_SURFACE;
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
        return EGL_NO_SURFACE;
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        return EGL_NO_CONTEXT;
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        return EGL_NO_DISPLAY;
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        return EGL_NO_SURFACE;
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        return false;
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        return false;
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        // An empty string for every name, so any search of the extension string finds nothing.
        return "";
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        return false;
    }

    @Override
    public boolean eglReleaseThread() {
        // Calls that have nothing to release or wait for report success.
        return true;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return false;
    }

    @Override
    public boolean eglWaitGL() {
        return true;
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
