package renrelio.whatsapp.reply;

import android.app.Notification;
import android.support.v4.app.NotificationCompat;

/**
 * A sender's last notification and its wearable reply actions, kept by NLService so that
 * responder can answer through them.
 */
public class NotificationWear {

    public String usuario;
    public NotificationCompat.WearableExtender wearableExtender;
    public NotificationCompat.Action accion;
    public Notification notificacion;
}
