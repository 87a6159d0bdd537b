package io.seltavex.android.sdk.content;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pelvirel.android.os.HandlerHelper;
import com.pelvirel.android.util.MEKDebug;
import com.pelvirel.android.util.MEKLog;
import com.pelvirel.android.util.MEKTime;

import io.seltavex.android.sdk.app.CodeActivateActivity;
import io.seltavex.android.sdk.app.IntentHandlerActivity;
import io.seltavex.android.sdk.app.NoDisplayActivity;
import io.seltavex.android.sdk.app.QRCodeScannerActivity;
import io.seltavex.android.sdk.net.ServerAPI;
import io.seltavex.android.sdk.task.PcoTask;
import io.seltavex.android.sdk.task.PcoTaskFactory;
import io.seltavex.android.sdk.task.PcoTaskName;
import io.seltavex.android.sdk.task.PcoTaskParam;
import io.seltavex.android.sdk.task.PcoTaskResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

//===========================================================================================================

public class SeltavexSdk
{
	
	public interface CodeCallback
	{
		/**
		 * should call {@link #setCodeCallback(CodeCallback)} at the main thread RIGHT AWAY after the current code is detected.
		 * @param pcoCode   the {@code SeltavexCode} detected, notifing this callback to handle.
		 * @return  the Activity used to start the {@link CodeActivateActivity}; can be null.
		 */
		public Activity onPreActivateCode(SeltavexCode pcoCode);
		
		/**
		 * this method is called right after the {@code SeltavexCode} is activated (or activation cancelled).
		 */
		public void onPostActivateCode(SeltavexCode pcoCode);
	}
	
	public interface ActivateCallback
	{
		/**
		 * called when {@code SeltavexCode} activation ready to start.
		 * when callback is set at the first time for the current {@code SeltavexCode},
		 * this method will be called right away via {@link #setActivateCallback(ActivateCallback)} (at the main thread).
		 */
		public void onActivateCodeReady(SeltavexCode pcoCode);
		
		/**
		 * called when {@code SeltavexCode} activation is done for the current {@code SeltavexCode}.
		 * this callback need to call {@link #finishActivateCode()} at the main thread.
		 */
		public void onActivateCodeDone(SeltavexCode pcoCode);
	}
	
//=========================================================================
	
	private static class CodeWrapper implements PcoTask.Callback
	{
		/**
		 * Statuses advance in numeric order through one activation. clear() drops the wrapper
		 * rather than resetting it.
		 */
		private static final int STATUS_INITIALIZED         = 1;
		private static final int STATUS_WAITACTIVATEREADY   = 2;
		private static final int STATUS_WAITACTIVATESTART   = 3;
		private static final int STATUS_ACTIVATING          = 4;
		private static final int STATUS_ACTIVATERESULTREADY = 5;
		
		private String id_;
		private long timestamp_;
		
		private SeltavexCode code_;
		private int           status_;
		private PcoTask       activateTask_;  //kept: the task holds this callback, and its steps the task, only weakly
		
		private CodeWrapper( SeltavexCode pcoCode )
		{
			code_      = pcoCode;
			timestamp_ = MEKTime.systemMilliSeconds();
			// Timestamp digits, a dot, then the random double's text, e.g. "12345" and 0.42 give
			// "12345.0.42".
			id_        = String.valueOf( timestamp_ ) + "." + String.valueOf( Math.random() );
			status_    = STATUS_INITIALIZED;
		}
		
		private static CodeWrapper parseNfcIntent( Intent nfcIntent )
		{
			try
			{
				// An intent SeltavexNfc reports as used yields null; any parse error is logged and
				// also yields null.
				if ( !SeltavexNfc.isIntentUsed( nfcIntent, true ) )
				{
					SeltavexCode pcoCode = SeltavexCode.parseNfcIntent( nfcIntent );
					if ( pcoCode != null )  return ( new CodeWrapper( pcoCode ) );
				}
			}
			catch ( Exception e )
			{
				MEKLog.e( LOG_TAG, "parseNfcIntent error", e );
			}
			return ( null );
		}
		
