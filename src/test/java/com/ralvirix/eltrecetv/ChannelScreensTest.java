/*
 * Exercises the channel app's screens under Robolectric against two local servers started before
 * each test, one for the platform and one for the channel's content and comments. Comment tests
 * sign in through the shared ElTreceApiManager instance, either directly or through the sign-in
 * screen a signed-out tap opens, and tests that sign in sign out again, since that instance and
 * its stored user outlive a test. Activities are built from the intents the app would start,
 * started intents are read from shadows and results are fed back with receiveResult. waitRunning,
 * from the splash tests, is used wherever a result depends on a network answer.
 */
package com.ralvirix.eltrecetv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralvirix.eltrecetv.models.QualitiesModel;
import com.ralvirix.eltrecetv.models.VideoModel;
import com.ralvirix.eltrecetv.models.VideoStreamModel;
import com.ralvirix.eltrecetv.networking.AlertDialogConnection;
import com.ralvirix.eltrecetv.networking.ConnectivityChangeReceiver;
import com.ralvirix.eltrecetv.util.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import login.ElTreceApiManager;
import menu.Menu;
import standin.ChannelServer;
import standin.PlatformServer;

import static com.ralvirix.eltrecetv.SplashTest.waitRunning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The channel's other screens: live comments, replies, a programme, schedule, open polls, fullscreen video, the connection alert. */
@RunWith(RobolectricTestRunner.class)
public class ChannelScreensTest {

    /**
     * Kept so a test can read the comments the server holds, or stop it and start it again.
     */
    private ChannelServer channel;
    private Context app;

