/*
 * Shows a locally stored contact list in a RecyclerView, with an add dialog capped at 10 entries,
 * a delete mode and tap-to-call. ContactManager supplies, sorts, saves and removes contacts.
 * StatusManager fetches online statuses, which are written back into the Contact objects; the list
 * is then re-sorted, saved and pushed to the adapter on the UI thread. A Timer polls statuses
 * every minute between onResume and onPause. A non-blank "op_number" preference turns status
 * updates off, and calling a contact requires a logged-in user with a score of at least 600.
 */
package com.lorlevo.app.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevo.app.AppContext;
import com.lorlevo.app.activity.MainActivity;
import com.lorlevo.app.activity.PhoningActivity;
import com.lorlevo.app.adapter.ContactAdapter;
import com.lorlevo.app.bean.UserInfo;
import com.lorlevo.app.model.Contact;
import com.lorlevo.app.util.PreferenceUtils;
import com.lorlevo.app.util.StringUtils;
import com.lorlevo.app.utils.ContactManager;
import com.lorlevo.app.utils.StatusManager;
import com.lorlevo.app.widget.Button2Dialog;
import com.lorlevo.app.widget.OnDialogClickListener;
import com.ixrevia.app5512.R;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 联系人页面
 * 功能:显示和管理联系人列表
 */