		private static CodeWrapper parseQRScanner( QRCodeScannerActivity qrActivity )
		{
			try
			{
				SeltavexCode pcoCode = SeltavexCode.parseQRCodeScanner( qrActivity );
				if ( pcoCode != null )  return ( new CodeWrapper( pcoCode ) );
			}
			catch ( Exception e )
			{
				MEKLog.e( LOG_TAG, "parseQRScanner error", e );
			}
			return ( null );
		}
		
		private boolean equalsCode( CodeWrapper codeWrapper )
		{
			// Compares only the wrapped codes, not id_ or timestamp_; null gives false.
			return ( ( codeWrapper != null ) && code_.equalsCode( codeWrapper.code_ ) );
		}
		
		private void startActivating()
		{
			status_ = STATUS_ACTIVATING;
			
			Bundle apiParam = new Bundle();
			// Any source other than NFC is sent as a QR code, without a tag id.
			if ( code_.getSource() == SeltavexCode.SOURCE_NFC )
			{
				apiParam.putString( PcoTaskParam.SELTAVEX_CODE, code_.getContentCode() );
				apiParam.putString( PcoTaskParam.SELTAVEX_CODE_SOURCE, PcoTaskParam.CODE_SOURCE_NFC );
				apiParam.putString( PcoTaskParam.SELTAVEX_CODE_NFCTAGID, code_.getNfcTagId() );
			}
			else
			{
				apiParam.putString( PcoTaskParam.SELTAVEX_CODE, code_.getContentCode() );
				apiParam.putString( PcoTaskParam.SELTAVEX_CODE_SOURCE, PcoTaskParam.CODE_SOURCE_QRCODE );
			}
			activateTask_ = PcoTaskFactory.executeTask( PcoTaskName.ACTIVATE_CORE, apiParam, this );
		}
		
		@Override
		public final void onPcoTaskFinished( PcoTaskResult pcoTaskResult )
		{
			// Every finished task is recorded as not cancelled, with the raw result string.
			code_.setActivationResult( false, pcoTaskResult.getRawString() );
			status_ = STATUS_ACTIVATERESULTREADY;
			instance_.codeManager_.codeActivated();
		}
	}
	
	private class CodeManager
	{
		private CodeWrapper currentCode_;
		private long        startMainTaskTime  = 0L;
		private long        startActivityTime  = 0L;
		private Hashtable<String,CodeWrapper> activatingCodes_ = new Hashtable<String,CodeWrapper>();
		
		private WeakReference<CodeCallback> codeCallbackRef_;
		private WeakReference<ActivateCallback> activateCallbackRef_;
		
		private boolean codeDetected( final CodeWrapper codeWrapper, boolean checkDuplicate )
		{
			boolean newCode = false;
			try
			{
				synchronized ( this )
				{
					// With checkDuplicate, a code equal to the current one is ignored and false is
					// returned. Equality is against currentCode_ only, so after clear() the same
					// code is accepted again.
					if ( !checkDuplicate || ( ( currentCode_ == null ) || !currentCode_.equalsCode( codeWrapper ) ) )
					{
						currentCode_  = codeWrapper;
						notifyCodeUpdateOnMain();
						newCode       = true;
					}
				}
			}
			catch ( Exception e )
			{
				MEKLog.e( LOG_TAG, "codeDetected error", e );
			}
			return ( newCode );
		}
		
