/*
 * Shows three introduction texts from string resources, with clickable, underlined words placed at
 * fixed character ranges. One kind of link opens a mail app. The other two close the screen with
 * result code 94 or 87. LinkMovementMethod is set on each TextView; without it the ClickableSpans
 * would never receive taps.
 */
package com.melridor.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.melridor.run.general.R;

public class EnvironmentIntroductionActivity extends Activity {
	/**
	 * Shared by the a1 and a2 texts; opens a mailto link whose subject, recipient and body all
	 * come from string resources.
	 */
	ClickableSpan mailSpan=new ClickableSpan() {
		
		@Override
		public void onClick(View widget) {
			
			String mailSubject=getString(R.string.String_Custom_Service_Mail_Subject);
			String mailAddress=getString(R.string.String_Custom_Service_Mail);
			String mailContent=getString(R.string.String_Login_Intro_Mail_Content);
			// If startActivity throws, for example because no app handles the mailto link, the
			// catch falls back to a plain-text share that carries only the body.
			try {
				Intent send=new Intent(Intent.ACTION_VIEW);
				String uriString="mailto:?subject="+mailSubject+"&to="+mailAddress+"&body="+mailContent;
				send.setData(Uri.parse(uriString));
				startActivity(send);
			}


            catch(Exception e){
                Intent send=new Intent(Intent.ACTION_SEND);
            	send.putExtra(Intent.EXTRA_TEXT, mailContent);
				send.setType("text/plain");
                startActivity(send);
			}
		}
		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(true);
		}
	};
	
	ClickableSpan cancelSpan=new ClickableSpan() {
		
		@Override
		public void onClick(View widget) {
			// Finishes with result 94 and no Intent data.
			setResult(94);
			finish();
		}
		

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(true);
		}
	};
	ClickableSpan confirmSpan=new ClickableSpan() {
		
		@Override
		public void onClick(View widget) {
			// Finishes with result 87, the same result for every text where this span is placed.
			setResult(87);
			finish();
		}
		

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(true);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_environment_introduction);
		SpannableString a1=new SpannableString(getString(R.string.String_Login_Intro_A1));
		// Span ends are exclusive, so 160 to 164 covers four characters; a text shorter than 165
		// characters, such as a shorter translation, gets no link at all.
		if(a1.length()>=165){
			a1.setSpan(mailSpan, 160, 164, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		SpannableString a2=new SpannableString(getString(R.string.String_Login_Intro_A2));
		// Both spans are set only when the text has at least 86 characters, which covers the end
		// of the mail range. For example, an 80-character text gets neither the confirm link nor
		// the mail link.
		if(a2.length()>=86){
			a2.setSpan(confirmSpan, 57, 62, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			a2.setSpan(mailSpan, 82, 86, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);	
		}
		
		SpannableString s=new SpannableString(getString(R.string.String_Login_Intro_Select));
		// The guard of 28 matches the exclusive end of the confirm range, so 14 to 19 and 23 to 28
		// always fit when it passes.
		if(s.length()>=28){
			s.setSpan(cancelSpan, 14, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.setSpan(confirmSpan, 23, 28, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		TextView a1View=(TextView) findViewById(R.id.tv_env_intro_a1);
		a1View.setText(a1);
		a1View.setMovementMethod(LinkMovementMethod.getInstance());
		// A transparent highlight hides the colour that would otherwise flash over a link when it
		// is tapped.
		a1View.setHighlightColor(Color.TRANSPARENT);
		
		TextView a2View=(TextView) findViewById(R.id.tv_env_intro_a2);
		a2View.setText(a2);
		a2View.setMovementMethod(LinkMovementMethod.getInstance());
		a2View.setHighlightColor(Color.TRANSPARENT);
		
		TextView sView=(TextView) findViewById(R.id.tv_env_intro_select);
		sView.setText(s);
		sView.setMovementMethod(LinkMovementMethod.getInstance());
		sView.setHighlightColor(Color.TRANSPARENT);
	}
}
