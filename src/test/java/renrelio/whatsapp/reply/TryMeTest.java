package renrelio.whatsapp.reply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Switch;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TryMeTest {

    /** Starts the screen the way the launcher does: the manifest's MAIN/LAUNCHER activity. */
    static TryMe launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("renrelio.whatsapp.reply");
        assertNotNull(launcher);
        assertEquals(TryMe.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(TryMe.class, launcher).setup().get();
    }

    @Test
    public void startsFromTheLauncherWithItsActionBarAndSwitch() {
        TryMe tryMe = launch();
        assertTrue(tryMe.getSupportActionBar().isShowing());
        Switch swCheck = (Switch) tryMe.findViewById(R.id.swCheck);
        assertNotNull(swCheck);
    }
}
