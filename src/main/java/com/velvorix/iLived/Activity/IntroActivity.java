package com.velvorix.iLived.Activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.velvorix.iLived.Fragments.iLivedFlashEvent;
import com.velvorix.iLived.Fragments.iLivedGoalEvent;
import com.velvorix.iLived.Fragments.iLivedMessageEvent;
import com.velvorix.iLived.Fragments.iLivedNotificationEvent;
import com.velvorix.iLived.Fragments.iLivedPhotoEvent;
import com.velvorix.iLived.Fragments.iLivedVideoEvent;
import com.velvorix.iLived.Model.iLivedEvent;
import com.velvorix.iLived.Model.iLivedEventHandler;
import com.velvorix.iLived.Model.iLivedSyncHandler;
import com.velvorix.iLived.R;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroActivity extends Activity {
	
	private static final String TAG = "IntroActivity";
	
	private iLivedSyncHandler iLivedSyncHandler = null;
	private iLivedEventHandler iLivedEventHandler = null;
	private BroadcastReceiver syncStatusReceiver = null;
	private BroadcastReceiver triggerEventReceiver = null;
	private BroadcastReceiver exitEventReceiver = null;
	
	private CountDownTimer syncStatusTimer = null;
	
	@Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 this.setContentView(R.layout.intro);
		 
		 this.getWindow().getDecorView().setSystemUiVisibility(8);
		 
		 this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		 
		 final ImageView syncInProgress = (ImageView)findViewById(R.id.intro_page_sync_status);
		 syncInProgress.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			    @Override
			    public boolean onPreDraw() {
			    	
			    	RelativeLayout.LayoutParams syncInProgressParams = (RelativeLayout.LayoutParams)syncInProgress.getLayoutParams();
			        // Runs before the first draw, once, and sets the top margin to a third of the screen
			        // height, e.g. 1920 px high gives 640. Returning false skips that draw, so the next
			        // one comes after the layout that setLayoutParams requests.
			        syncInProgressParams.topMargin = IntroActivity.this.getResources().getDisplayMetrics().heightPixels/3;
			        syncInProgress.getViewTreeObserver().removeOnPreDrawListener(this);
			        syncInProgress.setLayoutParams(syncInProgressParams);
			    	
			        return false;
			    }
			});
		 
		 final VideoView introVideo = (VideoView)findViewById(R.id.intro_page_video);
		 String uriPath = "android.resource://" + getPackageName() + "/"+R.raw.intro;
		 Uri uri = Uri.parse(uriPath);
		 introVideo.setVideoURI(uri);
		 introVideo.requestFocus();
		 introVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				//Make the video disappear
				introVideo.setVisibility(View.INVISIBLE);
				
				//Make the main selection buttons appear
				displayMainMenuButtons();
			}
		 });
		 introVideo.start();
		 
		 //Register the click listeners
    	 addButtonListeners();
		 
		 //Initialize the sync and event handlers
		 this.iLivedSyncHandler = new iLivedSyncHandler(this);
		 this.iLivedEventHandler = new iLivedEventHandler(this);
	}
	
	/**
	 * The receivers are added each time the activity comes to the foreground, since onPause drops them.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		addBroadcastListeners();
	}
	
	@Override
	public void onPause() {
		// Sync is stopped and all receivers are dropped whenever the activity leaves the
		// foreground; onResume adds them again. Any exception is logged so super.onPause still runs.
		try {
			//Stop sync
			this.iLivedSyncHandler.stopSync();
			
			//Remove all broadcasters
			removeBroadcastListeners();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		super.onPause();
	}
	
	private void addButtonListeners() {
		final ImageButton selfHelpButton = (ImageButton)findViewById(R.id.intro_page_selfhelp_button);
		final ImageButton syncButton = (ImageButton)findViewById(R.id.intro_page_sync_button);
		final ImageButton promoButton = (ImageButton)findViewById(R.id.intro_page_promo_button);
		final ImageButton mainMenuButton = (ImageButton)findViewById(R.id.intro_page_main_menu_button);
   	 
		selfHelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The view's selected state chooses between the normal (_n) and selected (_s)
				// image. The action runs only when the button is not selected.
				if(selfHelpButton.isSelected()) {
					selfHelpButton.setImageResource(R.drawable.mainmenu_btn_selfhelp_n);
				}
				else {
					selfHelpButton.setImageResource(R.drawable.mainmenu_btn_selfhelp_s);
					showSelfHelp();
				}
			}
		});
   	  
	 	syncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(syncButton.isSelected()) {
					syncButton.setImageResource(R.drawable.mainmenu_btn_sync_n);
				}
				else {
					syncButton.setImageResource(R.drawable.mainmenu_btn_sync_s);
					startSync();
				}
				
			}
		 });
	 	
	 	promoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(promoButton.isSelected()) {
					promoButton.setImageResource(R.drawable.mainmenu_btn_promo_n);
				}
				else {
					promoButton.setImageResource(R.drawable.mainmenu_btn_promo_s);
					showPromo();
				}
			}
		});
	 	
	 	mainMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mainMenuButton.isSelected()) {
					mainMenuButton.setImageResource(R.drawable.syncmenu_btn_mainmenu_n);
				}
				else {
					mainMenuButton.setImageResource(R.drawable.syncmenu_btn_mainmenu_s);
					goToMainMenu();
				}
			}
		});
	}
	
	/**
	 * Puts the three menu buttons back to their normal images. The main menu button is left alone.
	 */
	private void resetButtonStates() {

		final ImageButton selfHelpButton = (ImageButton)findViewById(R.id.intro_page_selfhelp_button);
		final ImageButton syncButton = (ImageButton)findViewById(R.id.intro_page_sync_button);
		final ImageButton promoButton = (ImageButton)findViewById(R.id.intro_page_promo_button);
	 		
		selfHelpButton.setImageResource(R.drawable.mainmenu_btn_selfhelp_n);
		syncButton.setImageResource(R.drawable.mainmenu_btn_sync_n);
		promoButton.setImageResource(R.drawable.mainmenu_btn_promo_n);
	}
	
	
	/**
	 * Also hides the alpha view, which hideSyncStatus shows after a sync, so going back to the
	 * menu clears it.
	 */
	private void displayMainMenuButtons() {
		//Make the background image and three main buttons appear
		ImageView introPageBG = (ImageView)findViewById(R.id.intro_page_bg);
		LinearLayout introPageMenu = (LinearLayout)findViewById(R.id.intro_page_main_menu);
		introPageBG.setVisibility(View.VISIBLE);
		introPageMenu.setVisibility(View.VISIBLE);
		
		//Make the main menu button invisible
		ImageButton mainMenuButton = (ImageButton)findViewById(R.id.intro_page_main_menu_button);
		mainMenuButton.setVisibility(View.INVISIBLE);
		
		//Make the alpha view invisible
		View alphaView = findViewById(R.id.intro_page_alpha_view);
		alphaView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Called when sync starts. It swaps the three-button menu for the single main menu button.
	 */
	private void hideMainMenuButtons() {
		resetButtonStates();
		
		LinearLayout introPageMenu = (LinearLayout)findViewById(R.id.intro_page_main_menu);
		introPageMenu.setVisibility(View.INVISIBLE);
		
		//Make the main menu button visible
		ImageButton mainMenuButton = (ImageButton)findViewById(R.id.intro_page_main_menu_button);
		mainMenuButton.setVisibility(View.VISIBLE);
	}
	
	private void showSelfHelp() {
		//do nothing
	}
	
	
	/**
	 * The menu is hidden and the listening icon starts blinking before sync begins. Errors are
	 * logged so a click never crashes the activity.
	 */
	private void startSync() {
		try {
			//Hide the selection buttons
			hideMainMenuButtons();
			
			//Animate the listening icon
			animateListening();
			
			//Start the sync process
			iLivedSyncHandler.startSync();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops sync first, then brings the menu back. A pending sync status hold is cancelled, so it
	 * does not fade in the alpha view over the menu. The listening icon's state is not changed here.
	 */
	private void goToMainMenu() {
		try {
			//Stop sync
			iLivedSyncHandler.stopSync();
			
			if (this.syncStatusTimer != null) {
				this.syncStatusTimer.cancel();
				this.syncStatusTimer = null;
			}
			
			displayMainMenuButtons();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showPromo() {
		//do nothing
	}
	
	private void addBroadcastListeners() {
		//Add the listener for sync status updates
		this.syncStatusReceiver = new BroadcastReceiver() {
			@Override
		      public void onReceive(Context context, Intent intent) {
				
				// Expects a "status" extra. "Synced" and "SyncLost" are acted on, and any other
				// value is ignored.
				if(intent.getStringExtra("status").equals("Synced")) {
					syncAchieved();
				}
				else if(intent.getStringExtra("status").equals("SyncLost")) {
					syncLost();
				}
			}
		};
		// LocalBroadcastManager delivers on the main thread, so these receivers may touch views
		// directly.
		LocalBroadcastManager.getInstance(this).registerReceiver(this.syncStatusReceiver, new IntentFilter("syncStatus"));
		
		//Add the listener for start events
		this.triggerEventReceiver = new BroadcastReceiver() {
			@Override
		      public void onReceive(Context context, Intent intent) {
				// Senders must put an iLivedEvent under the "Event" extra.
				iLivedEvent event = (iLivedEvent)intent.getSerializableExtra("Event");
				triggerEvent(event);
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(this.triggerEventReceiver, new IntentFilter("triggerEvent"));
		
		//Add the listener for exit events
		this.exitEventReceiver = new BroadcastReceiver() {
			@Override
		      public void onReceive(Context context, Intent intent) {
				iLivedEvent event = (iLivedEvent)intent.getSerializableExtra("Event");
				exitEvent(event);
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(this.exitEventReceiver, new IntentFilter("exitEvent"));
	}
	
	/**
	 * Each field is set to null once unregistered, so the receivers are no longer referenced.
	 */
	private void removeBroadcastListeners() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.syncStatusReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.triggerEventReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.exitEventReceiver);
		
		this.syncStatusReceiver = null;
		this.triggerEventReceiver = null;
		this.exitEventReceiver = null;
	}
	
	
	private void animateListening() {
		//Show the listening icon and make it blink
		ImageView syncStatus = (ImageView)findViewById(R.id.intro_page_sync_status);
		syncStatus.setVisibility(View.VISIBLE);
		syncStatus.startAnimation(AnimationUtils.loadAnimation(this, R.anim.listening_blink));
	}
	
	/**
	 * Stops the blink, shows the synced image at full opacity, then holds it for five seconds
	 * before fading.
	 */
	public void syncAchieved() {
		//The notification of the listening status has transitioned from listening to synced
		//We need to keep the status on the screen for a few seconds before progessing
		//Stop the animation
		ImageView syncStatus = (ImageView)findViewById(R.id.intro_page_sync_status);
		syncStatus.clearAnimation();
		
		//Set the sync status to green (should already be so)
		syncStatus.setImageResource(R.drawable.mainmenu_ind_sync_achieved);
		
		//Ensure the opacity is set to 1 (it should already be)
		syncStatus.setAlpha(1.0f);
		
		//Now provide a five second hold on this status.
		this.syncStatusTimer = new CountDownTimer(5000, 1000) {
		     public void onTick(long millisUntilFinished) {
		         //represents each tick
		     }

		     public void onFinish() {
		    	 //the countdown has finished, we can now make the sync status disappear and fade in the alpha view
		    	 hideSyncStatus();
		     }
		}.start();
	}
	
	private void hideSyncStatus() {
		//Stop the timer
		this.syncStatusTimer.cancel();
		this.syncStatusTimer = null;
		
		//Fade out the sync status view and then show the alpha view
		final ImageView syncStatus = (ImageView)findViewById(R.id.intro_page_sync_status);
		
		Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.syncstatus_fade);
		// Keeps the last faded frame. Without it the status icon would pop back to full opacity
		// when the animation ends.
		fadeOutAnimation.setFillAfter(true);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				//nothing to do
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				View alphaView = findViewById(R.id.intro_page_alpha_view);
				alphaView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				//nothing to do
			}
		});
		syncStatus.startAnimation(fadeOutAnimation);
	}
	
	public void syncLost() {
		
	}
	
	private void triggerEvent(iLivedEvent event) {
		Log.v(TAG, "Triggering "+event.getType());
		
		Fragment eventFragment = null;
		
		Bundle args = new Bundle();
    	args.putSerializable("Event", event);
    	
    	FragmentManager fragManager = getFragmentManager();
    	FragmentTransaction fragTransaction = fragManager.beginTransaction();
    		
    	// Type names are matched exactly and case-sensitively. An unknown type creates no
    	// fragment, and its transaction is never committed, so the screen stays as it was.
    	if(event.getType().equals("Photo")) {
    		
    		eventFragment = new iLivedPhotoEvent();
    		
    		try {
    			JSONObject jsonObject = new JSONObject(event.getProperties());
    	        // The fade is used only when the event's properties JSON has a non-null "fadeOut"
    	        // key. If the JSON can't be parsed, the error is logged and the photo is shown
    	        // without a fade.
    	        if(!jsonObject.isNull("fadeOut")) {
    	        	// Custom animations only apply to operations added after this call, so it must
    	        	// stay before the replace below. Without it, the photo shows with no
    	        	// transition.
    	        	fragTransaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
    	        }
    	    }
    	    catch(JSONException e) {
    	    	e.printStackTrace();
    	    }
    	}
    	else if(event.getType().equals("Notification")) {
    		eventFragment = new iLivedNotificationEvent();
    	}
    	else if(event.getType().equals("Flash")) {
    		eventFragment = new iLivedFlashEvent();
    	}
    	else if(event.getType().equals("Video")) {
    		eventFragment = new iLivedVideoEvent();
    	}
    	else if(event.getType().equals("Goal")) {
    		eventFragment = new iLivedGoalEvent();
    	}
    	else if(event.getType().equals("Message")) {
    		eventFragment = new iLivedMessageEvent();
    	}
    	
    	if(eventFragment!=null)
			eventFragment.setArguments(args);
		
    	// replace removes whatever fragment is in the event container, so only one event is shown
    	// at a time.
    	if(eventFragment!=null)
    		fragTransaction.replace(R.id.ilived_current_event, eventFragment).commit();
	}
	
	/**
	 * The fragment is hidden rather than removed, so it stays attached until the next triggerEvent
	 * replaces it. The event is only used for the log line.
	 */
	private void exitEvent(iLivedEvent event) {
		Log.v(TAG, "Exiting "+event.getType());
		
		FragmentManager fragManager = getFragmentManager();
		Fragment currentFragment = fragManager.findFragmentById(R.id.ilived_current_event);
		if(currentFragment != null) {
			FragmentTransaction fragTransaction = fragManager.beginTransaction();
			fragTransaction.hide(currentFragment).commit();
		}
	}
}