		private void notifyCodeUpdate()
		{
			if ( currentCode_ != null )
			{
				try
				{
					CodeCallback codeCallback = getCodeCallback();
					if ( codeCallback == null )
					{
						if ( startMainTaskTime == 0L )  //haven't start main task or activity
						{
							//it may return false if called while the main task/activity system is transitioning.
							//in this case, we will check again next time.
							if ( activityManager_.startMainTaskIfAbsent() )  startMainTaskTime = MEKTime.systemMilliSeconds();
						}
						else if ( ( MEKTime.systemMilliSeconds() - startMainTaskTime ) > ( 30 * 1000 ) )
						{
							MEKLog.wtf( LOG_TAG, "notifyCodeUpdate: no code callback after 30 seconds!" );
							clear();
						}
					}
					else if ( currentCode_.status_ == CodeWrapper.STATUS_INITIALIZED )
					{
						Activity preferActivity = null;
						// A failing onPreActivateCode is only logged; activation goes on with a
						// null preferred activity, which falls back to any main-task activity.
						try
						{
							preferActivity = codeCallback.onPreActivateCode( currentCode_.code_ );
						}
						catch ( Exception e )
						{
							MEKLog.e( LOG_TAG, "onPreActivateCode error", e );
						}
						
						// Status moves past INITIALIZED before the activity starts, so a later
						// notify does not call onPreActivateCode again for this code.
						currentCode_.status_ = CodeWrapper.STATUS_WAITACTIVATEREADY;
						if ( activityManager_.showMainTaskActivityClass( preferActivity, CodeActivateClass, null ) )
						{
							startActivityTime = MEKTime.systemMilliSeconds();
							notifyCodeReadyToActivate();
						}
						else
						{
							MEKLog.wtf( LOG_TAG, "notifyCodeUpdate: no activty to start a new activity?!" );
							clear();
						}
					}
				}
				catch ( Exception e )
				{
					MEKLog.wtf( LOG_TAG, "notifyCodePreActivate error", e );
					clear();
				}
			}
		}
		
		private void notifyCodeUpdateOnMain()
		{
			HandlerHelper.postOnMainLooper( new Runnable()
			{
				@Override
				public void run()
				{
					synchronized ( this )
					{
						notifyCodeUpdate();
					}
				}
			} );
		}
		
		private void notifyCodeReadyToActivate()
		{
			if ( currentCode_ != null )
			{
				try
				{
					ActivateCallback activateCallback = getActivateCallback();
					if ( activateCallback == null )
					{
						// Measured from when CodeActivateActivity was started. The check runs only
						// when this method is called again, e.g. from setActivateCallback.
						if ( ( MEKTime.systemMilliSeconds() - startActivityTime ) > ( 10 * 1000 ) )
						{
							MEKLog.wtf( LOG_TAG, "notifyCodeReadyToActivate: no activate callback after 10 seconds!" );
							clear();
						}
					}
					else if ( currentCode_.status_ == CodeWrapper.STATUS_WAITACTIVATEREADY )
					{
						try
						{
							activateCallback.onActivateCodeReady( currentCode_.code_ );
							// Advanced only after the callback returns normally; a throwing
							// callback drops the code instead.
							currentCode_.status_ = CodeWrapper.STATUS_WAITACTIVATESTART;
						}
						catch ( Exception e )
						{
							MEKLog.wtf( LOG_TAG, "callback onActivateCodeReady error", e );
							clear();
						}
					}
				}
				catch ( Exception e )
				{
					MEKLog.wtf( LOG_TAG, "notifyCodeReadyToActivate error", e );
					clear();
				}
			}
		}
		
		private void notifyCodeReadyToActivateOnMain()
		{
			HandlerHelper.postOnMainLooper( new Runnable()
			{
				@Override
				public void run()
				{
					synchronized ( this )
					{
						notifyCodeReadyToActivate();
					}
				}
			} );
		}
		
		private void clear()
		{
			currentCode_      = null;
			startMainTaskTime = 0L;
			startActivityTime = 0L;
		}
		
		private void setCodeCallback( CodeCallback codeCallback )
		{
			// Null removes the callback without triggering a notification.
			if ( codeCallback == null )  codeCallbackRef_ = null;
			else  //new callback available
			{
				// Held weakly: the caller must keep its own reference, or the callback may be
				// collected and the SDK falls back to starting the main task.
				codeCallbackRef_ = new WeakReference<CodeCallback>( codeCallback );
				notifyCodeUpdateOnMain();
			}
		}
		
