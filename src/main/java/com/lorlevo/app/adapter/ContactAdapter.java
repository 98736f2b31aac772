/*
 * Shows contacts in a RecyclerView, each row with a name, a number, a status label and either a
 * call or a delete button. A contact's status is matched against the localized online, offline and
 * in-call strings to pick the label colour and the call-button tint, and to decide whether calling
 * is allowed. Delete mode, switched from outside, swaps the call button and status label for a red
 * delete icon in all rows. Taps are passed out as row positions through the two listener
 * interfaces.
 */
package com.lorlevo.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlevo.app.model.Contact;
import com.ixrevia.app5512.R;

import java.util.List;

/**
 * 联系人列表适配器
 */
public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ViewHolder> {
    private Context context;
    private List<Contact> contacts;
    /**
     * Shared by all rows; changing it through setDeleteMode rebinds every row.
     */
    private boolean isDeleteMode = false;
    
    public interface OnContactClickListener {
        void onContactClick(int position);
    }
    
    public interface OnDeleteClickListener {
        void onDeleteClick(int position);
    }
    
    /**
     * Either listener may stay null, because the click handlers check before calling.
     */
    private OnContactClickListener contactClickListener;
    private OnDeleteClickListener deleteClickListener;
    
    public ContactAdapter(Context context, List<Contact> contacts) {
        this.context = context;
        this.contacts = contacts;
    }
    
    public void setOnContactClickListener(OnContactClickListener listener) {
        this.contactClickListener = listener;
    }
    
    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        this.deleteClickListener = listener;
    }
    
    public void setDeleteMode(boolean deleteMode) {
        this.isDeleteMode = deleteMode;
        notifyDataSetChanged();
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each view property below is set on every path, because a recycled holder keeps whatever
        // the previous contact left in it.
        Contact contact = contacts.get(position);
        
        // 设置基本信息
        holder.nameTextView.setText(contact.getName());
        holder.phoneTextView.setText(contact.getPhoneNumber());

        setNameMaxWidth(holder.nameTextView);
        // 先确保状态TextView可见
        holder.statusTextView.setVisibility(View.VISIBLE);
        
        // 获取字符串资源
        String statusOnline = context.getString(R.string.status_online);
        // Status is compared with localized strings, so getStatus must return text in the same
        // language as these resources. Any other value falls to the last branch and is shown as
        // is, in gray.
        String statusOffline = context.getString(R.string.status_offline);
        String statusInCall = context.getString(R.string.status_in_call);
        
        // 判断是否通话中
        boolean inCall = statusInCall.equals(contact.getStatus());
        boolean isOnline = statusOnline.equals(contact.getStatus());
        
        // 设置状态
        if (isOnline) {
            holder.statusTextView.setText(context.getString(R.string.status_online));
            holder.statusTextView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.green));
        } else if (statusOffline.equals(contact.getStatus())) {
            holder.statusTextView.setText(context.getString(R.string.status_offline));
            holder.statusTextView.setTextColor(Color.GRAY);
        } else if (statusInCall.equals(contact.getStatus())) {
            holder.statusTextView.setText(context.getString(R.string.status_in_call));
            holder.statusTextView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.red));
        } else {
            holder.statusTextView.setText(contact.getStatus());
            holder.statusTextView.setTextColor(Color.GRAY);
        }
        
        // 根据状态设置圆形背景颜色
        // 在线：绿色，通话中：红色，其他：灰色
        int circleColor;
        if (isOnline) {
            circleColor = androidx.core.content.ContextCompat.getColor(context, R.color.green);
        } else if (statusInCall.equals(contact.getStatus())) {
            circleColor = androidx.core.content.ContextCompat.getColor(context, R.color.red);
        } else {
            // 离线或其他状态
            circleColor = Color.GRAY;
        }
        
        if (inCall) {
            // 通话中：显示红色背景和禁止符号，并禁用点击
            android.graphics.drawable.Drawable background = androidx.core.graphics.drawable.DrawableCompat.wrap(
                    holder.callButton.getBackground().mutate());
            // mutate, applied before tinting, gives this row's background its own drawable state,
            // so the tint does not recolour other buttons that share the same background resource.
            androidx.core.graphics.drawable.DrawableCompat.setTint(background,
                    androidx.core.content.ContextCompat.getColor(context, R.color.red));
            holder.callButton.setBackground(background);
            holder.callButton.setImageResource(R.drawable.ic_call_prohibited);
            // The button is disabled and half-transparent while in call; the else branch restores
            // enabled, full alpha and the normal icon for rows reused from an in-call contact.
            holder.callButton.setEnabled(false);
            holder.callButton.setAlpha(0.5f);
        } else {
            // 正常状态：根据状态显示不同颜色的圆形背景
            android.graphics.drawable.Drawable background = androidx.core.graphics.drawable.DrawableCompat.wrap(
                    holder.callButton.getBackground().mutate());
            androidx.core.graphics.drawable.DrawableCompat.setTint(background, circleColor);
            holder.callButton.setBackground(background);
            holder.callButton.setImageResource(R.drawable.ic_call); // 确保显示电话图标
            holder.callButton.setEnabled(true);
            holder.callButton.setAlpha(1.0f);
        }
        
        // 根据删除模式显示/隐藏按钮
        if (isDeleteMode) {
            // Delete mode overrides the status visibility set at the top and hides the label;
            // leaving delete mode shows it again.
            holder.callButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            // 隐藏状态TextView
            holder.statusTextView.setVisibility(View.GONE);
            // 删除按钮图标着红色
            android.graphics.drawable.Drawable deleteBackground = holder.deleteButton.getDrawable();
            // The tint is applied only if the delete ImageView has a drawable, and mutate keeps
            // the red tint from spreading to other uses of that drawable.
            if (deleteBackground != null) {
                android.graphics.drawable.Drawable wrappedDrawable = androidx.core.graphics.drawable.DrawableCompat.wrap(
                        deleteBackground.mutate());
                androidx.core.graphics.drawable.DrawableCompat.setTint(wrappedDrawable,
                        androidx.core.content.ContextCompat.getColor(context, R.color.red));
                holder.deleteButton.setImageDrawable(wrappedDrawable);
            }
        } else {
            holder.callButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.statusTextView.setVisibility(View.VISIBLE);
        }
        
        // 设置点击事件
        holder.callButton.setOnClickListener(v -> {
            // position and inCall are captured at bind time, so taps on in-call rows are ignored
            // here as well as by the disabled button.
            if (contactClickListener != null && !inCall) {
                contactClickListener.onContactClick(position);
            }
        });
        
        holder.deleteButton.setOnClickListener(v -> {
            // Only reports the bound position; this adapter removes nothing itself, so the list
            // changes only through updateContacts.
            if (deleteClickListener != null) {
                deleteClickListener.onDeleteClick(position);
            }
        });
    }
    
    @Override
    public int getItemCount() {
        // contacts must not be null, since the constructor and updateContacts store whatever list
        // they are given.
        return contacts.size();
    }
    
    public void updateContacts(List<Contact> contacts) {
        // Replaces the list reference and redraws every row.
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    private void setNameMaxWidth(TextView nameTextView) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // For example, a display 1080 pixels wide caps names at 540 pixels; the display is queried
        // again on every bind.
        int maxWidth = metrics.widthPixels / 2;
        nameTextView.setMaxWidth(maxWidth);
    }
    
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarImageView;
        TextView nameTextView;
        TextView phoneTextView;
        TextView statusTextView;
        ImageView callButton;
        ImageView deleteButton;
        
        /**
         * Looks up each row view once, when the holder is created, so binding runs no
         * findViewById.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            avatarImageView = itemView.findViewById(R.id.iv_avatar);
            nameTextView = itemView.findViewById(R.id.tv_name);
            phoneTextView = itemView.findViewById(R.id.tv_phone);
            statusTextView = itemView.findViewById(R.id.tv_status);
            callButton = itemView.findViewById(R.id.iv_call);
            deleteButton = itemView.findViewById(R.id.iv_delete);
        }
    }
}
