/*
 * Shows the replies to one comment, using the comment id and content id from the intent. The reply
 * button opens Publicar when the user is logged in, and otherwise opens Splash in login mode.
 * After a successful reply the list is rebuilt, and after a non-anonymous login the button is
 * clicked again so the reply screen opens.
 */
package com.ralvirix.eltrecetv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ralvirix.eltrecetv.adapter.ComentariosRecyclerAdapter;
import com.ralvirix.eltrecetv.util.Const;

import login.ElTreceApiManager;

/**
 * The replies to one comment (Comentario_Cid) of a content (Contenido_ID_Key), with a button to
 * reply.
 */
public class ComentariosActivity extends AppCompatActivity {

    private String cid;
    private long nid;
    private RecyclerView lista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comentarios);
        cid = getIntent().getStringExtra(Const.KEY_COMENTARIO);
        // Falls back to 0 when the intent has no content id.
        nid = getIntent().getLongExtra(Const.KEY_CONTENIDO_ID, 0);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle(R.string.comentarios_respuestas);
        setSupportActionBar(toolbar);
        lista = (RecyclerView) findViewById(R.id.comentarios_lista);
        lista.setLayoutManager(new LinearLayoutManager(this));
        lista.setAdapter(new ComentariosRecyclerAdapter(this, cid, nid));
        findViewById(R.id.comentarios_responder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ElTreceApiManager.getInstance(ComentariosActivity.this).isLogged()) {
                    Intent intent = new Intent(ComentariosActivity.this, Publicar.class);
                    intent.putExtra("id", nid);
                    // cid must hold an integer, since it is parsed here and sent to Publicar as
                    // the parent id "pid".
                    intent.putExtra("pid", Integer.parseInt(cid));
                    startActivityForResult(intent, Const.REQUEST_CODE_RESPONDER_COMMENT);
                } else {
                    Intent intent = new Intent(ComentariosActivity.this, Splash.class);
                    intent.putExtra(Const.KEY_LOGIN, true);
                    startActivityForResult(intent, Const.SPLASH_REQUEST_CODE);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a result other than RESULT_OK, is ignored.
        if (requestCode == Const.REQUEST_CODE_RESPONDER_COMMENT && resultCode == RESULT_OK) {
            // A new adapter replaces the old one, so the list is built again from cid and nid.
            lista.setAdapter(new ComentariosRecyclerAdapter(this, cid, nid));
        } else if (requestCode == Const.SPLASH_REQUEST_CODE && resultCode == RESULT_OK && !Const.LOGIN_ANONIMO.equals(data.getStringExtra(Const.LOGIN_RESPONSE))) {
            // Signed in: the reply that asked for it opens.
            findViewById(R.id.comentarios_responder).performClick();
        }
    }
}
