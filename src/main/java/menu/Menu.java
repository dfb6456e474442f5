/*
 * Builds the drawer list from two parallel lists, sections and programas, which stay index for
 * index with the adapter's rows. Four fixed sections come first, followed by one MENU_PROGRAMA row
 * per featured season once GetControllers returns them. A click reads both lists at the row's
 * position, and open decides what to do. setUp must run after onCreateView because it uses the
 * adapter built there. putProfileData fills the header from ElTreceApiManager and runs again after
 * logout.
 */
package menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralvirix.eltrecetv.MainActivity;
import com.ralvirix.eltrecetv.Programa;
import com.ralvirix.eltrecetv.R;
import com.ralvirix.eltrecetv.Splash;
import com.ralvirix.eltrecetv.controllers.GetControllers;
import com.ralvirix.eltrecetv.models.TemporadasDestacadasModel;
import com.ralvirix.eltrecetv.util.Const;
import com.ralvirix.eltrecetv.util.Logger;
import com.ralvirix.eltrecetv.util.Util;

import java.util.ArrayList;
import java.util.List;

import login.ElTreceApiManager;
import login.model.UserDataElTrece;

/**
 * The navigation drawer: the user's profile, the app's sections (Const.MENU_*) and the featured
 * programmes.
 */
public class Menu extends Fragment {
    private static final String TAG = "Menu";
    /**
     * Intent extra with the Const.MENU_* section MainActivity opens on.
     */
    public static final String KEY_SECTION = "Menu_Section";

