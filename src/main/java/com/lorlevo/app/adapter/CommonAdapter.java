/*
 * Base for ListView adapters that inflate one layout per row. getView gets a recycled or new
 * ViewHolder and hands it, with the item at that position, to the subclass's convert. The list may
 * be null and is swapped through setData. Helpers give subclasses toasts, activity launches and
 * resource lookups from the stored context.
 */
package com.lorlevo.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import java.util.List;

public abstract class CommonAdapter<T> extends BaseAdapter implements View.OnClickListener{
    protected Context mContext;
    protected LayoutInflater mInflater;
    protected int mLayoutId;
    protected List<T> mList;

    public CommonAdapter(Context context,int layoutID){
        this(context,layoutID,null);
    }
    public CommonAdapter(Context context,int layoutID,List<T> list){
        mContext = context;
        mLayoutId = layoutID;
        mList = list;
        mInflater = LayoutInflater.from(mContext);
    }
    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be built before any data arrives.
        if (mList!=null){
            return mList.size();
        }else {
            return 0;
        }
    }

    public void setData(List<T> mData){
        this.mList = mData;
        notifyDataSetChanged();
    }



    @Override
    public T getItem(int position) {
        // Returns null for a null or empty list; with items present, an index outside the list
        // still throws from List.get.
        if (mList!=null && mList.size()>0){
            return mList.get(position);
        }else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convert must set every view it uses, since a reused holder may still show the previous
        // item's values.
        ViewHolder viewHolder = ViewHolder.get(mContext, convertView,
                parent, mLayoutId, position);
        convert(viewHolder,getItem(position),position);
        return viewHolder.getConvertView();
    }

    @Override
    public void onClick(View v) {

    }

    protected void showToast(String msg){
        Toast.makeText(mContext,msg,Toast.LENGTH_SHORT).show();
    }

    protected void showToast(int strRes){
        Toast.makeText(mContext,mContext.getResources().getText(strRes),Toast.LENGTH_SHORT).show();
    }

    protected void openActivity(Class<?> pClass){
        openActivity(pClass,null);
    }

    protected void openActivity(Class<?> pClass, Bundle bundle){
        Intent intent = new Intent(mContext,pClass);
        // A null bundle launches the activity with no extras.
        if (bundle!=null){
            intent.putExtras(bundle);
        }
        mContext.startActivity(intent);
    }

    public abstract void convert(ViewHolder helper, T item, int position);


    public String getString(int res) {
        return mContext.getResources().getString(res);
    }

    // 获取颜色
    public int getColor(int colorRes) {
        return mContext.getResources().getColor(colorRes);
    }
}
