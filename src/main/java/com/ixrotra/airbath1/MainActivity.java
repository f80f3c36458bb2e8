/*
 * Hosts three exercise pages in a swipe pager with matching action bar tabs, and receives the
 * callbacks from the dialogs and list adapters those pages raise. Swipes and tab taps drive each
 * other: swiping selects the tab, and tapping a tab moves the pager. A confirmed program dialog
 * records its tab in fromTab and locks swiping, so any later page change snaps back to that tab
 * until a cancel unlocks it. Chosen programs are handed to the page fragment found by its pager
 * tag and saved to default preferences. The guestbook is pushed as a named back stack fragment,
 * which back presses and delete callbacks look up by that name.
 */
package com.ixrotra.airbath1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

public class MainActivity extends ActionBarActivity implements StatFragment_AirBath.StatsNoticeDialogListener,
											  StatFragment_ColdnHot.StatsNoticeDialogListener,
											  StatFragment_JumpRope.StatsNoticeDialogListener,
											  Prefs2.StatsNoticeDialogListener,
											  WipeUserSettingsDialog.StatsNoticeDialogListener,
											  MessageArrayAdapter.DeleteNoticeDialogListener,
											  ReplyArrayAdapter.DeleteNoticeDialogListener,
											  VolumeFragment.StatsNoticeDialogListener,
											  FragmentAirBath.AirbathSwipeListener,
											  FragmentColdnHot.CnHSwipeListener,
											  FragmentJumpRope.JumpropeSwipeListener
{
	private static final int RESULT_SETTINGS = 5;
	CustomViewPager mViewPager;
	MainFragmentPagerAdapter fragmentPagerAdapter;
	
	BroadcastReceiver mReceiver;
	IntentFilter filter;
    private BackPressCloseHandler backPressCloseHandler;
    EndProgramDialogFragment endProgramDialog;
    /**
     * Index of the tab whose program dialog was confirmed (0 air bath, 1 cold and hot, 2 jump
     * rope); it is read only while swiping is locked.
     */
    private int fromTab = 0;
    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actionbar_with_fragments);		
		// The hardware volume keys adjust the music stream, rather than the ringer, while this
		// activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//handles the back button press.
        backPressCloseHandler = new BackPressCloseHandler(this);
        
		ActionBar mActionbar = getSupportActionBar();
		
		ColorDrawable colorDrawable = new ColorDrawable(this.getResources().getColor(R.color.black));
		mActionbar.setStackedBackgroundDrawable(colorDrawable);
		// Tab mode makes the tabs added at the end of onCreate show up, and the black drawable
		// colours the stacked tab bar.
		mActionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		fragmentPagerAdapter = new MainFragmentPagerAdapter(getSupportFragmentManager());
		// Screen on and off broadcasts reach only receivers registered in code, so the receiver is
		// registered here and kept until onDestroy.
		filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		 mReceiver = new ScreenReceiver();
		// REGISTER RECEIVER THAT HANDLES SCREEN ON AND SCREEN OFF LOGIC
		registerReceiver(mReceiver, filter);
		
		
		mViewPager = (CustomViewPager) findViewById(R.id.pager_1);
		mViewPager.setAdapter(fragmentPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            	// When swiping between pages, select the
                // corresponding tab.
                if(!mViewPager.getSwipeable()){
                	// While locked, the swiped position is replaced by fromTab. For example,
                	// swiping from page 0 to 1 during an air bath program selects tab 0 again and
                	// returns to page 0.
                	position= fromTab;
                }
                getSupportActionBar().setSelectedNavigationItem(position);
                // Moving without animation snaps the page back at once; when unlocked, the pager
                // is already on this page, so the call changes nothing visible.
                mViewPager.setCurrentItem(position, false);
                
            }
        });

		// Selecting a tab moves the pager, and the pager's listener then selects that same tab
		// again, which only reaches the empty onTabReselected.
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// When the tab is selected, switch to the corresponding page
                mViewPager.setCurrentItem(tab.getPosition());
			}
			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};
		
			// Tabs are added in pager order, so tab position equals page index 0, 1, 2 as
			// MainFragmentPagerAdapter builds them.
			ActionBar.Tab tab = mActionbar.newTab()
					.setText("Air Bath")
					.setTabListener(tabListener)
					.setCustomView(MainActivity.createTabView(getApplicationContext(),"Air Bath"));
			mActionbar.addTab(tab);
			
			// The display text and the key passed to createTabView differ; only the key chooses
			// the layout.
			tab = mActionbar.newTab()
					.setText("Cold and Hot Bath")
					.setTabListener(tabListener)
					.setCustomView(MainActivity.createTabView(getApplicationContext(),"ColdnHotShower"));
			mActionbar.addTab(tab);
			
			tab = mActionbar.newTab()
					.setText("Jump Rope")
					.setTabListener(tabListener)
					.setCustomView(MainActivity.createTabView(getApplicationContext(),"JumpRope"));
			mActionbar.addTab(tab);

		}
	
	/**
	 * Chooses a tab layout by exact string match on the key; a key matching none of the four
	 * branches returns null, leaving the tab without a custom view.
	 */
	private static View createTabView(final Context context, final String text) {
		  View view = null;
		  if(text.compareTo("Air Bath") == 0){
			  view = LayoutInflater.from(context).inflate(R.layout.tab_bg_airbathmain, null);
		  }
		  else if(text.compareTo("Information") == 0){
			  view = LayoutInflater.from(context).inflate(R.layout.tabs_bg_info, null);
		  }else if(text.compareTo("ColdnHotShower") == 0){
			  view = LayoutInflater.from(context).inflate(R.layout.tabs_bg_coldnhotshower, null);
		  }else if(text.compareTo("JumpRope") == 0){
			  view = LayoutInflater.from(context).inflate(R.layout.tabs_bg_jumprope, null);
		  }
		  
		return view;
		}

	@Override
    public void onBackPressed() {

        //keeps track of the last fragment displayed.
        FragmentManager fManager = getSupportFragmentManager();
        // With entries on the back stack, only a GuestBook top entry is popped, and any other top
        // entry makes the press do nothing. With an empty stack, the press goes to
        // BackPressCloseHandler instead of finishing directly.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0){
            FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() -1);
            if (backEntry.getName().equals("GuestBook")){
                fManager.popBackStack();
            }
        }
        else {
            backPressCloseHandler.onBackPressed();
        }

    }
	
	@Override
	public void onDialogPositiveClick(MessageArrayAdapter dialog, String messagekey) {
		//show to the fragment
		FragmentGuestbook fg = (FragmentGuestbook) getCurrentFragment();
		fg.deleteEntry(messagekey);
		
	}
	
	@Override
	public void onDialogNegativeClick(MessageArrayAdapter dialog) {
		
	}
	
	@Override
	public void onDialogPositiveClick(ReplyArrayAdapter dialog, String messagekey) {
		FragmentGuestbook fg = (FragmentGuestbook) getCurrentFragment();
		fg.deleteEntry(messagekey);
	}
	
	@Override
	public void onDialogNegativeClick(ReplyArrayAdapter dialog) {
		
	}
	
	@Override
	public void onDialogPositiveClick(String tag) { 
        // User touched the dialog's positive button
    	if(tag.equals("Airbath")){
    		fromTab = 0;
    	}
    	else if(tag.equals("CnH")){
    		fromTab = 1;
    	}
    	else{
    		fromTab = 2;
    	}
    	
    	// Once swipes are locked, onPageSelected returns to fromTab until onDialogNegativeClick
    	// unlocks them.
    	mViewPager.setSwipeable(false);
    }

    @Override
    public void onDialogNegativeClick() {
        // User touched the dialog's negative button
    	mViewPager.setSwipeable(true);
    }

    @Override
	public void onDestroy() {
         try {
          // unregisterReceiver throws IllegalArgumentException for a receiver that is not
          // registered; catching it lets super.onDestroy still run.
          unregisterReceiver(mReceiver);
         } catch (IllegalArgumentException e) {
          e.printStackTrace();
         }
         super.onDestroy();
	}
   
    //returns the fragment on top of the back stack (its back stack name equals its tag).
    private Fragment getCurrentFragment(){
    	
    	// Reads the top entry, so at least one back stack entry must exist. It relies on that
    	// entry's name equalling the fragment's tag, as the guestbook menu item sets up.
    	FragmentManager fragmentManager=getSupportFragmentManager();
        String fragmentTag=fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount()-1).getName();
        return getSupportFragmentManager().findFragmentByTag(fragmentTag);
    	
    }

	/**
	 * Routes a chosen program by tag to the page that owns it, then saves it. These tags differ in
	 * case from those in onDialogPositiveClick(String): "AirBath" here, "Airbath" there.
	 */
	@Override
	public void onDialogPositiveClick(DialogFragment dialog, int currentProgram, String tag) {
		int currentTabIndex = 0;
		SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = getPrefs.edit();
		
		
		if(tag.equals("AirBath")){
			// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so
			// position 0 is the air bath page; findFragmentByTag gives null for a page not yet
			// created.
			FragmentAirBath f = (FragmentAirBath) getSupportFragmentManager().findFragmentByTag("android:switcher:"+ R.id.pager_1 + ":" + currentTabIndex);
			f.setupVariables(currentProgram);
			f.displaySetupVariablesResult();
		}else if(tag.equals("CnH")){
			FragmentColdnHot f = (FragmentColdnHot) getSupportFragmentManager().findFragmentByTag("android:switcher:"+ R.id.pager_1 + ":" + 1);
			f.setTotalLaps(currentProgram);
			f.setTotalTimeTextBox();
		}else if(tag.equals("JR")){
			FragmentJumpRope f = (FragmentJumpRope) getSupportFragmentManager().findFragmentByTag("android:switcher:"+ R.id.pager_1 + ":" + 2);
			f.setTotalLaps(currentProgram);
			f.setTotalTimeTextBox();
		}else if(tag.equals("Wipe_User")){
			Toast.makeText(getApplication(), R.string.account_deleted, Toast.LENGTH_SHORT).show();
			// After an account wipe, the close handler runs as if back were pressed with an empty
			// stack.
			backPressCloseHandler.onBackPressed();			
		}
		
		// Saved for every tag, including Wipe_User and unmatched tags; commit writes synchronously
		// before returning.
		editor.putInt("currentProgram", currentProgram);
		editor.commit();
		
		
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		dialog.dismiss();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu){
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.cool_menu, menu);
		return super.onCreateOptionsMenu(menu);


	}

    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        Intent i;
        FragmentManager fManager;
        FragmentTransaction ft;
        FragmentGuestbook myfragment;
        DialogFragment pr;

        switch (item.getItemId()){

            case R.id.aboutUs:
                // Opens the about screen through an implicit action string, which some declared
                // activity must handle.
                i = new Intent("com.ixrotra.airbath1.ABOUT");
                startActivity(i);
                break;

            case R.id.guestbook:
                fManager = getSupportFragmentManager();
                ft = fManager.beginTransaction();
                myfragment = new FragmentGuestbook();
                // The tag and back stack name are both "GuestBook", which is the name that
                // onBackPressed and getCurrentFragment depend on.
                ft.add(R.id.container, myfragment, "GuestBook");
                ft.addToBackStack("GuestBook");
                ft.commit();
                break;


            case R.id.preferences:
                pr = Prefs2.newInstance();
                pr.show(getSupportFragmentManager(), "Prefs");
                break;
        }
		return false;
    }

	/**
	 * Gathers stored preference values into one multi-line string, using the shown defaults for
	 * absent keys, and shows it as a short toast.
	 */
	private void showUserSettings() {

	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	 
	    StringBuilder builder = new StringBuilder();
	 
	    builder.append("\n Username: " + sharedPrefs.getString("prefUserName", "NULL"));
	    builder.append("\n LoginUserPassword: " + sharedPrefs.getString("LoginUserPassword", "NULL"));
	    builder.append("\nkeepSignedIn:" + sharedPrefs.getBoolean("keepSignedIn", true));
	    builder.append("\nLoginCorrect:" + sharedPrefs.getBoolean("LoginCorrect", true));
	    builder.append("\n Music on:" + sharedPrefs.getBoolean("soundCheckBox", true));
	    builder.append("\n Show all the days available: " + sharedPrefs.getBoolean("dayListOption",false));
	    builder.append("\n days Completed: " + sharedPrefs.getInt("daysCompleted",0));
	 
	    Toast.makeText(getApplicationContext(), builder.toString(), Toast.LENGTH_SHORT).show();

	}
	

}
