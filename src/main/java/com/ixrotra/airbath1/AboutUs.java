/*
 * Shows the About screen: it inflates the about layout, makes the logo open a web page in a
 * browser, and fills text views with clickable HTML links. The two bath links are worded in Korean
 * or English depending on the device's display language. The trademark text and one further text
 * come from string resources, and the email and social-page links are the same for every language.
 */
package com.ixrotra.airbath1;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class AboutUs extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		ImageView jinjinlogo = (ImageView) findViewById(R.id.img_jin_jin_logo);
		jinjinlogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// ACTION_VIEW with the BROWSABLE category and an http URI lets any installed
				// browser handle the tap.
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setData(Uri.parse("http://vendor.example"));
				startActivity(intent);

			}
		});

		TextView airBathLink 			= (TextView) findViewById(R.id.hlinkAirbath);
		TextView coldnHotLink 			= (TextView) findViewById(R.id.hlinkcoldnhot);
		TextView email 			= (TextView) findViewById(R.id.tvEmail);
		TextView trademark 			= (TextView) findViewById(R.id.tvjinjintrademark);
		TextView understand 			= (TextView) findViewById(R.id.tvunderstand);
		TextView facebook 			= (TextView) findViewById(R.id.facebook);
		
		    // getDisplayLanguage returns the language name in the default locale's own language,
		    // so a device set to Korean yields the Korean name compared here.
		    if (Locale.getDefault().getDisplayLanguage().equals("한국어")) {
		        // Korean is set
		    	String airBathHtml 		= "<a href='http://info.example/airbath'> 풍욕</a>에 대해 더 배우기";
		    	airBathLink.setTextSize(20);
				airBathLink.setText(Html.fromHtml(airBathHtml));
				// LinkMovementMethod makes the anchor tappable; without it the text shows as a
				// link but taps do nothing.
				airBathLink.setMovementMethod(LinkMovementMethod.getInstance());
				String coldnHotHtml 		= "<a href='http://info.example/cnhbath'>냉온욕</a>에 대해 더 배우기";
				coldnHotLink.setTextSize(20);
				coldnHotLink.setText(Html.fromHtml(coldnHotHtml));
				coldnHotLink.setMovementMethod(LinkMovementMethod.getInstance());
		    } else {
		    	String airBathHtml 		= "More info on <a href='http://info.example/airbath'> Air Bath</a>ing";
		    	airBathLink.setTextSize(20);
				airBathLink.setText(Html.fromHtml(airBathHtml));
				airBathLink.setMovementMethod(LinkMovementMethod.getInstance());
				String coldnHotHtml 		= "More info on <a href='http://info.example/cnhbath'>Cold and Hot Water Bath</a>ing";
				coldnHotLink.setTextSize(20);
				coldnHotLink.setText(Html.fromHtml(coldnHotHtml));
				coldnHotLink.setMovementMethod(LinkMovementMethod.getInstance());
		    }
		
		trademark.setText(getResources().getString(R.string.jinjintrademark));
		understand.setText(getResources().getString(R.string.understand));

		// The mailto anchor opens a mail app addressed to the shown address.
		String emailHtml = "Send email: <a href=\"mailto:contact@mail.example\">contact@mail.example</a>";

		email.setTextSize(20);
		email.setText(Html.fromHtml(emailHtml));
		email.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Link to a social page, rendered and made tappable like the links above.
		String facebookHtml 		= "<a href='https://www.facebook.com/example.page'>Facebook Air Bath</a>";
    	facebook.setTextSize(20);
		facebook.setText(Html.fromHtml(facebookHtml));
		facebook.setMovementMethod(LinkMovementMethod.getInstance());

		
	}

}
