/*
 * Supplies the main screen's pages to a ViewPager: four fixed pages plus an optional fifth that
 * appears only while showPage5 is true. Fragments are created lazily on first request and kept in
 * a five-slot array, and each notifyDataSetChanged makes the pager rebuild its pages.
 */
package com.lorlevo.app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lorlevo.app.fragment.AnnouncementFragment;
import com.lorlevo.app.fragment.Page1Fragment;
import com.lorlevo.app.fragment.Page2Fragment;
import com.lorlevo.app.fragment.Page3Fragment;
import com.lorlevo.app.fragment.Page5Fragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
    private boolean showPage5 = false;  // 默认不显示第五页
    private Fragment[] fragments;
    
    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragments = new Fragment[5];
    }
    
    public void setShowPage5(boolean show) {
        android.util.Log.d("MainPagerAdapter", "setShowPage5 被调用，参数: " + show + ", 当前状态: " + showPage5);
        // A refresh happens only on a real change, so repeated calls with the same value do
        // nothing.
        if (show != showPage5) {
            showPage5 = show;
            android.util.Log.d("MainPagerAdapter", "通知数据变化");
            notifyDataSetChanged();
        }
    }
    
    public boolean isShowPage5() {
        return showPage5;
    }
    
    @Override
    public Fragment getItem(int position) {
        if (fragments[position] == null) {
            switch (position) {
                case 0:
                    fragments[position] = new Page1Fragment();
                    break;
                case 1:
                    fragments[position] = new Page2Fragment();
                    break;
                case 2:
                    fragments[position] = new Page3Fragment();
                    break;
                case 3:
                    fragments[position] = new AnnouncementFragment();
                    break;
                case 4:
                    // Slot 4 stays null while the fifth page is hidden, but getCount then returns
                    // 4, so position 4 is not requested.
                    if (showPage5) {
                        fragments[position] = new Page5Fragment();
                    }
                    break;
            }
        }
        return fragments[position];
    }
    
    @Override
    public int getCount() {
        return showPage5 ? 5 : 4;
    }
    
    @Override
    public long getItemId(int position) {
        // 返回位置作为ID
        return position;
    }
    
    /**
     * POSITION_NONE tells ViewPager that no existing page keeps its place, so after a data change
     * all pages are removed and requested again.
     */
    @Override
    public int getItemPosition(Object object) {
        // 总是返回POSITION_NONE，让ViewPager重新创建所有页面
        return POSITION_NONE;
    }
}
