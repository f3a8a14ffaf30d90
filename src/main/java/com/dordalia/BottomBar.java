/*
 * Makes a layout region of the given activity open a fixed web page in whatever app can view it,
 * and shows a toast if that launch throws.
 */
package com.dordalia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.dordalia.utils.Singleton;

public class BottomBar {

	private Context context;

	
	public BottomBar(Activity context) {
		try {
			this.context = context;

	
			// If the activity has no such view the cast gives null, the next call throws, and the
			// outer catch leaves the region without a click handler.
			LinearLayout candidatesArea = (LinearLayout) context
					.findViewById(android.R.id.candidatesArea);

			candidatesArea.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						

						Uri uri = Uri.parse("http://www.training-site.example/workshops");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						BottomBar.this.context.startActivity(intent);

					} catch (Exception e) {
						e.printStackTrace();
						Singleton.getInstance().showToast(
								"Something went worng!", BottomBar.this.context);
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
