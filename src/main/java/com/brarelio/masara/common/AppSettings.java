/*
 * Builds a full-screen settings dialog on top of a host Activity (Shell) and saves every choice in
 * one private SharedPreferences file. show() first builds a header and a scrolling column. It then
 * passes a Screen wrapping that column to the host's settingsExtra and adds the shared Display,
 * App and About rows after it. Screen appends views strictly in call order, so the call sequence
 * in show() is the on-screen order. Values written here, the zoom percentage and each toggle key,
 * are read back through zoom() and on().
 */
package com.brarelio.masara.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** The per-app settings screen: a phone-style list. Each app passes its own
 *  extra rows via Screen. */
public final class AppSettings {

    /**
     * One file for every value this screen saves; prefs(), zoom(), on() and toggle() all go
     * through it, which is what lets reads see the writes.
     */
    public static final String PREFS = "masara_settings";

    // Named, never decimal: users see "Large", not "115".
    public static final int[] ZOOMS = {90, 100, 115, 130};
    /**
     * Parallel to ZOOMS: index i names ZOOMS[i], so both arrays must keep the same length and
     * order, e.g. index 2 pairs 115 with Large.
     */
    public static final String[] ZOOM_NAMES = {"Small", "Normal", "Large", "Extra large"};

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored percentage, or 100 when nothing has been saved yet; the value is not
     * checked against ZOOMS, and nameOf and the picker cope with unlisted values.
     */
    public static int zoom(Context c) {
        return prefs(c).getInt("zoom", 100);
    }

    /**
     * Reads a boolean that toggle() writes under the same key; dflt should match the one given to
     * toggle(), or the switch and this reader disagree until the first change is saved.
     */
    public static boolean on(Context c, String key, boolean dflt) {
        return prefs(c).getBoolean(key, dflt);
    }

    /**
     * Creates views and a dialog, so it must run on the UI thread.
     */
    public static void show(Shell s) {
        Dialog d = new Dialog(s,
                android.R.style.Theme_DeviceDefault_Light_NoActionBar);

        LinearLayout root = new LinearLayout(s);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFF3F0E6);

        // Plain header with a back arrow (brand colours, no SDK chrome).
        LinearLayout head = new LinearLayout(s);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setBackgroundColor(0xFF1F3D1D);
        // Converts 8 dp to pixels; at density 3, pad is 24, giving the header 24 px on the left
        // and 48 px on the other sides.
        int pad = Math.round(8 * s.getResources().getDisplayMetrics().density);
        head.setPadding(pad, pad * 2, pad * 2, pad * 2);
        TextView back = new TextView(s);
        back.setText("\u2190");
        back.setTextSize(24);
        back.setTextColor(0xFFE3B95A);
        back.setPadding(pad * 2, 0, pad * 2, 0);
        back.setOnClickListener(v -> d.dismiss());
        head.addView(back);
        TextView title = new TextView(s);
        title.setText("App settings");
        title.setTextSize(20);
        title.setTextColor(0xFFF3F0E6);
        title.setTypeface(Typeface.SERIF);
        head.addView(title);
        root.addView(head);

        ScrollView sv = new ScrollView(s);
        LinearLayout area = new LinearLayout(s);
        area.setOrientation(LinearLayout.VERTICAL);
        area.setPadding(0, 0, 0, pad * 4);
        sv.addView(area);
        // Height 0 with weight 1 lets the scroll view take all the height left under the header,
        // so only the rows scroll.
        root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        Screen g = new Screen(s, area, d);
        // The host adds its own rows here, before the shared sections, so they appear at the top;
        // it may also keep the Screen to call close() or activity().
        s.settingsExtra(g);

