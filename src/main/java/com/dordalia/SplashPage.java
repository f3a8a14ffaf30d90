/*
 * Shows a splash screen for three seconds and then opens MenuPage, greeting the user by name, when
 * the "Engineer" preferences hold a non-empty first_name saved by Registration; otherwise it opens
 * LoginPage.
 */
package com.dordalia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

public class SplashPage extends Activity {
	private Intent intent;
	private SharedPreferences preferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_layout);
		preferences=getSharedPreferences("Engineer",MODE_PRIVATE);
		// Defaulting to "" makes the length test below cover both a missing key and an empty
		// value.
		String first_name=preferences.getString("first_name","");
		Log.e("first_name","first_name "+first_name);
		if(first_name.length()!=0){
			TextView textView=(TextView)findViewById(R.id.firstNameTextView);
			textView.setText("Hi "+first_name);
			intent=new Intent(this,MenuPage.class);
		}
		else{
			intent=new Intent(this,LoginPage.class);
		}
		callHandler();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		new BottomBar(SplashPage.this);
	}
	
	private void callHandler(){
		Handler handler=new Handler();
		handler.postDelayed(new Runnable() {		
			@Override
			public void run() {
				startActivity(intent);
				// finish removes the splash from the back stack, so pressing Back on the next
				// screen does not return here.
				finish();
			}
		}, 3000L);		
	}
}
