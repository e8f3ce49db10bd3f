package com.stream.alquran;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialog {
    /**
     * Builds the about dialog. Each view is looked up by id and skipped when the layout lacks it.
     */
    static AlertDialog createAboutDialog(Context paramContext) {
        Context localContext = paramContext;
        String title = localContext.getString(R.string.about_dialog_title,
                localContext.getString(R.string.app_name));
        // Inflating and building through the themed wrapper applies the AboutDialog style to both
        // the views and the dialog.
        ContextThemeWrapper localContextThemeWrapper = new ContextThemeWrapper(localContext, R.style.AboutDialog);

        View localView1 = View.inflate(localContextThemeWrapper, R.layout.about_dialog, null);
        TextView localTextView1 = (TextView) localView1.findViewById(R.id.app_version);
        CharSequence localCharSequence1;
        if (localTextView1 != null) {
            String str2 = getAppVersion(localContext);
            // Html.fromHtml lets markup in the formatted string render instead of showing as tags.
            localCharSequence1 = Html.fromHtml(localContext.getString(R.string.about_dialog_app_version,
                    new Object[]{str2}));
            localTextView1.setText(localCharSequence1);
        }
        TextView localTextView2 = (TextView) localView1.findViewById(R.id.app_developer);
        CharSequence localCharSequence2;
        if (localTextView2 != null) {
            // Without this movement method, the link in the developer line shows but does not
            // respond to taps.
            localTextView2.setMovementMethod(LinkMovementMethod.getInstance());
            String str1 = localContext.getString(R.string.about_dialog_developed_by,
                    new Object[]{"<b><a href=\"https://play.google.com/store/apps/developer?id=Sample+Studio\">Sample Studio</a></b>"});
            localCharSequence2 = Html.fromHtml(str1);
            localTextView2.setText(localCharSequence2);
            localTextView2.setVisibility(0);
        }
        TextView localTextView3 = (TextView) localView1.findViewById(R.id.build_version);
        if (localTextView3 != null) {
            localTextView3.setText(localContext.getString(R.string.about_dialog_build_version,
                    new Object[]{"4.5.2/331"}));
        }

        TextView localTextView4 = (TextView) localView1.findViewById(R.id.copyright);
        if (localTextView4 != null) {
            localTextView4.setText(localContext.getString(R.string.about_dialog_copyright,
                    new Object[]{"2015"}));
        }
        // The separator and developer line are made visible; the remaining optional views below
        // are hidden.
        View localView2 = localView1.findViewById(R.id.about_separator);
        if (localView2 != null) {
            localView2.setVisibility(0);
        }
        View localView3 = localView1.findViewById(R.id.about_andromo);
        if (localView3 != null) {
            localView3.setVisibility(8);
        }
        View localView4 = localView1.findViewById(R.id.andromo_logo);
        if (localView4 != null) {
            localView4.setVisibility(8);
        }
        View localView5 = localView1.findViewById(R.id.andromo_banner);
        if (localView5 != null) {
            localView5.setVisibility(8);
        }
        TextView localTextView5 = (TextView) localView1.findViewById(R.id.custom_text);
        if (localTextView5 != null) {
            localTextView5.setVisibility(8);
        }

        Analytics.getInstance();
        View localView6 = localView1.findViewById(R.id.analytics_notice);
        if (localView6 != null) {
            localView6.setVisibility(8);
        }

        // The positive button has no listener, so pressing it just dismisses the dialog.
        AlertDialog localAlertDialog = new AlertDialog.Builder(localContextThemeWrapper)
                .setTitle(title).setView(localView1)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
        return localAlertDialog;
    }

    /**
     * Returns the installed versionName, or an empty string when the package lookup fails.
     */
    private static String getAppVersion(Context paramContext) {
        String localObject = "";
        try {
            localObject = paramContext.getPackageManager().getPackageInfo(
                    paramContext.getPackageName(), 128).versionName;
        } catch (PackageManager.NameNotFoundException localNameNotFoundException) {
            // keep the empty version
        }
        return localObject;
    }
}
