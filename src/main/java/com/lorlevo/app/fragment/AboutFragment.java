package com.lorlevo.app.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlevo.app.activity.FragmentHostActivity;
import com.lorlevo.app.util.LocaleHelper;
import com.ixrevia.app5512.R;

import java.util.Calendar;

/**
 * 關於 App 頁面
 *
 */
public class AboutFragment extends BaseFragment {

    private void bindViews() {
        TextView tvVersion = (TextView) this.getViewById(R.id.tv_about_version);
        TextView tvCopyright = (TextView) this.getViewById(R.id.tv_about_copyright);

        // These defaults remain when there is no context or the package lookup fails, so the label
        // then shows an empty name and code 0.
        String versionName = "";
        long versionCode = 0;
        if (this.getContext() != null) {
            try {
                PackageInfo pi = this.getContext().getPackageManager()
                        .getPackageInfo(this.getContext().getPackageName(), 0);
                versionName = pi.versionName != null ? pi.versionName : "";
                // API 28 and later expose the long version code; older releases only have the int
                // field, which is widened to long here.
                versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? pi.getLongVersionCode()
                        : pi.versionCode;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        if (tvVersion != null) {
            tvVersion.setText(this.getString(R.string.settings_about_version, versionName, String.valueOf(versionCode)));
        }
        if (tvCopyright != null) {
            // The year comes from the device clock each time the view is built.
            int year = Calendar.getInstance().get(Calendar.YEAR);
            tvCopyright.setText(this.getString(R.string.about_copyright, year));
        }

        View layoutPrivacy = this.getViewById(R.id.layout_about_privacy);
        if (layoutPrivacy != null) {
            layoutPrivacy.setOnClickListener(v -> this.openPrivacy());
        }

        View layoutLicenses = this.getViewById(R.id.layout_about_licenses);
        if (layoutLicenses != null) {
            layoutLicenses.setOnClickListener(v -> this.openLicenses());
        }

        View layoutContact = this.getViewById(R.id.layout_about_contact);
        if (layoutContact != null) {
            layoutContact.setOnClickListener(v -> this.handleContactClick());
        }
    }

    private void openPrivacy() {
        // The language tag picks the page variant: "en" gives /privacy/en, "zh-TW" gives
        // /privacy/zh, and any other tag, such as "ja", falls back to plain /privacy.
        String lang = LocaleHelper.getLanguage(this.requireContext());
        String path = "/privacy";
        if ("en".equals(lang)) {
            path = "/privacy/en";
        } else if ("zh-TW".equals(lang)) {
            path = "/privacy/zh";
        }
        this.openUrl("https://portal.example" + path);
    }

    private void openLicenses() {
        if (this.getActivity() != null) {
            // The string resource becomes the host screen's title, passed along with the fragment
            // class the host should show.
            FragmentHostActivity.start(this.getActivity(), OpenSourceLicensesFragment.class,
                    this.getString(R.string.about_open_source));
        }
    }

    private void handleContactClick() {
        this.showContactOptions();
    }

    private void openUrl(String url) {
        if (this.getActivity() != null) {
            try {
                // Any failure to start the viewer, such as no app handling ACTION_VIEW, is caught
                // and reported with the network-error toast instead of crashing.
                this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {
                Toast.makeText(this.getActivity(), R.string.text_network_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showContactOptions() {
        if (this.getContext() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(R.string.about_contact_us);
        builder.setMessage(R.string.about_contact_message);
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.setPositiveButton(R.string.about_contact_join, (dialog, which) -> this.openUrl("https://chat.example/contact"));
        builder.create().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and stored before bindViews so the lookups there can find this
        // fragment's views.
        this.mView = inflater.inflate(R.layout.fragment_about, container, false);
        this.bindViews();
        return this.mView;
    }
}