		private CodeCallback getCodeCallback()
		{
			return ( ( codeCallbackRef_ != null ) ? codeCallbackRef_.get() : null );
		}
		
		private void setActivateCallback( ActivateCallback activateCallback )
		{
			if ( activateCallback == null )  activateCallbackRef_ = null;
			else  //new callback available
			{
				// Held weakly, like the code callback.
				activateCallbackRef_ = new WeakReference<ActivateCallback>( activateCallback );
				notifyCodeReadyToActivateOnMain();
			}
		}
		
		private ActivateCallback getActivateCallback()
		{
			return ( ( activateCallbackRef_ != null ) ? activateCallbackRef_.get() : null );
		}
		
		private void activateCode()
		{
			HandlerHelper.postOnMainLooper( new Runnable()
			{
				@Override
				public void run()
				{
					synchronized ( this )
					{
						// Only a code waiting to start is activated, so repeated startActivateCode
						// calls start the task at most once.
						if ( ( currentCode_ != null ) && ( currentCode_.status_ == CodeWrapper.STATUS_WAITACTIVATESTART ) )
						{
							currentCode_.startActivating();
						}
					}
				}
			} );
		}
		
		private void codeActivated()
		{
			synchronized ( this )
			{
				if ( ( currentCode_ != null ) && ( currentCode_.status_ == CodeWrapper.STATUS_ACTIVATERESULTREADY ) )
				{
					ActivateCallback activateCallback = getActivateCallback();
					if ( activateCallback != null )  activateCallback.onActivateCodeDone( currentCode_.code_ );
					else
					{
						MEKLog.e( LOG_TAG, "codeActivated error: no callback!" );
						// With no activate callback left, the result just stored is replaced by a
						// cancelled one.
						finishActivateCode( true );
					}
				}
			}
		}
		
		//should call on MAIN thread, usually via ActivateCallback.onActivateCodeDone() callback
		private void finishActivateCode( boolean cancel )
		{
			synchronized ( this )
			{
				// The code is read before clear(). A cancel marks it cancelled with a null result,
				// and clear() runs before onPostActivateCode, so a new code can be detected from
				// inside that callback. pcoCode is null when no code is current.
				SeltavexCode pcoCode = ( ( currentCode_ != null ) ? currentCode_.code_ : null );
				if ( cancel && ( pcoCode != null ) )  pcoCode.setActivationResult( true, null );
				clear();
				CodeCallback codeCallback = getCodeCallback();
				if ( codeCallback != null )  codeCallback.onPostActivateCode( pcoCode );
				else  MEKLog.e( LOG_TAG, "finishActivateCode error: no callback!" );
			}
		}
	}
	
	private class ActivityManager implements Application.ActivityLifecycleCallbacks
	{
		private int mainTaskId_                             = 0;
		private ArrayList<WeakReference<Activity>> mainTaskActivities_ = new ArrayList<WeakReference<Activity>>();
		private Application application_;
		
		private ActivityManager( Application app, Activity currentActivity )
		{
			application_ = app;
			application_.registerActivityLifecycleCallbacks( this );
			updateMainTaskOnResumed( currentActivity );
		}
		
		@Override
		public void onActivityCreated( Activity activity, Bundle savedInstanceState )
		{
		}
		
		@Override
		public void onActivityStarted( Activity activity )
		{
		}
		