        // Display.
        g.section("Display");
        // One-element array so the click lambda can reach the view returned by action() after
        // assignment; lambdas may only capture effectively final locals.
        TextView[] zoomVal = new TextView[1];
        zoomVal[0] = g.action("Text size",
                nameOf(zoom(s)), () -> {
            // A radio list of named sizes, with the current one ticked.
            int pick = 1;
            // pick starts at index 1 (Normal) and moves to the stored value's index if it is
            // listed; a stored 115 ticks index 2, and an unlisted value leaves Normal ticked.
            for (int i = 0; i < ZOOMS.length; i++) {
                if (ZOOMS[i] == zoom(s)) pick = i;
            }
            new AlertDialog.Builder(s)
                    .setTitle("Text size")
                    .setSingleChoiceItems(ZOOM_NAMES, pick, (dlg, which) -> {
                        // Saves the percentage, calls the host's applyZoom, then relabels the row
                        // with the chosen name; Cancel closes the list without writing anything.
                        prefs(s).edit().putInt("zoom", ZOOMS[which]).apply();
                        s.applyZoom();
                        zoomVal[0].setText(ZOOM_NAMES[which]);
                        dlg.dismiss();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });
        g.toggle("Keep the screen on",
                "While the app is open", "screen_on", false,
                on -> s.applyScreenOn());

        // App.
        g.section("App");
        // selfUpdate decides whether the version row runs an update check or is a row with an
        // empty action that only shows the version.
        if (s.selfUpdate()) {
            g.action("Check for updates",
                    "Version " + version(s), () -> {
                d.dismiss();
                Updater.check(s, s.kind(), true);
            });
        } else {
            g.action("Version", version(s), () -> {});
        }
        // Alerts on a sleeping phone (not offered in the shop app). Android
        // calls this battery optimization; the app can only ask, the user decides.
        if (!"shop".equals(Push.app(s))) {
            android.os.PowerManager pm = s.getSystemService(
                    android.os.PowerManager.class);
            // Read once while the screen is built: the row's text and tap action stay as computed
            // until the dialog is opened again.
            final boolean allowed = pm != null
                    && pm.isIgnoringBatteryOptimizations(s.getPackageName());
            g.action(allowed ? "Alerts while the phone sleeps: allowed"
                            : "Allow alerts while the phone sleeps",
                    allowed ? "Android will not hold back this app's alerts."
                            : "Recommended: Android may delay alerts on a sleeping phone. Tap and choose Allow.",
                    () -> {
                if (!allowed) {
                    try {
                        s.startActivity(new android.content.Intent(
                                android.provider.Settings
                                .ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                android.net.Uri.parse("package:"
                                + s.getPackageName())));
                        // The dialog is dismissed only after startActivity returns; if that
                        // throws, the exception is dropped and the dialog stays open.
                        d.dismiss();
                    } catch (Exception ignored) {}
                }
            });
        }
        g.action("Clear saved pages",
                "Frees space. You stay logged in.", () -> {
            s.clearWebCache();
            Toast.makeText(s, "Done.", Toast.LENGTH_SHORT).show();
        });
        g.action("Phone settings for this app",
                "Permissions, notifications, battery", () -> {
            try {
                s.startActivity(new android.content.Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        android.net.Uri.parse("package:" + s.getPackageName())));
            } catch (Exception ignored) {}
        });
        // A null detail makes row() skip the second line, so this row shows only its label.
        g.action("Privacy policy", null, () -> {
            d.dismiss();
            s.openPage(Site.SITE + "privacy-policy.html");
        });
        g.action("About Orchard", "Company details, registrations and website", () -> {
            d.dismiss();
            s.openPage(Site.SITE + "app-about.html");
        });

        // About / credits.
        g.section("About this app");
        g.note("© 2026 Brightfield Trading Ltd. All rights reserved. "
                + "Unauthorised copying or use of this app or its content is prohibited "
                + "and may result in legal action.\n\n"
                + "Orchard Provisions · Brightfield Trading Ltd, "
                + "Springfield · a DPIIT-recognised Startup.");
        g.credit();

        // Content is set after every row is added. MATCH_PARENT both ways makes the dialog fill the
        // screen.
        d.setContentView(root);
        // getWindow can return null; in that case sizing and the status bar colour are skipped
        // rather than crashing.
        Window w = d.getWindow();
        if (w != null) {
            w.setLayout(MATCH_PARENT, MATCH_PARENT);
            w.setStatusBarColor(0xFF1F3D1D);
        }
        d.show();
    }

