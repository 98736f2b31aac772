/*
 * Hosts one fragment chosen at run time with a title bar above it. start() packs the fragment's
 * class name and a title into the launch intent, and onCreate reads both back, fills the title bar
 * and builds the fragment by reflection into the container. A back press goes first to a hosted
 * Page5Fragment, and the activity closes when that fragment does not consume it. If the fragment
 * cannot be built, the activity closes.
 */
package com.lorlevo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorlevo.app.fragment.Page5Fragment;
import com.ixrevia.app5512.R;

public class FragmentHostActivity extends BaseActivity {
    public static final String EXTRA_FRAGMENT_CLASS = "fragment_class";
    public static final String EXTRA_TITLE = "title";

    /**
     * The class travels by name, so the target needs a public no-argument constructor for the
     * reflective newInstance in onCreate to work.
     */
    public static void start(Context context, Class<? extends Fragment> fragmentClass, String title) {
        Intent intent = new Intent(context, FragmentHostActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass.getName());
        intent.putExtra(EXTRA_TITLE, title);
        context.startActivity(intent);
    }

    @Override
    public boolean shouldAddStatusBarPadding() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        // Let a hosted Page5Fragment consume the back press before closing the activity
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Fragment host = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                // A true result means the fragment handled the press itself; any other fragment,
                // or a false result, falls through to finish().
                if (host instanceof Page5Fragment && ((Page5Fragment) host).onBackPressed()) {
                    return;
                }
                finish();
            }
        });

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String clsName = getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS);

        TextView tvTitle = findViewById(R.id.tv_title);
        ImageButton btnBack = findViewById(R.id.btn_back);
        // An empty or missing title leaves whatever text the layout gives tv_title.
        if (tvTitle != null && !TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
        if (btnBack != null) {
            btnBack.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);
            btnBack.setOnClickListener(v -> finish());
        }

        // The fragment is built only on a fresh start, because after recreation the fragment
        // manager restores it and adding it again would stack a second copy; a null or empty class
        // name leaves the container empty.
        if (savedInstanceState == null && !TextUtils.isEmpty(clsName)) {
            try {
                Class<?> cls = Class.forName(clsName);
                Fragment fragment = (Fragment) cls.newInstance();
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.fragment_container, fragment);
                ft.commit();
            } catch (Exception e) {
                // An unknown class, a class that is not a Fragment (the cast throws), or a
                // constructor that fails all end here and close the activity.
                finish();
            }
        }
    }
}
