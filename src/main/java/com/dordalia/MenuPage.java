package com.dordalia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dordalia.adapters.NavDrawerListAdapter;
import com.dordalia.bean.Messages;
import com.dordalia.bean.NavDrawerItem;
import com.dordalia.fragments.PdfGuideListFragment;
import com.dordalia.socialmedia.AsyncFacebookRunner;
import com.dordalia.socialmedia.DialogError;
import com.dordalia.socialmedia.Facebook;
import com.dordalia.socialmedia.FacebookError;
import com.dordalia.twitter.TwitterApp;
import com.dordalia.utils.HttpImp;
import com.dordalia.utils.Singleton;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;

import twitter4j.auth.RequestToken;

/**
 * Engineering Resources.
 * 
 * This class represents activity menu page where all the side menu will be
 * display like pdfs, ebook extracts, engineering slides etc. When user click on
 * any side menu option a fragment will be added by dynamically replacing
 * fragment list inside a activity.
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MenuPage extends ActionBarActivity {

	private DrawerLayout mDrawerLayout; // drawerlayout object
	private ListView mDrawerList; // side menu list
	private ActionBarDrawerToggle mDrawerToggle; // handle click events on menu
													// item
	private String[] navMenuTitles; // title of side menu items
	private ArrayList<NavDrawerItem> navDrawerItems; // an arraylist of side
														// menu
	private NavDrawerListAdapter adapter; // adapter for side menu and
											// arraylist
	private ActionBar actionBar; // action bar to set on top
	private ProgressDialog pd;
	// Facebook
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;

	private int drawerClosePosition = 0;
	// Message shared via Facebook, Twitter and Email
	String shareMessage = "Engineering Resources – Busy expanding my technical mind!";
	private RequestToken requestToken;
	// Twitter
	public static TwitterApp mTwitter;
	// The register reminder's timer, see callIntervals
	private Timer timer;

	// Twitter login listener
	private final TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {
		@Override
		public void onComplete(String value) {
			Log.e("usr name", mTwitter.getUsername());
			// A completed login posts the shared message straight away, with no second tap.
			Singleton.getInstance().sdkCheckAsync(new AsyncPostOnWall(null, "Twitter"));
		}

		@Override
		public void onError(String value) {
			// Clearing the static instance sends the next twiterCall down the null branch, so a
			// new instance is fetched and the listener is set again.
			mTwitter = null;
			TwitterApp.setIntance();
			Singleton.getInstance().showToast(value, MenuPage.this.getApplicationContext());
		}
	};

	@Override
	protected void onResume() {

		super.onResume();
		try {

			new BottomBar(this);
			SharedPreferences sharedPreferences = getSharedPreferences("Engineer", MODE_PRIVATE);
			// Registration is attempted on every resume, but only when an email is already stored
			// in the "Engineer" preferences, where LoginPage and Registration keep it.
			if (sharedPreferences.getString("email", "").length() != 0) {
				new AsyncRegister(sharedPreferences.getString("email", "")).execute();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Singleton.getInstance().overridePendingTransition(this);
		// nav drawer title
		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
		// declare dr layout
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// decale side menu listview
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
		// set width of side menu
		int widthPx = (getResources().getDisplayMetrics().widthPixels * 80 / 100);
		// The drawer list is set to 80% of the screen width in pixels (integer maths), so a 1080
		// px wide screen gives an 864 px wide menu.
		DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) this.mDrawerList.getLayoutParams();
		params.width = widthPx;
		this.mDrawerList.setLayoutParams(params);
		navDrawerItems = new ArrayList<NavDrawerItem>();
		// Exactly five items are added, so R.array.nav_drawer_items needs at least five entries.
		// Positions 0 to 4 here match the cases in displayView.
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[0]));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[1]));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[2]));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[3]));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[4]));
		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
		// adapter for menu and navdraweritems which will be show in side menu
		adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
		mDrawerList.setAdapter(adapter);
		setActionBar();
		// The first view is shown only on a fresh start. After recreation the fragment manager
		// restores the fragment already in frame_container.
		if (savedInstanceState == null) {
			// on first time display view for first nav item
			displayView(0);
		}

	}

	/**
	 * This method is is used to set action bar where we can see our menu option
	 * and on left we have a side drawer menu option
	 */

	private void setActionBar() {

		// One non-cancelable dialog per activity. It is dismissed in the Facebook completion
		// callback.
		pd = new ProgressDialog(MenuPage.this);
		pd.setCancelable(false);
		pd.setMessage(getString(R.string.verifying_loading));
		// enabling action bar app icon and behaving it as toggle button
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.menu);
		// setting blue background layout
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_rectangle));
		// setting title Engineering Resources
		actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.app_name) + "</font>"));
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.transparent_rectangle, R.string.app_name,
				R.string.app_name) {
			public void onDrawerClosed(View view) {

				// The title follows the last position passed to displayView.
				actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + navMenuTitles[drawerClosePosition] + "</font>"));
				// calling onPrepareOptionsMenu() to show action bar icons
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.engineeringresourcemenu)
						+ "</font>"));
				// calling onPrepareOptionsMenu() to hide action bar icons
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_page, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The drawer toggle gets the first chance at the tap, so the home icon opens or closes the
		// drawer. Only other items reach the switch.
		if (mDrawerToggle.onOptionsItemSelected(item)) {

			return true;

		} else {

			switch (item.getItemId()) {
			case R.id.shareImageView:
				selectsharOption();
				break;

			default:
				return super.onOptionsItemSelected(item);
			}

			return true;
		}

	}

	/**
	 * This method will show Facebook, Twitter and Share via options after
	 * selecting share icon in menu page
	 */
	private void selectsharOption() {
		final CharSequence[] options = { "Facebook", "Twitter", "Email", "Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Share:");
		builder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Branches are chosen by comparing label text, so these strings must stay
				// identical to the entries in options. "Cancel" matches no branch and simply
				// closes the dialog.
				if (options[item].equals("Facebook")) {

					postOnFbWall();

				} else if (options[item].equals("Twitter")) {

					twiterCall();

				} else if (options[item].equals("Email")) {

					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/html");
					final PackageManager pm = getPackageManager();
					final List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
					if (!(matches.isEmpty())) {
						for (final ResolveInfo info : matches) {
							// A chooser is started for the first resolved activity whose package or
							// class name contains "gmail". If none matches, the Email option does
							// nothing.
							if ((info.activityInfo.packageName.toLowerCase().contains("gmail"))
									|| (info.activityInfo.name.toLowerCase().contains("gmail"))) {

								emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
								emailIntent.setPackage(info.activityInfo.packageName);
								startActivity(Intent.createChooser(emailIntent, "Engineering Resources"));
								break;
							}
						}
					}
				}
			}
		});
		builder.show();

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * This method shows the fragment for the selected side menu item, or opens
	 * the contact page in the browser for the last item
	 */
	private void displayView(int position) {
		// Stored before the switch so onDrawerClosed can use it as an index into navMenuTitles.
		// The browser item (4) also sets it, so closing the drawer afterwards shows that item's
		// title.
		drawerClosePosition = position;
		Fragment fragment = new PdfGuideListFragment();
		Bundle bundle = new Bundle();
		switch (position) {
		case 0:
			bundle.putString("key", "pdfs");
			fragment.setArguments(bundle);
			setFragmentToDrawerItem(fragment, position);
			break;
		case 1:
			bundle.putString("key", "ebook extracts");
			fragment.setArguments(bundle);
			setFragmentToDrawerItem(fragment, position);
			break;
		case 2:
			bundle.putString("key", "engineering slides");
			fragment.setArguments(bundle);
			setFragmentToDrawerItem(fragment, position);
			break;
		case 3:
			bundle.putString("key", "technical papers");
			fragment.setArguments(bundle);
			setFragmentToDrawerItem(fragment, position);
			break;
		case 4:
			// If no activity can handle the view intent, startActivity throws, and the catch shows
			// a toast instead of crashing.
			try {
				
				Uri uri = Uri.parse("http://www.publisher.example/contact");
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(launchBrowser);

			} catch (Exception e) {
				e.printStackTrace();
				Singleton.getInstance().showToast("Something went worng!", this);
			}

			// Returning here skips callIntervals for the browser item. It also leaves the drawer
			// open, because setFragmentToDrawerItem is not called.
			return;
		default:
			break;
		}
		callIntervals(false);
	}

	/**
	 * Empty on purpose in effect: the setTitle call in setFragmentToDrawerItem does nothing. The
	 * visible title is set only through actionBar in setActionBar and the drawer callbacks.
	 */
	@Override
	public void setTitle(CharSequence title) {

	}

	/**
	 * Syncs the drawer toggle state after the activity has been created
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	/**
	 * Passes configuration changes on to the drawer toggle
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);

	}

	/**
	 * This is called whenever side menu option clicked will go.
	 * 
	 * @param fragment
	 * @param position
	 */
	private void setFragmentToDrawerItem(Fragment fragment, int position) {

		// displayView always passes a new fragment, so the else branch is reached only if another
		// caller passes null.
		if (fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			// replace() drops whatever fragment is in frame_container. commit() is asynchronous,
			// so the new fragment is not attached yet when the next lines run.
			fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
			setTitle(navMenuTitles[position]);
			mDrawerLayout.closeDrawer(mDrawerList);
		} else {
			Toast.makeText(this, "Coming Soon!", Toast.LENGTH_SHORT).show();
			Log.e("MainActivity", "Error in creating fragment");
		}

	}

	/**
	 * Slide side menu item listener function which will call a function display
	 * view with reference object of item which will be clicked like
	 * pdfs,ebooks,engineering slides etc.
	 */
	private class SlideMenuClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			displayView(position);
		}
	}

	/**
	 * This method schedules a repeating timer that, after 2 seconds and then
	 * every 7 seconds, asks the user to register with a toast
	 * 
	 * @param value whether the register toast is shown
	 */
	private void callIntervals(final boolean value) {
		// Each call cancels the previous Timer and creates a new one; onDestroy cancels the last.
		// With delays of 2000 and 7000 ms the task runs at 2 s, 9 s, 16 s and so on, and a toast
		// appears only when value is true.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Timer tasks run on the timer's own background thread, and a Toast has to be
				// shown from the UI thread.
				MenuPage.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (value) {
							Toast.makeText(MenuPage.this, "Please Register !", Toast.LENGTH_LONG).show();
						}

					}
				});

			}
		}, 2000, 7000);
	}

	/**
	 * This method post a message on Fb wall
	 */
	private void postOnFbWall() {

		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		mFacebook.authorize(MenuPage.this, new String[] { "publish_actions", "publish_stream", "email", "user_about_me",
				"user_birthday", "user_website", "friends_photos", "user_photos" }, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				if (!(mFacebook.isSessionValid())) {
					if (!"".equals(mFacebook.getAccessToken()) && (mFacebook.getAccessToken() != null)) {
						try {
							Log.v("onComplete", "called : " + values);
							pd.dismiss();
							Singleton.getInstance().sdkCheckAsync(new AsyncPostOnWall(mFacebook, "Facebook"));
						} catch (Exception e) {
							e.printStackTrace();

						}

					} else {
						Singleton.getInstance().showToast("UnSuccess", MenuPage.this.getApplicationContext());
					}
				} else {
					pd.dismiss();
					// Posting a status on facebook wall
					Singleton.getInstance().sdkCheckAsync(new AsyncPostOnWall(mFacebook, "Facebook"));
				}
			}

			@Override
			public void onError(DialogError e) {
				Log.e("Err...", e.toString());
				Singleton.getInstance().showToast("Error..." + e.toString(), MenuPage.this.getApplicationContext());

			}

			@Override
			public void onCancel() {
				Singleton.getInstance().showToast("Cancel", MenuPage.this.getApplicationContext());

			}

			@Override
			public void onFacebookError(FacebookError e) {
				Singleton.getInstance().showToast("Fb error", MenuPage.this.getApplicationContext());

				try {
					// Logout failures are only logged, so the error toast above is still the only
					// feedback the user gets.
					mFacebook.logout(MenuPage.this);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}
		});

	}

	/**
	 * Async class for displaying loading progress while doing some process in
	 * background
	 */

	class AsyncPostOnWall extends AsyncTask<Void, Void, String> {
		private Facebook facebook;
		private ProgressDialog dialog;
		String type;

		public AsyncPostOnWall(Facebook mFacebook, String string) {
			this.type = string;
			// The Facebook object is kept only for the "Facebook" type. The Twitter path uses the
			// static mTwitter instead, so null is fine there.
			if (type.equals("Facebook")) {
				facebook = mFacebook;
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(MenuPage.this, "", "Loading..");
		}

		@Override
		protected String doInBackground(Void... params) {
			// An empty result means success. Any exception text is returned instead and shown as
			// the toast in onPostExecute.
			String messageSent = "";

			if (type.equals("Facebook")) {
				try {

					facebook.postMessageOnWall(shareMessage, MenuPage.this);
				} catch (Exception e) {
					messageSent = e.toString();
					e.printStackTrace();
				}

			} else if (type.equals("Twitter")) {
				try {
					Log.e("Twitter", shareMessage);
					mTwitter.updateStatus(shareMessage);
				} catch (Exception e) {
					messageSent = e.toString();
					e.printStackTrace();
				}

			}

			return messageSent;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog != null)
				dialog.dismiss();

			// result is never null here, because doInBackground returns either "" or e.toString().
			if (result.length() == 0) {
				Singleton.getInstance().showToast(MenuPage.this.getString(R.string.successfully_post),
						getApplicationContext());
			} else {
				Singleton.getInstance().showToast(result, getApplicationContext());
			}

		}

	}

	/**
	 * This method is called whenevr twitter button clicked; it logs in to
	 * Twitter or posts the status if already logged in
	 */
	public void twiterCall() {
		// With no connection only the no-internet toast is shown, and Twitter is not touched.
		boolean isConnected = Singleton.getInstance().isConnectingToInternet(getApplicationContext());
		if (isConnected) {
			// Three cases. With no instance yet, one is obtained and the login listener is
			// attached. With a known username, the post goes out directly. Otherwise the listener
			// is re-attached.
			if (mTwitter == null) {

				mTwitter = TwitterApp.getInstance(MenuPage.this);
				mTwitter.setListener(mTwLoginDialogListener);

			} else if (mTwitter.getUsername() != null) {

				Singleton.getInstance().sdkCheckAsync(new AsyncPostOnWall(null, "Twitter"));

			} else {
				mTwitter.setListener(mTwLoginDialogListener);
				mTwitter = TwitterApp.getInstance(getApplicationContext());
			}

		} else {
			Singleton.getInstance().showToastNoInternet(getApplicationContext());
		}
	}

	/**
	 * 
	 * This class is create for register email address
	 * 
	 */

	class AsyncRegister extends AsyncTask<String, String, String> {

		private HttpImp httpImp = new HttpImp();
		private Singleton singleton = Singleton.getInstance();

		private String regEmailAddString;

		public AsyncRegister(String email) {

			this.regEmailAddString = email;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... str) {
			String messageString = "";
			try {
				// The POST runs off the UI thread. If it throws, an empty string is returned and
				// onPostExecute decides by the status code alone.
				messageString = httpImp.getResponseFromHttpPost(postParams(regEmailAddString), getString(R.string.register_url));

			} catch (Exception e) {
				e.printStackTrace();
			}

			return messageString;

		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			try {
				// The status code is read from the same HttpImp instance that made the POST. A
				// non-200 status or any exception while parsing shows the register prompt.
				if (httpImp.getStatusCode() == HttpURLConnection.HTTP_OK) {
					Messages message = httpImp.parseMessageResponse(result);
					// The comparison ignores case. A null message skips the branch, but a null
					// getMsg() throws and ends in the catch below.
					if (message != null && message.getMsg().equalsIgnoreCase("Email already Exists")) {
						SharedPreferences sharedPreferences = getSharedPreferences("Engineer", MODE_PRIVATE);
						// commit() writes synchronously, so the email is on disk before the next
						// onResume reads it.
						sharedPreferences.edit().putString("email", regEmailAddString).commit();

					}
				} else {
					singleton.showToast("Please Register!", MenuPage.this);

				}
			} catch (Exception e) {
				e.printStackTrace();
				singleton.showToast("Please Register!", MenuPage.this);
			}

		}

		/**
		 * This method will set email
		 * 
		 * @param email
		 * @return
		 */
		private ArrayList<BasicNameValuePair> postParams(String email) {
			ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
			postParams.add(new BasicNameValuePair("email", email));
			return postParams;
		}
	}

}
