/*
 * Feeds the five tabs of the recipes home screen: position 0 shows the section overview through
 * ShowFragmentRecetas, and positions 1 to 4 each open ShowFragmentSeccionRecetas for one named
 * section. getPageTitle gives the matching upper-case tab labels.
 */
package com.ralvirix.baseclient.v4.recetas;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.baseclient.v4.fragments.ShowTextFragment;

public class RecetaPagerAdapter extends FragmentStatePagerAdapter {

    public RecetaPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // Fixed count; getItem and getPageTitle cover exactly positions 0 to 4.
        return 5;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence title = "";
        switch (position) {
            case 0:
                title = "TODAS";
                break;
            case 1:
                title = "FACILES";
                break;
            case 2:
                title = "SALUDABLES";
                break;
            case 3:
                title = "ECONOMICAS";
                break;
            case 4:
                title = "TORTAS";
                break;
        }
        // Positions outside 0 to 4 get an empty title.
        return title;
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment;
        switch (position) {
            case 0:
                // Only this tab uses ShowFragmentRecetas; the others pass a section name and null
                // to ShowFragmentSeccionRecetas.
                fragment = ShowFragmentRecetas.newInstance("seccionesrecetas");
                break;
            case 1:
                fragment = ShowFragmentSeccionRecetas.newInstance("faciles", null);
                break;
            case 2:
                fragment = ShowFragmentSeccionRecetas.newInstance("saludables", null);
                break;
            case 3:
                fragment = ShowFragmentSeccionRecetas.newInstance("economicas", null);
                break;
            case 4:
                fragment = ShowFragmentSeccionRecetas.newInstance("tortas", null);
                break;
            default:
                // Fallback for positions beyond the five tabs.
                fragment = ShowTextFragment.newInstance("4");
        }
        return fragment;
    }
}
