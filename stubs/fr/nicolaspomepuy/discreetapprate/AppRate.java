// Stand-in for the discreet app-rate library: from the third counted open on, shows its text once
// as a bar at the foot of the activity; tapping the bar opens the app's store page.
package fr.nicolaspomepuy.discreetapprate;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AppRate {
    private static final int OPENS = 3;
    private final Activity activity;
    private String text;

    private AppRate(Activity activity) {
        this.activity = activity;
    }

    public static AppRate with(Activity activity) {
        return new AppRate(activity);
    }

    public AppRate text(String text) {
        this.text = text;
        return this;
    }

    /** Counts this open; shows the bar if it has not been shown and enough opens were counted. */
    public void checkAndShow() {
        SharedPreferences sp = activity.getSharedPreferences("discreetapprate", Activity.MODE_PRIVATE);
        int opens = sp.getInt("opens", 0) + 1;
        boolean shown = sp.getBoolean("shown", false);
        sp.edit().putInt("opens", opens).putBoolean("shown", shown || opens >= OPENS).apply();
        if (shown || opens < OPENS) return;
        final TextView bar = new TextView(activity);
        bar.setText(text);
        bar.setTextColor(Color.WHITE);
        bar.setBackgroundColor(0xdd000000);
        bar.setPadding(32, 24, 32, 24);
        bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) bar.getParent()).removeView(bar);
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName())));
            }
        });
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(bar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