		@Override
		public void onActivityResumed( Activity activity )
		{
			updateMainTaskOnResumed( activity );
			// Foreground dispatch is enabled only for main-task activities but disabled on pause
			// for every activity.
			if ( activity.getTaskId() == mainTaskId_ )  SeltavexNfc.enableForegroundDispatch( activity );
			
			//handle auto callback when NFC detected
			if ( IntentHandlerClass.equals( activity.getClass() ) )
			{
				Intent  intent = activity.getIntent();
				CodeWrapper codeWrapper    = CodeWrapper.parseNfcIntent( intent );
				if ( codeWrapper != null )
				{
					// Any QR scanner in the main task is finished before the NFC code is handled.
					updateActivitiesAndRemoveClass( QRCodeScannerActivity.class );
					if ( !codeManager_.codeDetected( codeWrapper, true ) && !SeltavexNfc.isForegroundDispatchIntent( intent ) )
					{
						//same code scanned again outside foreground dispatch: bring the activation activity (or a placeholder) to front
						showMainTaskActivity( null, codeManager_.getActivateCallback(), null );
					}
				}
			}
		}
		
		@Override
		public void onActivityPaused( Activity activity )
		{
			SeltavexNfc.disableForegroundDispatch( activity );
		}
		
		@Override
		public void onActivityStopped( Activity activity )
		{
		}
		
		@Override
		public void onActivitySaveInstanceState( Activity activity, Bundle outState )
		{
		}
		
		@Override
		public void onActivityDestroyed( Activity activity )
		{
			updateMainTaskOnDestroyed( activity );
		}
		
		private void updateMainTaskOnResumed( Activity activity )
		{
			//detect main task with launch activity class
			if ( isLaunchActivity( activity ) )  mainTaskId_ = activity.getTaskId();
			if ( updateActivitiesAndGetIndex( activity ) < 0 )
			{
				if ( activity.getTaskId() == mainTaskId_ )
				{
					//only add activity matching main task ID.
					//listener is for all activities for the same application,
					//and tasks/activities get mixed during transition.
					mainTaskActivities_.add( new WeakReference<Activity>( activity ) );
				}
			}
		}
		
		private void updateMainTaskOnDestroyed( Activity activity )
		{
			int index = updateActivitiesAndGetIndex( activity );
			if ( index >= 0 )  mainTaskActivities_.remove( index );
		}
		
		private boolean isLaunchActivity( Activity activity )
		{
			return ( ( activity != null ) && ( appLaunchClassName_ != null ) && appLaunchClassName_.equalsIgnoreCase( activity.getClass().getName() ) );
		}
		
		//drops stale entries; returns -1 if the activity is not found.
		private int updateActivitiesAndGetIndex( Activity activity )
		{
			int activityIndex = -1;
			
			// Scans from the end so remove(i) never shifts an entry not yet visited. A removal
			// below an already found index shifts that entry down one, hence the decrement: found
			// at 3, a stale entry at 1 removed, result 2.
			for ( int i = mainTaskActivities_.size()-1; i >= 0; i-- )
			{
				WeakReference<Activity> aref = mainTaskActivities_.get(i);
				Activity   a    = aref.get();
				if ( ( a == null ) || ( a.getTaskId() != mainTaskId_ ) )
				{
					mainTaskActivities_.remove(i);
					if ( activityIndex >= 0 )  activityIndex--;
				}
				else if ( a == activity )  activityIndex = i;
			}
			
			if ( activityIndex < -1 )  activityIndex = -1;  //-1 means NOT FOUND
			return ( activityIndex );
		}
		
		private void updateActivitiesAndRemoveClass( Class targetActivityClass )
		{
			for ( int i = mainTaskActivities_.size()-1; i >= 0; i-- )
			{
				WeakReference<Activity> aref = mainTaskActivities_.get(i);
				Activity   a    = aref.get();
				// Matches the exact class only; subclasses are kept.
				if ( ( a == null ) || ( a.getTaskId() != mainTaskId_ ) )  mainTaskActivities_.remove(i);
				else if ( a.getClass().equals( targetActivityClass ) )
				{
					mainTaskActivities_.remove(i);
					a.finish();
				}
			}
		}
		
