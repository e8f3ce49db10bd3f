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
    static AlertDialog createAboutDialog(Context context) {
        String title = context.getString(R.string.about_dialog_title,
                context.getString(R.string.app_name));
        // The wrapper applies the AboutDialog style both to the views inflated here and to the
        // dialog built from it below, so the same themed context is used for both.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);

        // Inflated with no parent; setView on the dialog supplies the container.
        View content = View.inflate(themedContext, R.layout.about_dialog, null);
        TextView versionText = (TextView) content.findViewById(R.id.app_version);
        if (versionText != null) {
            // Html.fromHtml lets markup in the format string render. The version is the installed
            // versionName, or an empty string when the package lookup fails.
            versionText.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version,
                    new Object[]{getAppVersion(context)})));
        }
        TextView developerText = (TextView) content.findViewById(R.id.app_developer);
        if (developerText != null) {
            // Without LinkMovementMethod the anchor in the formatted text would render, but
            // tapping it would not open the link.
            developerText.setMovementMethod(LinkMovementMethod.getInstance());
            developerText.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by,
                    new Object[]{"<b><a href=\"https://play.google.com/store/apps/developer?id=Sample+Studio\">Sample Studio</a></b>"})));
            developerText.setVisibility(View.VISIBLE);
        }
        TextView buildText = (TextView) content.findViewById(R.id.build_version);
        if (buildText != null) {
            buildText.setText(context.getString(R.string.about_dialog_build_version,
                    new Object[]{"4.5.2/331"}));
        }

        TextView copyrightText = (TextView) content.findViewById(R.id.copyright);
        if (copyrightText != null) {
            copyrightText.setText(context.getString(R.string.about_dialog_copyright,
                    new Object[]{"2015"}));
        }
        View separator = content.findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }
        // These three views and the custom text below are hidden on every call, whatever
        // visibility the layout gives them.
        View andromoAbout = content.findViewById(R.id.about_andromo);
        if (andromoAbout != null) {
            andromoAbout.setVisibility(View.GONE);
        }
        View andromoLogo = content.findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }
        View andromoBanner = content.findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }
        TextView customText = (TextView) content.findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }

        Analytics.getInstance();
        View analyticsNotice = content.findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        // A null click listener still closes the dialog, because AlertDialog dismisses itself
        // after a button press.
        return new AlertDialog.Builder(themedContext)
                .setTitle(title).setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    /**
     * Returns an empty string instead of throwing when the package manager cannot find this
     * package.
     */
    private static String getAppVersion(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the empty version
        }
        return version;
    }
}
