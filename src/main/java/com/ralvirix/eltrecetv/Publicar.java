/*
 * Posts a comment as the signed-in user. It reads the content id and the parent comment id from
 * the extras, where 0 means a top-level comment, and checks that the trimmed text is not empty. It
 * then posts the text through ElTreceApiManager: success finishes with RESULT_OK, while failure
 * shows an error and re-enables the send button.
 */
package com.ralvirix.eltrecetv;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import login.ElTreceApiManager;

/**
 * Writes a comment on content "id", or a reply to comment "pid", as the signed-in user; answers
 * RESULT_OK once it is posted.
 */
public class Publicar extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publicar);
        // Both extras default to 0; a pid of 0 also selects the comment title rather than the
        // reply title.
        final long nid = getIntent().getLongExtra("id", 0);
        final int pid = getIntent().getIntExtra("pid", 0);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle(pid == 0 ? R.string.publicar_comentario : R.string.publicar_respuesta);
        setSupportActionBar(toolbar);
        final TextView mensaje = (TextView) findViewById(R.id.publicar_mensaje);
        findViewById(R.id.publicar_enviar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String texto = ((EditText) findViewById(R.id.publicar_texto)).getText().toString().trim();
                // Text made only of whitespace counts as empty, and no request is sent.
                if (texto.isEmpty()) {
                    mensaje.setText(R.string.publicar_vacio);
                    return;
                }
                // The button stays disabled while the request is pending, so a second tap cannot
                // post twice; only an error enables it again.
                v.setEnabled(false);
                ElTreceApiManager.getInstance(Publicar.this).postComment(nid, pid, texto, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        v.setEnabled(true);
                        mensaje.setText(R.string.publicar_error);
                    }
                });
            }
        });
    }
}