		private Activity getAnyMainTaskActivity()
		{
			int size = mainTaskActivities_.size();
			return ( ( size > 0 ) ? mainTaskActivities_.get(0).get() : null );
		}
		
		//this can NOT guarantee to always work when main task or activity system is transitioning.
		//caller should check and request again within a while.
		private boolean startMainTaskIfAbsent()
		{
			boolean started = true;
			try
			{
				// Returns true also when a main-task activity already exists and nothing is
				// started.
				if ( getAnyMainTaskActivity() == null )  //no main task/activity found
				{
					//start main task/activity
					Intent launchIntent = application_.getPackageManager().getLaunchIntentForPackage( appPackageName_ );
					// Needed because the launch intent is started from the Application context,
					// not an Activity.
					launchIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					application_.startActivity( launchIntent );
				}
			}
			catch ( Exception e )
			{
				started = false;
				MEKLog.e( LOG_TAG, "startMainTaskIfAbsent error: ", e );
			}
			
			return ( started );
		}

		private boolean showMainTaskActivityClass( Activity anActivity, Class targetActivityClass, Intent params )
		{
			try
			{
				//default to use current task activity
				if ( updateActivitiesAndGetIndex( anActivity ) < 0 )  anActivity = getAnyMainTaskActivity();
				
				if ( anActivity != null )
				{
					Intent activityIntent = new Intent( anActivity, targetActivityClass );
					if ( params != null )  activityIntent.putExtras( params );
					// An existing instance of the class is brought to front rather than a second
					// one being stacked.
					activityIntent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
					
					anActivity.startActivity( activityIntent );
					return ( true );
				}
				else  //application is sleeping, wake it up
				{
					// Returns false even after waking the app, so callers treat this as not shown.
					startMainTaskIfAbsent();
				}
			}
			catch ( Exception e )
			{
				MEKLog.e( LOG_TAG, "showMainTaskActivityClass error", e );
			}
			return ( false );
		}
		
		//return true if show up successfully
		private boolean showMainTaskActivity( Activity anActivity, Object targetActivity, Intent params )
		{
			try
			{
				Activity tActivity = null;
				if ( ( targetActivity != null ) && ( targetActivity instanceof Activity ) )
				{
					tActivity = (Activity)targetActivity;
				}
				
				// A null target never matches a live entry, so index >= 0 implies tActivity is
				// non-null.
				int index = updateActivitiesAndGetIndex( tActivity );
				if ( index >= 0 )  //already found
				{
					Activity fromAct = ( ( anActivity == null )  ?  tActivity : anActivity );
					return ( showMainTaskActivityClass( fromAct, tActivity.getClass(), params ) );
				}
				else if ( tActivity != null )
				{
					return ( showMainTaskActivityClass( anActivity, tActivity.getClass(), params ) );
				}
				else  //default class
				{
					return ( showMainTaskActivityClass( anActivity, NoDisplayActivity.class, params ) );
				}
			}
			catch ( Exception e )
			{
				MEKLog.e( LOG_TAG, "showMainTaskActivity error", e );
			}
			
			return ( false );
		}
	}
	
//=========================================================================
	
	private static final String LOG_TAG                = SeltavexSdk.class.getSimpleName();
	public  static final String APP_META_KEY_APPLICATIONID = "io.seltavex.sdk.ApplicationId";
	private static final Class  IntentHandlerClass     = IntentHandlerActivity.class;
	private static final Class  CodeActivateClass      = CodeActivateActivity.class;
	
	public static final String API_VERSION_V1  = ServerAPI.APIVersion.V1.toString();
	public static final String API_VERSION_V2  = ServerAPI.APIVersion.V2.toString();
	public static final String SERVER_DEV      = ServerAPI.ServerType.DEV.toString();
	public static final String SERVER_STAGE    = ServerAPI.ServerType.STAGE.toString();
	public static final String SERVER_PROD     = ServerAPI.ServerType.PROD.toString();
	
	
	private static SeltavexSdk instance_;
	private static boolean initialized_;
	
