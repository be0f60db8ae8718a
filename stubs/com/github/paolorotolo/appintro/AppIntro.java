// Stand-in for the AppIntro library (served by no registry here): an activity that shows the added slides
// one at a time, with back, skip, next and done buttons and a row of page indicators.
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class AppIntro extends FragmentActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private int current = -1;
    private int containerId;
    private LinearLayout indicators;
    private Button backButton, skipButton, nextButton, doneButton;
    private boolean backButtonWithDone;
    private int selectedColor = Color.WHITE;
    private int unselectedColor = Color.GRAY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Slides change only through the buttons; AppIntro shows them in a ViewPager that can also
        // be swiped.
        FrameLayout container = new FrameLayout(this);
        containerId = View.generateViewId();
        container.setId(containerId);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        indicators = new LinearLayout(this);
        root.addView(indicators);
        LinearLayout buttons = new LinearLayout(this);
        backButton = addButton(buttons, "BACK", v -> showSlide(current - 1));
        skipButton = addButton(buttons, "SKIP", v -> onSkipPressed(slides.get(current)));
        nextButton = addButton(buttons, "NEXT", v -> showSlide(current + 1));
        doneButton = addButton(buttons, "DONE", v -> onDonePressed(slides.get(current)));
        root.addView(buttons);
        setContentView(root);
    }

    private Button addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button);
        return button;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (current < 0 && !slides.isEmpty()) {
            showSlide(0);
        }
    }

    private void showSlide(int index) {
        current = index;
        // Each change replaces the fragment, so the slide that was left is torn down; AppIntro's
        // pager keeps the neighbouring slides alive.
        getSupportFragmentManager().beginTransaction().replace(containerId, slides.get(index)).commit();
        boolean last = index == slides.size() - 1;
        backButton.setVisibility(index > 0 && (backButtonWithDone || !last) ? View.VISIBLE : View.GONE);
        skipButton.setVisibility(last ? View.GONE : View.VISIBLE);
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
        indicators.removeAllViews();
        for (int i = 0; i < slides.size(); i++) {
            TextView dot = new TextView(this);
            dot.setText("●");
            dot.setTextColor(i == index ? selectedColor : unselectedColor);
            indicators.addView(dot);
        }
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
    }

    public void setSkipText(String text) {
        skipButton.setText(text);
    }

    public void setDoneText(String text) {
        doneButton.setText(text);
    }

    public void setBackButtonVisibilityWithDone(boolean visible) {
        backButtonWithDone = visible;
    }

    public void setIndicatorColor(int selected, int unselected) {
        selectedColor = selected;
        unselectedColor = unselected;
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }
}
