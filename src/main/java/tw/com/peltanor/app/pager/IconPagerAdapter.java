/*
 * Supplies pager pages from a fixed list of fragments and one icon resource id per position. a(i)
 * returns the icon at the same index, so the id array needs at least one entry per fragment.
 */
package tw.com.peltanor.app.pager;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.viewpagerindicator.b;

import java.util.List;

public class IconPagerAdapter extends FragmentStatePagerAdapter implements b {
    private List<Fragment> fragments;
    private int[] iconResIds;

    public IconPagerAdapter(FragmentManager fm, List<Fragment> fragments, int[] iconResIds) {
        // Only the fragment of the current page is moved to the resumed state; the others stop at
        // started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
        this.iconResIds = iconResIds;
    }

    @Override
    public Fragment getItem(int i) {
        return this.fragments.get(i);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public int a(int i) {
        Log.d("debug", "getIconResId" + i);
        return iconResIds[i];
    }

}
