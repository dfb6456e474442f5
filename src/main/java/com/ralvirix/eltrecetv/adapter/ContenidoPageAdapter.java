/*
 * Pages through content items by id, giving each page a ContenidoFragment and fetching up to ten
 * more ids when the last page is requested. getItem triggers loadItems. Its callback appends the
 * returned nids and notifies the pager, while getItemPosition keeps existing pages in place.
 */
package com.ralvirix.eltrecetv.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ralvirix.eltrecetv.Fragments.ContenidoFragment;
import com.ralvirix.eltrecetv.R;
import com.ralvirix.eltrecetv.controllers.GetControllers;
import com.ralvirix.eltrecetv.models.ListDestacadosModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContenidoPageAdapter extends FragmentStatePagerAdapter {
    private  String TAG = "ContenidoPageAdapter";
    private final FragmentManager fragmentManager;
    private final List<String> idsContenidos;
    private final Context contexto;
    private long programa_nid= 0;
    private boolean cargando = false;
    private boolean load_more = true;
    private final String cacheID;
    public ContenidoPageAdapter(FragmentManager fm,String[] _idsContenidos,Context _contexto,long _programa_nid,boolean _load_more,String _cacheID) {
        super(fm);
        fragmentManager = fm;
        idsContenidos= new ArrayList<String>(Arrays.asList(_idsContenidos));
        this.contexto = _contexto;
        this.programa_nid = _programa_nid;
        this.load_more = _load_more;
        this.cacheID = _cacheID;
    }

    @Override
    public int getCount() {
        return idsContenidos.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Reuses a fragment already registered under this tag for the position; otherwise a new
        // one is built with the id, position and programa_nid.
        final String name = "android:switcher:" + R.id.ver_contenidos_pager + ":" + position;
        Fragment f = fragmentManager.findFragmentByTag(name);

        // Only the last page qualifies; for example, with 5 ids, getItem(4) starts loading.
        if(position > idsContenidos.size()-2)
        {

            loadItems(position);
        }




        if (f == null)
            f = ContenidoFragment.newInstance(idsContenidos.get(position), position, programa_nid);
        return f;
    }

    /**
     * cargando stops overlapping requests, and load_more, fixed at construction, turns paging off
     * entirely. The request passes the current id count as the offset, 10 as the count, and the
     * last id parsed as a long; with 5 ids it passes 5 and the fifth id.
     */
    public void loadItems(final int position)
    {
        if(cargando==false && load_more==true)
        {
            cargando = true;
            if (position > idsContenidos.size()-4)
            {
                final long lastnid = Long.parseLong(idsContenidos.get(idsContenidos.size() - 1));
                GetControllers.getDestacadosV2(contexto, programa_nid, idsContenidos.size(), 10, lastnid,cacheID, "momento_culminante,capitulo_completo,articulo,contenido_exclusivo", new GetControllers.GetDestacadosV2Callback() {
                    @Override
                    public void onSuccess(ListDestacadosModel destacados) {
                        // Cleared on success and on failure alike, so the next request for the
                        // last page can fetch again. A page with no items adds nothing.
                        cargando = false;
                        for(int i=0; i<destacados.items.size();i++)
                        {
                            idsContenidos.add(String.valueOf(destacados.items.get(i).nid));
                        }

                        ContenidoPageAdapter.this.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(String message) {
                        cargando = false;
                    }
                });
            }



        }
    }
    @Override
    public int getItemPosition(Object object)
    {
        // Every page is reported as unchanged, so existing fragments stay in place when
        // notifyDataSetChanged adds pages at the end.
        return POSITION_UNCHANGED;
    }

}
