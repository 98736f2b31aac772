/*
 * Shows the settings screen: a header with the user id, an optional score and a SIP status light,
 * above a list of menu entries that open other screens. refreshAll rebuilds header and list when
 * the view is created, on start and on resume. Between onStart and onStop a broadcast receiver
 * refreshes the header or pulses the light. The menuItems list is shared state: rebuildMenuItems
 * fills it and the inner adapter reads it by position, so the list must be filled before
 * notifyDataSetChanged. Both the score and the transfer entry appear only when the host is a
 * MainActivity reporting page 5 as visible.
 */
package com.lorlevo.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevo.app.Api26Impl;
import com.lorlevo.app.AppContext;
import com.lorlevo.app.activity.FragmentHostActivity;
import com.lorlevo.app.activity.MainActivity;
import com.lorlevo.app.activity.TransferScoreActivity;
import com.lorlevo.app.bean.UserInfo;
import com.lorlevo.app.util.PortSipSdkHelper;
import com.lorlevo.app.util.ReferralCodeDialog;
import com.lorlevo.app.util.SipLedIndicator;
import com.ixrevia.app5512.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置页面
 */
public class SettingsFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private TextView tvUserId;
    private TextView tvScore;
    private View viewSipStatus;

    private SettingsMenuAdapter adapter;
    /**
     * Backing list for the adapter, cleared and refilled in place, so the adapter never needs a
     * new list reference.
     */
    private final List<MenuItem> menuItems = new ArrayList<>();

    /**
     * Null until bindViews runs; the receiver, refreshProfile and onStop all check for null before
     * using it.
     */
    private SipLedIndicator sipLedHelper;

    /**
     * Tracks registration so repeated onStart or onStop calls neither register twice nor
     * unregister a receiver that is not registered.
     */
    private boolean dataSyncReceiverRegistered;

    private final BroadcastReceiver dataSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            // An alive-check only pulses the light without reloading the profile; the other four
            // actions re-read the profile, which also redraws the light.
            if ("com.lorlevo.app.sip_alive_check".equals(action)) {
                // SIP 活性检测
                SipLedIndicator helper = sipLedHelper;
                if (helper != null) {
                    helper.pulse();
                }
            } else if ("com.lorlevo.app.sip_register_success".equals(action)
                    || "com.lorlevo.app.sip_register_progress".equals(action)
                    || "com.lorlevo.app.sip_register_failed".equals(action)
                    || "com.lorlevo.app.refresh_chatpoint".equals(action)) {
                // refreshProfile checks isAdded itself, so a broadcast arriving while the fragment
                // is detached does nothing.
                refreshProfile();
            }
        }
    };

    private void bindViews() {
        recyclerView = getViewById(R.id.rv_settings);
        tvUserId = getViewById(R.id.tv_settings_user_id);
        tvScore = getViewById(R.id.tv_settings_score);
        viewSipStatus = getViewById(R.id.view_sip_status);
        // The indicator wraps the status view, so it can only be built after that view has been
        // looked up.
        sipLedHelper = new SipLedIndicator(viewSipStatus);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SettingsMenuAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_settings, container, false);
        // Views and adapter must exist before refreshAll, because the refresh methods skip any
        // step whose view or adapter is still null.
        bindViews();
        refreshAll();
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAll();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is live only from here until onStop, so profile updates sent while the
        // fragment is stopped are picked up by the refreshAll calls in onStart and onResume
        // instead.
        registerDataSyncReceiver();
        refreshAll();
    }

    @Override
    public void onStop() {
        // Stops listening first, then halts both LED animations and resets alpha and scale to 1,
        // so the light is not left half-faded or scaled when the fragment starts again.
        unregisterDataSyncReceiver();
        SipLedIndicator helper = sipLedHelper;
        if (helper != null) {
            helper.stopBlinking();
            helper.stopPulse();
            View led = helper.ledView;
            if (led != null) {
                led.animate().cancel();
                led.setAlpha(1f);
                led.setScaleX(1f);
                led.setScaleY(1f);
            }
        }
        super.onStop();
    }

    public void refreshAll() {
        // Returns silently when the fragment is detached or has no context, because both steps
        // need resources and the host activity.
        if (!isAdded() || getContext() == null) return;
        refreshProfile();
        rebuildMenuItems();
    }

    public void refreshMenuItems() {
        // 统一刷新菜单 + 头部
        refreshAll();
    }

    public void refreshProfile() {
        if (!isAdded() || getContext() == null) return;

        // If AppContext has no user, the header keeps its previous text and the status light is
        // not updated.
        userInfo = AppContext.getUserInfo();
        if (userInfo == null) return;

        if (tvUserId != null) {
            tvUserId.setText(getString(R.string.settings_user_id_format, userInfo.getUserId()));
        }

        boolean isShowPage5 = isShowPage5Enabled();
        if (tvScore != null) {
            if (isShowPage5) {
                // Integer division truncates: a score of 150 shows as 2 and a score of 59 shows as
                // 0.
                int minutes = userInfo.getScore() / 60;
                tvScore.setText(getString(R.string.settings_score_format, minutes));
                tvScore.setVisibility(View.VISIBLE);
            } else {
                tvScore.setVisibility(View.GONE);
            }
        }

        // 更新 SIP 状态指示灯
        if (sipLedHelper != null) {
            // PortSipSdkHelper keeps only the registered state, so the LED shows online or offline.
            boolean registered = PortSipSdkHelper.isRegisterSuccess();
            // Connecting is always passed as false here, so the indicator only ever receives
            // registered or not registered.
            boolean connecting = false;
            sipLedHelper.update(registered, connecting);
        }
    }

    private void rebuildMenuItems() {
        if (!isAdded() || getContext() == null) return;
        // Clearing first makes the rebuild repeatable, so the many refreshAll calls never
        // duplicate entries.
        menuItems.clear();

        // Insertion order is display order; every entry is non-destructive and shows a chevron.
        menuItems.add(new MenuItem(MenuType.NOTIFICATION, getString(R.string.settings_notification),
                R.drawable.ic_notification, false, true));

        // 推荐码
        menuItems.add(new MenuItem(MenuType.REFERRAL, getString(R.string.settings_referral_code),
                R.drawable.ic_referral, false, true));

        // 通知公告
        menuItems.add(new MenuItem(MenuType.ANNOUNCEMENT, getString(R.string.settings_announcement),
                R.drawable.ic_announcement, false, true));

        boolean isShowPage5 = isShowPage5Enabled();
        // With page 5 visible the list has five entries, with the transfer entry placed just
        // before About; otherwise it has four.
        if (isShowPage5) {
            menuItems.add(new MenuItem(MenuType.TRANSFER, getString(R.string.settings_transfer_score),
                    R.drawable.ic_transfer, false, true));
        }

        menuItems.add(new MenuItem(MenuType.ABOUT, getString(R.string.settings_about),
                R.drawable.ic_info, false, true));

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private boolean isShowPage5Enabled() {
        // Any other host, including none when detached, counts as page 5 hidden.
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).isPage5Visible();
        }
        return false;
    }

    public class SettingsMenuAdapter extends RecyclerView.Adapter<SettingsMenuAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_settings_menu, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Position maps straight onto menuItems, so the list and getItemCount must stay in
            // step.
            MenuItem item = menuItems.get(position);
            holder.icon.setImageResource(item.iconRes);
            holder.title.setText(item.title);
            // Every current entry passes destructive as false, so all titles are drawn in the
            // default white.
            holder.title.setTextColor(item.destructive ? 0xFFFF5252 : 0xFFFFFFFF);
            holder.chevron.setVisibility(item.showChevron ? View.VISIBLE : View.GONE);

            // The listener is set again on each bind and captures this position's item, so a
            // recycled row routes clicks to its current entry.
            holder.itemView.setOnClickListener(v -> handleMenuClick(item));
        }

        @Override
        public int getItemCount() {
            return menuItems.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView title;
            final TextView chevron;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.iv_menu_icon);
                title = itemView.findViewById(R.id.tv_menu_title);
                chevron = itemView.findViewById(R.id.tv_menu_chevron);
            }
        }
    }

    private void handleMenuClick(MenuItem item) {
        // Each branch returns after acting; most check for an attached activity first, since the
        // screens they open need one to start from.
        switch (item.type) {
            case NOTIFICATION:
                if (getActivity() != null) {
                    FragmentHostActivity.start(getActivity(), NotificationSettingsFragment.class,
                            getString(R.string.settings_notification));
                }
                return;
            case ANNOUNCEMENT:
                if (getActivity() != null) {
                    FragmentHostActivity.start(getActivity(), AnnouncementFragment.class,
                            getString(R.string.settings_announcement));
                }
                return;
            case REFERRAL:
                if(getActivity() != null) {
                    ReferralCodeDialog.show(getActivity(), true, "", null, false);
                }
                return;
            case TRANSFER:
                startActivity(new Intent(getActivity(), TransferScoreActivity.class));
                return;
            case ABOUT:
                if (getActivity() != null) {
                    FragmentHostActivity.start(getActivity(), AboutFragment.class,
                            getString(R.string.about_title));
                }
        }
    }

    public enum MenuType {
        NOTIFICATION,
        REFERRAL,
        ANNOUNCEMENT,
        TRANSFER,
        ABOUT
    }

    /**
     * Immutable description of one row; the adapter reads its fields directly.
     */
    public static class MenuItem {
        final MenuType type;
        final String title;
        final int iconRes;
        final boolean destructive;
        final boolean showChevron;

        public MenuItem(MenuType type, String title, int iconRes, boolean destructive, boolean showChevron) {
            this.type = type;
            this.title = title;
            this.iconRes = iconRes;
            this.destructive = destructive;
            this.showChevron = showChevron;
        }
    }

    private void registerDataSyncReceiver() {
        if (dataSyncReceiverRegistered || getContext() == null) {
            return;
        }
        // These five actions match the ones the receiver handles.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorlevo.app.sip_register_success");
        filter.addAction("com.lorlevo.app.sip_register_progress");
        filter.addAction("com.lorlevo.app.sip_alive_check");
        filter.addAction("com.lorlevo.app.sip_register_failed");
        filter.addAction("com.lorlevo.app.refresh_chatpoint");

        // From API 26 (O), registration goes through Api26Impl. Older releases call
        // registerReceiver directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Api26Impl.registerReceiver(requireActivity(), dataSyncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireContext().registerReceiver(dataSyncReceiver, filter);
        }
        dataSyncReceiverRegistered = true;
    }

    private void unregisterDataSyncReceiver() {
        if (!dataSyncReceiverRegistered || getContext() == null) {
            return;
        }
        // An IllegalArgumentException, thrown when the receiver is not registered with this
        // context, is ignored; the flag is cleared in any case, so the next onStart registers
        // again.
        try {
            requireContext().unregisterReceiver(dataSyncReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        dataSyncReceiverRegistered = false;
    }
}