	private static String pcoAppId_;
	
	private static Application application_;
	private static String appPackageName_;
	private static String appLaunchClassName_;
	
	private ActivityManager activityManager_;
	private CodeManager     codeManager_;
	
	private SeltavexSdk( Application app, Activity currentActivity )
	{
		// Uses the static application_, assigned in initialize before this constructor runs.
		activityManager_ = new ActivityManager( application_, currentActivity );
		codeManager_     = new CodeManager();
	}
	
//==========================================================================
	/**
	 * SeltavexSdk initialize, using <b>ANY</b> {@link Activity} instance. 
	 * Add "io.seltavex.sdk.ApplicationId" to meta data of {@code Application} element of <b>AndroidManifest.xml</b>.
	 * @param anActivity any {@link Activity} instance.
	 */
	public static synchronized void initialize( Activity anActivity )
	{
		if ( !initialized_ )
		{
			try
			{
				if ( anActivity == null )  throw (new Exception( "activity is null!" ));
				
				MEKDebug.setDebugFromAppDebuggable( anActivity, true );
				application_      = anActivity.getApplication();
				appPackageName_   = application_.getPackageName();
				// getLaunchIntentForPackage returns null for a package with no launcher activity;
				// the resulting exception is caught below and leaves the SDK uninitialized.
				appLaunchClassName_ = application_.getPackageManager().getLaunchIntentForPackage( appPackageName_ ).getComponent().getClassName();
				if ( appLaunchClassName_ == null )
				{
					throw (new Exception( "no launch class found in package: " + appPackageName_ ));
				}
				
				instance_ = new SeltavexSdk( application_, anActivity );
			}
			catch ( Exception e )
			{
				MEKLog.wtf( LOG_TAG, "initialize error: ", e );
				return;
			}
			// Set only after every step succeeds, so a failed initialize can be retried by a later
			// call.
			initialized_ = true;
			MEKLog.i( LOG_TAG, "SeltavexSdk initialized" );
		}
	}
	
	/**
	 * get PCO application ID.
	 * @return  PCO application ID, which is defined in <b>AndroidManifest.xml</b> as meta data,
	 * with name={@value APP_META_KEY_APPLICATIONID} and value in the format of String.
	 */
	public static String getPcoAppId()
	{
		// Cached after the first successful read. A missing meta-data bundle or key leaves it
		// null, so the lookup is repeated on the next call.
		if ( ( pcoAppId_ == null ) && checkInitialized( "get seltavex application id" ) )
		{
			synchronized ( APP_META_KEY_APPLICATIONID )
			{
				try
				{
					PackageManager pm = application_.getPackageManager();
					ApplicationInfo appInfo = pm.getApplicationInfo( application_.getPackageName(), PackageManager.GET_META_DATA );
					pcoAppId_ = appInfo.metaData.getString( APP_META_KEY_APPLICATIONID );
				}
				catch ( Exception e )
				{
					MEKLog.e( LOG_TAG, "can not find Seltavex application id!", e );
				}
			}
		}
		return ( pcoAppId_ );
	}
	
	/**
	 * Set CodeCallback to Seltavex SDK to get notified when PCO code is ready to activate.
	 * The callback should be called on main thread.
	 * @param codeCallback
	 */
	public static void setCodeCallback( CodeCallback codeCallback )
	{
		if ( checkInitialized( "set code callback" ) )  instance_.codeManager_.setCodeCallback( codeCallback );
	}
	
	/**
	 * Set ActivateCallback to Seltavex SDK to get notified when PCO code is ready to activate.
	 * Only {@link CodeActivateActivity} is accepted as activate callback.
	 * @param activateCallback
	 */
	public static void setActivateCallback( ActivateCallback activateCallback )
	{
		if ( checkInitialized( "start activate callback" ) )
		{
			// getClass().equals rejects subclasses of CodeActivateActivity as well as other
			// classes. Null is always accepted and clears the callback.
			if ( ( activateCallback == null ) || CodeActivateClass.equals( activateCallback.getClass() ) )
			{
				instance_.codeManager_.setActivateCallback( activateCallback );
			}
			else
			{
				MEKLog.e( LOG_TAG, "setActivateCallback error: " + activateCallback.getClass() + " is not allowed to use as activate callback." );
			}
		}
	}
	
