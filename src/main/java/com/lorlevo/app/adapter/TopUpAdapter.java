/*
 * Lists top-up options for a single-selection ListView; each row shows a title, a description with
 * its digits in red, a price and a recommend badge. The host calls setSelectItem with a position
 * to highlight that row and show its check mark. Row views are cached in a ViewHolder stored as
 * the row's tag.
 */
package com.lorlevo.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlevo.app.bean.TopUpInfo;
import com.ixrevia.app5512.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopUpAdapter extends BaseAdapter {
    private Context context;
    private List<TopUpInfo> data;
    /**
     * -1 means no row is selected; any index outside the list also selects none.
     */
    private int selectItem = -1; // 选中项

    public TopUpAdapter(Context context, List<TopUpInfo> data) {
        this.context = context;
        this.data = data;
    }

    public void setData(List<TopUpInfo> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setSelectItem(int selectItem) {
        this.selectItem = selectItem;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // data must not be null, since neither the constructor nor setData replaces a null list.
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private SpannableString setNumbersRed(String text) {
        SpannableString spannableString = new SpannableString(text);
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(text);

        // Each run of digits gets its own red span, e.g. "100 min for 30 days" colours "100" and
        // "30".
        while (matcher.find()) {
            ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
            spannableString.setSpan(redSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        // Views are looked up only when a new row is inflated; a recycled row reuses the holder
        // from its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_top_up, parent, false);
            holder = new ViewHolder();
            holder.llContainer = convertView.findViewById(R.id.ll_container);
            holder.tv_title = convertView.findViewById(R.id.tv_top_up_title);
            holder.tv_description = convertView.findViewById(R.id.tv_description);
            holder.tv_price = convertView.findViewById(R.id.tv_price);
            holder.img_select = convertView.findViewById(R.id.img_select);
            holder.img_recommend = convertView.findViewById(R.id.img_recommend);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        TopUpInfo item = data.get(position);
        holder.tv_title.setText(item.getTitle());
        holder.tv_description.setText(setNumbersRed(item.getDescription()));
        // The price follows the literal "NT$ " prefix, concatenated as getPrice returns it.
        holder.tv_price.setText("NT$ " + item.getPrice());
        if(item.isRecommend()){
            holder.img_recommend.setVisibility(View.VISIBLE);
        } else {
            holder.img_recommend.setVisibility(View.GONE);
        }
        // Selection is worked out again for each row on every bind, so recycled rows drop a stale
        // highlight. The check mark uses INVISIBLE rather than GONE, so it keeps its space and the
        // row layout does not shift.
        holder.llContainer.setSelected(position == selectItem);
        if(position == selectItem) {
            holder.img_select.setVisibility(View.VISIBLE);
        } else {
            holder.img_select.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
    
    private class ViewHolder {
        LinearLayout llContainer;
        TextView tv_title;
        TextView tv_description;
        TextView tv_price;
        ImageView img_select;
        ImageView img_recommend;
    }
}
