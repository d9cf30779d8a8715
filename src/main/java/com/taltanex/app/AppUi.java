/*
 * Builds the app's views in code, with no XML layouts: it converts dp to pixels, styles text and
 * buttons, makes margin params and assembles a secondary screen. A screen calls screen() first,
 * then adds rows to the returned layout. It may call scrollingColumn() on that layout to take
 * whatever height is left. Every size argument is in dp and goes through dp() to become pixels, so
 * layouts scale with display density. The colour constants are shared by every screen that calls
 * these helpers.
 */
package com.taltanex.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shared view helpers for screens built in code. The colour constants mirror res/values/colors.xml.
 */
final class AppUi {
    /**
     * Opaque ARGB colours; screen() uses COLOR_SURFACE for both the background and the status bar,
     * so the two meet without a seam.
     */
    static final int COLOR_SURFACE = 0xFFF6F8FA;
    static final int COLOR_SURFACE_SUBTLE = 0xFFEAEEF2;
    static final int COLOR_INK = 0xFF1F2328;
    static final int COLOR_MUTED = 0xFF656D76;
    static final int COLOR_BRAND = 0xFF1F6FEB;

    private AppUi() {
    }

    /**
     * Widens to float so both overloads share one rounding rule.
     */
    static int dp(Context context, int value) {
        return dp(context, (float) value);
    }

    static int dp(Context context, float value) {
        // Rounds to the nearest pixel: 10dp at density 2.75 is 27.5, which Math.round turns into
        // 28.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A text view in the ink colour with a bold typeface.
     */
    static TextView title(Context context, String text, int sp) {
        TextView view = text(context, text, sp, COLOR_INK);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    static TextView text(Context context, String text, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        // Vertical centring keeps text in the middle of fixed-height rows, such as the 56dp title
        // bar.
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * The drawable is a resource id, and the description is what accessibility services read. The
     * 10dp padding on each side, with CENTER_INSIDE, shrinks the icon to fit: a 44dp button leaves
     * 24dp for the image.
     */
    static ImageButton iconButton(Context context, int drawable, String description) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(drawable);
        button.setBackgroundResource(R.drawable.icon_button_background);
        button.setScaleType(ImageButton.ScaleType.CENTER_INSIDE);
        button.setPadding(dp(context, 10), dp(context, 10), dp(context, 10), dp(context, 10));
        button.setContentDescription(description);
        return button;
    }

    /**
     * The icon is tinted white on a primary button and brand blue on a secondary one, and sits 8dp
     * before the label.
     */
    static Button iconLabelButton(Context context, String label, int drawable, boolean primary) {
        Button button = commandButton(context, label, primary);
        setButtonIcon(button, drawable, primary ? Color.WHITE : COLOR_BRAND);
        button.setCompoundDrawablePadding(dp(context, 8));
        return button;
    }

    static Button commandButton(Context context, String label, boolean primary) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(primary ? Color.WHITE : COLOR_INK);
        button.setBackgroundResource(primary ? R.drawable.button_primary : R.drawable.button_secondary);
        // Both minimum widths are cleared so that weighted buttons sharing a row can shrink below
        // the platform default.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        // There is no vertical padding, so the label fits in fixed-height buttons of 44 to 52dp.
        button.setPadding(dp(context, 8), 0, dp(context, 8), 0);
        return button;
    }

    static void setButtonIcon(Button button, int drawable, int tint) {
        setTextIcon(button, drawable, tint);
    }

    /**
     * Puts a tinted 20dp icon at the start of the text.
     */
    static void setTextIcon(TextView view, int drawable, int tint) {
        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // users of the same resource.
        Drawable icon = view.getContext().getDrawable(drawable).mutate();
        icon.setTint(tint);
        int size = dp(view.getContext(), 20);
        // Bounds must be set by hand because setCompoundDrawablesRelative uses the drawable's
        // current bounds, not its intrinsic size.
        icon.setBounds(0, 0, size, size);
        view.setCompoundDrawablesRelative(icon, null, null, null);
    }

    /**
     * Width and height are passed through unchanged (pixels, MATCH_PARENT or WRAP_CONTENT); only
     * the four margins are converted from dp.
     */
    static LinearLayout.LayoutParams margins(int width, int height, Context context,
            int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(dp(context, left), dp(context, top), dp(context, right), dp(context, bottom));
        return params;
    }

    /**
     * Light system bars in the surface colour; the content stays clear of them.
     */
    static void applySystemBars(Activity activity, View content) {
        activity.getWindow().setStatusBarColor(COLOR_SURFACE);
        activity.getWindow().setNavigationBarColor(Color.WHITE);
        // The content gets padding for the system bar insets, so it does not draw under the bars.
        content.setFitsSystemWindows(true);
        // The light flags switch the bar icons to dark so they show against the light bar colours.
        content.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    /**
     * The content of a secondary screen: a vertical surface with its top bar, back (finishes the
     * activity) and the screen title.
     */
    static LinearLayout screen(final Activity activity, String title) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(COLOR_SURFACE);
        applySystemBars(activity, content);
        // The top bar is a 56dp row: a 44dp back button, then the title.
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(activity, 8), 0, dp(activity, 16), 0);
        ImageButton back = iconButton(activity, R.drawable.ic_arrow_back, "返回");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        row.addView(back, new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)));
        // Zero width with weight 1 makes the title fill the space between the back button and the
        // row's 16dp end padding.
        LinearLayout.LayoutParams titleParams = margins(0, dp(activity, 56), activity, 12, 0, 0, 0);
        titleParams.weight = 1;
        row.addView(title(activity, title, 20), titleParams);
        content.addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 56)));
        return content;
    }

    /**
     * A padded vertical column that scrolls, filling the rest of the screen's content.
     */
    static LinearLayout scrollingColumn(Activity activity, LinearLayout content) {
        // The scroll view gets zero height and weight 1, so it takes the height left after the
        // rows already added; views added to content after this call sit below it.
        ScrollView scroll = new ScrollView(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // The column has no top padding, so the first row starts right under whatever comes before
        // it.
        column.setPadding(dp(activity, 16), 0, dp(activity, 16), dp(activity, 16));
        scroll.addView(column);
        content.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return column;
    }
}
