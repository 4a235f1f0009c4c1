/*
 * Tests EnvioMensajes, the quick-access panel, by starting it with "accion" intents as NLService
 * does: "add" puts a sender's column into the row, "delete" empties the row and hides the open
 * button, and "show" brings the button back. Creating the service adds the panel window at once,
 * so setUp takes it as the first window. A reply sent from the panel goes through the kept reply
 * action, and its result icon appears after a delay on a background task, so that test polls with
 * real sleeps and looper time.
 */
package renrelio.whatsapp.reply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class EnvioMensajesTest {

    private ServiceController<EnvioMensajes> service;
    private View panel;

    @Before
    public void setUp() {
        Host.reset();
        // create() alone adds the panel; no start intent is needed before the panel window is
        // there.
        service = Robolectric.buildService(EnvioMensajes.class).create();
        panel = Host.windows().get(0);
    }

    /** Starts the panel as NLService does. */
    private void start(String accion, String nombre) {
        // The package must be set: the last check in the first test shows that an intent without
        // one is ignored.
        Intent intent = new Intent(Host.app(), EnvioMensajes.class).setPackage(Host.app().getPackageName())
                .putExtra("accion", accion);
        // "delete" and "show" carry no sender, so no name or picture is added.
        if (nombre != null) {
            intent.putExtra("nombre", nombre).putExtra("imagen", Host.picture());
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    private ViewGroup row() {
        return (ViewGroup) panel.findViewById(R.id.vistaGrandeMensaje);
    }

    /** The sender's avatar in the row: each column holds the avatar and the name. */
    private View head(String nombre) {
        // Walks the row's columns and returns the avatar of the first column whose name text
        // matches, or null when none does.
        for (int i = 0; i < row().getChildCount(); i++) {
            ViewGroup column = (ViewGroup) row().getChildAt(i);
            if (((TextView) column.getChildAt(1)).getText().toString().equals(nombre)) {
                return column.getChildAt(0);
            }
        }
        return null;
    }

    @Test
    public void messagesAddOneHeadPerSenderAndDeleteHidesThePanel() {
        start("add", "Ana");
        start("add", "Luis");
        // A second "add" for Ana adds no column, and the messenger's own name adds none either, so
        // the row holds 2.
        start("add", "Ana");
        start("add", "WhatsApp");
        assertEquals(2, row().getChildCount());
        // The newer sender comes first, and Ana's repeat does not move her ahead of Luis.
        assertEquals(head("Luis"), ((ViewGroup) row().getChildAt(0)).getChildAt(0));

        View button = panel.findViewById(R.id.btnAbrir);
        start("delete", null);
        // "delete" makes the button fully transparent and disabled, and empties the row.
        assertEquals(0f, button.getAlpha(), 0f);
        assertFalse(button.isEnabled());
        assertEquals(0, row().getChildCount());

        start("show", null);
        assertEquals(1f, button.getAlpha(), 0f);
        assertTrue(button.isEnabled());

        // Even on a created service, an intent without a package returns START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(new Intent().putExtra("accion", "add"), 0, 2));
    }

    @Test
    public void buttonOpensAndClosesTheRowAndLongPressHidesIt() {
        start("add", "Ana");
        View button = panel.findViewById(R.id.btnAbrir);
        button.performClick();
        Host.idle(1000);
        assertEquals(R.drawable.botonacox, Host.background(button));
        button.performClick();
        Host.idle(1000);
        // Each click swaps the button between its open and closed drawables once the second-long
        // animation has run.
        assertEquals(R.drawable.botonaco, Host.background(button));

        int width = button.getLayoutParams().width;
        button.performLongClick();
        Host.idle(1000);
        // A long press shrinks the button to zero width; 2.5 s later it is back to its old width.
        assertEquals(0, button.getLayoutParams().width);
        Host.idle(2500);
        assertEquals(width, button.getLayoutParams().width);
    }

    @Test
    public void tappingASenderRepliesToItAndLongPressRemovesIt() throws Exception {
        Host.keepReplyAction("Ana");
        start("add", "Ana");
        start("add", "Luis");
        panel.findViewById(R.id.btnAbrir).performClick();
        Host.idle(1000);

        EditText field = (EditText) panel.findViewById(R.id.editText);
        View send = panel.findViewById(R.id.btnSend);
        for (String to : new String[] {"Ana", "Luis"}) {
            head(to).performClick();
            Host.idle(500);
            // Tapping a sender makes it the target, and the field's hint names it.
            assertEquals("Send to " + to, field.getHint().toString());
            field.performClick();
            assertTrue((((WindowManager.LayoutParams) panel.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0);
            int sent = shadowOf(Host.app()).getBroadcastIntents().size();
            send.performClick();
            // Sending with an empty field fires no broadcast.
            assertEquals(sent, shadowOf(Host.app()).getBroadcastIntents().size());
            field.setText("Vale");
            send.performClick();
            // The result is read 1.2 s later, on a background task.
            int icon = to.equals("Ana") ? R.drawable.oksend : R.drawable.kosend;
            View result = panel.findViewById(R.id.oksend);
            // Polls for up to 50 rounds, each one 100 ms of real time and 100 ms of looper time,
            // because the result is set from a background task.
            for (int wait = 0; wait < 50 && (result.getBackground() == null || Host.background(result) != icon); wait++) {
                Thread.sleep(100);
                Host.idle(100);
            }
            assertEquals(icon, Host.background(result));
            assertEquals(to.equals("Ana") ? sent + 1 : sent, shadowOf(Host.app()).getBroadcastIntents().size());
            // Closes the row again so the next round opens it fresh.
            panel.findViewById(R.id.btnAbrir).performClick();
            Host.idle(1000);
        }

        // A long press on a sender's avatar removes its column.
        head("Ana").performLongClick();
        assertEquals(1, row().getChildCount());
        assertEquals(null, head("Ana"));
    }
}
