/*
 * Displays a static open-source licenses layout, with no data binding or click handling.
 */
package com.lorlevo.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrevia.app5512.R;

/**
 * 開源授權資訊頁面
 *
 */
public class OpenSourceLicensesFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is returned directly and never stored in mView.
        return inflater.inflate(R.layout.fragment_open_source_licenses, container, false);
    }
}
