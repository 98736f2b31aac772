/*
 * Binds call records to list rows and decides for each record whether to show the far party of an
 * outgoing call or the caller of an incoming one. The constructor works out the user's own number
 * once, and convert uses it together with the stored user id to classify every record. Names,
 * numbers and times go through formatContactName, formatPhoneNumber and formatCallTimeRange before
 * they reach the row's text views.
 */
package com.lorlevo.app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.lorlevo.app.bean.CallRecordInfo;
import com.lorlevo.app.model.Contact;
import com.lorlevo.app.util.PreferenceUtils;
import com.lorlevo.app.util.StringUtils;
import com.lorlevo.app.util.SystemNumberUtil;
import com.lorlevo.app.utils.ContactManager;
import com.ixrevia.app5512.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallRecordsAdapter extends CommonAdapter<CallRecordInfo> {
    private static final String TAG = "CallRecordsAdapter";
    /**
     * Read once, when the adapter is built, so a later change to the stored user id is not seen by
     * this adapter.
     */
    String userid = PreferenceUtils.getString("userid");
    String userPhoneNumber;
    public CallRecordsAdapter(Context context, List<CallRecordInfo> mList) {
        super(context, R.layout.adapter_call_records, mList);
        // Own-number fallback order: the stored phone number first, then the text before "@" in
        // the stored email if it begins with "885512", and last the literal "885512".
        userPhoneNumber = PreferenceUtils.getString("phone_number");
        if(userPhoneNumber == null || userPhoneNumber.isEmpty()){
            String email = PreferenceUtils.getString("email", "");
            if(email.contains("@")) {
                String[] values = email.split("@");
                // split drops trailing empty strings, so an email of just "@" gives an empty
                // array, which the length check guards against; otherwise values[0] is the text
                // before the first "@".
                if(values.length > 0 && values[0].startsWith("885512")){
                    userPhoneNumber = values[0];
                }
            }
        }
        // From here on userPhoneNumber is never null or empty, so the startsWith test in convert
        // always has a prefix to compare against.
        if(userPhoneNumber == null || userPhoneNumber.isEmpty()){
            userPhoneNumber = "885512";
        }
    }


    /**
     * Fills one recycled row with duration, time, direction icon, name and number. It also
     * replaces the click listener on R.id.ll on every bind, so a reused row never keeps the
     * previous record's handler.
     */
    @Override
    public void convert(ViewHolder holder, CallRecordInfo callRecordInfo, int position) {
        // 显示通话时长
        String durationFormatted = callRecordInfo.getDurationFormatted();
        // A preformatted duration from the record takes priority; otherwise the text is built from
        // whole seconds.
        if (durationFormatted != null && !durationFormatted.isEmpty()) {
            holder.setText(R.id.tv_billsec, getString(R.string.text_call_duration) + durationFormatted);
        } else {
            int billsec = callRecordInfo.getDuration();
            // For example, 125 seconds gives minutes 2 and seconds 5, shown as 2, the minutes
            // label, 5, the seconds label, after the duration prefix.
            int minutes = billsec / 60;
            int seconds = billsec % 60;
            String formattedDuration = minutes + mContext.getString(R.string.duration_minutes) + seconds + mContext.getString(R.string.duration_seconds);
            holder.setText(R.id.tv_billsec, getString(R.string.text_call_duration) + formattedDuration);
        }

        // 格式化并显示通话时间
        String formattedCallTime = formatCallTimeRange(callRecordInfo);
        holder.setText(R.id.tv_call_time, formattedCallTime);

        // 根据通话类型显示不同的图标和名称
        if ("outgoing".equals(callRecordInfo.getCallType()) ||
            (!"incoming".equals(callRecordInfo.getCallType()) &&
            ((callRecordInfo.getSrcMid() != null && callRecordInfo.getSrcMid().equals(userid)) ||
             (callRecordInfo.getSrc() != null && callRecordInfo.getSrc().startsWith(userPhoneNumber))))) {
            // 呼出电话：显示目标联系人信息
            String name;
            // This branch runs when the type is "outgoing", or, for any type other than
            // "incoming", when the source member id equals userid or the source number starts with
            // userPhoneNumber. An explicit "incoming" always goes to the else branch.
            String phoneNumber;
            // With a destination nickname, that nickname is the name and the raw destination is
            // the number. Without one, the contact number is preferred and the destination is only
            // a fallback.
            if (!StringUtils.isEmpty(callRecordInfo.getDstNickname())) {
                name = callRecordInfo.getDstNickname();
                phoneNumber = callRecordInfo.getDst();
                holder.setOnClick(R.id.ll, position, new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        Bundle args = new Bundle();
                        args.putString("userId", callRecordInfo.getDstMid());
                    }
                });
            } else {
                phoneNumber = callRecordInfo.getContactNumber();
                if (StringUtils.isEmpty(phoneNumber)) {
                    phoneNumber = callRecordInfo.getDst();
                }
                name = formatContactName(phoneNumber);
                holder.setOnClick(R.id.ll, position, new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {

                    }
                });
            }

            holder.setImageResource(R.id.iv_call_type, R.drawable.ic_call_outgoing);

            holder.setText(R.id.tv_name, name);
            holder.setText(R.id.tv_phone, formatPhoneNumber(phoneNumber));
        } else {
            // 来电：显示来源联系人信息
            String name;
            String phoneNumber;
            // Mirrors the outgoing branch on the source side: the source nickname and source
            // number, or else the contact number with the source as fallback.
            if (!StringUtils.isEmpty(callRecordInfo.getSrcNickname())) {
                name = callRecordInfo.getSrcNickname();
                phoneNumber = callRecordInfo.getSrc();
                holder.setOnClick(R.id.ll, position, new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        Bundle args = new Bundle();
                        args.putString("userId", callRecordInfo.getSrcMid());
                    }
                });
            } else {
                phoneNumber = callRecordInfo.getContactNumber();
                if (StringUtils.isEmpty(phoneNumber)) {
                    phoneNumber = callRecordInfo.getSrc();
                }
                name = formatContactName(phoneNumber);
                holder.setOnClick(R.id.ll, position, new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {

                    }
                });
            }

            holder.setImageResource(R.id.iv_call_type, R.drawable.ic_call_incoming);
            holder.setText(R.id.tv_name, name);
            holder.setText(R.id.tv_phone, formatPhoneNumber(phoneNumber));
        }
    }

    /**
     * Returns "" for a null time and returns text already in yyyy/MM/dd HH:mm unchanged. Anything
     * else is parsed as yyyy-MM-dd HH:mm:ss and re-emitted as yyyy/MM/dd HH:mm in the default
     * locale.
     */
    private String formatCallTimeRange(CallRecordInfo callRecordInfo) {
        try {
            String callDate = callRecordInfo.getCalldate();
            if (callDate == null) {
                return "";
            }
            
            // 如果已经是目标格式 yyyy/MM/dd HH:mm，直接返回
            if (callDate.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}")) {
                return callDate;
            }
            
            // 从 yyyy-MM-dd HH:mm:ss 格式转换
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // A fresh pair is created on each call, so no SimpleDateFormat instance, which is not
            // thread-safe, is shared.
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
            
            Date date = inputFormat.parse(callDate);
            if (date == null) {
                return callDate;
            }
            
            return outputFormat.format(date);
            
        } catch (Exception e) {
            // Text that does not parse as yyyy-MM-dd HH:mm:ss throws ParseException; it is logged
            // here and the raw time text is shown instead.
            Log.e(TAG, mContext.getString(R.string.format_call_time_failed), e);
            return callRecordInfo.getCalldate() != null ? callRecordInfo.getCalldate() : "";
        }
    }

    /**
     * Gives the system-number label for null, empty or system numbers, as SystemNumberUtil
     * decides, and the common-contact label for every other number.
     */
    private String formatContactName(String number) {
        if (number == null || number.isEmpty()) {
            return mContext.getString(R.string.system_number);
        }

        if (SystemNumberUtil.isSystemNumber(number)) {
            return mContext.getString(R.string.system_number);
        }
        ContactManager manager = new ContactManager(mContext);
        List<Contact> contacts = manager.getContacts();
        String compareOf = number;
        if(compareOf.length() >= 4) {
            compareOf = compareOf.substring(compareOf.length() - 4);
        }
        for(Contact contact : contacts){
            if(contact.getPhoneNumber().equals(compareOf)){
                return mContext.getString(R.string.common_contact);
            }
        }

        return mContext.getString(R.string.common_contact);
    }

    /**
     * 格式化电话号码, 去除 885512 或 88601615 前缀
     * @param number 原始电话号码
     * @return 格式化后的电话号码
     */
    private String formatPhoneNumber(String number) {
        if (number == null || number.isEmpty()) {
            return "";
        }

        // 去除国际区号前缀
        if (number.startsWith("885512") || number.startsWith("88601615")) {
            // A number beginning with either prefix is returned with it removed and without
            // grouping, e.g. "8855121234" becomes "1234".
            number = number.replaceFirst("885512", "");
            number = number.replaceFirst("88601615", "");
            return number;
        }

        // 格式化为更易读的形式
        if (number.length() == 11) {
            // Other 11-digit numbers are grouped 3-4-4, e.g. "13812345678" becomes "138 1234
            // 5678"; any other length is returned as is.
            return number.substring(0, 3) + " " + number.substring(3, 7) + " " + number.substring(7);
        }

        return number;
    }



    @Override
    public void setData(List<CallRecordInfo> mData) {
        this.mList = mData;
        notifyDataSetChanged();
    }
    
}