    @Before
    public void setUp() throws Exception {
        PlatformServer.start();
        channel = ChannelServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Reads the text of the TextView with that id inside a row or any other view.
     */
    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void liveCommentsLikeAndAPostedCommentReloadsThem() {
        // The manager is one instance for the process, so the login made here is the one the Vivo
        // screen built next sees.
        ElTreceApiManager api = ElTreceApiManager.getInstance(app);
        boolean[] logged = {false};
        // The flag array lets the callback record the login answer; errors are ignored and the
        // wait then fails.
        api.login("Julián", "julian", user -> logged[0] = true, error -> { });
        assertTrue(waitRunning(() -> logged[0]));
        // The live screen for node 2002, with its stream given as one RTSP address.
        Intent intent = new Intent(app, Vivo.class).putExtra("Show_Title", "Festival en Vivo").putExtra("nid", 2002L)
                .putExtra("Show_Video_RTSP", "rtsp://localhost:8092/vivo/13tv_480");
        Vivo vivo = Robolectric.buildActivity(Vivo.class, intent).setup().get();
        LinearLayout comments = (LinearLayout) vivo.findViewById(R.id.contenido_comentarios_LinearLayout);
        // Two comments of the node, and the header counting them.
        assertTrue(waitRunning(() -> comments.getChildCount() == 2 && text(vivo.getWindow().getDecorView(), R.id.contenido_comentarios).equals("Comentarios (2)")));
        assertEquals("El sonido está impecable.", text(comments.getChildAt(0), R.id.comment_texto));
        // The second comment has one reply, offered through its link.
        assertEquals("Ver respuestas (1)", text(comments.getChildAt(1), R.id.comment_ver_respuestas));

        // The tap must reach the server: its stored comment at index 1 then lists 1002 among its
        // likes.
        comments.getChildAt(0).findViewById(R.id.comment_not_liked_layout).performClick();
        assertTrue(waitRunning(() -> channel.comments.get(1).optJSONArray("likes").toString().contains("1002")));

        // The comment button starts Publicar, built here from the very intent Vivo started.
        vivo.findViewById(R.id.contenido_comentar).performClick();
        Intent write = shadowOf(vivo).getNextStartedActivity();
        assertEquals(Publicar.class.getName(), write.getComponent().getClassName());
        Publicar publicar = Robolectric.buildActivity(Publicar.class, write).setup().get();
        ((EditText) publicar.findViewById(R.id.publicar_texto)).setText("¡Qué noche!");
        publicar.findViewById(R.id.publicar_enviar).performClick();
        // Publicar finishes once the post is answered, leaving RESULT_OK.
        assertTrue(waitRunning(publicar::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(publicar).getResultCode());
        // The result is handed back to Vivo by hand, as the system would on return.
        shadowOf(vivo).receiveResult(write, Activity.RESULT_OK, null);
        // The comments reload with the new one first, three rows in all.
        assertTrue(waitRunning(() -> comments.getChildCount() == 3));
        assertEquals("¡Qué noche!", text(comments.getChildAt(0), R.id.comment_texto));
        // Signs out so later tests start signed out.
        api.logout();
    }

    /** Signs in as Julián on the sign-in screen that login opens, and answers its result. */
    private Intent signIn(Intent login) {
        assertEquals(Splash.class.getName(), login.getComponent().getClassName());
        // The sign-in screen is built from the intent the caller's tap started.
        Activity splash = Robolectric.buildActivity(Splash.class, login).setup().get();
        ((EditText) splash.findViewById(R.id.splash_usuario)).setText("Julián");
        ((EditText) splash.findViewById(R.id.splash_clave)).setText("julian");
        splash.findViewById(R.id.splash_ingresar).performClick();
        // It finishes once the login is answered; its result intent is what the caller then feeds
        // back.
        assertTrue(waitRunning(splash::isFinishing));
        return shadowOf(splash).getResultIntent();
    }

    /** Signs in as Marta and posts count comments on node nid (replies to pid, or 0), numbered after text; Marta stays signed in. */
    private ElTreceApiManager postedAsMarta(long nid, int pid, String text, int count) {
        ElTreceApiManager api = ElTreceApiManager.getInstance(app);
        int[] posted = {0};
        // Comments are posted only from the login callback, once the user is set, because
        // postComment reads the user's fields.
        api.login("Marta", "marta", user -> {
            for (int i = 1; i <= count; i++) {
                // Each post gets its number after the text: text Comentario with count 3 gives
                // Comentario 1, 2 and 3.
                api.postComment(nid, pid, text + " " + i, answer -> posted[0]++, error -> { });
            }
        }, error -> { });
        // Only successful answers count, so a failed post leaves the count short and the wait
        // fails.
        assertTrue(waitRunning(() -> posted[0] == count));
        return api;
    }

    @Test
    public void aPostedCommentResetsTheLivePagingAndCount() {
        // Twenty-one comments: one more than the twenty rows the live screen shows per page.
        ElTreceApiManager api = postedAsMarta(2003, 0, "Comentario", 21);
        Vivo vivo = Robolectric.buildActivity(Vivo.class, new Intent(app, Vivo.class).putExtra("nid", 2003L)
                .putExtra("Show_Video_RTSP", "rtsp://localhost:8092/vivo/13tv_480")).setup().get();
        LinearLayout comments = (LinearLayout) vivo.findViewById(R.id.contenido_comentarios_LinearLayout);
        View verMas = vivo.findViewById(R.id.contenido_comentarios_verMas_layout);
        // The first page shows twenty rows and offers more.
        assertTrue(waitRunning(() -> comments.getChildCount() == 20 && verMas.getVisibility() == View.VISIBLE));

        vivo.findViewById(R.id.contenido_comentar).performClick();
        Intent write = shadowOf(vivo).getNextStartedActivity();
        // A twenty-second comment is posted directly and, once answered, Vivo gets the Publicar
        // result as if it had been written there.
        api.postComment(2003, 0, "Comentario 22", answer -> shadowOf(vivo).receiveResult(write, Activity.RESULT_OK, null), error -> { });
        // The reload starts paging over: the header counts 22, yet only the first twenty rows
        // show, with more still offered.
        assertTrue(waitRunning(() -> text(vivo.getWindow().getDecorView(), R.id.contenido_comentarios).equals("Comentarios (22)")
                && comments.getChildCount() == 20 && verMas.getVisibility() == View.VISIBLE));
        vivo.findViewById(R.id.contenido_comentarios_verMas).performClick();
        // The next page adds the other two.
        assertTrue(waitRunning(() -> comments.getChildCount() == 22));
        api.logout();
    }

    @Test
    public void aLikeTappedSignedOutIsSentAfterSignIn() {
        // Starts signed out, whatever an earlier test left.
        ElTreceApiManager.getInstance(app).logout();
        Vivo vivo = Robolectric.buildActivity(Vivo.class, new Intent(app, Vivo.class).putExtra("nid", 2001L)
                .putExtra("Show_Video_RTSP", "rtsp://localhost:8092/vivo/13tv_480")).setup().get();
        LinearLayout comments = (LinearLayout) vivo.findViewById(R.id.contenido_comentarios_LinearLayout);
        assertTrue(waitRunning(() -> comments.getChildCount() == 1));
        // Tapped while signed out, the like opens the sign-in screen instead of voting.
        comments.getChildAt(0).findViewById(R.id.comment_not_liked_layout).performClick();
        Intent login = shadowOf(vivo).getNextStartedActivity();
        // Feeding the sign-in result back makes Vivo send the like it held.
        shadowOf(vivo).receiveResult(login, Activity.RESULT_OK, signIn(login));
        assertTrue(waitRunning(() -> channel.comments.get(3).optJSONArray("likes").toString().contains("1002")));
        // The row switches to its liked layout.
        assertEquals(View.VISIBLE, comments.getChildAt(0).findViewById(R.id.comment_liked_layout).getVisibility());
        ElTreceApiManager.getInstance(app).logout();
    }

    @Test
    public void aReplyTappedSignedOutOpensAfterSignIn() {
        ElTreceApiManager.getInstance(app).logout();
        // Replies screen for comment 5001 of node 2002.
        Intent intent = new Intent(app, ComentariosActivity.class).putExtra("Comentario_Cid", "5001").putExtra("Contenido_ID_Key", 2002L);
        ComentariosActivity replies = Robolectric.buildActivity(ComentariosActivity.class, intent).setup().get();
        // Tapped while signed out, reply opens the sign-in screen first.
        replies.findViewById(R.id.comentarios_responder).performClick();
        Intent login = shadowOf(replies).getNextStartedActivity();
        shadowOf(replies).receiveResult(login, Activity.RESULT_OK, signIn(login));
        // After sign-in the screen goes on to Publicar for a reply whose pid is the comment's cid
        // as an int.
        Intent write = shadowOf(replies).getNextStartedActivity();
        assertEquals(Publicar.class.getName(), write.getComponent().getClassName());
        assertEquals(5001, write.getIntExtra("pid", 0));
        ElTreceApiManager.getInstance(app).logout();
    }

    @Test
    public void repliesOfAComment() {
        Intent intent = new Intent(app, ComentariosActivity.class).putExtra("Comentario_Cid", "5001").putExtra("Contenido_ID_Key", 2002L);
        ComentariosActivity replies = Robolectric.buildActivity(ComentariosActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) replies.findViewById(R.id.comentarios_lista);
        // The one reply of the comment, with its author's name.
        assertTrue(waitRunning(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.comment_texto).equals("Coincido, arrancó muy bien.")));
        assertEquals("Julián", text(list.getChildAt(0), R.id.comment_usuario_nombre));
    }

    @Test
    public void aCommentPageThatFailsIsAskedForAgain() throws Exception {
        // Ten replies to comment 5001 are posted, then the user signs out.
        postedAsMarta(2002, 5001, "Respuesta", 10).logout();
        Intent intent = new Intent(app, ComentariosActivity.class).putExtra("Comentario_Cid", "5001").putExtra("Contenido_ID_Key", 2002L);
        RecyclerView replies = (RecyclerView) Robolectric.buildActivity(ComentariosActivity.class, intent).setup().get().findViewById(R.id.comentarios_lista);
        // The first page holds all ten.
        assertTrue(waitRunning(() -> replies.getAdapter().getItemCount() == 10));
        Vivo vivo;
        // With the channel server down, every request to it fails.
        channel.stop();
        try {
            // The next page of replies, asked for when the last one is shown, and the live comments fail.
            replies.scrollToPosition(9);
            // A live screen for node 2002 with no stream extra, whose comment load also fails.
            vivo = Robolectric.buildActivity(Vivo.class, new Intent(app, Vivo.class).putExtra("nid", 2002L)).setup().get();
            // After the failed load the more button stays shown, so the page can be asked for
            // again.
            assertTrue(waitRunning(() -> vivo.findViewById(R.id.contenido_comentarios_verMas_layout).getVisibility() == View.VISIBLE));
        } finally {
            // Restarted in finally, so later tests find the server even if an assertion fails.
            channel = ChannelServer.start();
        }
        // Rebinding the last row makes the adapter ask again for the page that failed.
        replies.getAdapter().notifyItemChanged(9);
        // The server, started again from its data, has no further reply: the last row loses its spinner.
        assertTrue(waitRunning(() -> replies.findViewHolderForAdapterPosition(9) != null
                && replies.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.comments_loading_more).getVisibility() == View.GONE));
        vivo.findViewById(R.id.contenido_comentarios_verMas).performClick();
        // The retried live page now loads the node's two comments.
        assertTrue(waitRunning(() -> ((LinearLayout) vivo.findViewById(R.id.contenido_comentarios_LinearLayout)).getChildCount() == 2));
    }

