/*
 * Keeps the contact list as one Gson-serialized JSON array under a single key in private
 * SharedPreferences. Each add, remove and update reads the whole list with getContacts, changes it
 * in memory and writes it back whole with saveContacts, so each call starts from what the previous
 * one stored. sortContactsByStatus returns a reordered copy, ranking each contact by comparing its
 * status with the localized online and in-call strings that StatusManager also uses.
 */
package com.lorlevo.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorlevo.app.model.Contact;
import com.ixrevia.app5512.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 联系人管理器类
 * 负责处理联系人的存储、更新和排序
 */
public class ContactManager {
    private static final String TAG = "ContactManager";
    private static final String PREF_NAME = "contacts_pref";
    private static final String CONTACTS_KEY = "contacts";
    
    private Context context;
    private SharedPreferences preferences;
    private Gson gson;
    
    /**
     * 构造函数
     * @param context 上下文
     */
    public ContactManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.gson = new Gson();
    }
    
    /**
     * 获取所有联系人
     * @return 联系人列表
     */
    public List<Contact> getContacts() {
        // An empty default means the key was never written; that case and any parse failure below
        // both give a new empty list, so a bad stored value never throws to the caller.
        String contactsJson = preferences.getString(CONTACTS_KEY, "");
        if (contactsJson.isEmpty()) {
            return new ArrayList<>();
        }
        
        try {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // Contact objects instead of generic maps.
            Type type = new TypeToken<List<Contact>>() {}.getType();
            return gson.fromJson(contactsJson, type);
        } catch (Exception e) {
            Log.e(TAG, "Error loading contacts: " + e.getMessage());
            return new ArrayList<>();
        }
    }
    
    /**
     * 保存联系人列表
     * @param contacts 联系人列表
     */
    public void saveContacts(List<Contact> contacts) {
        String contactsJson = gson.toJson(contacts);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getContacts right after this already sees the new list.
        preferences.edit().putString(CONTACTS_KEY, contactsJson).apply();
    }
    
    /**
     * 添加联系人
     * @param contact 联系人对象
     */
    public void addContact(Contact contact) {
        List<Contact> contacts = getContacts();
        contacts.add(contact);
        saveContacts(contacts);
    }
    
    /**
     * 删除联系人
     * @param position 联系人位置
     */
    public void removeContact(int position) {
        List<Contact> contacts = getContacts();
        // Positions index the stored order; a position taken from a list returned by
        // sortContactsByStatus can point at a different contact. Out-of-range positions are
        // ignored and nothing is written.
        if (position >= 0 && position < contacts.size()) {
            contacts.remove(position);
            saveContacts(contacts);
        }
    }
    
    /**
     * 更新联系人信息
     * @param position 联系人位置
     * @param contact 新的联系人对象
     */
    public void updateContact(int position, Contact contact) {
        List<Contact> contacts = getContacts();
        // Same bounds rule as removeContact: an invalid position leaves the stored list untouched.
        if (position >= 0 && position < contacts.size()) {
            contacts.set(position, contact);
            saveContacts(contacts);
        }
    }
    
    /**
     * 根据状态排序联系人
     * 规则：先对用户的列表按在线状态重新排序：在线状态为“在线”的成员显示在最前面
     * 其次，在线状态为“通话中”的成员次之；“离线”状态的成员最后
     * @param contacts 联系人列表
     * @return 排序后的联系人列表
     */
    public List<Contact> sortContactsByStatus(List<Contact> contacts) {
        // Null and one-element lists come back as the same object, not a copy.
        if (contacts == null || contacts.size() <= 1) {
            return contacts;
        }
        
        // 创建副本以避免修改原始列表
        List<Contact> sortedContacts = new ArrayList<>(contacts);
        
        // 对列表进行排序，在线状态优先级：在线 > 通话中 > 离线
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // List.sort is stable, so equal priorities keep their stored order: [offline A, online
            // B, in-call C, online D] becomes [B, D, C, A]. It exists only from API 24; on older
            // releases the copy is returned in stored order.
            sortedContacts.sort((a, b) -> {
                int statusA = getStatusPriority(a.getStatus());
                int statusB = getStatusPriority(b.getStatus());
                return Integer.compare(statusA, statusB);
            });
        }
        return sortedContacts;
    }
    
    /**
     * 获取状态优先级，数值越小优先级越高
     * @param status 状态字符串
     * @return 优先级数值
     */
    private int getStatusPriority(String status) {
        // Statuses are matched by text against localized resources, so they must come from these
        // same resources; a null or unrecognized status falls through to priority 2.
        String statusOnline = context.getString(R.string.status_online);
        String statusInCall = context.getString(R.string.status_in_call);
        context.getString(R.string.status_offline);
        
        if (statusOnline.equals(status)) {
            return 0; // 在线状态优先级最高
        } else if (statusInCall.equals(status)) {
            return 1; // 通话中状态优先级次之
        } else {
            return 2; // 其他状态（离线）优先级最低
        }
    }
}
