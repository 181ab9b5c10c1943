/*
 * Shows the intro layout in one of two forms chosen by the "page_type" extra. One is a
 * first-launch form with a start button that opens PageHome; the other is a help form with a title
 * bar and back button. The chosen views are shown and the others hidden, while any other value
 * leaves the layout's default visibility untouched.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class PageIntro extends BaseActivity {
    private View titleBar;
    private View backButton;
    private View startLayout;

    private ImageView dividerImage;
    private TextView startButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_intro);
        titleBar = findViewById(R.id.page_intro_title_bar);
        // The back view uses the settings page's id name, page_setting_back, and the click
        // listener matches on that same id.
        backButton = findViewById(R.id.page_setting_back);
        dividerImage = (ImageView) findViewById(R.id.page_intro_divider);
        startLayout = findViewById(R.id.page_intro_start);
        startButton = (TextView) findViewById(R.id.page_intro_start_btn);

        backButton.setOnClickListener(clickListener);
        startButton.setOnClickListener(clickListener);

        // 1 = first launch, 2 = opened as help from the settings page
        int pageType = getIntent().getExtras().getInt("page_type");
        // Type 1 hides the title bar and divider so only the start area remains; type 2 is the
        // reverse.
        if (pageType == 1) {
            titleBar.setVisibility(View.GONE);
            dividerImage.setVisibility(View.GONE);
            startLayout.setVisibility(View.VISIBLE);
        } else if (pageType == 2) {
            startLayout.setVisibility(View.GONE);
            titleBar.setVisibility(View.VISIBLE);
            dividerImage.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.page_setting_back:
                    finish();
                    break;
                case R.id.page_intro_start_btn:
                    Intent intent = new Intent(PageIntro.this, PageHome.class);
                    startActivity(intent);
                    // Finishing right after starting PageHome removes the intro from the back
                    // stack, so pressing back on the home page does not return here.
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

}
