/*
 * Robolectric tests of the launcher screen TryMe and the sample chat heads its buttons start. Each
 * test resets Host and launches TryMe through the package's launcher intent. For a sample, a test
 * presses the button whose text matches a string resource, then runs ChatHeadService, and exactly
 * one "Sample Studio" head must exist. The checks cover the notification-access switch, which
 * follows whether NLService is bound and opens listener settings when toggled. They also cover
 * what each sample head shows: text with a counter, an asset image, a video clip reached after two
 * taps, or a voice note copied to external storage.
 */
package renrelio.whatsapp.reply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TryMeTest {

    /** Starts the screen the way the launcher does: the manifest's MAIN/LAUNCHER activity. */
    static TryMe launch() {
        // Resolving the real launcher intent makes the test fail if the manifest's launcher entry
        // does not point at TryMe.
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage("renrelio.whatsapp.reply");
        assertNotNull(launcher);
        assertEquals(TryMe.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(TryMe.class, launcher).setup().get();
    }

    @Before
    public void setUp() {
        Host.reset();
    }

    /** Presses the TryMe button with that label and runs the heads service it starts. */
    private static View tryButton(int label) {
        TryMe tryMe = launch();
        // The sample buttons are found as siblings of the switch and matched on their label, so
        // they need no ids of their own.
        ViewGroup buttons = (ViewGroup) tryMe.findViewById(R.id.swCheck).getParent();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View b = buttons.getChildAt(i);
            if (b instanceof Button && ((Button) b).getText().toString().equals(tryMe.getString(label))) {
                // Every button with a matching label is clicked; the loop does not stop at the
                // first match.
                b.performClick();
            }
        }
        ServiceController<ChatHeadService> service = Host.chatHeadService();
        // The click only asks for the service; running the started services here is what produces
        // the heads read below.
        Host.runStartedServices(service);
        List<View> heads = Host.heads();
        // Exactly one head must exist, so a double start or a head left over from another test
        // fails here.
        assertEquals(1, heads.size());
        assertEquals("Sample Studio", Host.text(heads.get(0), R.id.textNombre));
        return heads.get(0);
    }

    @Test
    public void startsFromTheLauncherWithItsActionBarAndSwitch() {
        TryMe tryMe = launch();
        assertTrue(tryMe.getSupportActionBar().isShowing());
        assertFalse(((Switch) tryMe.findViewById(R.id.swCheck)).isChecked());
    }

    @Test
    public void switchShowsAccessAndOpensListenerSettings() {
        // NLService is bound before launch so that the switch starts checked; the launch test,
        // without a binding, sees it off.
        ServiceController<NLService> listener = Robolectric.buildService(NLService.class).create().bind();
        TryMe tryMe = launch();
        Switch swCheck = (Switch) tryMe.findViewById(R.id.swCheck);
        assertTrue(swCheck.isChecked());
        // Just showing the checked state must not open any settings screen.
        assertEquals(null, shadowOf(tryMe).getNextStartedActivity());

        swCheck.toggle();
        // Toggling, even from the checked state, sends the user to the notification listener
        // settings.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(tryMe).getNextStartedActivity().getAction());
        // Unbinding at the end leaves no bound listener behind for later tests.
        listener.unbind();
    }

    @Test
    public void tryTextShowsASampleHead() {
        View head = tryButton(R.string.try_text);
        assertEquals("Thanks for download!!", Host.text(head, R.id.txt_text));
        assertEquals("1", Host.text(head, R.id.textContador));
    }

    @Test
    public void tryImageShowsTheAssetImage() throws Exception {
        View head = tryButton(R.string.try_image);
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) head.findViewById(R.id.img)).getDrawable();
        // 200 by 150 is the size of the sample asset, so a scaled or substituted bitmap fails; an
        // image message leaves the text field empty.
        assertEquals(200, shown.getBitmap().getWidth());
        assertEquals(150, shown.getBitmap().getHeight());
        assertEquals("", Host.text(head, R.id.txt_text));
    }

    @Test
    public void tryVideoShowsTextFirstThenTheClip() {
        View head = tryButton(R.string.try_video);
        // Before any tap the counter reads 2 and the video area has zero height, so only the text
        // line is visible.
        assertEquals("2", Host.text(head, R.id.textContador));
        assertEquals("Video (00:49)", Host.text(head, R.id.txt_text));
        assertEquals(0, head.findViewById(R.id.vistaVid).getLayoutParams().height);

        // Two taps on imageView1, each followed by a second of idling, take the counter from 2 to
        // 1 and reveal the clip.
        head.findViewById(R.id.imageView1).performClick();
        Host.idle(1000);
        head.findViewById(R.id.imageView1).performClick();
        Host.idle(1000);
        assertEquals("1", Host.text(head, R.id.textContador));
        assertEquals("Video", Host.text(head, R.id.txt_text));
        assertTrue(head.findViewById(R.id.vistaVid).getLayoutParams().height > 0);
        // The clip is loaded from the app's raw resource by URI, not from a file.
        assertEquals("android.resource://renrelio.whatsapp.reply/raw/video",
                shadowOf((VideoView) head.findViewById(R.id.videoView)).getVideoPath());
    }

    @Test
    public void tryVoiceCopiesTheNoteAndShowsItsPlayRow() {
        View head = tryButton(R.string.try_voice);
        // The voice sample copies a 3153-byte note into the voice notes folder under external
        // storage; checking the length catches a partial copy.
        File note = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Voice Notes/voz.opus");
        assertTrue(note.isFile());
        assertEquals(3153, note.length());
        assertEquals("Voice note", Host.text(head, R.id.txt_text));
        // A nonzero height on vistaPlay shows that the play row was opened for the note.
        assertTrue(head.findViewById(R.id.vistaPlay).getLayoutParams().height > 0);
    }
}