    @Test
    public void liveStreamGivenOnlyAsQualitiesPlaysTheLowestOffWifi() {
        // Only the 240 and 720 entries are set and no single stream is given, so the screen must
        // pick among the qualities; the 240 stream is expected.
        QualitiesModel qualities = new QualitiesModel();
        qualities.p240 = new VideoStreamModel();
        qualities.p240.rtsp = "rtsp://localhost:8092/vivo/13tv_240";
        qualities.p720 = new VideoStreamModel();
        qualities.p720.rtsp = "rtsp://localhost:8092/vivo/13tv_720";
        Vivo vivo = Robolectric.buildActivity(Vivo.class, new Intent(app, Vivo.class).putExtra("nid", 2001L)
                .putExtra("Video_RTSP_list_OBJECT", qualities)).setup().get();
        assertEquals("rtsp://localhost:8092/vivo/13tv_240", shadowOf((VideoView) vivo.findViewById(R.id.vivo_video)).getVideoURIString());
    }

    @Test
    public void programmeSectionsAndContentsPager() {
        // Show_Content lists three section keys, one tab each.
        Intent intent = new Intent(app, Programa.class).putExtra("Show_Title", "Festival en Vivo").putExtra("nid", 2002L)
                .putExtra("Show_Content", new String[]{"articulos", "encuestas", "momentos-culminantes"});
        Programa programa = Robolectric.buildActivity(Programa.class, intent).setup().get();
        TabLayout tabs = (TabLayout) programa.findViewById(R.id.programa_secciones);
        assertEquals(3, tabs.getTabCount());
        // The third tab shows the readable title of its key.
        assertEquals("Momentos culminantes", tabs.getTabAt(2).getText().toString());
        RecyclerView list = (RecyclerView) programa.findViewById(R.id.destacados_lista);
        // The first tab's items load into the list.
        assertTrue(waitRunning(() -> list.getChildCount() > 0 && text(list.getChildAt(0), R.id.item_card_detalle).equals("La banda que abrió el festival")));
        // Selecting the second tab reloads the same list with that section's items.
        tabs.getTabAt(1).select();
        assertTrue(waitRunning(() -> list.getChildCount() > 0 && text(list.getChildAt(0), R.id.item_card_detalle).equals("Así se vivió la primera jornada")));

        // Tapping a card opens the contents pager on that item.
        list.getChildAt(0).findViewById(R.id.item_card_detalle_layout).performClick();
        ViewPager pager = (ViewPager) programa.findViewById(R.id.ver_contenidos_pager);
        assertTrue(waitRunning(() -> pager.getChildCount() > 0 && text(pager, R.id.contenido_titulo).equals("Así se vivió la primera jornada")));
        // contenido_volanta shows the show title given in the intent.
        assertEquals("Festival en Vivo", text(pager, R.id.contenido_volanta));
    }

