/*
 * Hosts a ViewPager of recipe pages. RecetaPagerAdapter supplies the pages through the child
 * fragment manager. getMenu maps the visible page to the menu name used for search, and
 * searchImplemented reports that search is supported here. viewpager is only set once onCreateView
 * has run findAndInitViews.
 */
package com.ralvirix.baseclient.v4.recetas;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;

public class ShowFragmentRecetasPager extends BaseFragment{

    ViewPager viewpager;
    RecetaPagerAdapter recetaPagerAdapter;
    private View myView;

    @Override
    public String getFragmentPageName() {
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            myView = inflater.inflate(R.layout.recetas_viewpager_layout, container, false);
            findAndInitViews(myView);
        } catch (Exception e) {
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
        }

        return myView;
    }

    public String getMenu(){
        // viewpager must already be set, so this must be called after onCreateView. Page index 0
        // maps to "recetas", 1 to "faciles", 2 to "saludables", 3 to "economicas" and 4 to
        // "tortas". Any other index also gives "recetas", so page 3 yields "economicas" and page 7
        // yields "recetas".
        int pos = viewpager.getCurrentItem();
        Log.d("search", "search menu = " + pos);
        String menu;
        switch (pos){
            case 0:
                menu = "recetas";
                break;
            case 1:
                menu = "faciles";
                break;
            case 2:
                menu = "saludables";
                break;
            case 3:
                menu = "economicas";
                break;
            case 4:
                menu = "tortas";
                break;
            default:
                menu = "recetas";
                break;
        }

        return menu;
    }

    protected void findAndInitViews(View v) {
        // The child fragment manager nests the page fragments inside this fragment.
        recetaPagerAdapter=new RecetaPagerAdapter(getChildFragmentManager());
        // myView is the same view that onCreateView passes in as v.
        viewpager=(ViewPager) myView.findViewById(
                R.id.recetas_viewpager);
        viewpager.setAdapter(recetaPagerAdapter);
    }


    public String getFragmentTag() {
        return "ShowRecetasPagerTag";
    }

    @Override
    public boolean searchImplemented() {
        return true;
    }
}
