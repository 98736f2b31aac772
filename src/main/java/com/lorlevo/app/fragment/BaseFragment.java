/*
 * Base for the app's fragments: the subclass stores its inflated root in mView, and the lookup
 * helpers search only under it, returning null before inflation. The toast helpers do nothing
 * while the fragment is detached.
 */
package com.lorlevo.app.fragment;

import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lorlevo.app.bean.UserInfo;

/**
 * Subclasses inflate their layout in onCreateView and keep it in mView.
 */
public class BaseFragment extends Fragment {

    protected View mView;

    protected UserInfo userInfo;

    @SuppressWarnings("unchecked")
    protected <T extends View> T getViewById(int id) {
        // The result takes whatever type T the caller assigns, so a wrong view type fails there
        // with ClassCastException.
        return mView == null ? null : mView.findViewById(id);
    }

    /**
     * Finds the view and, when this fragment is an OnClickListener, makes it the view's listener.
     */
    protected <T extends View> T getViewByIdToClick(int id) {
        T view = getViewById(id);
        if (view != null && this instanceof View.OnClickListener) {
            view.setOnClickListener((View.OnClickListener) this);
        }
        return view;
    }

    protected void showToast(int resId) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    protected void showToast(String msg) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }
}