	public static void startActivateCode()
	{
		if ( checkInitialized( "startActivateCode" ) )  instance_.codeManager_.activateCode();
	}
	
	public static void cancelActivateCode()
	{
		if ( checkInitialized( "cancelActivateCode" ) )  instance_.codeManager_.finishActivateCode( true );
	}
	
	/**
	 * finish current PCO code activation, after {@link ActivateCallback#onActivateCodeDone(SeltavexCode)} is called.
	 */
	public static void finishActivateCode()
	{
		if ( checkInitialized( "finishActivateCode" ) )  instance_.codeManager_.finishActivateCode( false );
	}
	
	/**
	 * show {@link QRCodeScannerActivity}, started from the given Activity.
	 * @param anActivity the activity used to start QRCodeScannerActivity.
	 */
	public static void showQRCodeScanner( Activity anActivity )
	{
		if ( checkInitialized( "showQRCodeScanner" ) )
		{
			instance_.activityManager_.showMainTaskActivityClass( anActivity, QRCodeScannerActivity.class, null );
		}
	}
	
	/**
	 * handles the scan result; a new code is passed on to CodeCallback on the main thread.
	 * @param qrActivity {@code QRCodeScannerActivity} class instance, which contains scan result in the context.
	 */
	public static void handleQRCodeScanner( QRCodeScannerActivity qrActivity )
	{
		if ( checkInitialized( "closeQRCodeScanner" ) )
		{
			CodeWrapper codeWrapper = CodeWrapper.parseQRScanner( qrActivity );
			// A scan equal to the code already in progress is ignored without notice.
			if ( codeWrapper != null )  instance_.codeManager_.codeDetected( codeWrapper, true );
		}
	}
	
	/**
	 * get {@code Application} instance.
	 * @return  {@code Application} instance.
	 */
	public static Application getApplication()
	{
		// Before initialize this logs and returns null.
		checkInitialized( "get application instance" );
		return ( application_ );
	}
	
	/**
	 * get application package name.
	 * @return  package name.
	 */
	public static String getAppPackageName()
	{
		// Before initialize this logs and returns null.
		checkInitialized( "get application package name" );
		return ( appPackageName_ );
	}
	
	private static boolean checkInitialized( String callSource )
	{
		if ( !initialized_ )  MEKLog.e( LOG_TAG, "SeltavexSdk is NOT initialized for: " + callSource );
		return ( initialized_ );
	}
	
//==========================================================================
	
	public static void setApiVersion( String apiVersion )
	{
		// Enum.valueOf throws IllegalArgumentException for an unknown name, and
		// NullPointerException for null, straight to the caller.
		ServerAPI.setDefaultAPIVersion( ServerAPI.APIVersion.valueOf( apiVersion ) );
	}
	
	public static String getApiVersion()
	{
		return ( ServerAPI.getDefaultAPIVersion().toString() );
	}
	
	//server should be one of the constants as SERVER_DEV, SERVER_STAGE, SERVER_PROD
	public static void setServer( String server )
	{
		// Same parsing as setApiVersion: an unknown or null name throws to the caller.
		ServerAPI.setServerType( ServerAPI.ServerType.valueOf( server ) );
	}
	
	public static String getServer()
	{
		return ( ServerAPI.getServerType().toString() );
	}

	public static void setAccessToken( String accessToken )
	{
		ServerAPI.setAccessToken( accessToken );
	}
	
	public static String getAccessToken()
	{
		return ( ServerAPI.getAccessToken() );
	}
}