    @Test
    public void scheduleAndOpenPolls() {
        // As the drawer of another screen opens it: the section's title shows, not the app's.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra(Menu.KEY_SECTION, Const.MENU_GRILLA)).setup().get();
        assertEquals(main.getString(R.string.menu_grilla), ((Toolbar) main.findViewById(R.id.my_toolbar)).getTitle().toString());
        ViewPager grilla = (ViewPager) main.findViewById(R.id.grilla_pager);
        // The schedule pager's adapter is set once its data arrives, so it is polled for.
        assertTrue(waitRunning(() -> grilla.getAdapter() != null && grilla.getChildCount() > 0));
        assertEquals(7, grilla.getAdapter().getCount());
        assertTrue(((LinearLayout) grilla.findViewById(R.id.grilla_lista)).getChildCount() > 0);

        // Switches the same activity to the open polls section.
        main.showSection(Const.MENU_VOTACIONES_VIGENTES);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.destacados_lista);
        // Both open polls are listed and laid out.
        assertTrue(waitRunning(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2));
        list.getChildAt(0).performClick();
        // A tap opens Interactivo for the festival atcode with its polls filter on.
        Intent polls = shadowOf(main).getNextStartedActivity();
        assertEquals(Interactivo.class.getName(), polls.getComponent().getClassName());
        assertEquals("festival", polls.getStringExtra("atcode"));
        assertTrue(polls.getBooleanExtra("pollsFilter", false));
    }

    @Test
    public void fullscreenVideoOffersItsQualities() {
        VideoModel video = new VideoModel();
        video.p240 = new VideoStreamModel();
        video.p240.rtsp = "rtsp://localhost:8092/videos/3002_240.mp4";
        video.p720 = new VideoStreamModel();
        video.p720.rtsp = "rtsp://localhost:8092/videos/3002_720.mp4";
        // Starts at the 240 stream and carries the whole model, so its qualities can be offered.
        Intent intent = new Intent(app, ListVideoFullScreen.class).putExtra("Video_Rtsp", video.p240.rtsp).putExtra("Video_Urls", video);
        ListVideoFullScreen screen = Robolectric.buildActivity(ListVideoFullScreen.class, intent).setup().get();
        LinearLayout qualities = (LinearLayout) screen.findViewById(R.id.list_video_calidades);
        // One button per quality in order, the second labelled 720p.
        assertEquals(2, qualities.getChildCount());
        assertEquals("720p", ((Button) qualities.getChildAt(1)).getText().toString());
        // Back returns RESULT_OK with a Video_Current extra.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().hasExtra("Video_Current"));
    }

    @Test
    public void connectionAlertShowsOfflineAndClosesWhenBack() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the receiver sees the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The receiver is called directly rather than through a broadcast.
        new ConnectivityChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The alert is started through the application, so its intent is read from the
        // application's shadow.
        Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlertDialogConnection.class.getName(), alert.getComponent().getClassName());
        AlertDialogConnection dialog = Robolectric.buildActivity(AlertDialogConnection.class, alert).setup().get();
        // This broadcast is what makes the alert finish.
        app.sendBroadcast(new Intent(Const.BROADCAST_ALERT_DIALOG));
        assertTrue(waitRunning(dialog::isFinishing));
    }
}
