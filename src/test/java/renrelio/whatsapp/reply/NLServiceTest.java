/*
 * Tests NLService, the notification listener, by adding notifications to its shadow's active list
 * and calling onNotificationPosted and onNotificationRemoved directly. Checks cover the rows it
 * writes to the database, the reply actions it keeps in notificationsArray, and the intents it
 * starts for ChatHeadService and EnvioMensajes. Native graphics give bitmaps real pixels, so a
 * picture passed along as Base64 is checked by the colour of its centre pixel. Other tests send
 * the control broadcast, call responder, and bind and unbind the listener.
 */
package renrelio.whatsapp.reply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NLServiceTest {

    private ServiceController<NLService> controller;
    private NLService listener;

    @Before
    public void setUp() {
        // Clears the static kept actions and flags before the listener is created.
        Host.reset();
        controller = Robolectric.buildService(NLService.class).create();
        listener = controller.get();
    }

    /** A notification as the messenger posts it: any other wearable actions, then its reply action. */
    private static Notification messenger(String title, String text, Bitmap largeIcon, NotificationCompat.Action... others) {
        // Request code 0 and the "reply" action match the PendingIntent that ChatHeadServiceTest
        // reads replies from.
        PendingIntent reply = PendingIntent.getBroadcast(Host.app(), 0, new Intent("reply"), PendingIntent.FLAG_MUTABLE);
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(0, "Reply", reply)
                .addRemoteInput(new RemoteInput.Builder("text").setLabel("Reply").build()).build();
        Notification n = new NotificationCompat.Builder(Host.app()).setSmallIcon(R.drawable.logogoticapp)
                .setContentTitle(title).setContentText(text).setTicker(title + ": " + text)
                .extend(new NotificationCompat.WearableExtender().addActions(Arrays.asList(others)).addAction(action)).build();
        // Set after build; null stands for a notification with no sender picture.
        n.largeIcon = largeIcon;
        return n;
    }

    /** The messenger's summary, titled with its own name; each line reads "sender: text". */
    private static Notification summary(String text, String... lines) {
        Notification n = messenger("WhatsApp", text, null);
        // Lines are put only when given, so summary(text) alone has no EXTRA_TEXT_LINES.
        if (lines.length > 0) {
            n.extras.putCharSequenceArray(Notification.EXTRA_TEXT_LINES, lines);
        }
        return n;
    }

    private StatusBarNotification post(String pkg, int id, Notification n) {
        // The notification must be in the active list before onNotificationPosted runs, since the
        // listener may read getActiveNotifications. Finding it by key hands over the same
        // StatusBarNotification; if none matches, the key is thrown.
        String key = shadowOf(listener).addActiveNotification(pkg, id, n);
        for (StatusBarNotification sbn : listener.getActiveNotifications()) {
            if (sbn.getKey().equals(key)) {
                listener.onNotificationPosted(sbn);
                return sbn;
            }
        }
        throw new AssertionError(key);
    }

    private static Intent nextStarted(Class<?> service) {
        Intent intent;
        // Takes queued start intents until one names the service; intents for other services are
        // used up on the way. So order matters: ChatHeadService's intent comes before
        // EnvioMensajes's, and the tests ask for them in that order.
        while ((intent = shadowOf(Host.app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static Bitmap picture(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static int centreOf(int resource) {
        return centre(BitmapFactory.decodeResource(Host.app().getResources(), resource));
    }

    private static String one(String sql, String... args) {
        // A new helper on the same database file reads what the listener wrote; one returns the
        // first column of the first row, or null if there is no row.
        SQLiteDatabase db = new DatabaseHelper(Host.app()).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void postedMessageIsStoredKeptAndHandedToTheHeads() {
        // With QAccess set to "SI", a message also starts the panel; without it, as in the
        // default-picture test, it does not.
        Host.app().getSharedPreferences("mypre", 0).edit().putString("QAccess", "SI").commit();
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        // A 60 by 40 picture filled with one colour, so its centre pixel can be compared after
        // Base64 and compression.
        photo.eraseColor(0xff336699);
        post("com.whatsapp", 1, messenger("Ana", "Hola", photo));

        assertEquals(0xff336699, centre(picture(one("SELECT imagen FROM aliasImagenes WHERE usuario = ?", "Ana"))));
        assertEquals("Hola", one("SELECT texto FROM mensajesRecibidos WHERE usuario = ?", "Ana"));
        assertEquals("Ana", NLService.notificationsArray.get(0).usuario);

        Intent head = nextStarted(ChatHeadService.class);
        assertEquals("Ana", head.getStringExtra("title"));
        // Plain text goes out as the text, the received time as HH:mm, and type NO, joined by the
        // separator.
        assertTrue(head.getStringExtra("text"), head.getStringExtra("text").matches("Hola##########\\d\\d:\\d\\d##########NO"));
        assertEquals("añadir", head.getStringExtra("accion"));
        assertEquals(0xff336699, centre(picture(head.getStringExtra("imagen"))));
        assertEquals("Ana", nextStarted(EnvioMensajes.class).getStringExtra("nombre"));
    }

    @Test
    public void summaryNamesTheSenderFromItsLastLine() {
        // Lines without a sender, read while no earlier message has set the phrase.
        Host.app().getSharedPreferences("mypre", 0).edit().putString("chat2", "NO").commit();
        post("com.whatsapp", 1, summary("1 new message", "Hola"));
        assertEquals("WhatsApp", nextStarted(ChatHeadService.class).getStringExtra("title"));

        Host.app().getSharedPreferences("mypre", 0).edit().remove("chat2").commit();
        // The last line names the sender: "Luis: at 10:30" gives Luis and text "at 10:30". Only
        // the part before the first colon is taken off, so the time's colon stays in the text.
        post("com.whatsapp", 2, summary("2 new messages", "Ana: Hola", "Luis: at 10:30"));
        Intent head = nextStarted(ChatHeadService.class);
        assertEquals("Luis", head.getStringExtra("title"));
        assertTrue(head.getStringExtra("text"), head.getStringExtra("text").startsWith("at 10:30"));

        for (String text : new String[] {"2 new messages", ""}) {
            // Reusing id 3 replaces the notification. With no lines, whether its text is a count
            // or empty, the title stays the messenger's own name.
            post("com.whatsapp", 3, summary(text));
            assertEquals("WhatsApp", nextStarted(ChatHeadService.class).getStringExtra("title"));
        }
    }

    @Test
    public void withoutAPictureTheDefaultOneIsUsed() {
        post("com.whatsapp", 1, messenger("Ana", "Hola", null));
        // With no large icon, the head gets the app's default user picture.
        assertEquals(centreOf(R.mipmap.usuarionew), centre(picture(nextStarted(ChatHeadService.class).getStringExtra("imagen"))));
        assertNull(nextStarted(EnvioMensajes.class));

        Notification group = messenger("Ana @ Team", "Hola", null);
        // A title with " @ " is a group message; the ticker repeats it in the "title: text" form.
        group.tickerText = "Ana @ Team: Hola";
        post("com.whatsapp", 2, group);
        // A group with no picture gets the default group picture.
        assertEquals(centreOf(R.mipmap.widget_default_grouppic_bg),
                centre(picture(nextStarted(ChatHeadService.class).getStringExtra("imagen"))));
        // The picture row is stored under the full group title, with the type given as "whatsapp".
        assertEquals("whatsapp", one("SELECT tipo FROM aliasImagenes WHERE usuario = ?", "Ana @ Team"));
    }

    @Test
    public void voiceNoteIsSentWithTheFreshFile() throws Exception {
        String year = new SimpleDateFormat("yyyy").format(new Date());
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The note is made in the voice notes folder, whose name the test builds from the current
        // year, and today's date goes into its file name, so the listener finds it as the newest
        // note.
        File folder = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Voice Notes/" + year + "51");
        assertTrue(folder.mkdirs());
        File note = new File(folder, "PTT-" + day + "-WA0001.opus");
        assertTrue(note.createNewFile());

        // A text in the voice-message form, with a length, makes the listener look for the note's
        // file.
        post("com.whatsapp", 1, messenger("Ana", "\uD83C\uDFA4 Voice message (00:05)", null));
        String text = nextStarted(ChatHeadService.class).getStringExtra("text");
        // The text becomes the file's absolute path, and the type SIP marks it as a voice note.
        assertTrue(text, text.startsWith(note.getAbsolutePath() + "##########"));
        assertTrue(text, text.endsWith("##########SIP"));
    }

    @Test
    public void otherAppsNotificationsStartNothing() {
        post("com.example.other", 1, messenger("Ana", "Hola", null));
        // A notification from any other package starts no service and keeps no reply action.
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertTrue(NLService.notificationsArray.isEmpty());
    }

    @Test
    public void removedNotificationClosesTheHead() {
        StatusBarNotification sbn = post("com.whatsapp", 1, messenger("Ana", "Hola", null));
        nextStarted(ChatHeadService.class);
        listener.onNotificationRemoved(sbn);
        Intent remove = nextStarted(ChatHeadService.class);
        assertEquals("borrar", remove.getStringExtra("accion"));
        // Removal sends "borrar" with the sender's title as the filter, which ChatHeadService uses
        // to close the matching head.
        assertEquals("Ana", remove.getStringExtra("filtro"));
    }

    @Test
    public void controlBroadcastCancelsTheLastOrAllNotifications() throws Exception {
        post("com.whatsapp", 1, messenger("Ana", "Hola", null));
        post("com.whatsapp", 2, messenger("Luis", "Hey", null));
        Host.app().sendBroadcast(new Intent(NLService.ACTION_NLS_CONTROL).putExtra("command", "cancel_last"));
        // The broadcast is delivered on the main looper, so a short idle is needed before the
        // active list is read.
        Host.idle(10);
        assertEquals(1, listener.getActiveNotifications().length);
        // "cancel_last" cancels only the latest notification, id 2, and leaves id 1.
        assertEquals(1, listener.getActiveNotifications()[0].getId());

        Host.app().sendBroadcast(new Intent(NLService.ACTION_NLS_CONTROL).putExtra("command", "cancel_all"));
        Host.idle(10);
        assertEquals(0, listener.getActiveNotifications().length);

        // Only senders holding the app's own signature permission reach the receiver.
        String permission = "renrelio.whatsapp.reply.permission.NLSCONTROL";
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
                Host.app().getPackageManager().getPermissionInfo(permission, 0).protectionLevel);
        for (ShadowApplication.Wrapper receiver : shadowOf(Host.app()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(NLService.ACTION_NLS_CONTROL)) {
                // Each receiver registered for the control action has to be registered with that
                // permission.
                assertEquals(permission, receiver.broadcastPermission);
            }
        }
    }

    @Test
    public void responderRepliesThroughTheKeptAction() {
        post("com.whatsapp", 1, messenger("Ana", "Hola", null));
        NLService.responder("Ana", "Vale");
        assertTrue(NLService.enviado);
        // Ana's kept action is found and fired; "OKReply..." is the status text responder leaves
        // in mensajeEnvio.
        assertEquals("OKReply...", NLService.mensajeEnvio);
        Intent sent = shadowOf(Host.app()).getBroadcastIntents().get(shadowOf(Host.app()).getBroadcastIntents().size() - 1);
        // The last broadcast is the reply, and its remote input holds the text passed in.
        assertEquals("Vale", RemoteInput.getResultsFromIntent(sent).getCharSequence("text").toString());

        NLService.responder("Luis", "Vale");
        // With no kept action for Luis, nothing is sent, and the status starts with "KO".
        assertFalse(NLService.enviado);
        assertEquals("KONo Reply...", NLService.mensajeEnvio);

        // An action without remote inputs, such as mark as read, is passed over and not fired.
        NotificationCompat.Action read = new NotificationCompat.Action(0, "Mark as read",
                PendingIntent.getBroadcast(Host.app(), 1, new Intent("read"), PendingIntent.FLAG_MUTABLE));
        post("com.whatsapp", 2, messenger("Eva", "Hey", null, read));
        NLService.responder("Eva", "Ok");
        // The reply still goes out through the action that has a remote input.
        assertTrue(NLService.enviado);
        for (Intent fired : shadowOf(Host.app()).getBroadcastIntents()) {
            assertFalse("read".equals(fired.getAction()));
        }
    }

    @Test
    public void bindingSetsNotificationAccess() {
        controller.bind();
        // Binding the listener sets the static access flag, and unbinding clears it again.
        assertTrue(NLService.isNotificationAccessEnabled);
        controller.unbind();
        assertFalse(NLService.isNotificationAccessEnabled);
    }
}
