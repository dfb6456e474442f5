package com.ralvirix.eltrecetv;

import android.content.Intent;
import android.os.Bundle;

import com.ralvirix.baseclient.v4.SplashActivity;
import com.ralvirix.baseclient.v4.fragments.ShowVivoPagerFragment;
import com.ralvirix.eltrecetv.models.Tracking;
import com.ralvirix.eltrecetv.util.Const;

/**
 * The interactive client for the atcode in the extras (atcode, nid, Show_Title, tracking,
 * pollsFilter, Show_Image_Uri): the client's entry loads that atcode's metadata and info and asks
 * for login where its metadata requires it, then opens the client's main screen.
 */
public class Interactivo extends SplashActivity {

    /** The client's entry asks for the atcode it was given instead of the app's own. */
    @Override
    protected void getMetadataAndAtcodeInfo(String atcode) {
        super.getMetadataAndAtcodeInfo(getIntent().getStringExtra(Const.KEY_SHOW_ATCODE));
    }

    @Override
    public void showMain() {
        // showMain can be called more than once; only the first call opens the client.
        if (!isActivityOpened) {
            isActivityOpened = true;
            Intent intent = new Intent(this, Cliente.class);
            // All extras pass on, so the client gets atcode, title, tracking and pollsFilter too.
            intent.putExtras(getIntent());
            startActivity(intent);
            // The wait dialog is dismissed before finishing so it does not outlive its window.
            dismissWaitDialog();
            finish();
        }
    }

    /**
     * The client's main screen; with pollsFilter it opens on the live pager showing polls only.
     */
    public static class Cliente extends com.ralvirix.baseclient.v4.MainActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // This is skipped when super.onCreate has already finished the activity.
            if (!isFinishing() && getIntent().getBooleanExtra(Const.KEY_FILTER_POLLS, false)) {
                if (!(mCurrentFragment instanceof ShowVivoPagerFragment)) {
                    // The live pager is opened only if it is not already current. The flag is then
                    // set on whatever is current afterwards.
                    openVivo(null);
                }
                // Read by the pager when it resumes.
                mCurrentFragment.getArguments().putBoolean(Const.KEY_FILTER_POLLS, true);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Tracking is optional. The view is logged on every resume, not only on the first one.
            Tracking tracking = (Tracking) getIntent().getSerializableExtra(Const.KEY_SHOW_TRACKING);
            if (tracking != null && tracking.interactivo != null) {
                ElTreceApp.logView(this, getIntent().getStringExtra(Const.KEY_SHOW_TITLE), tracking.interactivo.ga, tracking.interactivo.comscore);
            }
        }

        /** Opened by the start instead of the home: leaving the client leads to the home. */
        @Override
        public void finish() {
            if ("Splash".equals(getIntent().getStringExtra(Const.KEY_ACTIVITY_FROM))) {
                startActivity(new Intent(this, com.ralvirix.eltrecetv.MainActivity.class));
            }
            super.finish();
        }
    }
}