    private DrawerLayout mDrawerLayout;
    private MediaController mMediaController;
    private int mSelectedSection;
    private View mView;
    /**
     * sections and programas must grow together: position i of each describes adapter row i, with
     * a null programa for the fixed sections.
     */
    private final List<Integer> sections = new ArrayList<>();
    private final List<TemporadasDestacadasModel> programas = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_menu, container, false);
        // Cleared because the fragment keeps these lists when its view is recreated; without this,
        // the fixed rows would be added again.
        sections.clear();
        programas.clear();
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.menu_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // Only a fixed section row can be highlighted. Featured programmes have a non-null
                // programa, so the check fails for them even though they all share MENU_PROGRAMA.
                row.setActivated(sections.get(position) == mSelectedSection && programas.get(position) == null);
                return row;
            }
        };
        // Added in this order, the fixed rows take positions 0 to 3: home, live, grid and current
        // votes.
        addSection(Const.MENU_HOME, R.string.menu_inicio);
        addSection(Const.MENU_VIVO, R.string.menu_vivo);
        addSection(Const.MENU_GRILLA, R.string.menu_grilla);
        addSection(Const.MENU_VOTACIONES_VIGENTES, R.string.menu_votaciones);
        ListView list = (ListView) mView.findViewById(R.id.menu_lista);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(sections.get(position), programas.get(position));
            }
        });
        mView.findViewById(R.id.menu_perfil).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(Const.MENU_PERFIL, null);
            }
        });
        putProfileData();
        // Asynchronous; each season is appended after the fixed rows. With two seasons, sections
        // becomes [HOME, VIVO, GRILLA, VOTACIONES, PROGRAMA, PROGRAMA] and programas becomes
        // [null, null, null, null, t1, t2], so tapping row 4 opens t1. Each adapter.add refreshes
        // the list.
        GetControllers.getTemporadasDestacadas(getActivity(), new GetControllers.GetTemporadasDestacadasCallback() {
            @Override
            public void onSuccess(List<TemporadasDestacadasModel> temporadas) {
                for (TemporadasDestacadasModel temporada : temporadas) {
                    sections.add(Const.MENU_PROGRAMA);
                    programas.add(temporada);
                    adapter.add(temporada.title);
                }
            }

            @Override
            public void onFail(String error) {
                // A failure leaves only the fixed sections; it is logged and nothing is shown to
                // the user.
                Logger.error(TAG, "getTemporadasDestacadas " + error, null, false);
            }
        });
        return mView;
    }

    /**
     * Keeps the three lists in step for a fixed section: its id, no programme, and its title
     * string.
     */
    private void addSection(int section, int title) {
        sections.add(section);
        programas.add(null);
        adapter.add(getString(title));
    }

    /**
     * Needs onCreateView to have run, since it uses the adapter built there. It stores the
     * selected section and redraws so that row is highlighted, then wires the drawer toggle to the
     * toolbar.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, int selectedSection, Toolbar toolbar) {
        mDrawerLayout = drawerLayout;
        mSelectedSection = selectedSection;
        adapter.notifyDataSetChanged();
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.menu_abrir, R.string.menu_cerrar) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The media controller is optional; when one was given, it is hidden as the drawer
                // opens so it does not sit over the menu.
                if (mMediaController != null) {
                    mMediaController.hide();
                }
            }
        };
        drawerLayout.addDrawerListener(toggle);
        // syncState matches the toolbar icon to the drawer's current open or closed state.
        toggle.syncState();
    }

    public void setupMediaController(MediaController mediaController) {
        mMediaController = mediaController;
    }

    /**
     * Shows the signed-in user's name and picture, or the invitation to sign in.
     */
    public void putProfileData() {
        // Returns early before onCreateView has inflated the header, so it can be called at any
        // time.
        if (mView == null) {
            return;
        }
        TextView nombre = (TextView) mView.findViewById(R.id.menu_perfil_nombre);
        ImageView imagen = (ImageView) mView.findViewById(R.id.menu_perfil_imagen);
        ElTreceApiManager api = ElTreceApiManager.getInstance(getActivity());
        if (api.isLogged()) {
            UserDataElTrece user = api.getUser();
            nombre.setText(user.name);
            if (user.picture != null) {
                ImageLoader.getInstance().displayImage(user.picture.replace("public://", getString(R.string.image_base_url)), imagen);
            }
        } else {
            nombre.setText(R.string.menu_ingresar);
            imagen.setImageResource(R.drawable.menu_perfil);
        }
    }

    private void open(int section, TemporadasDestacadasModel programa) {
        Activity activity = getActivity();
        // Closed before acting so the drawer is not left open over the next screen; before setUp,
        // there is no drawer to close.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
        switch (section) {
            case Const.MENU_PERFIL:
                // The profile row toggles. When signed in, it logs out and redraws the header;
                // otherwise it opens Splash in login mode for a result.
                if (ElTreceApiManager.getInstance(activity).isLogged()) {
                    ElTreceApiManager.getInstance(activity).logout();
                    putProfileData();
                } else {
                    Intent login = new Intent(activity, Splash.class);
                    login.putExtra(Const.KEY_LOGIN, true);
                    activity.startActivityForResult(login, Const.SPLASH_REQUEST_CODE);
                }
                break;
            case Const.MENU_VIVO:
                Util.openAhoraMessage(activity);
                break;
            case Const.MENU_PROGRAMA:
                Intent intent = new Intent(activity, Programa.class);
                intent.putExtra(Const.KEY_ACTIVITY_FROM, activity.getLocalClassName());
                // Only featured rows carry MENU_PROGRAMA, and they always have a non-null
                // programa, so it can be read here. The tracking, content and image extras are
                // added only when present.
                intent.putExtra(Const.KEY_SHOW_TITLE, programa.title);
                intent.putExtra(Const.KEY_SHOW_ID, programa.nid);
                if (programa.tracking != null) {
                    intent.putExtra(Const.KEY_SHOW_TRACKING, programa.tracking);
                }
                if (programa.contenido != null) {
                    intent.putExtra(Const.KEY_SHOW_CONTENT, programa.contenido);
                }
                if (programa.background != null && programa.background.mobile != null) {
                    intent.putExtra(Const.KEY_SHOW_IMAGE, programa.background.mobile.uri.replace("public://", getString(R.string.image_base_url)));
                }
                // With CLEAR_TOP, if Programa is already in the task, the activities above it are
                // cleared.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivityForResult(intent, Const.REQUEST_CODE_MENU);
                break;
            default:
                // Home, grid and votes switch in place when the host is MainActivity, updating the
                // highlighted row first. From any other activity, MainActivity is started with
                // KEY_SECTION holding the section.
                if (activity instanceof MainActivity) {
                    mSelectedSection = section;
                    adapter.notifyDataSetChanged();
                    ((MainActivity) activity).showSection(section);
                } else {
                    Intent main = new Intent(activity, MainActivity.class);
                    main.putExtra(KEY_SECTION, section);
                    // With CLEAR_TOP, if MainActivity is already in the task, the activities above
                    // it are cleared instead of stacking another copy on top.
                    main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(main);
                }
                break;
        }
    }
}
