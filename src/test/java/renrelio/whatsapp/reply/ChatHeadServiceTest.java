/*
 * Robolectric tests that drive ChatHeadService with the start intents NLService sends, and check
 * the floating head windows it adds to the window manager. setUp clears the app's static state and
 * then builds one service, so each test's messages reach the same instance and heads build up
 * across calls. The helpers deliver a message and find its head by the name it shows, send raw
 * touch events to the avatar, and read replies back from the broadcasts that a kept reply action
 * fires. Animations and delayed posts run only when Host.idle advances the main looper. A press's
 * length is measured on the wall clock, so the drag tests sleep for real.
 */
package renrelio.whatsapp.reply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.RemoteInput;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadServiceTest {

    /**
     * Created in setUp and reused for every intent in a test, so a second message with the same
     * title reaches heads the service already holds.
     */
    private ServiceController<ChatHeadService> service;

    @Before
    public void setUp() {
        // Must run before the service is built: heads and kept reply actions live in statics, and
        // without this an earlier test's entries would still count here.
        Host.reset();
        service = Host.chatHeadService();
    }

    /**
     * Starts the service with one message, then returns the first head window whose name field
     * equals the title, or null if none does. For a repeated title it returns the same view, which
     * the gathering test compares by identity.
     */
    private View receive(String title, String text, String type) {
        service.withIntent(Host.message(title, text, type)).startCommand(0, 1);
        for (View head : Host.heads()) {
            if (Host.text(head, R.id.textNombre).equals(title)) {
                return head;
            }
        }
        return null;
    }

    /**
     * Builds one MotionEvent with down and event time both set to now, and dispatches it straight
     * to the view so the avatar's touch listener gets these coordinates. The event is recycled
     * because obtained events come from a shared pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Press and release the avatar at once, then let the bubble's animations end. */
    private static void tap(View head) {
        View avatar = head.findViewById(R.id.imageView1);
        touch(avatar, MotionEvent.ACTION_DOWN, 10, 10);
        touch(avatar, MotionEvent.ACTION_UP, 10, 10);
        // One second of looper time lets the open or dismiss animation finish before the caller
        // reads layout params or counters.
        Host.idle(1000);
    }

    /** The press time is read from the wall clock (Calendar), so a held finger takes real time. */
    private static void hold() throws InterruptedException {
        // Without this, a release right after the press would look like the quick
        // press-and-release that tap() makes, not the end of a drag.
        Thread.sleep(250);
    }

    private static void type(View head, String text) {
        // Clicking the field first is the path a user takes; the reply test shows that this click
        // makes the head's window focusable.
        head.findViewById(R.id.editText).performClick();
        ((EditText) head.findViewById(R.id.editText)).setText(text);
    }

    /** The texts replied through the kept reply actions so far. */
    private static List<String> replies() {
        // Gathers the RemoteInput "text" result of each broadcast whose action is "reply", the
        // action of the PendingIntent that Host.keepReplyAction keeps, in the order they were
        // sent.
        List<String> texts = new ArrayList<>();
        for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
            if ("reply".equals(sent.getAction())) {
                texts.add(RemoteInput.getResultsFromIntent(sent).getCharSequence("text").toString());
            }
        }
        return texts;
    }

    /**
     * Only the first NLS control broadcast found decides the answer. It is false when none was
     * sent, and also when that first one carried another command.
     */
    private static boolean cancelLastSent() {
        for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
            if (NLService.ACTION_NLS_CONTROL.equals(sent.getAction())) {
                return "cancel_last".equals(sent.getStringExtra("command"));
            }
        }
        return false;
    }

    @Test
    public void messagesGatherInOneHeadPerTitle() {
        View head = receive("Ana", "Hola", "NO");
        assertEquals("Hola", Host.text(head, R.id.txt_text));
        // The time comes from the HH:mm part that Host.message puts between the separators.
        assertEquals("12:30", Host.text(head, R.id.txtHora));
        assertEquals("1", Host.text(head, R.id.textContador));

        assertEquals(head, receive("Ana", "Otra", "NO"));
        assertEquals("2", Host.text(head, R.id.textContador));
        // The bubble keeps showing the first message, while the counter counts both.
        assertEquals("Hola", Host.text(head, R.id.txt_text));

        // The same text from the same sender again is not counted: the counter stays at 2.
        receive("Ana", "Otra", "NO");
        assertEquals("2", Host.text(head, R.id.textContador));
        receive("Luis", "Hey", "NO");
        assertEquals(2, Host.heads().size());

        // A sticky restart (no intent) and an intent naming no package are ignored.
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(null, 0, 2));
        // The extras are valid here, but with no package set the intent is dropped before any head
        // is added, so still 2 windows.
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(new Intent().putExtra("accion", "añadir"), 0, 3));
        assertEquals(2, Host.heads().size());
    }

    @Test
    public void tapOpensTheBubbleThenDismissesEachMessage() {
        // Two messages, then three taps: the first only opens the bubble, and each later tap
        // dismisses the shown message.
        View head = receive("Ana", "Hola", "NO");
        receive("Ana", "Otra", "NO");
        tap(head);
        // An open bubble's text area is WRAP_CONTENT wide, while its counter still reads 2.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, head.findViewById(R.id.vistatexto).getLayoutParams().width);
        assertEquals("2", Host.text(head, R.id.textContador));

        tap(head);
        assertEquals("1", Host.text(head, R.id.textContador));
        assertEquals("Otra", Host.text(head, R.id.txt_text));
        // No cancel request goes out while the head still holds a message.
        assertFalse(cancelLastSent());

        tap(head);
        assertTrue(Host.heads().isEmpty());
        // Dismissing the last message removes the window and asks NLService to cancel the last
        // notification.
        assertTrue(cancelLastSent());
    }

    @Test
    public void dragMovesTheHeadAndTheTrashRemovesIt() throws Exception {
        View head = receive("Ana", "Hola", "NO");
        View avatar = head.findViewById(R.id.imageView1);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) head.getLayoutParams();
        // These are read from the same params object the service changes, so later reads see the
        // moved position.
        int x = params.x, y = params.y;
        touch(avatar, MotionEvent.ACTION_DOWN, 10, 10);
        touch(avatar, MotionEvent.ACTION_MOVE, 40, 70);
        // The window moves by the finger's delta: from (10,10) to (40,70) shifts x by 30 and y by
        // 60.
        assertEquals(x + 30, params.x);
        assertEquals(y + 60, params.y);
        hold();
        touch(avatar, MotionEvent.ACTION_UP, 40, 70);
        // The stored position is where the reply field puts the focused window.
        head.findViewById(R.id.editText).performClick();
        assertEquals(x + 30, ((WindowManager.LayoutParams) head.getLayoutParams()).x);

        touch(avatar, MotionEvent.ACTION_DOWN, 10, 10);
        // A press held for 450 ms of looper time brings up the trash, an ImageView window; the
        // loop keeps the last ImageView window found.
        Host.idle(450);
        ImageView trash = null;
        for (View window : Host.windows()) {
            if (window instanceof ImageView) {
                trash = (ImageView) window;
            }
        }
        assertNotNull(trash);
        android.graphics.Point size = new android.graphics.Point();
        ((WindowManager) Host.app().getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        // A drop at the screen's horizontal centre, 100 px above the bottom edge, lands on the
        // trash.
        touch(avatar, MotionEvent.ACTION_MOVE, size.x / 2, size.y - 100);
        hold();
        touch(avatar, MotionEvent.ACTION_UP, size.x / 2, size.y - 100);
        assertTrue(Host.heads().isEmpty());
        // Removing the head also removes the trash window.
        assertFalse(Host.windows().contains(trash));
    }

    @Test
    public void quickRepliesFillTheReplyField() {
        // "#A#B" split on '#' gives the replies A and B; the leading '#' adds no empty row, so the
        // list has 2 items.
        Host.app().getSharedPreferences("mypre", 0).edit().putString("textMensajes", "#A#B").commit();
        View head = receive("Ana", "Hola", "NO");
        ListView list = (ListView) head.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("B", list.getAdapter().getItem(1));
        View other = receive("Eva", "Hey", "NO");
        // Eva's list is opened first, to show below that closing Ana's list leaves Eva's open.
        other.findViewById(R.id.btnList).performClick();
        Host.idle(500);

        head.findViewById(R.id.btnList).performClick();
        Host.idle(500);
        assertTrue(head.findViewById(R.id.vistaRespuesta).getLayoutParams().height > 0);
        // While the list is open, its button shows the close drawable.
        assertEquals(R.drawable.cerrar, Host.background(head.findViewById(R.id.btnList)));
        // Clicking row 1 copies its text "B" into the reply field.
        list.performItemClick(null, 1, 1);
        assertEquals("B", ((EditText) head.findViewById(R.id.editText)).getText().toString());

        head.findViewById(R.id.btnList).performClick();
        Host.idle(500);
        assertEquals(0, head.findViewById(R.id.vistaRespuesta).getLayoutParams().height);
        // Each head keeps its own list state: closing Ana's list leaves Eva's open.
        assertTrue(other.findViewById(R.id.vistaRespuesta).getLayoutParams().height > 0);
        other.findViewById(R.id.btnList).performClick();
        Host.idle(500);
        assertEquals(0, other.findViewById(R.id.vistaRespuesta).getLayoutParams().height);

        Host.app().getSharedPreferences("mypre", 0).edit().remove("textMensajes").commit();
        ListView builtIn = (ListView) receive("Luis", "Hey", "NO").findViewById(R.id.listView);
        // With no saved replies, a head gets the built-in list of 8, whose third row is "Thanks".
        assertEquals(8, builtIn.getAdapter().getCount());
        assertEquals("Thanks", builtIn.getAdapter().getItem(2));
    }

    @Test
    public void replyGoesOutThroughTheKeptActionAndTheHeadMovesOn() {
        // Keeps a reply action for Ana so that NLService.responder has something to fire for her.
        Host.keepReplyAction("Ana");
        View head = receive("Ana", "Hola", "NO");
        receive("Ana", "Otra", "NO");
        assertEquals("Reply to Ana", ((EditText) head.findViewById(R.id.editText)).getHint().toString());
        head.findViewById(R.id.btnSend).performClick();
        // An empty field sends nothing.
        assertTrue(replies().isEmpty());

        head.findViewById(R.id.editText).performClick();
        int flags = ((WindowManager.LayoutParams) head.getLayoutParams()).flags;
        // After the field is clicked the window is focusable, so the keyboard can reach it, while
        // FLAG_NOT_TOUCH_MODAL still lets touches outside it go to other windows.
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0);
        ((EditText) head.findViewById(R.id.editText)).setText("Vale");
        head.findViewById(R.id.btnSend).performClick();
        Host.idle(1000);
        assertEquals(List.of("Vale"), replies());
        assertTrue(NLService.enviado);
        // A sent reply also dismisses the shown message: 2 becomes 1 and "Otra" moves up.
        assertEquals("1", Host.text(head, R.id.textContador));
        assertEquals("Otra", Host.text(head, R.id.txt_text));

        type(head, "Hasta luego");
        head.findViewById(R.id.btnSend).performClick();
        Host.idle(1000);
        assertEquals(List.of("Vale", "Hasta luego"), replies());
        // Replying to the last message closes the head the same way a tap does, with a cancel
        // request.
        assertTrue(Host.heads().isEmpty());
        assertTrue(cancelLastSent());
    }

    @Test
    public void longRepliesNeedPremiumUntilBought() {
        Host.keepReplyAction("Ana");
        View head = receive("Ana", "Hola", "NO");
        receive("Ana", "Otra", "NO");
        Host.keepReplyAction("Luis");
        View other = receive("Luis", "Hey", "NO");
        type(head, "abcdefghijklmnopqrstuvwxyz");
        // 26 letters are over the free length, so the send button shows the padlock.
        assertEquals(R.drawable.candadored, Host.background(head.findViewById(R.id.btnSend)));
        // Another head's short reply neither unlocks this one nor is locked by it.
        type(other, "Ok");
        head.findViewById(R.id.btnSend).performClick();
        // Sending while locked opens Premium, and no reply goes out.
        assertEquals(Premium.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(replies().isEmpty());
        type(head, "abcdefghijklmnopqrstuvwxyz");
        other.findViewById(R.id.btnSend).performClick();
        Host.idle(1000);
        // Ana's locked text does not stop Luis's short reply from going out.
        assertEquals(List.of("Ok"), replies());

        type(head, "abcdefghijklmnopqrstuvwxy");
        // 25 letters are still free: the button returns to the reply icon, and the send below
        // makes the second reply.
        assertEquals(R.drawable.btnreply, Host.background(head.findViewById(R.id.btnSend)));
        head.findViewById(R.id.btnSend).performClick();
        Host.idle(1000);
        assertEquals(2, replies().size());

        // Bought through Premium: the store's answer is set by this test alone.
        Host.store().setResponseCode(7);
        // Opens Premium and presses its buy button against the store set up just above; after
        // that, 26 letters no longer lock the button.
        PremiumTest.open().findViewById(R.id.button).performClick();
        type(head, "abcdefghijklmnopqrstuvwxyz");
        assertEquals(R.drawable.btnreply, Host.background(head.findViewById(R.id.btnSend)));
        head.findViewById(R.id.btnSend).performClick();
        assertEquals(3, replies().size());
    }

    @Test
    public void videoControlsPlayPauseRewindAndStop() {
        // Type "VI" marks the text as a video URI, here a raw resource of the app.
        View head = receive("Ana", "android.resource://renrelio.whatsapp.reply/raw/video", "VI");
        VideoView video = (VideoView) head.findViewById(R.id.videoView);
        View play = head.findViewById(R.id.button2);
        play.performClick();
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.pause, Host.background(play));
        play.performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.play, Host.background(play));

        play.performClick();
        video.seekTo(500);
        // button3 rewinds to 0 and keeps playing.
        head.findViewById(R.id.button3).performClick();
        assertEquals(0, video.getCurrentPosition());
        assertTrue(video.isPlaying());
        video.seekTo(500);
        // button4 stops playback, goes back to 0 and resets the play icon.
        head.findViewById(R.id.button4).performClick();
        assertFalse(video.isPlaying());
        assertEquals(0, video.getCurrentPosition());
        assertEquals(R.drawable.play, Host.background(play));
    }

    @Test
    public void voiceNotePlaysThroughThePlayer() throws Exception {
        File note = new File(Environment.getExternalStorageDirectory(), "note.opus");
        try (FileOutputStream out = new FileOutputStream(note)) {
            // A small file is enough, because the media framework is given the clip's length below
            // instead of reading the file.
            out.write(new byte[] {'O', 'g', 'g', 'S'});
        }
        // The host's part: the media framework knows this file as a 5 s clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<android.media.MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the code creates, so the test can count and query them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // Type "SIP" marks the text as a voice note's file path; the bubble shows a label in place
        // of the path.
        View head = receive("Ana", note.getPath(), "SIP");
        assertEquals("Voice note", Host.text(head, R.id.txt_text));
        head.findViewById(R.id.btnPlay).performClick();
        // 600 ms of looper time lets the player prepare and start.
        Host.idle(600);
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        // The create listener is static in ShadowMediaPlayer, so it is cleared before the next
        // test runs.
        ShadowMediaPlayer.setCreateListener(null);
    }

    @Test
    public void removedNotificationClosesTheSendersHead() {
        receive("Ana", "Hola", "NO");
        receive("Luis", "Hey", "NO");
        service.withIntent(new Intent().setPackage(Host.app().getPackageName())
                .putExtra("accion", "borrar").putExtra("filtro", "Team @ Ana")).startCommand(0, 2);
        assertEquals(1, Host.heads().size());
        assertEquals("Luis", Host.text(Host.heads().get(0), R.id.textNombre));
    }
}
