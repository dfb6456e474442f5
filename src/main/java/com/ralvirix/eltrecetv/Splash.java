/*
 * The launcher, which is also the sign-in screen. On a normal start it runs the spinner and
 * connects to the app's atcode through IamatController. Once connected, it registers for GCM and
 * checks the version. onVersionChecked then acts on the stored status: 0 opens what is on air, 1
 * offers to update now or later, and 2 offers only the update. With KEY_LOGIN it skips all of that
 * and shows the form, answering LOGIN_RESPONSE with the user's uid or with LOGIN_ANONIMO.
 */
package com.ralvirix.eltrecetv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralvirix.eltrecetv.controllers.IamatController;
import com.ralvirix.eltrecetv.models.AppVersionStatus;
import com.ralvirix.eltrecetv.util.Const;
import com.ralvirix.eltrecetv.util.Util;

import login.ElTreceApiManager;
import login.model.UserDataElTrece;

/**
 * The launcher: joins the channel atcode's interactive context, checks for a newer version and
 * opens what is on air. Started with Splash_Login it is the sign-in screen instead, and answers
 * Login_Response.
 */
public class Splash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        ImageView spinner = (ImageView) findViewById(R.id.spinner);
        spinner.setBackgroundResource(R.drawable.loading_anim);
        ((AnimationDrawable) spinner.getBackground()).start();

        // Sign-in mode returns before IamatInit, so neither the connection nor the version check
        // happens.
        if (getIntent().getBooleanExtra(Const.KEY_LOGIN, false)) {
            showLogin();
            return;
        }
        IamatController.IamatInit(this, getString(R.string.atcode), null, new IamatController.OnIamatConnectAtcodeListener() {
            @Override
            public void OnIamatConnectAtcode(String atcode) {
                // GCM registration and the version check both wait for the connection callback,
                // and run in that order.
                IamatController.registerGCM(Splash.this, atcode);
                checkVersion();
            }
        });
    }

    private void checkVersion() {
        Util.getLastVersion(this, new Util.LastVersionCallback() {
            @Override
            public void onSuccess(AppVersionStatus version) {
                // The new status is stored first, so GetVersionStatus in onVersionChecked reads
                // it.
                Util.setUpdate(Splash.this, version.status);
                onVersionChecked(version.message);
            }

            @Override
            public void onFail(String error) {
                // The status stored by the last answer stays in force.
                onVersionChecked(null);
            }
        });
    }

    private void onVersionChecked(String message) {
        // 2 gets the mandatory text, and 1 gets the text plus a "later" button. Any other non-zero
        // value gets the optional text and no "later" button, so updating is then the only choice.
        int status = Util.GetVersionStatus(this);
        if (status == 0) {
            openAhora();
            return;
        }
        // Not cancelable, so the user must press a button; a message from the server replaces the
        // default text.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.actualizar_titulo)
                .setMessage(message != null ? message : getString(status == 2 ? R.string.actualizar_obligatorio : R.string.actualizar_opcional))
                .setCancelable(false)
                .setPositiveButton(R.string.actualizar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store's page for this package and closes the launcher without
                        // opening the app.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        finish();
                    }
                });
        if (status == 1) {
            dialog.setNegativeButton(R.string.actualizar_despues, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The postponement is recorded through Util, then the app continues as if no
                    // update were pending.
                    Util.setUpdateAlertLastChecked(Splash.this);
                    openAhora();
                }
            });
        }
        dialog.show();
    }

    private void openAhora() {
        // Finishing removes the launcher, so back from the opened screen does not return here.
        Util.openAhora(this);
        finish();
    }

    private void showLogin() {
        findViewById(R.id.spinner).setVisibility(View.GONE);
        findViewById(R.id.splash_login).setVisibility(View.VISIBLE);
        findViewById(R.id.splash_saltear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(Const.LOGIN_ANONIMO);
            }
        });
        findViewById(R.id.splash_ingresar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = ((EditText) findViewById(R.id.splash_usuario)).getText().toString().trim();
                // The password is not trimmed, unlike the user name, so its spaces count.
                String password = ((EditText) findViewById(R.id.splash_clave)).getText().toString();
                final TextView mensaje = (TextView) findViewById(R.id.splash_mensaje);
                if (name.isEmpty() || password.isEmpty()) {
                    mensaje.setText(R.string.login_completar);
                    return;
                }
                ElTreceApiManager.getInstance(Splash.this).login(name, password, new Response.Listener<UserDataElTrece>() {
                    @Override
                    public void onResponse(UserDataElTrece user) {
                        answer(user.uid);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mensaje.setText(R.string.login_error);
                    }
                });
            }
        });
    }

    /**
     * Both a skip and a sign-in finish with RESULT_OK; the caller tells them apart only by the
     * value, LOGIN_ANONIMO or a uid.
     */
    private void answer(String loginResponse) {
        Intent data = new Intent();
        data.putExtra(Const.LOGIN_RESPONSE, loginResponse);
        setResult(RESULT_OK, data);
        finish();
    }
}
