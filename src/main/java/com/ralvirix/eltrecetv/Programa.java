/*
 * A programme's page, driven by intent extras: its id, title, header image, tracking and content
 * section names. onCreate sets up the toolbar and drawer, shows the header image, and colours the
 * header's background from the season fetched through GetControllers. It then builds tabs whose
 * positions index tabTypes, each entry being a content-type filter for DestacadosRecyclerAdapter.
 * Selecting a tab rebuilds the featured list with that filter, and tapping an item opens the
 * contents pager through showContents, which the home shares. Back closes that pager before
 * leaving.
 */
package com.ralvirix.eltrecetv;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralvirix.eltrecetv.adapter.ContenidoPageAdapter;
import com.ralvirix.eltrecetv.adapter.DestacadosRecyclerAdapter;
import com.ralvirix.eltrecetv.controllers.GetControllers;
import com.ralvirix.eltrecetv.interfaces.OnRecyclerViewItemClickListener;
import com.ralvirix.eltrecetv.models.DestacadosModel;
import com.ralvirix.eltrecetv.models.TemporadaModel;
import com.ralvirix.eltrecetv.models.Tracking;
import com.ralvirix.eltrecetv.util.CacheController;
import com.ralvirix.eltrecetv.util.Const;
import com.ralvirix.eltrecetv.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import menu.Menu;

/**
 * A programme's page: its header, its featured contents, one tab per content section it has, and
 * the contents pager.
 */
public class Programa extends AppCompatActivity {
    private static final String TAG = "Programa";

    /**
     * 0 when KEY_SHOW_ID is missing; it is used for the season request, the featured lists and the
     * contents pager.
     */
    private long nid;
    private Tracking tracking;
    private Menu mMenu;
    private RecyclerView lista;
    private ViewPager contenidos;
    /**
     * Runs parallel to the tabs: entry i holds the comma-separated type list for tab i, and entry
     * 0 holds every type.
     */
    private final List<String> tabTypes = new ArrayList<>();

    private final OnRecyclerViewItemClickListener<DestacadosModel> itemClickListener = new OnRecyclerViewItemClickListener<DestacadosModel>() {
        @Override
        public void onItemClick(DestacadosModel item, List<DestacadosModel> list, int position) {
            showContents(Programa.this, contenidos, list, position, nid);
        }
    };

    /** Opens the pager of a featured list's contents (programme 0: the home's) on the tapped one. */
    static void showContents(AppCompatActivity activity, ViewPager contenidos, List<DestacadosModel> list, int position, long nid) {
        // Every item's nid goes to the pager as a string, in list order, so position still points
        // at the tapped item; with nids 10, 20 and 30 and position 1, content 20 opens.
        String[] nids = new String[list.size()];
        for (int i = 0; i < nids.length; i++) {
            nids[i] = String.valueOf(list.get(i).nid);
        }
        // The cache id is looked up with the programme nid as a string, "0" for the home.
        contenidos.setAdapter(new ContenidoPageAdapter(activity.getSupportFragmentManager(), nids, activity, nid, true, CacheController.getCacheID(String.valueOf(nid))));
        contenidos.setCurrentItem(position);
        contenidos.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_programa);
        nid = getIntent().getLongExtra(Const.KEY_SHOW_ID, 0);
        tracking = (Tracking) getIntent().getSerializableExtra(Const.KEY_SHOW_TRACKING);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle(getIntent().getStringExtra(Const.KEY_SHOW_TITLE));
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.toolbar_sol);
        mMenu = (Menu) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mMenu.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), Const.MENU_PROGRAMA, toolbar);

        lista = (RecyclerView) findViewById(R.id.destacados_lista);
        lista.setLayoutManager(new LinearLayoutManager(this));
        contenidos = (ViewPager) findViewById(R.id.ver_contenidos_pager);

        final ImageView header = (ImageView) findViewById(R.id.programa_imagen);
        String image = getIntent().getStringExtra(Const.KEY_SHOW_IMAGE);
        if (image != null && !image.isEmpty()) {
            ImageLoader.getInstance().displayImage(image, header);
        }
        GetControllers.getTemporada(this, nid, new GetControllers.GetTemporadaCallback() {
            @Override
            public void onSuccess(TemporadaModel temporada) {
                try {
                    // background_color must be a string Color.parseColor accepts, such as
                    // "#FF0000". A null or malformed value throws, is only logged, and leaves the
                    // header's background as it was.
                    header.setBackgroundColor(Color.parseColor(temporada.background_color));
                } catch (Exception e) {
                    Logger.error(TAG, "background_color " + temporada.background_color, e, false);
                }
            }

            @Override
            public void onFail(String error) {
                Logger.error(TAG, "getTemporada " + error, null, false);
            }
        });

        // One tab for all the featured contents, then one per section whose content type the
        // featured list serves ("momentos-culminantes" holds type momento_culminante).
        TabLayout tabs = (TabLayout) findViewById(R.id.programa_secciones);
        // The first tab and tabTypes entry 0 are added together, keeping tab positions and list
        // indexes aligned.
        tabs.addTab(tabs.newTab().setText(R.string.programa_destacados));
        tabTypes.add(Const.CONTENT_TYPES);
        String[] secciones = getIntent().getStringArrayExtra(Const.KEY_SHOW_CONTENT);
        // CONTENT_TYPES is comma-separated; a section becomes a tab only if its derived type is in
        // this list.
        List<String> types = Arrays.asList(Const.CONTENT_TYPES.split(","));
        for (int i = 0; secciones != null && i < secciones.length; i++) {
            // An "s" before each hyphen or at the end is dropped, then hyphens become underscores;
            // for example, "videos" becomes "video". A name with no such "s" only has its hyphens
            // replaced.
            String type = secciones[i].replaceAll("s(-|$)", "$1").replace('-', '_');
            if (types.contains(type)) {
                // The tab title is the section name with hyphens turned into spaces and its first
                // letter upper-cased, e.g. "momentos-culminantes" becomes "Momentos culminantes".
                String title = secciones[i].replace('-', ' ');
                tabs.addTab(tabs.newTab().setText(title.substring(0, 1).toUpperCase() + title.substring(1)));
                tabTypes.add(type);
            }
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position indexes tabTypes directly, which holds because every addTab
                // above is paired with one add.
                showTypes(tabTypes.get(tab.getPosition()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The listener is attached only after the tabs exist, so the list for tab 0 is shown
        // explicitly here.
        showTypes(Const.CONTENT_TYPES);
    }

    private void showTypes(String types) {
        // Hides any open pager so that the new list can be seen.
        contenidos.setVisibility(View.GONE);
        DestacadosRecyclerAdapter adapter = new DestacadosRecyclerAdapter(this, nid, types);
        adapter.setOnItemClickListener(itemClickListener);
        lista.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, including returns from other screens, and only when the tracking
        // has an inicio entry.
        if (tracking != null && tracking.inicio != null) {
            ElTreceApp.logView(this, getIntent().getStringExtra(Const.KEY_SHOW_TITLE), tracking.inicio.ga, tracking.inicio.comscore);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open contents pager and stays on this page.
        if (contenidos.getVisibility() == View.VISIBLE) {
            contenidos.setVisibility(View.GONE);
            return;
        }
        // Opened by the start instead of the home: going back leads to the home.
        if ("Splash".equals(getIntent().getStringExtra(Const.KEY_ACTIVITY_FROM))) {
            startActivity(new Intent(this, MainActivity.class));
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After any result only the drawer's profile data is refreshed; this page has no live
        // button.
        mMenu.putProfileData();
    }
}
