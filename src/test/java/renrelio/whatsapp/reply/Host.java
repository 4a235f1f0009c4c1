package renrelio.whatsapp.reply;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** What the tests need of the host: the windows on screen and the services the app starts. */
final class Host {

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app keeps its state in statics; each test starts from a fresh app. */
    static void reset() {
        NLService.isNotificationAccessEnabled = false;
        NLService.notificationsArray.clear();
        NLService.mCurrentNotifications.clear();
        NLService.mCurrentNotificationsCounts = 0;
        NLService.enviado = false;
        // The animation library keeps its running animations per thread, across tests.
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
    }

    /** Lets the main looper run for that many milliseconds: animations, delayed posts. */
    static void idle(long millis) {
        for (long step = 0; step < millis; step += 50) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    static List<View> windows() {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
    }

    /** The head windows (service_chat_head) on screen, in the order they were added. */
    static List<View> heads() {
        List<View> heads = new ArrayList<>();
        for (View v : windows()) {
            if (v.findViewById(R.id.textNombre) != null) {
                heads.add(v);
            }
        }
        return heads;
    }

    /** The drawable resource a view's background was made from. */
    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Starts the services that the app asked for so far, as the system would. */
    static void runStartedServices(ServiceController<ChatHeadService> heads) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(ChatHeadService.class.getName())) {
                heads.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /** A picture as the app hands it between its parts: Base64 of a compressed bitmap. */
    static String picture() {
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeResource(app().getResources(), R.mipmap.usuarionew);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.DEFAULT);
    }

    /** A message for the heads, as NLService sends it: "TEXT##########HH:mm##########TYPE". */
    static Intent message(String title, String text, String type) {
        return new Intent(app(), ChatHeadService.class).setPackage(app().getPackageName())
                .putExtra("title", title).putExtra("text", text + "##########12:30##########" + type)
                .putExtra("imagen", picture()).putExtra("accion", "añadir")
                .putExtra("tipo", "whatsapp").putExtra("filtro", "");
    }

    /** The sender's notification with its reply action, as NLService keeps it; replies go out as "reply" broadcasts. */
    static void keepReplyAction(String sender) {
        android.app.PendingIntent reply = android.app.PendingIntent.getBroadcast(app(), 0, new Intent("reply"),
                android.app.PendingIntent.FLAG_MUTABLE);
        NotificationWear kept = new NotificationWear();
        kept.usuario = sender;
        kept.wearableExtender = new android.support.v4.app.NotificationCompat.WearableExtender().addAction(
                new android.support.v4.app.NotificationCompat.Action.Builder(0, "Reply", reply)
                        .addRemoteInput(new android.support.v4.app.RemoteInput.Builder("text").build()).build());
        NLService.notificationsArray.add(kept);
        NLService.context = app();
    }

    /** The host's part: the store's billing service (the stand-in) answers Premium's bind intent. */
    static com.android.vending.billing.BillingStandIn store() {
        com.android.vending.billing.BillingStandIn store = new com.android.vending.billing.BillingStandIn();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new android.content.ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    static ServiceController<ChatHeadService> chatHeadService() {
        return Robolectric.buildService(ChatHeadService.class).create();
    }
}
