/*
 * Runs a caller's action at one point in an interstitial's lifecycle, which a subclass picks
 * through currentState() as an ActionTiming value. show stores the action and may run it at once;
 * otherwise onFinished or onDismissed run it later. A stored action runs at most once. The static
 * receiver, shared by every instance, listens for playback state broadcasts and keeps the current
 * item from a Paused broadcast when awaitingItem is set.
 */
package com.mivorio.dev640835.app669193;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	/**
	 * One receiver for the process; the null checks keep repeated register calls from registering
	 * twice and repeated unregister calls from unregistering twice.
	 */
	private static AudioServiceReceiver stateReceiver = null;
	static boolean playbackPaused = false;
	static AudioItem lastItem = null;
	/**
	 * When true, the next Paused broadcast stores its current item in lastItem and clears the
	 * flag.
	 */
	static boolean awaitingItem = false;
	static Context appContext;
	
	boolean enabled = true;
	
	static void registerStateReceiver(Context context) {
		
		if (stateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app669193.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, filter);
		}
	}
	
	static void unregisterStateReceiver(Context context) {
		
		// The catch covers a receiver the context never registered, and the field is reset either
		// way.
		if (stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
			}
			catch (IllegalArgumentException ex) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
				ex.printStackTrace();
			}
			stateReceiver = null;
		}
	}
	
	private Runnable pendingAction;
	
	/**
	 * Clearing after the run makes each action run at most once, so later calls from show,
	 * onFinished or onDismissed do nothing.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}
	
	protected abstract boolean canShow(Activity act);
	
	protected abstract boolean isAvailable(Activity activity);
	
	protected abstract boolean isReady();
	
	/**
	 * When the pending action runs, as one of the {@link ActionTiming} values.
	 */
	protected abstract int currentState();
	
	protected void onShown(Activity activity) { }
	
	protected final void onFinished() {
		// ON_DISMISS actions also run on finish, so whichever of finish or dismiss comes first
		// runs them.
		if (currentState() == ActionTiming.ON_FINISH
				|| currentState() == ActionTiming.ON_DISMISS)
			runPendingAction();
		
		ActivityTracker.onInterstitialFinished();
	}
	
	protected final void onDismissed() {
    	if (currentState() == ActionTiming.ON_DISMISS)
			runPendingAction();
		
		ActivityTracker.onInterstitialFinished();
	}
	
	/**
	 * BEFORE_SHOW runs the action before availability is checked, and an unavailable ad or
	 * AFTER_SHOW runs it right after. ON_FINISH and ON_DISMISS wait for onFinished or onDismissed.
	 * Returns what isAvailable reported.
	 */
	public final boolean show(Activity activity, Runnable action) {
		pendingAction = action;

		if (currentState() == ActionTiming.BEFORE_SHOW) {	
			runPendingAction();
			ActivityTracker.onInterstitialFinished();
		}
 
		boolean result = isAvailable(activity);
		
		// If not shown immediately, run action
		// Otherwise wait for onShown event
		if (!result || currentState() == ActionTiming.AFTER_SHOW) {
			runPendingAction();
			ActivityTracker.onInterstitialFinished();
		}
		
		return result;
	}
	
	public static class AudioServiceReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if (intent == null) return;
	        final String action = intent.getAction();
	        if ("com.mivorio.dev640835.app669193.broadcast.STATE_CHANGED".equals(action)) {
	            final String stateName = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.STATE");
	            // valueOf throws if the state extra is missing or names no PlaybackState constant.
	            final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
	            
	            switch (state) {
	                case Paused :
	                	if (awaitingItem) {
	                		lastItem = intent.getParcelableExtra(
	                				"com.mivorio.dev640835.app669193.extra.CURRENT_ITEM");
	                		awaitingItem = false;
	                	}
	                	break;
	                default :
	                	break;
	            }
	        }
	    }
	};
	
}
