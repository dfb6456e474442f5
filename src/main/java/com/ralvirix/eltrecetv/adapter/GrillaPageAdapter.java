/*
 * Pages a list of schedule days, one GrillaFragment per day. It reuses a fragment already
 * registered under the tag a FragmentPagerAdapter gives pages of the grilla_pager view, and titles
 * each tab with the day's date in Spanish.
 */
package com.ralvirix.eltrecetv.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ralvirix.eltrecetv.Fragments.GrillaFragment;
import com.ralvirix.eltrecetv.R;
import com.ralvirix.eltrecetv.models.GrillaDiaModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GrillaPageAdapter extends FragmentPagerAdapter {

    private List<GrillaDiaModel> dias;
    private FragmentManager fragmentManager;
    private String TAG = "GrillaPageAdapter";

    public GrillaPageAdapter(FragmentManager fm, List<GrillaDiaModel> _dias) {
        super(fm);
        fragmentManager = fm;

        dias = _dias;
    }

    @Override
    public int getCount() {
        return dias.size();
    }

    @SuppressWarnings("unused")
    @Override
    public Fragment getItem(int position) {
        // Builds the same tag FragmentPagerAdapter uses for pages it attaches, so an existing
        // fragment for this position is reused instead of being created again.
        String name = "android:switcher:" + R.id.grilla_pager + ":" + position;
        Fragment f = fragmentManager.findFragmentByTag(name);
        if(f == null) {
            f = GrillaFragment.newInstance(dias.get(position));
        }
        return f;
    }

    /**
     * Marks every page as changed, so notifyDataSetChanged makes the pager rebuild all pages.
     */
    @Override public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Calendar newtime = Calendar.getInstance();
        newtime.setTimeInMillis(dias.get(position).dia*(long)1000);

        Date date = new Date();


        // Abbreviated Spanish weekday on one line and day/month on the next; dia is in seconds, so
        // it is multiplied by 1000 to get milliseconds.
        String format = "E\nd/MM";
        SimpleDateFormat sdf = new SimpleDateFormat(format, new Locale("es", "ES"));

        return sdf.format(dias.get(position).dia*(long)1000);
    }
}
