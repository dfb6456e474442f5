/*
 * The channel's home screen. onCreate wires the toolbar, the drawer, the featured list and the
 * hidden contents pager, then shows the section named by Menu.KEY_SECTION, or the home when that
 * extra is absent. showSection switches between the schedule pager, the open polls and the
 * featured list, each loaded through GetControllers or an adapter. Tapping a featured item opens
 * the contents pager on top through Programa.showContents, and back closes that pager first. The
 * live button follows the channel atcode's interactive context; it is refreshed on resume, on each
 * context change and after any result.
 */
package com.ralvirix.eltrecetv;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ralvirix.eltrecetv.adapter.DestacadosRecyclerAdapter;
import com.ralvirix.eltrecetv.adapter.DestacadosRecyclerAdapterTablet;
import com.ralvirix.eltrecetv.adapter.GrillaPageAdapter;
import com.ralvirix.eltrecetv.adapter.PendingActionsAdapter;
import com.ralvirix.eltrecetv.controllers.GetControllers;
import com.ralvirix.eltrecetv.controllers.IamatController;
import com.ralvirix.eltrecetv.interfaces.OnRecyclerViewItemClickListener;
import com.ralvirix.eltrecetv.models.DestacadosModel;
import com.ralvirix.eltrecetv.models.GrillaDiaModel;
import com.ralvirix.eltrecetv.models.TemporadasDestacadasModel;
import com.ralvirix.eltrecetv.util.Const;
import com.ralvirix.eltrecetv.util.Logger;
import com.ralvirix.eltrecetv.util.Util;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import menu.Menu;

/**
 * The channel's home: featured contents, the schedule and the open polls as drawer sections, the
 * live button and the new-programme banner.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    private Menu mMenu;
    private Toolbar toolbar;
    private FloatingActionButton fab;
    private RecyclerView lista;
    private ViewPager contenidos;

    /**
     * Registered in onResume; it stores the new context through IamatController, and only then
     * redraws the live button, so the button reads the updated context.
     */
    private final IamatController.OnIamatContextChangedListener contextListener = new IamatController.OnIamatContextChangedListener() {
        @Override
        public void OnIamatContextChanged(JSONObject context) {
            IamatController.contextChanged(MainActivity.this, context);
            showLiveButton();
        }
    };

    /**
     * Programme nid 0 tells showContents that the list is the home's.
     */
    private final OnRecyclerViewItemClickListener<DestacadosModel> itemClickListener = new OnRecyclerViewItemClickListener<DestacadosModel>() {
        @Override
        public void onItemClick(DestacadosModel item, List<DestacadosModel> list, int position) {
            Programa.showContents(MainActivity.this, contenidos, list, position, 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eltrece_main);
        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.toolbar_sol);
        fab = (FloatingActionButton) findViewById(R.id.fab_vivo);
        lista = (RecyclerView) findViewById(R.id.destacados_lista);
        lista.setLayoutManager(new LinearLayoutManager(this));
        contenidos = (ViewPager) findViewById(R.id.ver_contenidos_pager);

        // The same section value goes both to the drawer's setUp and to showSection.
        int section = getIntent().getIntExtra(Menu.KEY_SECTION, Const.MENU_HOME);
        // The drawer fragment must be declared in eltrece_main with id navigation_drawer;
        // otherwise findFragmentById returns null and setUp throws.
        mMenu = (Menu) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mMenu.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), section, toolbar);
        showSection(section);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set each time the activity comes to the foreground, and the button is redrawn at once
        // from the stored context.
        IamatController.setOnIamatContextChangedListener(contextListener);
        showLiveButton();
    }

    private void showLiveButton() {
        // The button's state comes from the context stored for the app's own atcode string
        // resource.
        Util.ShowFAB(this, fab, IamatController.getAtcodeContext(this, getString(R.string.atcode)));
    }

    /**
     * Shows one of the home's sections: Const.MENU_HOME, MENU_GRILLA or MENU_VOTACIONES_VIGENTES.
     */
    public void showSection(int section) {
        // Any open contents pager is hidden whenever the section changes.
        contenidos.setVisibility(View.GONE);
        final ViewPager grilla = (ViewPager) findViewById(R.id.grilla_pager);
        // Only the schedule uses grilla_pager; the polls and home sections share lista and replace
        // its adapter.
        grilla.setVisibility(section == Const.MENU_GRILLA ? View.VISIBLE : View.GONE);
        lista.setVisibility(section == Const.MENU_GRILLA ? View.GONE : View.VISIBLE);
        if (section == Const.MENU_GRILLA) {
            setTitle(R.string.menu_grilla);
            GetControllers.getGrilla(this, new GetControllers.GetGrillaCallback() {
                @Override
                public void onSuccess(List<GrillaDiaModel> dias) {
                    grilla.setAdapter(new GrillaPageAdapter(getSupportFragmentManager(), dias));
                }

                @Override
                public void onFail(String error) {
                    Logger.error(TAG, "getGrilla " + error, null, false);
                }
            });
        } else if (section == Const.MENU_VOTACIONES_VIGENTES) {
            setTitle(R.string.menu_votaciones);
            GetControllers.getTemporadasDestacadas(this, new GetControllers.GetTemporadasDestacadasCallback() {
                @Override
                public void onSuccess(List<TemporadasDestacadasModel> temporadas) {
                    // Only seasons with a non-empty atcode are listed; for example, of three
                    // seasons with atcodes "x", null and "", only the first is kept.
                    ArrayList<TemporadasDestacadasModel> interactivos = new ArrayList<>();
                    for (TemporadasDestacadasModel temporada : temporadas) {
                        if (temporada.atcode != null && !temporada.atcode.isEmpty()) {
                            interactivos.add(temporada);
                        }
                    }
                    lista.setAdapter(new PendingActionsAdapter(interactivos, MainActivity.this));
                }

                @Override
                public void onFail(String error) {
                    Logger.error(TAG, "getTemporadasDestacadas " + error, null, false);
                }
            });
        } else {
            setTitle(R.string.app_name);
            // A bool resource picks the tablet adapter; the phone adapter gets programme 0 and
            // every content type in Const.CONTENT_TYPES.
            if (getResources().getBoolean(R.bool.isTablet)) {
                DestacadosRecyclerAdapterTablet adapter = new DestacadosRecyclerAdapterTablet(this);
                adapter.setOnItemClickListener(itemClickListener);
                lista.setAdapter(adapter);
            } else {
                DestacadosRecyclerAdapter adapter = new DestacadosRecyclerAdapter(this, 0, Const.CONTENT_TYPES);
                adapter.setOnItemClickListener(itemClickListener);
                lista.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open contents pager; only a press with the pager hidden leaves the
        // activity.
        if (contenidos.getVisibility() == View.VISIBLE) {
            contenidos.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Results of the screens opened from here: 120 (Util.openAhora/openAhoraMessage), 121 (live
     * button, programmes, open polls), 1231 (fullscreen list video) and the drawer's sign-in. The
     * user or what is on air may have changed meanwhile.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the request code or result, the drawer's profile data and the live button are
        // both refreshed.
        super.onActivityResult(requestCode, resultCode, data);
        mMenu.putProfileData();
        showLiveButton();
    }
}
