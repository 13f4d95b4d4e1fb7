/*
 * Hosts the app: onCreate builds a layout holding a GL surface view and a headup view, starts a
 * local web app server and initializes native code. Native startup needs the activity started and
 * the surface created, and shutdown is deferred a minute after stop so a quick restart keeps
 * native running. Fullscreen is recomputed from popup and focus state, and a main-looper handler
 * polls native for errors. Static methods reach the most recently created instance through
 * _singleton, so onCreate must have run first.
 */
package net.rallevia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.UUID;

public class SurfaceActivity extends Activity {

	
	public Handler getMainHandler() {
		return _mainHandler;
	}
	
	
	public HeadupView getHeadupView() {
		return _headupView;
	}
	
	
	/**
	 * Billing setup runs here as well as in onCreate; an existing purchase service is reused and
	 * only initialized again.
	 */
	public void onScriptingBridgeActivated() {
		_isScriptingBridgeActivated = true;
		tryInitializeBilling();
	}
	
	
	public boolean isScriptingBridgeActivated() {
		return _isScriptingBridgeActivated;
	}
	
	
	public static void clickPurchaseHostingPass() {
		if (_singleton._purchaseService != null)
			_singleton._purchaseService.makePurchase();
	}
	
	
	public static void clickRestoreHostingPass() {
		if (_singleton._purchaseService != null)
			_singleton._purchaseService.restorePurchase();
	}
	
	
	public void setHasPopups(boolean hasPopups) {
		_hasPopups = hasPopups;
		updateFullscreen();
	}
	
	
	/**
	 * Fullscreen is allowed only while there are no popups and the window has focus; either
	 * condition drops back to the normal window.
	 */
	private void updateFullscreen() {
		if (_hasPopups || _outOfFocus)
			disableFullscreen();
		else
			enableFullscreen(false);
	}
	
	
	/**
	 * Passing force reapplies the flags even when _fullscreen is already true; otherwise the
	 * cached state skips the call.
	 */
	public void enableFullscreen(boolean force) {
		if (!_fullscreen || force) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			_layout.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_IMMERSIVE |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

			_fullscreen = true;
		}
	}
	
	
	public void disableFullscreen() {
		if (_fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			_layout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

			_fullscreen = false;
		}
	}
	
	
	/**
	 * On stop, native is kept alive for a grace period; starting again removes the pending run and
	 * clears its marker.
	 */
	void setActivityStarted(boolean started) {
		// Only a started-to-stopped transition schedules the delayed expiry; any other call,
		// including a restart during the grace period, cancels it.
		if (_activityStarted && !started) {
			_activityExpiring = new Runnable() {
				public void run() {
					_activityExpiring = null;
					tryStartupOrShutdownNative();
				}
			};
			
			_mainHandler.postDelayed(_activityExpiring, 60000);		// keep native running for a minute after the activity stops
		}
		else {
			_mainHandler.removeCallbacks(_activityExpiring);
			_activityExpiring = null;
		}
		
		// While _activityExpiring is pending the call below cannot shut native down; shutdown
		// waits until the delayed run fires, nulls the marker and calls again.
		_activityStarted = started;
		tryStartupOrShutdownNative();
	}
	
	
	public void setSurfaceCreated(boolean created) {
		_surfaceCreated = created;
		tryStartupOrShutdownNative();
	}
	
	
	void tryStartupOrShutdownNative() {
		// Example: onStart and then surfaceCreated make both flags true, so native starts once and
		// the data URI it returns is loaded into the headup view; _nativeStarted prevents a second
		// startup.
		if (!_nativeStarted && _activityStarted && _surfaceCreated) {
			_nativeStarted = true;
			String dataUri = nativeStartup();
			_surfaceAdapterView.setRenderActive(true);
			_headupView.loadHeadup(dataUri);
		}
		else if (_nativeStarted && !_activityStarted && (_activityExpiring == null)) {
			_nativeStarted = false;
			_surfaceAdapterView.setRenderActive(false);
			nativeShutdown();
		}
	}

	
	private void checkNativeError() {
		// The runnable is created once and reposts itself every 5 seconds; on a native error it
		// stops native and throws, so the repost is never reached and polling ends.
		if (_checkNativeError == null) {
			_checkNativeError = new Runnable() {
				public void run() {
					String details = getNativeError();
					if (details != null) {
						_activityStarted = false;
						tryStartupOrShutdownNative();
						throw new RalleviaError(details);
					}
					
					_mainHandler.postDelayed(_checkNativeError, 5000);		// check periodically for native thread exceptions
				}
			};
			_mainHandler.postDelayed(_checkNativeError, 5000);
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The handler must exist before the error poll is scheduled and before the start and stop
		// callbacks use it.
		_mainHandler = new Handler(getMainLooper());
		checkNativeError();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
			WebView.setWebContentsDebuggingEnabled(true);
		
		// Set before the services below so static helpers such as getDeviceIdentifier can reach
		// this activity.
		_singleton = this;
		Preferences.initialize(this);
		StorageService.initialize(this);
		SoundPlayer.initialize(getAssets());
		_layout = new RelativeLayout(this);
		// _layout must exist here because the fullscreen methods set its system UI visibility.
		updateFullscreen();
		_surfaceAdapterView = new SurfaceAdapterView(this);
		_layout.addView(_surfaceAdapterView);
		_headupView = new HeadupView(this, _layout);
		setContentView(_layout);
		tryInitializeBilling();
		_webAppServer = new WebAppServer(this);
		_webAppServer.startup();
		nativeInitialize();
	}

	
	@Override
	protected void onDestroy() {
		_mainHandler.removeCallbacks(_checkNativeError);
		_webAppServer.shutdown();
		super.onDestroy();
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		setActivityStarted(true);
	}

	
	@Override
	protected void onStop() {
		setActivityStarted(false);
		super.onStop();
	}

	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	
	@Override
	protected void onPause() {
		SoundPlayer.pause();
		super.onPause();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		SoundPlayer.resume();
	}

	
	@Override
	public void onBackPressed() {
		// The superclass is never called, so back only navigates the headup view and never closes
		// the activity.
		if ((_headupView != null) && _headupView.canGoBack())
			_headupView.goBack();
	}
	

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		setOutOfFocus(!hasFocus);
	}
	
	
	public static native String nativeStartup();
	public static native void nativeShutdown();
	
	public void setOutOfFocus(boolean outOfFocus) {
		_outOfFocus = outOfFocus;
		updateFullscreen();
	}
	
	private void tryInitializeBilling() {
		if (_purchaseService == null)
			_purchaseService = new PurchaseService(this);
		_purchaseService.initializeBilling();
	}
	public static native void nativeInitialize();
	public static native String getNativeError();
	public static native void setPurchaseEnabled(boolean enabled);
	public static native void setPurchaseProcessing(boolean processing);
	public static native void setPurchaseProduct(String productDetailsJson);
	public static native void setGooglePlayReceipt(String signature, String signedData);
	
	@SuppressLint("ApplySharedPref")
	public static String getDeviceIdentifier() {
		// A missing or empty stored value produces a new random UUID, committed synchronously so
		// later calls return the same identifier.
		SharedPreferences prefs = _singleton.getPreferences(MODE_PRIVATE);
        String id = prefs.getString("DeviceIdentifier", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("DeviceIdentifier", id);
            editor.commit();
        }
		return id;
	}
	
	public static String getDeviceHardware() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker: manufacturer "Maker" with model "Maker Z1" gives "Maker Z1",
		// while model "Z1" gives "Maker Z1" too.
		if (model.startsWith(manufacturer))
			return model;
		else
			return manufacturer + " " + model;
	}
	
	public static String getDeviceSoftware() {
		return "Android " + Build.VERSION.RELEASE;
	}
	
	public static String getVersionName() {
		return BuildConfig.VERSION_NAME;
	}
	
	
	static {
		System.loadLibrary("rallevia");
	}
	
	
	private static final String TAG = "RALLEVIA";
	private static SurfaceActivity _singleton;
	private PurchaseService _purchaseService;
	private WebAppServer _webAppServer;
	/**
	 * Non-null while the delayed shutdown grace period is pending.
	 */
	private Runnable _activityExpiring;
	private boolean _activityStarted;
	private boolean _nativeStarted;
	private boolean _surfaceCreated;
	/**
	 * Caches the applied fullscreen state so window flags change only on a transition.
	 */
	private boolean _fullscreen;
	private ViewGroup _layout;
	private SurfaceAdapterView _surfaceAdapterView;
	private HeadupView _headupView;
	private Handler _mainHandler;
	private Runnable _checkNativeError;
	private boolean _outOfFocus;
	private boolean _hasPopups;
	private boolean _isScriptingBridgeActivated;
}
