package renrelio.whatsapp.reply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.vending.billing.BillingStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * Taken from Host after each reset, so calling setResponseCode on it decides the answer to
     * Premium's next buy request.
     */
    private BillingStandIn store;

    @Before
    public void setUp() {
        // Reset comes first so that preferences and heads from an earlier test do not leak in, and
        // the store is fetched only after the reset.
        Host.reset();
        store = Host.store();
    }

    static Premium open() {
        Premium premium = Robolectric.buildActivity(Premium.class).setup().get();
        Host.idle(10);
        return premium;
    }

    private static Button buy(Premium premium) {
        return (Button) premium.findViewById(R.id.button);
    }

    private static String licence() {
        // Reads the licence flag that Premium writes; "NO" comes back when it was never written,
        // which is what the unpaid checks rely on.
        return Host.app().getSharedPreferences("mypre", 0).getString("Licencia", "NO");
    }

    /** A head whose reply of 26 characters has locked its send button. */
    static View lockedHead() {
        // Reaches a head the way a user does: TryMe's text sample starts ChatHeadService, and its
        // first head is used.
        TryMe tryMe = TryMeTest.launch();
        tryMe.goText(null);
        Host.runStartedServices(Host.chatHeadService());
        View head = Host.heads().get(0);
        head.findViewById(R.id.editText).performClick();
        ((EditText) head.findViewById(R.id.editText)).setText("abcdefghijklmnopqrstuvwxyz");
        // Precondition for the unlock tests: before any licence, the long reply shows the lock
        // drawable.
        assertEquals(R.drawable.candadored, Host.background(head.findViewById(R.id.btnSend)));
        return head;
    }

    @Test
    public void showsPremiumUntilBoughtThenPurchased() {
        Button button = buy(open());
        assertEquals("Premium", button.getText().toString());
        assertTrue(button.isEnabled());

        store.setResponseCode(7);
        button.performClick();
        // A second, fresh Premium must read the stored purchase, so its button reflects what the
        // first screen bought.
        Button again = buy(open());
        assertEquals("Purchased", again.getText().toString());
        assertFalse(again.isEnabled());
    }

    @Test
    public void unpaidAnswerShowsAnErrorAndStoresNothing() {
        Premium premium = open();
        buy(premium).performClick();
        // The default code 3 carries no buy intent, so only the error toast appears and neither
        // preference is written.
        assertEquals("Error desconocido", ShadowToast.getTextOfLatestToast());
        assertEquals("NO", licence());
        assertFalse(Host.app().getSharedPreferences("mypre", 0).contains("comprada"));
    }

    @Test
    public void alreadyOwnedStoresTheLicenceAndUnlocksEveryHead() {
        View head = lockedHead();
        store.setResponseCode(7);
        buy(open()).performClick();
        assertEquals("SI", licence());
        // The head was opened before the purchase, so this checks that heads already on screen are
        // updated, not only new ones.
        assertEquals(R.drawable.btnreply, Host.background(head.findViewById(R.id.btnSend)));
    }

    @Test
    public void purchaseResultStoresTheLicenceAndBadDataFails() {
        Premium premium = open();
        // Request code 1001 with purchase data that is not JSON must show the failure toast and
        // leave the licence unset.
        shadowOf(premium).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "not json"));
        assertEquals("Fallo al terminar la compra!!", ShadowToast.getTextOfLatestToast());
        assertEquals("NO", licence());

        // This head is created while Premium is already open, so the later result still has to
        // reach it.
        View head = lockedHead();
        shadowOf(premium).callOnActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"ampliacion_respuesta_app\"}"));
        assertEquals("SI", licence());
        assertEquals(R.drawable.btnreply, Host.background(head.findViewById(R.id.btnSend)));
    }
}
