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
		// Tapping the logo sends a browsable VIEW intent, so the page opens outside this app.
		jinjinlogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setData(Uri.parse("http://vendor.example"));
				startActivity(intent);

			}
		});

		TextView view2 			= (TextView) findViewById(R.id.hlinkAirbath);
		TextView view3 			= (TextView) findViewById(R.id.hlinkcoldnhot);
		TextView view4 			= (TextView) findViewById(R.id.tvEmail);
		TextView view5 			= (TextView) findViewById(R.id.tvjinjintrademark);
		TextView view6 			= (TextView) findViewById(R.id.tvunderstand);
		TextView view7 			= (TextView) findViewById(R.id.facebook);
		
		    // The check compares the language name as rendered in the default locale. Only a
		    // device whose default language names itself with this exact string gets the localized
		    // link text; every other language falls to the English branch.
		    if (Locale.getDefault().getDisplayLanguage().equals("한국어")) {
		        // Korean is set
		    	String text3 		= "<a href='http://info.example/airbath'> 풍욕</a>에 대해 더 배우기";
		    	view2.setTextSize(20);
				view2.setText(Html.fromHtml(text3));
				view2.setMovementMethod(LinkMovementMethod.getInstance());
				String text4 		= "<a href='http://info.example/cnhbath'>냉온욕</a>에 대해 더 배우기";
				view3.setTextSize(20);
				view3.setText(Html.fromHtml(text4));
				view3.setMovementMethod(LinkMovementMethod.getInstance());
		    } else {
		    	String text3 		= "More info on <a href='http://info.example/airbath'> Air Bath</a>ing";
		    	view2.setTextSize(20);
				view2.setText(Html.fromHtml(text3));
				view2.setMovementMethod(LinkMovementMethod.getInstance());
				String text4 		= "More info on <a href='http://info.example/cnhbath'>Cold and Hot Water Bath</a>ing";
				view3.setTextSize(20);
				view3.setText(Html.fromHtml(text4));
				view3.setMovementMethod(LinkMovementMethod.getInstance());
		    }
		
		view5.setText(getResources().getString(R.string.jinjintrademark));
		view6.setText(getResources().getString(R.string.understand));

		// Tapping the mailto link hands the address to whatever app handles mail intents.
		String text5 = "Send email: <a href=\"mailto:contact@mail.example\">contact@mail.example</a>";

		view4.setTextSize(20);
		view4.setText(Html.fromHtml(text5));
		view4.setMovementMethod(LinkMovementMethod.getInstance());
		
		String text6 		= "<a href='https://www.facebook.com/example.page'>Facebook Air Bath</a>";
    	view7.setTextSize(20);
		view7.setText(Html.fromHtml(text6));
		view7.setMovementMethod(LinkMovementMethod.getInstance());

		
	}

}