public class Page3Fragment extends Fragment {
    // 联系人列表视图
    private RecyclerView rvContacts;
    // 联系人数量显示
    private TextView tvContactCount;
    // 添加联系人按钮
    private Button btnAddContact;
    // 删除模式按钮
    private Button btnDeleteMode;
    // 适配器
    private ContactAdapter contactAdapter;
    // 联系人列表
    private List<Contact> contacts;
    // 删除模式标志
    private boolean isDeleteMode = false;
    // 状态更新定时器(每分钟更新一次)
    private Timer statusUpdateTimer;
    // 状态管理器
    private StatusManager statusManager;
    // 本地联系人管理
    private ContactManager contactManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page3, container, false);
        rvContacts = view.findViewById(R.id.rv_contacts);
        tvContactCount = view.findViewById(R.id.tv_contact_count);
        btnAddContact = view.findViewById(R.id.btn_add_contact);
        btnDeleteMode = view.findViewById(R.id.btn_delete_mode);

        // 设置按钮多语言文本
        btnAddContact.setText(getString(R.string.add_contacts));

        // 列表布局与性能优化(不改变交互)
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        rvContacts.setLayoutManager(layoutManager);
        // Declares that adapter changes do not change the RecyclerView's own size, so item updates
        // skip re-measuring the list view.
        rvContacts.setHasFixedSize(true);
        
        // 初始化管理
        contactManager = new ContactManager(getContext());
        // Both managers must exist before loadContacts, which reads contacts and may start a
        // status request.
        statusManager = new StatusManager(getContext());

        // 加载联系人
        loadContacts();

        // 添加联系人
        btnAddContact.setOnClickListener(v -> showAddContactDialog());
        
        // 删除模式
        btnDeleteMode.setOnClickListener(v -> toggleDeleteMode());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 有 op_number 时不更新在线状态
        try {
            // Polling runs only while the fragment is resumed. In op mode the timer is not
            // started, and a preference read failure falls through to starting it.
            String storedOpNumber = PreferenceUtils.getString("op_number");
            if (storedOpNumber != null && !storedOpNumber.trim().isEmpty()) {
                return;
            }
        } catch (Exception e) {
        }
        // 启动定时器
        startStatusUpdateTimer();
    }

    @Override
    public void onPause() {
        // Paired with onResume so no polling continues while paused; it does nothing when no timer
        // exists.
        super.onPause();
        // 停止定时器
        stopStatusUpdateTimer();
    }

    /**
     * 加载联系人数据并绑定到列表
     */
    private void loadContacts() {
        // Contacts are sorted by status before the adapter is built, so adapter positions follow
        // the sorted order.
        contacts = contactManager.getContacts();
        contacts = contactManager.sortContactsByStatus(contacts);
        
        // 更新联系人计数
        updateContactCount();
        
        // 设置适配器
        contactAdapter = new ContactAdapter(getContext(), contacts);
        rvContacts.setAdapter(contactAdapter);
        
        // 设置点击
        contactAdapter.setOnContactClickListener(position -> {
            // position indexes the current contacts field, which a status update may have replaced
            // with a re-sorted list. A contact whose status equals the localized offline string
            // ignores the tap.
            Contact contact = contacts.get(position);
            // 判断是否在线
            if (getString(R.string.status_offline).equals(contact.getStatus())) {
                return;
            }

            // 检查用户积分：积分不足时不能拨打联系人电话
            UserInfo userInfo = AppContext.getUserInfo();
            if (userInfo == null) {
                Toast.makeText(getContext(), getString(R.string.toast_please_login), Toast.LENGTH_SHORT).show();
                return;
            }
            // Unlike the keypad, there is no op-mode or bypass exception here: any score under 600
            // blocks the call.
            int score = userInfo.getScore();
            if (score < 600) {
                boolean hasScore = score > 0;
                if (!getShowPage5Status() && !hasScore) {
                    // 如果showPage5=false且没有分数，显示"提升积分可以拨打电话"
                    Toast.makeText(getContext(), getString(R.string.text_call_prompt2), Toast.LENGTH_SHORT).show();
                } else {
                    // showPage5=true或者有分数，显示"积分不充足，无法拨打电话"
                    Toast.makeText(getContext(), getString(R.string.toast_insufficient_score_for_call), Toast.LENGTH_SHORT).show();
                }
                return;
            }

                            // 构建完整电话号码并拨号
                String fullNumber = "88601615" + contact.getPhoneNumber();
                // 创建调用PhoningActivity
                Intent intent = new Intent(getActivity(), PhoningActivity.class);
                // The stored number is appended to the fixed prefix. A contact saved through the
                // add dialog has exactly 4 characters, so a stored "1234" gives "886016151234".
                intent.putExtra("number", fullNumber);
                startActivity(intent);
                // 显示呼叫提示
                Toast.makeText(getContext(), getString(R.string.toast_calling), Toast.LENGTH_SHORT).show();
        });
        
        // 设置删除点击
        contactAdapter.setOnDeleteClickListener(position -> {
            confirmDelete(position);
        });

        // 初始化时遵循 op_number 规则：有值则不更新状态
        try {
            // The initial fetch follows the op-mode rule, but here a preference read failure still
            // triggers a fetch.
            String storedOpNumber = PreferenceUtils.getString("op_number");
            if (storedOpNumber == null || storedOpNumber.trim().isEmpty()) {
                updateContactsStatus();
            }
        } catch (Exception e) {
            updateContactsStatus();
        }
    }

    /**
     * 更新联系人状态
     */
    private void updateContactsStatus() {
        // Called on load, from the Timer's background thread and from retryLoading's thread. It
        // returns early when the fragment is detached or there are no contacts.
        if (getContext() == null || contacts == null || contacts.isEmpty()) {
            return;
        }

        Log.d("Page3Fragment", "开始更新联系人状态, 联系人数量: " + contacts.size());
        for (Contact contact : contacts) {
            Log.d("Page3Fragment", "联系人: " + contact.getName() + ", 电话: " + contact.getPhoneNumber() + ", 当前状态: " + contact.getStatus());
        }

        // 调用
        statusManager.getContactsStatus(contacts, new StatusManager.StatusCallback() {
            @Override
            public void onStatusUpdated(Map<String, String> statusMap) {
                Log.d("Page3Fragment", "收到状态更新, 状态数量: " + statusMap.size());
                for (Map.Entry<String, String> entry : statusMap.entrySet()) {
                    Log.d("Page3Fragment", "状态数据 - 电话: " + entry.getKey() + ", 状态: " + entry.getValue());
                }
                
                // 更新联系人状态
                boolean statusChanged = false;
                for (Contact contact : contacts) {
                    String phoneNumber = contact.getPhoneNumber();
                    // Statuses are keyed by the contact's stored phone number; contacts missing
                    // from the map keep their previous status.
                    if (statusMap.containsKey(phoneNumber)) {
                        String newStatus = statusMap.get(phoneNumber);
                        String oldStatus = contact.getStatus();
                        // 只有当状态发生变化时才更新
                        if (!newStatus.equals(oldStatus)) {
                            Log.d("Page3Fragment", "更新联系人状态 - 名称: " + contact.getName() + ", 电话: " + phoneNumber + ", 旧状态: " + oldStatus + ", 新状态: " + newStatus);
                            contact.setStatus(newStatus);
                            statusChanged = true;
                        } else {
                            Log.d("Page3Fragment", "联系人状态无变化 - 名称: " + contact.getName() + ", 电话: " + phoneNumber + ", 状态: " + oldStatus);
                        }
                    } else {
                        Log.d("Page3Fragment", "未找到联系人状态 - 名称: " + contact.getName() + ", 电话: " + phoneNumber);
                    }
                }

                // 只有当状态发生变化时才重新排序
                if (statusChanged) {
                    // The re-sorted list is saved, so the stored order and statuses match what is
                    // about to be shown.
                    contacts = contactManager.sortContactsByStatus(contacts);
                    contactManager.saveContacts(contacts);
                    Log.d("Page3Fragment", "联系人列表已重新排序");
                    for (int i = 0; i < contacts.size(); i++) {
                        Contact contact = contacts.get(i);
                        Log.d("Page3Fragment", "排序后 [" + i + "]: " + contact.getName() + ", 状态: " + contact.getStatus());
                    }
                }

                // 只有当状态发生变化时才刷新UI
                if (getActivity() != null) {
                    // Copied into an effectively final local so the lambda can capture it.
                    boolean changed = statusChanged;
                    getActivity().runOnUiThread(() -> {
                        if (contactAdapter != null && changed) {
                            Log.d("Page3Fragment", "有状态更新，刷新UI");
                            contactAdapter.updateContacts(contacts);
                        } else {
                            Log.d("Page3Fragment", "无状态更新，不刷新UI");
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                // 处理错误
                Log.e("Page3Fragment", "状态更新错误: " + error);
            }
        });
    }

    /**
     * 重试加载联系人状态
     */
    private void retryLoading(View loadingView, View modelView) {
        // 显示加载视图
        if (loadingView != null) {
            // Shows loadingView and hides modelView, then fetches statuses again on a new thread
            // after 300 ms. An interrupt skips the rest of the wait but still fetches.
            loadingView.setVisibility(View.VISIBLE);
        }
        if (modelView != null) {
            modelView.setVisibility(View.GONE);
        }

        // 重试调用
        new Thread(() -> {
            try {
                // 短暂延迟后再次尝试
                Thread.sleep(300);
                updateContactsStatus();
            } catch (InterruptedException e) {
                Log.e("Page3Fragment", "重试延迟被中断", e);
                updateContactsStatus();
            }
        }).start();
    }

    /**
     * 启动定时器
     */
    private void startStatusUpdateTimer() {
        // 有 op_number 时不启动更新定时器
        try {
            String storedOpNumber = PreferenceUtils.getString("op_number");
            if (storedOpNumber != null && !storedOpNumber.trim().isEmpty()) {
                return;
            }
        } catch (Exception e) {
        }
        // Any previous timer is cancelled first, so repeated onResume calls do not leave two
        // timers polling.
        stopStatusUpdateTimer();
        statusUpdateTimer = new Timer();
        // TimerTask runs on the Timer's own background thread. The first run has zero delay, then
        // one follows every 60000 ms (one minute), and fixed-rate scheduling tries to keep that
        // cadence when a run starts late.
        statusUpdateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateContactsStatus();
            }
        }, 0, 60000);
    }

    /**
     * 停止定时器
     */
    private void stopStatusUpdateTimer() {
        if (statusUpdateTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the reference is dropped and
            // startStatusUpdateTimer creates a new one.
            statusUpdateTimer.cancel();
            statusUpdateTimer = null;
        }
    }

    /**
     * 联系人数量显示
     */
    private void updateContactCount() {
        // Called after each change in list size, namely load, add and delete; status updates keep
        // the size and skip it.
        tvContactCount.setText(getString(R.string.contact_count_format, contacts.size()));
    }

    /**
     * 获取showPage5的状态
     * @return 如果showPage5为true返回true，否则返回false
     */
    private boolean getShowPage5Status() {
        try {
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                // Only a MainActivity host can report page 5; any other host, or no host, gives
                // false.
                return mainActivity.isPage5Visible();
            }
        } catch (Exception e) {
            Log.e("Page3Fragment", "获取showPage5状态失败", e);
        }
        return false; // 默认返回false
    }

    /**
     * 显示添加联系人对话框
     */
    private void showAddContactDialog() {
        // 不超过最大联系人数量
        if (contacts.size() >= 10) {
            // The limit counts the in-memory list, so with 10 contacts the dialog never opens.
            Toast.makeText(getContext(), getString(R.string.contact_limit_reached), Toast.LENGTH_SHORT).show();
            return;
        }

        // 对话框样式
        Dialog dialog = new Dialog(getContext(), R.style.DialogTheme);
        dialog.setContentView(R.layout.dialog_add_contact);

        // 窗口属性
        Window window = dialog.getWindow();
        if (window != null) {
            // Widened to full width and centered by editing the dialog window's layout attributes.
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
        }

        EditText etName = dialog.findViewById(R.id.et_name);
        EditText etPhone = dialog.findViewById(R.id.et_phone);
        Button btnSave = dialog.findViewById(R.id.btn_save_contact);

        // 根据showPage5设置hint
        boolean showPage5 = getShowPage5Status();
        String nicknameHint = StringUtils.getContactNicknameHint(getContext(), showPage5);
        String phoneHint = StringUtils.getContactPhoneHint(getContext(), showPage5);
        
        
        etName.setHint(nicknameHint);
        etPhone.setHint(phoneHint);

        // 保存新联系人
        btnSave.setOnClickListener(v -> {
            // 获取输入框中的内容，并去除首尾的空格
            String name = etName.getText().toString().trim();
            // Both fields are trimmed, then checked in order: neither empty, name at most 5
            // characters, number exactly 4 characters. For example, "  Amy " and " 0123" pass as
            // "Amy" and "0123".
            String phone = etPhone.getText().toString().trim();

            // 联系人昵称和电话号码不能为空
            if (name.isEmpty() || phone.isEmpty()) {
                Toast.makeText(getContext(), getString(R.string.enter_nickname_number), Toast.LENGTH_SHORT).show();
                return;
            }

            // 昵称长度验证
            if (name.length() > 5) {
                String nicknameTooLongError = StringUtils.getNicknameTooLongError(getContext(), showPage5);
                Toast.makeText(getContext(), nicknameTooLongError, Toast.LENGTH_SHORT).show();
                return;
            }

            // 电话号码长度验证
            if (phone.length() != 4) {
                String numberFormatError = StringUtils.getNumberFormatError(getContext(), showPage5);
                Toast.makeText(getContext(), numberFormatError, Toast.LENGTH_SHORT).show();
                return;
            }

            // 创建新的联系人(名称,电话,默认离线状态)
            Contact newContact = new Contact(name, phone, getString(R.string.status_offline));
            // New contacts start with the offline status until a status update changes it, so they
            // ignore taps to call before then.
            contactManager.addContact(newContact);

            // 更新联系人列表(包括更新联系人总数)
            contacts = contactManager.getContacts();
            // Reloaded from ContactManager without re-sorting, so the new entry keeps getContacts'
            // order until a status change triggers a sort.
            contactAdapter.updateContacts(contacts);
            updateContactCount();

            dialog.dismiss();
            Toast.makeText(getContext(), getString(R.string.contact_added, name), Toast.LENGTH_SHORT).show();
        });

        dialog.show();
    }

    /**
     * 切换删除模式
     */
    private void toggleDeleteMode() {
        // Flips the mode, then updates the button label, the add button's visibility, the button
        // background and the adapter, in that order.
        isDeleteMode = !isDeleteMode;
        
        // 更新按钮文本
        btnDeleteMode.setText(isDeleteMode ? R.string.btn_complete : R.string.btn_delete);
        
        // 更新添加按钮显示状态
        btnAddContact.setVisibility(isDeleteMode ? View.GONE : View.VISIBLE);
        
        // 更新按钮背景
        btnDeleteMode.setBackground(getResources().getDrawable(
                isDeleteMode ? R.drawable.button_green : R.drawable.button_red));
        
        // 更新适配器的删除模式
        contactAdapter.setDeleteMode(isDeleteMode);
    }

    /**
     * 显示确认删除对话框
     */
    private void confirmDelete(int position) {
        // The contact is captured when the dialog opens; on confirm it is removed at its index
        // then, which a status poll may have changed by re-sorting the list.
        Contact contact = contacts.get(position);
        Button2Dialog dialog = new Button2Dialog(getContext(), R.string.btn_cancel, R.string.btn_delete, R.string.delete_contact);
        // Shown first, then the message view is looked up inside it and filled with the contact's
        // name; if that view is absent, the dialog shows without the text.
        dialog.show();
        
        // 设置确认消息
        View msgView = dialog.findViewById(R.id.tv_dialogMsg);
        if (msgView != null) {
            msgView.setVisibility(View.VISIBLE);
            ((TextView)msgView).setText(getString(R.string.confirm_delete_contact, contact.getName()));
        }
        
        // 设置点击监听器
        dialog.setOnDialogClickListener(new OnDialogClickListener() {
            // The plain click and the left-hand button add no behavior here; only the right-hand
            // button deletes.
            @Override
            public void onClick(Dialog dialog) {
            }
            
            @Override
            public void onLeftClick(Dialog dialog) {
            }
            
            @Override
            public void onRightClick(Dialog dialog) {
                // 从联系人管理中删除
                contactManager.removeContact(contacts.indexOf(contact));
                
                // 更新列表和UI
                contacts = contactManager.getContacts();
                // After removal the list is reloaded from ContactManager, and both the adapter and
                // the count label are refreshed.
                contactAdapter.updateContacts(contacts);
                updateContactCount();
            }
        });
    }
}
