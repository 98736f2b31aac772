/*
 * Provides two view-caching schemes for list rows. The instance form inflates a row, stores itself
 * as the row's tag and caches child views by id in a SparseArray; CommonAdapter reuses it through
 * get with a convert view. The static get methods instead store a bare SparseArray as the tag of
 * any view. The two forms must not be mixed on the same row, because each casts the tag to its own
 * type.
 */
package com.lorlevo.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
    public  View mConvertView;
    private SparseArray<View> mViews;
    private int mPosition;
    private Context mContext;

    private ViewHolder(Context context,ViewGroup parent,int layoutId,int position){
        this.mContext = context;
        this.mPosition = position;
        this.mViews = new SparseArray<>();
        mConvertView = LayoutInflater.from(context).inflate(layoutId,parent,false);
        mConvertView.setTag(this);
    }

    /**
     * 获取可复用的ViewHolder，convertView为空时新建
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        if (convertView == null){
            return new ViewHolder(context,parent,layoutId,position);
        }else {
            // A reused convertView must have been inflated by this class, since its tag is cast to
            // ViewHolder; only the position is updated and the cache of child views is kept.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.mPosition = position;
            return holder;
        }
    }

    public View getConvertView(){
        return mConvertView;
    }

    public <T extends View> T getView(int viewId){
        View view = mViews.get(viewId);
        // findViewById runs only on the first request for an id; later calls use the cache.
        if (view == null){
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId,view);
        }
        return (T) view;
    }

    public <T extends View> T getView(int viewId,int position, View.OnClickListener listener){
        View view = mViews.get(viewId);
        if (view == null){
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId,view);
        }
        // Stores the position as the child's tag so that a shared listener can read which row was
        // tapped.
        view.setTag(position);
        view.setOnClickListener(listener);
        return (T) view;
    }

    public void setText(final int viewId, String text){
        TextView view = getView(viewId);
        // Appending "" turns a null text into the string "null" instead of passing null to
        // setText.
        view.setText(text+"");
    }

    public void setText(final int viewId, int id){
        TextView view = getView(viewId);
        view.setText(id);
    }

    public void setImageResource(int viewId,int resource){
        ImageView view = getView(viewId);
        view.setImageResource(resource);
    }

    public void setImageBitmap(int viewId, Bitmap bitmap){
        ImageView view = getView(viewId);
        view.setImageBitmap(bitmap);
    }

    /**
     * 为ListView或GridView准备的ViewHolder
     */
    public static <T extends View> T get(View convertView, int viewId) {
        SparseArray<View> viewHolder = (SparseArray<View>) convertView.getTag();
        // The first call on a view installs the SparseArray cache as its tag.
        if (viewHolder == null) {
            viewHolder = new SparseArray<>();
            convertView.setTag(viewHolder);
        }
        View childView = viewHolder.get(viewId);
        if (childView == null) {
            childView = convertView.findViewById(viewId);
            viewHolder.put(viewId, childView);
        }
        return (T) childView;
    }

    public static <T extends View> T get(View convertView, int viewId, View.OnClickListener listener){
        SparseArray<View> viewHolder = (SparseArray<View>) convertView.getTag();
        if (viewHolder == null){
            viewHolder = new SparseArray<>();
            convertView.setTag(viewHolder);
        }
        View childView = viewHolder.get(viewId);
        if (childView == null){
            childView = convertView.findViewById(viewId);
            viewHolder.put(viewId,childView);
        }
        // The listener is set on every call, replacing any earlier one; passing null removes it.
        childView.setOnClickListener(listener);
        return (T) childView;
    }

    public void setViewVisiable(int viewId,int visiable){
        getView(viewId).setVisibility(visiable);
    }

    public String getString(int res) {
        return mContext.getResources().getString(res);
    }

    public void setOnClick(int viewId,int position, View.OnClickListener listener) {
        View view = getView(viewId);
        view.setTag(position);
        // A null listener leaves any listener from an earlier bind in place, while the tag is
        // still updated to the new position.
        if (listener != null) {
            view.setOnClickListener(listener);
        }
    }
}
