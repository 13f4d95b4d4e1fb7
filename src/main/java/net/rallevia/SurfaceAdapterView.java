/*
 * Renders native output into a SurfaceView through EGL. When the surface appears it creates the
 * EGL context and window surface, tells the activity, and starts a render thread whose own Looper
 * drives Choreographer frame callbacks. Each frame calls native renderFrame under _renderMutex if
 * rendering is active, then swaps buffers under _contextMutex, the lock native code takes through
 * acquireContext and releaseContext. Destroying the surface nulls the EGL surface under that lock,
 * and the next frame callback then quits the render looper.
 */
package net.rallevia;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.Semaphore;

public class SurfaceAdapterView extends SurfaceView implements Choreographer.FrameCallback, SurfaceHolder.Callback {
	public SurfaceAdapterView(SurfaceActivity activity) {
		super(activity.getApplication());
		_singleton = this;
		_activity = activity;

		_surfaceHolder = getHolder();
		_surfaceHolder.addCallback(this);
		
		_contextMutex = new Semaphore(1);
		_renderMutex = new Semaphore(1);
	}
	
	
	/**
	 * Reads the density of the default display through the most recently constructed view's
	 * activity.
	 */
	public static int getDisplayDpi() {
	    DisplayMetrics metrics = new DisplayMetrics();
	    _singleton._activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    return metrics.densityDpi;
	}
	
	
	public void setRenderActive(boolean enabled) {
		try {
			// doFrame holds this semaphore while calling renderFrame, so the flag change waits for
			// an in-progress frame to finish.
			_renderMutex.acquire();
			_renderActive = enabled;	// prevent deallocation mid-render
			_renderMutex.release();
		}
		catch (InterruptedException exception) {
		}
	}
	
	
	/**
	 * Blocks until no other thread holds the context, then makes it current on the calling thread
	 * if a window surface exists; each call must be paired with releaseContext, which frees the
	 * permit.
	 */
	public static void acquireContext() {
		try {
			_singleton._contextMutex.acquire();
		}
		catch (InterruptedException exception) {
		}
		
		if (_singleton._eglSurface != null) {
			EGL14.eglMakeCurrent(_singleton._eglDisplay, _singleton._eglSurface, _singleton._eglSurface, _singleton._eglContext);
			checkError();
		}
	}
	
	
	public static void releaseContext() {
		EGL14.eglMakeCurrent(_singleton._eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		checkError();
		_singleton._contextMutex.release();
	}

	
	public void surfaceCreated(SurfaceHolder holder) {
		// The context survives surface loss, so usually only the window surface is recreated;
		// createContext leaves _eglSurface null so the surface is made next.
		if (_eglContext == null)
			createContext();
		
		if (_eglSurface == null)
			createSurface();
		
		_activity.setSurfaceCreated(true);
		startRenderThread();
	}


	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		setSize(width, height);
	}


	public void surfaceDestroyed(SurfaceHolder holder) {
		// Holding the context lock keeps a swap or native call from using the EGL surface while it
		// is destroyed.
		acquireContext();
		_activity.setSurfaceCreated(false);
		
		Choreographer.getInstance().removeFrameCallback(this);
		EGL14.eglDestroySurface(_eglDisplay, _eglSurface);
		checkError();
		_eglSurface = null;
		releaseContext();
	}

	
	@Override
	public void doFrame(long frameTimeNanos) {
		// The callback reposts itself only while a surface exists; once it is gone the render
		// thread's looper is quit, ending that thread.
		if (_eglSurface != null) {
			try {
				_renderMutex.acquire();
				if (_renderActive)
					renderFrame();
				_renderMutex.release();

				SurfaceAdapterView.acquireContext();
				swapBuffers();
				SurfaceAdapterView.releaseContext();
			}
			catch (InterruptedException exception) {
			}

			Choreographer.getInstance().postFrameCallback(this);
		}
		else {
			Looper loop = Looper.myLooper();
			if (loop != null)
				loop.quit();
		}
	}
	
	
	private void startRenderThread() {
		Thread thread = new Thread("render") {
			public void run() {
				// Choreographer is per thread and needs a Looper, so the thread prepares one
				// before posting the first frame and loops until doFrame quits it.
				Looper.prepare();
				Choreographer.getInstance().postFrameCallback(SurfaceAdapterView.this);
				Looper.loop();
			}
		};
		
		thread.start();
	}

	
	private static void checkError() {
		EGL14.eglGetError();	// clears the pending EGL error
	}
	
	
	private void createContext() {
		_eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		checkError();

		int[] versions = new int[2];
		// The major and minor EGL versions are written to elements 0 and 1.
		EGL14.eglInitialize(_eglDisplay, versions, 0, versions, 1);
		checkError();

		int[] configAttribs = {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_DEPTH_SIZE, 16,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_NONE
		};

		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];

		// Requests a single config with 8-bit RGBA, a 16-bit depth buffer and OpenGL ES 2 support;
		// the first match is used.
		if (!EGL14.eglChooseConfig(_eglDisplay, configAttribs, 0, configs, 0, configs.length, numConfigs, 0))
			Log.e(TAG, "error eglChooseConfig");
		checkError();

		_eglConfig = configs[0];

		int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
		_eglContext = EGL14.eglCreateContext(_eglDisplay, _eglConfig, EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
		checkError();
		
		_eglSurface = null;
	}

	
	private void createSurface() {
		if (_eglSurface != null) {
			EGL14.eglDestroySurface(_eglDisplay, _eglSurface);
			checkError();
		}

		int[] surfaceAttributes = {EGL14.EGL_NONE};
		_eglSurface = EGL14.eglCreateWindowSurface(_eglDisplay, _eglConfig, _surfaceHolder, surfaceAttributes, 0);
		checkError();
	}

	
	private void swapBuffers() {
		if (_eglSurface != null) {
			EGL14.eglSwapBuffers(_eglDisplay, _eglSurface);
			checkError();
		}
	}
	
	
	private void finish() {
		if (_eglSurface != null) {
			EGL14.eglDestroySurface(_eglDisplay, _eglSurface);
			_eglSurface = null;
		}

		if (_eglContext != null) {
			EGL14.eglDestroyContext(_eglDisplay, _eglContext);
			_eglContext = null;
		}

		if (_eglDisplay != null) {
			EGL14.eglTerminate(_eglDisplay);
			_eglDisplay = null;
		}
	}
	
	
	public static native void setSize(int width, int height);
	public static native void renderFrame();


	private static final String TAG = "RALLEVIA";
	private static SurfaceAdapterView _singleton;
	private SurfaceActivity _activity;
	private EGLDisplay _eglDisplay;
	private EGLSurface _eglSurface;
	private EGLContext _eglContext;
	private EGLConfig _eglConfig;
	private SurfaceHolder _surfaceHolder;
	private Semaphore _contextMutex;
	private boolean _renderActive;
	private Semaphore _renderMutex;
}
