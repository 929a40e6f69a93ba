/*
 * Base activity that places a custom title bar above each subclass's content: a title text, a back
 * button that finishes the activity, and a container for extra views on the right. Subclasses must
 * call super.onCreate before setTitle or addViewRight, because the title views are bound there.
 */
package com.melridor.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.run.general.R;

public class BaseTitleActivity extends AppCompatActivity {
    private TextView titleView;
    private ImageView backButton;
    private LinearLayout rightContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.TitleTheme);
        // Must come before any content is set, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(new View(this));

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.activity_title);
        titleView = findViewById(R.id.title);
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rightContainer = findViewById(R.id.right);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes to the custom bar rather than the system title; before onCreate has run,
        // titleView is still null.
        titleView.setText(title);
    }

    public void setBackClickListener(View.OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    public void addViewRight(View v) {
        rightContainer.addView(v);
    }

}