    /**
     * Maps a percentage to its name by its index in ZOOMS; any unlisted value, such as 120, shows
     * as Normal.
     */
    static String nameOf(int z) {
        for (int i = 0; i < ZOOMS.length; i++) {
            if (ZOOMS[i] == z) return ZOOM_NAMES[i];
        }
        return "Normal";
    }

    /**
     * Formats versionName followed by the version code in brackets, e.g. 1.4 (27); any failure
     * while reading package info yields a question mark.
     */
    static String version(Context c) {
        try {
            PackageInfo p = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0);
            return p.versionName + " (" + p.getLongVersionCode() + ")";
        } catch (Exception e) {
            return "?";
        }
    }

    /** The grouped list an app adds its own rows to. */
    public static final class Screen {
        /**
         * Host activity for creating views, the column that rows are appended to, and the dialog
         * that close() dismisses; show() fixes all three at construction.
         */
        final Activity act;
        final LinearLayout list;
        final Dialog dlg;
        Screen(Activity act, LinearLayout list, Dialog dlg) {
            this.act = act; this.list = list; this.dlg = dlg;
        }
        /**
         * Rounds dp to pixels with the current density; at density 2.75, dp(20) is 55.
         */
        int dp(float v) {
            return Math.round(v * act.getResources().getDisplayMetrics().density);
        }

        public void section(String name) {
            TextView t = new TextView(act);
            t.setText(name.toUpperCase());
            t.setTextColor(0xFF8A6A1E);
            t.setTextSize(12);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            t.setLetterSpacing(0.1f);
            t.setPadding(dp(20), dp(22), dp(20), dp(8));
            list.addView(t);
        }

        /**
         * Appends a row and then a 1 px separator to the column. The text column takes weight 1,
         * so any view a caller adds to the returned row sits at the right edge. A null or empty
         * detail adds no second line.
         */
        private LinearLayout row(String label, String detail) {
            LinearLayout r = new LinearLayout(act);
            r.setOrientation(LinearLayout.HORIZONTAL);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setPadding(dp(20), dp(14), dp(20), dp(14));
            r.setMinimumHeight(dp(60));
            r.setBackgroundColor(0xFFFFFFFF);
            LinearLayout text = new LinearLayout(act);
            text.setOrientation(LinearLayout.VERTICAL);
            TextView l = new TextView(act);
            l.setText(label);
            l.setTextColor(0xFF1D2A17);
            l.setTextSize(16);
            text.addView(l);
            if (detail != null && !detail.isEmpty()) {
                TextView dtl = new TextView(act);
                dtl.setText(detail);
                dtl.setTextColor(0xFF6B6B5E);
                dtl.setTextSize(13);
                dtl.setPadding(0, dp(2), 0, 0);
                text.addView(dtl);
            }
            r.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            View sep = new View(act);
            sep.setBackgroundColor(0xFFEDE7D6);
            list.addView(r);
            list.addView(sep, new LinearLayout.LayoutParams(MATCH_PARENT, 1));
            return r;
        }

        /**
         * Returns the last child of the text column: the detail view when detail is non-empty,
         * otherwise the label itself, so setText on it would then replace the label.
         */
        public TextView action(String label, String detail, Runnable go) {
            LinearLayout r = row(label, detail);
            TextView arrow = new TextView(act);
            arrow.setText("\u203A");
            arrow.setTextSize(24);
            arrow.setTextColor(0xFFB58A2C);
            r.addView(arrow);
            r.setClickable(true);
            // The foreground selector gives press feedback without replacing the white background
            // set in row().
            r.setForeground(act.getDrawable(
                    android.R.drawable.list_selector_background));
            r.setOnClickListener(v -> go.run());
            // Return the value view so callers can update it live.
            LinearLayout text = (LinearLayout) r.getChildAt(0);
            return (TextView) text.getChildAt(text.getChildCount() - 1);
        }

        public Switch toggle(String label, String detail, String pref,
                             boolean dflt, Consumer<Boolean> after) {
            LinearLayout r = row(label, detail);
            Switch sw = new Switch(act);
            // The switch is set before the listener is attached, so showing the row neither writes
            // the preference nor calls after.
            sw.setChecked(on(act, pref, dflt));
            android.content.res.ColorStateList track = new android.content.res.ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, {}},
                    new int[]{0xFF2E5B2A, 0xFFBDB6A2});
            sw.setThumbTintList(android.content.res.ColorStateList.valueOf(0xFFF6EFDB));
            sw.setTrackTintList(track);
            // Every change, whether from the switch or a tap on the row, saves the new state with
            // apply() and then passes it to after, which may be null.
            sw.setOnCheckedChangeListener((b, c) -> {
                prefs(act).edit().putBoolean(pref, c).apply();
                if (after != null) after.accept(c);
            });
            r.addView(sw);
            // Makes the whole row a tap target; toggle() goes through the change listener above,
            // so saving still happens.
            r.setOnClickListener(v -> sw.toggle());
            return sw;
        }

        public void note(String text) {
            TextView t = new TextView(act);
            t.setText(text);
            t.setTextColor(0xFF4B4B40);
            t.setTextSize(14);
            t.setLineSpacing(0, 1.25f);
            t.setPadding(dp(20), dp(12), dp(20), dp(14));
            t.setBackgroundColor(0xFFFFFFFF);
            list.addView(t);
        }

        /**
         * Adds a fixed, tappable row with the bundled logo and text; it uses its own layout
         * instead of row(), so no separator follows it.
         */
        public void credit() {
            LinearLayout r = new LinearLayout(act);
            r.setOrientation(LinearLayout.HORIZONTAL);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setPadding(dp(20), dp(14), dp(20), dp(16));
            r.setBackgroundColor(0xFFFFFFFF);

            ImageView logo = new ImageView(act);
            logo.setImageResource(R.drawable.wurusi_icon);
            android.graphics.drawable.GradientDrawable box =
                    new android.graphics.drawable.GradientDrawable();
            box.setCornerRadius(dp(10));
            box.setColor(0xFFFFFFFF);
            logo.setBackground(box);
            logo.setClipToOutline(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(44), dp(44));
            lp.rightMargin = dp(14);
            r.addView(logo, lp);

            LinearLayout text = new LinearLayout(act);
            text.setOrientation(LinearLayout.VERTICAL);
            TextView name = new TextView(act);
            name.setText("Built on Northwind Works 1.2");
            name.setTextColor(0xFF1D2A17);
            name.setTextSize(15);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            text.addView(name);
            TextView line = new TextView(act);
            line.setText("The Orchard apps and website run on Northwind, business software for startups.\n"
                    + "www.northwind.example  ·  info@northwind.example");
            line.setTextColor(0xFF6B6B5E);
            line.setTextSize(12.5f);
            line.setLineSpacing(0, 1.2f);
            line.setPadding(0, dp(3), 0, 0);
            text.addView(line);
            r.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

            r.setClickable(true);
            r.setForeground(act.getDrawable(
                    android.R.drawable.list_selector_background));
            r.setOnClickListener(v -> new AlertDialog.Builder(act)
                    .setTitle("Northwind Works")
                    .setItems(new String[]{"Open www.northwind.example",
                            "Email info@northwind.example"}, (di, which) -> {
                        // Item 0 opens the web address and any other item starts an email; if no
                        // app can handle the intent, the exception is dropped and nothing happens.
                        try {
                            act.startActivity(which == 0
                                    ? new android.content.Intent(android.content.Intent.ACTION_VIEW,
                                    android.net.Uri.parse("https://www.northwind.example"))
                                    : new android.content.Intent(android.content.Intent.ACTION_SENDTO,
                                    android.net.Uri.parse("mailto:info@northwind.example")));
                        } catch (Exception ignored) {}
                    })
                    .show());
            list.addView(r);
        }

        public Activity activity() { return act; }
        public void close() { dlg.dismiss(); }
    }

    private AppSettings() {}
}
