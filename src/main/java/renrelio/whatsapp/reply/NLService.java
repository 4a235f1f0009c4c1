/*
 * Listens for posted and removed status-bar notifications. For those from the com.whatsapp
 * package, it extracts the sender, group and message text, stores the sender's avatar and the
 * message in the SQLite tables aliasImagenes and mensajesRecibidos through DatabaseHelper, and
 * starts ChatHeadService with them. It also starts EnvioMensajes when the QAccess preference is
 * SI. Notifications that carry wearable actions are kept per sender in the static
 * notificationsArray, which the static responder searches to fire a reply action's PendingIntent
 * with RemoteInput results, using the context saved in onCreate. A broadcast receiver registered
 * in onCreate handles cancel_last and cancel_all commands against the active-notification snapshot
 * that updateCurrentNotifications refreshes on every post and removal, and settings are read and
 * written as strings in the mypre SharedPreferences file.
 */
package renrelio.whatsapp.reply;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Per-notification results live in instance fields (tipo, texto, frase, imagenRuta) and in static
 * fields that onNotificationPosted overwrites on each call, so a value from one notification stays
 * visible until a later notification replaces it.
 */
@SuppressLint("NewApi") public class NLService extends NotificationListenerService {
 
    private static final boolean D = true;
    /**
     * Log tag built from the runtime class name; onNotificationPosted uses it for its entry trace.
     */
    private String TAG = this.getClass().getSimpleName();
    private NLServiceReceiver nlServiceReceiver;
    private String[] arrPath;
    private int count;
    private int[] ids;
    private GoogleApiClient mGoogleApiClient;
    private StatusBarNotification sbn;
    private boolean[] thumbnailsselection;
/**
 * Application context captured in onCreate, so the static responder can pass a context to
 * PendingIntent.send without a service instance.
 */
static Context context;
    /**
     * Broadcast action whose intents carry a command extra for NLServiceReceiver; the receiver is
     * registered with the NLSCONTROL permission, so only senders holding it are delivered.
     */
    public static final String ACTION_NLS_CONTROL = "renrelio.whatsapp.reply.NLSCONTROL";
    public static StatusBarNotification mPostedNotification;
    public static StatusBarNotification mRemovedNotification;
    /**
     * Sender name of the notification being handled; it is rewritten several times in
     * onNotificationPosted and becomes the chat-head title and the notificationsArray key.
     */
    static String usuarioLanza = "";
    /**
     * Base64 WebP avatar of the current sender, taken from aliasImagenes or from a bundled mipmap
     * when no row exists.
     */
    static String usuarioImagen = "";
    /**
     * Holds one NotificationWear per sender name. onNotificationPosted replaces an entry whose
     * usuario matches and appends one otherwise, and responder scans the list to find the reply
     * action.
     */
    public static ArrayList<NotificationWear> notificationsArray = new ArrayList<NotificationWear>();
    /**
     * Outcome of the last responder call. Each call first resets it to false and KONo Reply...,
     * and only a successful PendingIntent send turns it into true and OKReply....
     */
    static boolean enviado = false;
    static String mensajeEnvio = "";
    /**
     * Marks notification access as granted when the system binds the listener, still returning the
     * superclass binder.
     */
    @Override
    public android.os.IBinder onBind(Intent mIntent) {
        android.os.IBinder mlRet = super.onBind(mIntent);
        isNotificationAccessEnabled = true;
        return mlRet;
    }

    /**
     * Clears the access flag when the system unbinds the listener, keeping the superclass result.
     */
    @Override
    public boolean onUnbind(Intent mIntent) {
        boolean mlRet = super.onUnbind(mIntent);
        isNotificationAccessEnabled = false;
        return mlRet;
    }

/**
 * True only between an onBind and the following onUnbind; it starts false.
 */
public static boolean isNotificationAccessEnabled = false;

    @Override
    public void onCreate() {
        super.onCreate();
// Stored statically before the receiver is registered, so that responder has a context to send
// with.
context=getApplicationContext();
        nlServiceReceiver = new NLServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("renrelio.whatsapp.reply.NOTIFICATION_LISTENER_SERVICE_EXAMPLE");
        filter.addAction(ACTION_NLS_CONTROL);
        // The permission argument restricts which broadcasters reach the receiver; the null
        // handler delivers onReceive on the main thread.
        registerReceiver(nlServiceReceiver,filter,"renrelio.whatsapp.reply.permission.NLSCONTROL",null);
    }
/**
 * Writes the text under key comprada2 in mypre. commit is synchronous, so the call blocks until
 * the write finishes.
 */
public void guardarCOMPRADA2(String texto){
    SharedPreferences pref =
            getSharedPreferences("mypre",Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString("comprada2",texto);
    editor.commit();
}
    @Override
    @SuppressLint("NewApi")
    public void onDestroy() {
        super.onDestroy();
        // Must stay paired with the registration in onCreate, because unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        unregisterReceiver(nlServiceReceiver);
       
    }
    /**
     * Copies exactly bb.remaining() bytes because the encoder's buffer can be larger than the
     * encoded data. For example, the text ña yields three bytes: two for ñ and one for a.
     */
    private static byte[] encodeUtf8(CharSequence text) {
    Charset utf8 = Charset.forName("UTF-8");
    ByteBuffer bb = utf8.encode(CharBuffer.wrap(text));
    byte[] result = new byte[bb.remaining()];
    bb.get(result);
    return result;
}

    private Node mWearableNode = null;
  /**
   * Builds a new formatter on every call, since SimpleDateFormat is not thread-safe. It returns
   * local time as a 19-character string with 24-hour hours.
   */
  public String getTime(){
        SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strdate = mDateFormat.format(new Date());

        return strdate;
    }


    /**
     * Splits a string into Unicode code points, so a surrogate pair counts once. For example, one
     * emoji outside the BMP is two chars but gives an array of length 1, because i advances by
     * charCount and never reads the low surrogate alone.
     */
    public static int[] toCodePointArray(String str) {
        char[] ach = str.toCharArray();
        int len = ach.length;
        int[] acp = new int[Character.codePointCount(ach, 0, len)];
        int j = 0;

        for (int i = 0; i < len;) {
            int cp = Character.codePointAt(ach, i);
            acp[j++] = cp;

            i += Character.charCount(cp);
        }
        return acp;
    }
	/**
	 * The list holds at most one element, slot 0, which updateCurrentNotifications overwrites with
	 * the latest getActiveNotifications() result.
	 */
	public static List<StatusBarNotification[]> mCurrentNotifications = new ArrayList<StatusBarNotification[]>();
    	/**
    	 * Length of that snapshot; cancel_last uses it to reach the last entry.
    	 */
    	public static int mCurrentNotificationsCounts = 0;

	/**
	 * Returns null until the first snapshot has been stored, and slot 0 afterwards.
	 */
	public static StatusBarNotification[] getCurrentNotifications() {
		if (mCurrentNotifications.size() == 0) {
			Log.i("ATENCION","mCurrentNotifications size is ZERO!!");
			return null;
		} else {
			return mCurrentNotifications.get(0);
		}
	}

    /**
     * Decodes the bytes as UTF-8 and returns the hex of the first code point only; for example,
     * the byte of A gives 41. Empty input makes codePointAt(0) throw, and the exception is caught,
     * printed, and turned into a null result.
     */
    public static String convert(byte[] data)
    {
        try{
        String cadena=new String(data, Charset.forName("UTF-8"));
        int[] result=toCodePointArray(cadena);

        for(int i=0; i<result.length; i++)
        {
            Integer.toHexString(result[i]);
        }

        int codePoint = cadena.codePointAt(0);
        String hexString = Integer.toHexString(codePoint);
        return hexString;
    }catch(Exception e){e.printStackTrace();}
        return null;
    }
    /**
     * Cancels a single notification through the package, tag and id form of cancelNotification.
     */
    private void clearNotificationExample(StatusBarNotification sbn) {
    
    cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
}

/**
 * Set to whatsapp for handled notifications, then saved with each aliasImagenes and
 * mensajesRecibidos row and sent to ChatHeadService.
 */
String tipo;
/**
 * Inner, non-static class, so onReceive can call the enclosing listener's cancel methods.
 */
class NLServiceReceiver extends BroadcastReceiver {
      
    @Override
    public void onReceive(Context context, Intent intent) {
					Log.i("LLAMA","LLEGA");
        // Intents with the example action, or with any command other than the two below, pass
        // through without effect.
        if(intent!=null && intent.getAction() != null){
            String action = intent.getAction();
            if(action.equals(ACTION_NLS_CONTROL)) {
                String command = intent.getStringExtra("command");               
				if(TextUtils.equals(command,"cancel_last")) {
                    // Cancels the last entry of the active-notification snapshot. From Lollipop on
                    // it uses the notification key; before that, it uses package, tag and id.
                    if((mCurrentNotifications != null) && (mCurrentNotificationsCounts >= 1)) {                       
						StatusBarNotification sbnn = getCurrentNotifications()[mCurrentNotificationsCounts-1];
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            cancelNotification(sbnn.getKey());
                        } else {
                            cancelNotification(sbnn.getPackageName(),sbnn.getTag(),sbnn.getId());
                        }
                    }                                                                      
                } else if(TextUtils.equals(command,"cancel_all")) {                    
                    // Asks the system to dismiss every clearable notification, whatever app posted
                    // it.
                    cancelAllNotifications();
                } 
            }  
        }
    }  

}

/**
 * Reserves slot 0 on first use and then only overwrites it, so the list never grows past one
 * snapshot. Any exception, for example from getActiveNotifications while the listener is not
 * connected, is only logged, and the count keeps its previous value.
 */
private void updateCurrentNotifications() {
		try {
	    		StatusBarNotification[] activeNos = getActiveNotifications();
			if (mCurrentNotifications.size() == 0) {
				mCurrentNotifications.add(null);
			}
			mCurrentNotifications.set(0, activeNos);
	    		mCurrentNotificationsCounts = activeNos.length;
		} catch (Exception e) {
			Log.i("Atencion_1","Should not be here!!");
e.printStackTrace();
		}
	}

	
	
	/**
	 * Returns COMBINACION_1 from mypre, or an empty string when it is unset.
	 */
	public String recuperaCombinacion(){
	    SharedPreferences preferences =
            getSharedPreferences("mypre",Context.MODE_PRIVATE);
    String value = preferences.getString("COMBINACION_1","");
	return value;

}
/**
 * texto is the body built from the notification for storage, frase the part sent to the chat head,
 * and imagenRuta the media path found for an image, video or voice note.
 */
String texto="";
String frase="";
String imagenRuta="";
/**
 * Sends mensaje through the stored wearable actions of the entry whose usuario equals the trimmed
 * name. When several entries match, the last one wins; when none match, nothing is sent and the
 * failure result set below remains.
 */
public static void responder(String usuario,String mensaje){
Log.i("LLAMO","RESPONDER");
Log.i("USUARIO",usuario);
mensajeEnvio = "KONo Reply...";
enviado =false;

NotificationWear notificationWear = null;
for(NotificationWear notificacion : notificationsArray){
Log.i("YA TENGO ESTO",notificacion.usuario);
if(notificacion.usuario.equals(usuario.trim())){
notificationWear = notificacion;
}
}
if(notificationWear!=null){
NotificationCompat.WearableExtender wearableExtender = notificationWear.wearableExtender;
Log.i("TAMAÑO",""+wearableExtender.getActions().size());
     if(wearableExtender.getActions().size()>0){
        for (NotificationCompat.Action act : wearableExtender.getActions()) {
          
		Log.i("ACCION RECIBIDA",act.title.toString().toLowerCase());
		
		Log.i("ACCION RECIBIDA2",act.title.toString().toLowerCase());
		
			// A fresh intent and bundle for each action, so results put for one action never
			// travel with another.
			Intent myIntent = new Intent();
			Bundle localBundle2 = new Bundle();
			
			if(act != null){
			   // Only a reply action carries remote inputs; others (such as mark as read) are not fired.
			   if(act.getRemoteInputs() == null) continue;
			 
			   for(RemoteInput remoteInput : act.getRemoteInputs()){
				        Log.i("", "RemoteInput: " + remoteInput.getLabel());
					// Every remote input of the action gets the same text under its own result
					// key.
					localBundle2.putCharSequence(remoteInput.getResultKey(), mensaje);	
					notificationWear.accion = act;
			   }
	  
				// Attaches the bundle to the intent in the form RemoteInput.getResultsFromIntent
				// reads. Without this step the receiving app gets the intent but no reply text.
				RemoteInput.addResultsToIntent(act.getRemoteInputs(), myIntent, localBundle2);
			   	try {
					// Sent with the saved application context. A CanceledException means the
					// target no longer accepts the intent, so the result is set back to failure; a
					// later action that sends successfully overwrites it again.
					act.actionIntent.send(context, 0, myIntent);
					enviado=true;
					mensajeEnvio = "OKReply...";
					
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
					mensajeEnvio = "KONo Reply...";
				enviado=false;
				}
				
			}
			else{return;}
		      
		        
		}
	
	}
}
}
    /*
     * called when new notification is posted
     */
    @Override
    @SuppressLint("NewApi")
    public void onNotificationPosted(StatusBarNotification sbn) {
// Refreshed before the package check, so cancel_last sees notifications from all apps, not just
// the ones handled below.
updateCurrentNotifications();
	
		Notification notification = sbn.getNotification();
		Bundle extras = notification.extras;

System.out.println(extras.toString());
System.out.println(sbn.toString());
System.out.println(extras.getString(Notification.EXTRA_TITLE));
// Only com.whatsapp notifications continue. Others end after the snapshot refresh and the console
// dumps.
if(sbn.getPackageName().equals("com.whatsapp")){
	    Log.i(TAG, "**********  onNotificationPosted");
tipo="whatsapp";
		  String titulo = extras.getString(Notification.EXTRA_TITLE);
		  texto="";
		  int icon = extras.getInt(Notification.EXTRA_SMALL_ICON);

		  CharSequence[] lineas = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		  String usuario_mensaje = "";
		  String usuario_grupo = "";
		  boolean es_grupo = false;
		  	CharSequence subText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
				
			// Without ticker text, only the stored reply action for the sender is refreshed. With
			// ticker text, the full path runs: parse, store, display and refresh the reply action.
			if (sbn.getNotification().tickerText==null)
			{
			    String usuario= extras.getString(Notification.EXTRA_TITLE);
									// A title with @ is read as Sender @ Group and the part after
									// the first @ is kept, so Sender @ Group becomes Group. A
									// title ending in @ splits to one piece, and the part before
									// it is kept.
									if (usuario.contains("@")){
									
										String[] tmp = usuario.split("@");
										if (tmp.length>1){
											usuario=  tmp[1].trim();
										}
										else{
											usuario=  tmp[0].trim();
										}
									}
									else {
									usuario=usuario.trim();
									}
			 
			    NotificationWear notificationWear = new NotificationWear();
			    
				Notification n = sbn.getNotification();
				NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(n);
				
				notificationWear.wearableExtender = wearableExtender;
				notificationWear.usuario = usuario;
				
				 // Only notifications that carry wearable actions are recorded, because responder
				 // needs those actions to reply.
				 if(wearableExtender.getActions().size()>0){
				    for (NotificationCompat.Action act : wearableExtender.getActions()) {
					System.out.println("ENTRA POR AQUi");
				    }
                               

				boolean encontrado = false;
				Log.i("BUSCO",usuario);
				int contador = 0;
				// Replaces every entry with the same usuario and appends only when none matched.
				// set does not change the list size, so the for-each iterator stays valid.
				for(NotificationWear notificacion : notificationsArray){
					Log.i("ARRAY",notificacion.usuario);
				    if(notificacion.usuario.equals(usuario)){
				        encontrado=true;
				        Log.i("EXISTE","SI_actualizo1");
						notificationsArray.set(contador, notificationWear);
				    }
				    contador++;
				}
				if(!encontrado){

					Log.i("EXISTE","NO y Meto");
					
					notificationsArray.add(notificationWear);
				}
				Log.i("YA HE GRABADO","Me voy sin dejar rastro...");
				}
				else Log.i("OJO","Notificación sin acción");
			}
			else{
			Log.i("ENTRA CON LA RESPUESTA","HUELE A PROBLEMAS");
			// Ticker text containing @ marks a group message. This changes how the sender is split
			// from the text and which default avatar is chosen.
			if(sbn.getNotification().tickerText.toString().contains("@")){
			es_grupo=true;
			}
			else{
			System.out.println(sbn.getNotification().tickerText.toString());
			}
		// largeIcon is the sender picture when present. If the icono preference is SI, it is given
		// rounded corners before it is stored.
		Bitmap bitmap = sbn.getNotification().largeIcon;
		 Bitmap foto = extras.getParcelable(Notification.EXTRA_PICTURE);
if(recuperaIcono().equals("SI") && bitmap!=null){
  bitmap = GetCurveImage(bitmap);
 }
			if(bitmap!=null){
			usuario_mensaje = extras.getString(Notification.EXTRA_TITLE);
			}
			usuarioLanza = titulo.trim();

System.out.println("EXTRAS->"+extras.toString());
			// Inbox-style notifications carry EXTRA_TEXT_LINES; a single message falls back to
			// EXTRA_TEXT further below.
			if(lineas!=null){
			  if (lineas.length>0){
				
				// By default both bounds are the last index, so only the newest line is taken.
				// With chat2 set to NO, the loop runs from the last line down to index 0. For
				// lines L0, L1, L2 this gives [ summary...]-L2 followed by two newlines, then -L1
				// and -L0, each with two newlines.
				int posFinal= lineas.length-1;
				int posInicio= lineas.length-1;
				texto="";
				boolean ChatDirecto = false;
					if(recuperaChat().equals("NO")){
						ChatDirecto=true;
						System.out.println("Sacamos el último mensaje");
						texto="[ "+extras.getString(Notification.EXTRA_SUMMARY_TEXT)+"...]";
						 posFinal= lineas.length-1;
						 posInicio= 0;
					}

					for (int i1 = posFinal; i1 >= posInicio; i1--) {
						System.out.println("Empezamos la palabra: "+lineas[i1]);
						texto += "-" + lineas[i1] + "\n";
						if(ChatDirecto){
						texto += "\n";
						}
					}

			
					// Outside the chat2 NO mode, frase is the newest line alone (with its leading
					// dash and newline), and texto gets the bracketed summary appended after it.
					if(!recuperaChat().equals("NO")){
					frase = texto;
					texto+= "[ "+extras.getString(Notification.EXTRA_SUMMARY_TEXT)+"...]";
					}
			  }
			  else{
				//Se recoge solo el texto
				texto= ""+extras.getCharSequence(Notification.EXTRA_TEXT, "Vacío");
				if(texto.isEmpty()) texto = "Vacío"; // an empty text reads as a missing one
				// frase keeps the whole text, including any sender prefix before the first colon.
				frase = texto;
				// For text Sender @ Group: hi, the part before the first colon is the sender. In a
				// group, that part is split again on @, so Sender becomes usuario_mensaje and
				// Group becomes usuario_grupo.
				String[] line_1 = texto.split(":");
						
					if(line_1.length >1){
					if(es_grupo){
						String[] grupos = line_1[0].split("@");
						if(grupos.length>1){
						  usuario_mensaje = grupos[0].trim();
						  usuario_grupo = grupos[1].trim();
						}else{
						  usuario_mensaje = grupos[0].trim();
						}
					    }else{
					    usuario_mensaje=line_1[0].trim();
					}
					}
			  }
			}
			else{
				//Se recoge solo el texto
				texto= ""+extras.getCharSequence(Notification.EXTRA_TEXT, "Vacío");
				if(texto.isEmpty()) texto = "Vacío"; // an empty text reads as a missing one
				frase = texto;
				// Same parsing as the branch above, used when the notification has no
				// EXTRA_TEXT_LINES at all.
				String[] line_1 = texto.split(":");
						
					if(line_1.length >1){
					if(es_grupo){
						String[] grupos = line_1[0].split("@");
						if(grupos.length>1){
						  usuario_mensaje = grupos[0].trim();
						  usuario_grupo = grupos[1].trim();
						}else{
						  usuario_mensaje = grupos[0].trim();
						}
					    }else{
					    usuario_mensaje=line_1[0].trim();
					}
					}
			  }

			usuario_mensaje=usuario_mensaje.trim();
			usuario_grupo=usuario_grupo.trim();

System.out.println("-"+usuario_mensaje);
System.out.println("--"+usuario_grupo);


			DatabaseHelper myDbHelper;

        		// Every DatabaseHelper use calls createDataBase and then openDataBase before
        		// querying. A failed create becomes an Error and a failed open is rethrown; either
        		// one ends this callback.
        		myDbHelper = new DatabaseHelper(this);
 
		        try {

        		    myDbHelper.createDataBase();

		        } catch (IOException ioe) {

        		    throw new Error("Unable to create database");

		        }

        		try {

		            myDbHelper.openDataBase();

        		}catch(SQLException sqle){

		            throw sqle;

        		}

			// When the title is the literal WhatsApp, the sender is taken from frase. The first
			// character is dropped (the leading dash for line-built text), and the rest is split
			// at the first colon. A sender P @ G then becomes G, with P prefixed to the message,
			// so -P @ G: hi gives usuarioLanza G and frase P : hi.
			if(usuarioLanza.equals("WhatsApp") && frase.indexOf(":") > 0){
			frase = frase.substring(1);
				String[] aux = frase.split(":", 2);
				usuarioLanza = aux[0].trim();
				frase=aux[1];
					if(usuarioLanza.contains("@")){
					aux = usuarioLanza.split("@");
					usuarioLanza=aux[1].trim();
					frase=aux[0]+":"+frase;
					}
			}
			SQLiteDatabase db_imagen = myDbHelper.getReadableDatabase();
			boolean encontrado = false;
			// Single quotes are doubled so the name stays one SQL string literal; for example,
			// O'Neil becomes 'O''Neil'.
			String clausula = "usuario='"+ usuarioLanza.trim().replace("'","''") +"'";
			  String[] campos = new String[] {"_id", "usuario","imagen","tipo"};
			ArrayList<Mensaje> listaMensajes = new ArrayList<Mensaje>();
			String Imagen = "";
							Cursor cursor = db_imagen.query("aliasImagenes", campos, clausula, null, null, null, null);

					    // encontrado becomes true when aliasImagenes already has a row for this
					    // sender, and the image of the last row read becomes usuarioImagen.
					    if (cursor.moveToFirst()) {
						    do {
						    Log.i("OJO","ESTO YA EXISTE, no hace falta grabarlo");
						    encontrado = true;
						    Imagen=cursor.getString(2);
							usuarioImagen=Imagen;
						    } while (cursor.moveToNext());
					    }
					    
						 db_imagen.close();
						 cursor.close();
						myDbHelper.getReadableDatabase();
			// With no large icon, a new sender gets a bundled group or single-user picture
			// inserted under the trimmed title. A known sender's row, matched by the untrimmed
			// title and tipo, is rewritten with the image already stored.
			if(bitmap==null){
				if(!encontrado){

						System.out.println("Entramos aqui");
						Bitmap input = null;
						if(es_grupo){
					   input = BitmapFactory.decodeResource(getResources(), 
                                                        R.mipmap.widget_default_grouppic_bg);
							    
						}else{
					   input = BitmapFactory.decodeResource(getResources(), 
                                                        R.mipmap.usuarionew);}

							usuarioImagen = BitMapToString(input);
			    			ContentValues values_1 = new ContentValues();
			    			values_1.put("usuario", titulo.trim());
			    			values_1.put("imagen", BitMapToString(input));
			    			values_1.put("tipo", tipo);
		    				SQLiteDatabase db = myDbHelper.getWritableDatabase();
			    			db.insert("aliasImagenes", null, values_1);
			    			db.close();
				}
				else{
				System.out.println("Actualizamos");
				ContentValues values_1 = new ContentValues();
				values_1.put("usuario", titulo.trim());
				values_1.put("imagen", Imagen);
				values_1.put("tipo", tipo);
				SQLiteDatabase db = myDbHelper.getWritableDatabase();
				db.update("aliasImagenes", values_1, "usuario=? and tipo=?", new String[]{titulo,tipo});
				db.close();
				
				}

			}else{
			
				    int width = bitmap.getWidth();
				    int height = bitmap.getHeight();

					
					int newWidth = 100;
		    				int newHeight = 100;
        		float scaleWidth = ((float) newWidth) / width;
		    				float scaleHeight = ((float) newHeight) / height;
						// Both factors end up equal to 100 divided by the shorter side, so the
						// shorter side becomes 100 pixels and the aspect ratio is kept. For
						// example, a 400x200 icon gives ratio 2, scaleWidth (100/400)*2 = 0.5 and
						// scaleHeight 100/200 = 0.5, producing 200x100.
						float ratio;


						// the longer side is stretched by the aspect ratio
						if(width>height){
							ratio = (float)width/height;
						 	scaleWidth = (((float) newWidth) / width)*ratio;
		    					scaleHeight = ((float) newHeight) / height;
						}else{
							ratio = (float)height/width;
						 	scaleWidth = (((float) newWidth) / width);
		    				scaleHeight = (((float) newHeight) / height)*ratio;
					}
			// create a matrix for the manipulation
		   		 Matrix matrix = new Matrix();
		    		// resize the bit map
		  		  matrix.postScale(scaleWidth, scaleHeight);
		  	  	// Passing false as the filter flag scales without bilinear filtering.
		  	  	Bitmap resizedBitmap = Bitmap.createBitmap(
		      			  bitmap, 0, 0, width, height, matrix, 
		        				false);


		

					    // The scaled icon is saved as Base64 WebP. It is inserted for a new
					    // sender; otherwise it replaces the image of the row whose usuario equals
					    // the trimmed title and whose tipo matches.
					    if(!encontrado){
System.out.println("Insertamos 2");
						
									ContentValues values_1 = new ContentValues();
							    			values_1.put("usuario", titulo.trim());
							    			values_1.put("imagen", BitMapToString(resizedBitmap));
							    			values_1.put("tipo", tipo);
							    			SQLiteDatabase db = myDbHelper.getWritableDatabase();
							    			db.insert("aliasImagenes", null, values_1);
							    			db.close();
						    }
						    else{
  								  System.out.println("Actualizamos 2 ");
								    		ContentValues values_1 = new ContentValues();
		    								    			values_1.put("usuario", titulo.trim());
		    								    			values_1.put("imagen", BitMapToString(resizedBitmap));
		 											    			values_1.put("tipo", tipo);
		    								    			SQLiteDatabase db = myDbHelper.getWritableDatabase();
		db.update("aliasImagenes", values_1, "usuario=? and tipo=?", new String[]{titulo.trim(),tipo});
		    								    			db.close();
							}
				
		 	 	}	
			System.out.println("Vamos a meter en la base de datos");
		//Insertamos el mensaje de la notificación en la base de datos			    
			 db_imagen = myDbHelper.getReadableDatabase();
				boolean isImg=false;
				boolean isAudio=false;
				boolean isVideo=false;
				// _id of the newest mensajesRecibidos row, left as 0 when the table is empty.
				String idRecordMand = "0";
				  Mensaje datos_mensaje_img = new Mensaje();
			
							// Orders by _id descending with limit 1, so only the latest stored
							// message is examined.
							cursor = db_imagen.query("mensajesRecibidos", new String[] {"_id","resumen","texto"}, null, null, null, null,
					        	    "_id DESC", "1");

					    if (cursor.moveToFirst()) {
					            do {
						     idRecordMand = cursor.getString(0);
						     String resumen_ant = cursor.getString(1);
						    System.out.println("El último mensaje de texto es " + cursor.getString(2)+"\nEl mensaje que queremos introducir es "+texto);
						    System.out.println("Resumen anterior 2: " + resumen_ant);
						    // The notification counts as a media follow-up when the newest row has
						    // the same summary and the same text, or when the text equals the
						    // summary. In that case the newest row is updated below instead of a
						    // new one being inserted.
						    if(resumen_ant!=null)if(( (resumen_ant.equals(extras.getString(Notification.EXTRA_SUMMARY_TEXT) ) && cursor.getString(2).equals(texto))) || (texto.equals(extras.getString(Notification.EXTRA_SUMMARY_TEXT) ))){
						    isImg=true;
						    		     
						    }
			           }
										while (cursor.moveToNext());
					    }
		    				db_imagen.close();
		    				 cursor.close();
					myDbHelper.close();
					
				   if(isImg){
				   System.out.println("Es una imagen o un audio");
					ContentValues values_1 = new ContentValues();
					String nombre_preimagen;
					// Videos may be up to 60 seconds old when searched; images only 10.
					int tiempo_actuar = 60;
										// A video is recognised by the words Vídeo, Video or Vidéo
										// in texto; any other follow-up is treated as an image.
										if (texto.contains("Vídeo") || texto.contains("Video") || texto.contains("Vidéo")) 
										{
											nombre_preimagen = "VID-";
											values_1.put("isImg", "VI");
											isVideo=true;
											isImg=false;
		
										}else{
									    	values_1.put("isImg", "SI");
											isVideo=false;
											isImg=true;
							nombre_preimagen = "IMG-";
											tiempo_actuar=10;
										}
					final String prefijo = nombre_preimagen;
					final int tiempoEspera = tiempo_actuar;
									values_1.put("fecha", System.currentTimeMillis());
	    								    	// Targets the newest row found above through its
	    								    	// _id.
	    								    	String selection =  "_id=\""+idRecordMand+"\"";

											// Accepts a file whose name starts with prefix, then
											// today's yyyyMMdd, then -WA, that was modified less
											// than tiempoEspera seconds ago, and that no
											// mensajesRecibidos row names yet. The date string is
											// computed once, when the filter is created.
											FileFilter accept_imagenes = new FileFilter()
									{
									    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
									    String dateString = formatter.format(new Date(System.currentTimeMillis()));

									    @Override
									    public boolean accept(File file)
									    {
									        // Integer division truncates the age. A file 9.9
									        // seconds old counts as 9 and passes the 10-second
									        // image limit, while one 10.0 seconds old does not.
									        if(file.getName().startsWith(prefijo+dateString+"-WA") && ((System.currentTimeMillis() - file.lastModified()) / 1000)<tiempoEspera){
									        	// Opens its own helper for each candidate file and
									        	// closes it on both return paths.
									        	DatabaseHelper myDbHelper = new DatabaseHelper(NLService.this);
 
										        try {
 
        		    									myDbHelper.createDataBase();
 
										        } catch (IOException ioe) {
 
        		    								throw new Error("Unable to create database");
 
										        }
 
        										try {
 
		    								        myDbHelper.openDataBase();
 
        										}catch(SQLException sqle){
 
		            								throw sqle;
 
									        }
											// A row already holding this path as nombreImagen
											// means the file belongs to an earlier message, so the
											// file is rejected.
											String clausula = "nombreImagen=\""+file.getAbsolutePath() + "\"";

											SQLiteDatabase db_imagen = myDbHelper.getReadableDatabase();

											Cursor cursor = db_imagen.query("mensajesRecibidos", new String[] {"_id","resumen"}, clausula, null, null, null,
										        	   null, null);

											   if (cursor.moveToFirst()) {
											        db_imagen.close();
											        cursor.close();
											myDbHelper.close();
											 return false;
											}else{
											        db_imagen.close();
											        cursor.close();
											myDbHelper.close();
										
											return true;
												}
									        }
									        return false;
									    }
									};

									String folderPath = Environment.getExternalStorageDirectory().toString();
									File carpetaInicial;
									if(isVideo){
										carpetaInicial = new File(folderPath, "WhatsApp/Media/WhatsApp Video/");
									}else{
										carpetaInicial = new File(folderPath, "WhatsApp/Media/WhatsApp Images/");
									}
									// listFiles returns null when the folder is missing or
									// unreadable, which is counted as zero matches.
									File[] preguntas = carpetaInicial.listFiles(accept_imagenes);
									int cantidad_imagenes = preguntas != null ? preguntas.length : 0;
									System.out.println("Número de ficheros que cumplen "+cantidad_imagenes);
									if(cantidad_imagenes>0){
										// The last entry of the listFiles result is used;
										// File.listFiles guarantees no ordering of its entries.
										values_1.put("nombreImagen", preguntas[cantidad_imagenes-1].getAbsolutePath());
										imagenRuta = preguntas[cantidad_imagenes-1].getAbsolutePath();
										System.out.println("Vamos a mostrar todas las imágenes que cumplen");
										for(File fichero : preguntas){
											System.out.println(fichero.getAbsolutePath());
										}
									}else{
										// With no matching file, the row is downgraded to a plain
										// message: isImg and nombreImagen are set to NO.
										values_1.put("nombreImagen", "NO");
										values_1.put("isImg", "NO");
										imagenRuta = "";
										isImg=false;
									}
	    								    	 
		    								    		 db_imagen = myDbHelper.getWritableDatabase();
									// selection already names the row by _id, so no selection
									// arguments are passed.
									db_imagen.update("mensajesRecibidos", values_1, selection, null);
	    								    			 db_imagen.close();

							}
							else{
								// Plain-message path. The sender is recomputed from the title, and
								// texto is split at its first colon when the title is the literal
								// WhatsApp.
								usuarioLanza =titulo.trim();
									     if (titulo.trim().equals("WhatsApp")){

									     	frase = texto.substring(1);
									     	if(frase.contains(":")){
									     	String[] aux = frase.split(":", 2);
									     	usuarioLanza = aux[0].trim();
									     	frase=aux[1];

									     	if(usuarioLanza.contains("@")){
									     	aux = usuarioLanza.split("@");
									     	usuarioLanza=aux[1].trim();
									     	frase=aux[0]+":"+frase;
									     	}
									     	}

									     }

// Matches entries whose name starts with the current four-digit year and that were modified less
// than 59 seconds ago.
FileFilter accept_voz = new FileFilter()
									{
									    SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
									    String dateString = formatter.format(new Date(System.currentTimeMillis()));

									    @Override
									    public boolean accept(File file)
									    {
									        return file.getName().startsWith(dateString) && (((System.currentTimeMillis() - file.lastModified()) / 1000)<59);
									    }
									};

									// Matches files named PTT- plus today's yyyyMMdd plus -WA that
									// were modified less than 15 seconds ago.
									FileFilter accept_voz_al1h = new FileFilter()
									{
									    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
									    String dateString = formatter.format(new Date(System.currentTimeMillis()));

									    @Override
									    public boolean accept(File file)
									    {
									        return file.getName().startsWith("PTT-"+dateString+"-WA") && (((System.currentTimeMillis() - file.lastModified()) / 1000)<15);
									    }
									};


									// Text containing (00: or (01: after its first character is
									// treated as a voice note. The last entry that accept_voz
									// accepts in the voice-notes folder is then listed with
									// accept_voz_al1h.
									if((texto.substring(1).contains(" (00:")) || (texto.substring(1).contains(" (01:"))){
										System.out.println("ES UN AUDIO "+texto);
									 	String folderPath = Environment.getExternalStorageDirectory().toString();
										File dir = new File(folderPath+"/WhatsApp/Media/WhatsApp Voice Notes/");
										
										File[] carpetaaudios = dir.listFiles(accept_voz);
										 int cantidad_carpetaAudio = carpetaaudios != null ? carpetaaudios.length : 0;
										 System.out.println("Número de ficheros que cumplen "+cantidad_carpetaAudio);
										if(cantidad_carpetaAudio>0){

											File carpeta_audio_espec = carpetaaudios[cantidad_carpetaAudio-1];
										File[] ficheros = carpeta_audio_espec.listFiles(accept_voz_al1h);
										    
														 int cantidad_audio = ficheros != null ? ficheros.length : 0;
														 if(cantidad_audio>0){
															  // On a hit, imagenRuta holds the audio path and
															  // isAudio is set, which selects the SIP marker in
															  // the chat-head text.
															  imagenRuta = ficheros[cantidad_audio-1].getAbsolutePath();
						System.out.println("Cumple la siguiente: "+imagenRuta);	
															isImg=false;
															isAudio=true;

														 }
														 else{
							System.out.println("NO encontramos el fichero de audio");
														isAudio=false;

						}
										 }
										 else{
						System.out.println("NO encontramos la carpeta incial");
										isAudio=false;
											}
								    }
									else{
System.out.println("NO es un audio "+texto);
isAudio=false;
									}
								
											// The inserted row always stores isImg and
											// nombreImagen as NO, even for a voice note; the audio
											// path travels only in the chat-head intent.
											ContentValues values_1 = new ContentValues();
									    		values_1.put("usuario", usuarioLanza);
							    			values_1.put("grupo", usuarioLanza);
		    								    			values_1.put("texto", texto);
										values_1.put("resumen", extras.getString(Notification.EXTRA_SUMMARY_TEXT));
									long tiempo = System.currentTimeMillis();
									values_1.put("fecha", tiempo);
									values_1.put("isImg", "NO");
									values_1.put("nombreImagen", "NO");
									values_1.put("tipo", tipo);

			// Creamos el formato de fecha que tendrá la cadena de texto
							   SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd");

							   // Creo un date a partir de unos milisegundos
							   Date d = new Date(tiempo);

							   // Formateo el date y lo convierto en cadena de texto
							   String fecha = s.format(d);

									// fecha keeps epoch milliseconds, and fecha_format the same
									// instant as yyyyMMdd in the default time zone.
									values_1.put("fecha_format", fecha);

		    			db_imagen = myDbHelper.getWritableDatabase();
		    			db_imagen.insert("mensajesRecibidos", null, values_1);
		    			db_imagen.close();
				}
myDbHelper.close();

	// Runs only while usuarioLanza still equals the literal WhatsApp, that is, when no earlier
	// split found a sender. Each pass drops frase's first character.
	if(usuarioLanza.equals("WhatsApp") && !frase.isEmpty()){
	frase = frase.substring(1);
	if(frase.contains(":")){
				String[] aux = frase.split(":", 2);
				usuarioLanza = aux[0].trim();
				frase=aux[1];
					if(usuarioLanza.contains("@")){
					aux = usuarioLanza.split("@");
					usuarioLanza=aux[1].trim();
					frase=aux[0]+":"+frase;
					}
	}
	}

// A fresh helper is opened because the previous one was closed above.
myDbHelper = new DatabaseHelper(this);
 
 
        try {
 
            myDbHelper.createDataBase();
 
        } catch (IOException ioe) {
 
            throw new Error("Unable to create database");
 
        }
 
        try {
 
            myDbHelper.openDataBase();
 
        }catch(SQLException sqle){
 
            throw sqle;
 
        }
			
db_imagen = myDbHelper.getReadableDatabase();
		    			clausula = "usuario='"+ usuarioLanza.trim().replace("'","''") +"'";
	// Distinct query grouped by usuario. Each row read is Base64-decoded, decoded to a bitmap and
	// re-encoded, so usuarioImagen ends as WebP from the last row; with no row, a bundled group or
	// single-user picture is used.
	Cursor cursor_imagen = db_imagen.query(true, "aliasImagenes", new String[] {"_id","usuario","imagen","tipo"},clausula,null,"usuario", null, null, null);

	if (cursor_imagen.moveToFirst()) {
	            do {
	System.out.println("Aqui llega 11"+cursor_imagen.getString(1)+"<<->>"+cursor_imagen.getString(3));
	        byte[] imageAsBytes_1 = Base64.decode(cursor_imagen.getString(2).getBytes(),Base64.DEFAULT);
		 final Bitmap bitmapGuardado =  BitmapFactory.decodeByteArray(imageAsBytes_1, 0, imageAsBytes_1.length);
	                   usuarioImagen = BitMapToString(bitmapGuardado);
	        }
	        while (cursor_imagen.moveToNext());	           	         
	       
	        }else if(es_grupo){
			          usuarioImagen = BitMapToString(BitmapFactory.decodeResource(getResources(), R.mipmap.usuarioggrupo));
		}else{
			   usuarioImagen = BitMapToString(BitmapFactory.decodeResource(getResources(), R.mipmap.usuarionew));
		}

	db_imagen.close();
	cursor_imagen.close();
	myDbHelper.close();

	// An empty string means a setting was never saved. First use stores the defaults: pop NO,
	// vibrate SI and chathead SI.
	if(recuperarPop().equals("")){
		guardarPop("NO");	
	}
	if(recuperarVibrate().equals("")){
		guardarVibrate("SI");
	}
	
	if(recuperarChatHead().equals("")){
		guardarChatHead("SI");		
	}

				// Joins sender, message, avatar, tipo, pop and chathead with ##### for the console
				// trace.
				String enviar_pantalla = usuarioLanza +"#####"+frase+"#####"+ usuarioImagen +"#####"+tipo+"#####"+recuperarPop()+"#####"+recuperarChatHead();
				System.out.println("ENVIAR A PANTALLA"+enviar_pantalla);
				// Arrival time as HH:mm, attached to the chat-head text.
				DateFormat df = new SimpleDateFormat("HH:mm");

 String date = df.format(Calendar.getInstance().getTime());
	Intent i = new Intent(this,ChatHeadService.class);
				i.putExtra("title",usuarioLanza);
				// The text extra is body, HH:mm and a marker joined by ##########. The marker is
				// SI for an image path, SIP for audio, VI for video and NO for the trimmed frase,
				// so a plain hi at 09:05 gives hi##########09:05##########NO.
				if(isImg){
	                		i.putExtra("text", imagenRuta+"##########"+date+"##########"+"SI");
				}else{
				if(isAudio){
					i.putExtra("text", imagenRuta+"##########"+date+"##########"+"SIP");
				}else{
					if(isVideo){
                                                i.putExtra("text", imagenRuta+"##########"+date+"##########"+"VI");
                                        }else{
	                		i.putExtra("text", frase.trim()+"##########"+date+"##########"+"NO");
				}
				}
				}
			
                // Builds the entry responder will use, keyed by the final usuarioLanza after the
                // split below.
                NotificationWear notificationWear = new NotificationWear();
		if(usuarioLanza.equals("WhatsApp") && !frase.isEmpty()){
			frase = frase.substring(1);
			if(frase.contains(":")){
			String[] aux = frase.split(":", 2);
			usuarioLanza = aux[0].trim();
				frase=aux[1];

				if(usuarioLanza.contains("@")){
			        aux = usuarioLanza.split("@");
				usuarioLanza=aux[1].trim();
				frase=aux[0]+":"+frase;
					}
			}
		}

                notificationWear.usuario = usuarioLanza;
                notificationWear.notificacion = sbn.getNotification();
		Notification n = sbn.getNotification();
		NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(n);
                
		notificationWear.wearableExtender = wearableExtender;
                
		 // Only notifications with wearable actions are recorded. They replace or append exactly
		 // as in the ticker-less branch above.
		 if(wearableExtender.getActions().size()>0){
		    for (NotificationCompat.Action act : wearableExtender.getActions()) {
			System.out.println("ENTRA POR AQUi");
		    }
                boolean encontradoRespuesta =false;
				Log.i("BUSCO",usuarioLanza);
                int contador = 0;
                for(NotificationWear notificacion : notificationsArray){
                	Log.i("ARRAY",notificacion.usuario);
                    if(notificacion.usuario.equals(usuarioLanza)){
                        encontradoRespuesta=true;
                        Log.i("EXISTE","SI_actualizo");
						notificationsArray.set(contador, notificationWear);
                    }
                    contador++;
                }
                if(!encontradoRespuesta){

                	Log.i("EXISTE","NO y Meto");
                    
                    notificationsArray.add(notificationWear);
                } 
		}else{Log.i("OJO","Notificación sin acción");}
			
	// Passes the avatar, accion añadir, tipo and an empty filtro. setPackage limits the intent to
	// this app's own package.
	i.putExtra("imagen",usuarioImagen);
	i.putExtra("accion","añadir");
	i.putExtra("tipo",tipo);
	i.putExtra("filtro","");
	i.setPackage(getPackageName());
		startService(i);

	// EnvioMensajes is started with the trimmed name, the avatar and accion add only when QAccess
	// is SI; it defaults to NO.
	if(recuperaQAccess().equals("SI")){
								Intent i2 = new Intent(this,EnvioMensajes.class);
								
								i2.putExtra("nombre",usuarioLanza.trim());
							       			i2.putExtra("imagen",usuarioImagen);
								i2.putExtra("accion","add");
								i2.setPackage(getPackageName());
					
								startService(i2);
	}	
}
}
    }

/**
 * Every removed notification, from any app, starts ChatHeadService with accion borrar and the
 * title as filtro, or an empty string when there is no title. paquete 1 is added only for
 * com.whatsapp.
 */
@Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
updateCurrentNotifications();
	    this.sbn=sbn;
	    Log.i("", "---Notification Removed---");
	    Log.i("", "ID :" + sbn.getId() + "\t" + sbn.getNotification().tickerText + "\t" + sbn.getPackageName());
	    Log.i("", "--------------------------");

			Intent i = new Intent(this,ChatHeadService.class);
			i.putExtra("accion","borrar");
			String valorFiltro = sbn.getNotification().extras.getString(Notification.EXTRA_TITLE);
			if(valorFiltro==null){valorFiltro="";}
			i.putExtra("filtro",valorFiltro);
			i.setPackage(getPackageName());
			if(sbn.getPackageName().equals("com.whatsapp")){
			i.putExtra("paquete","1");
			}
startService(i);

}
/**
 * Returns textFiltro from mypre, or an empty string when it is unset.
 */
public String recuperaFiltro(){
	    SharedPreferences preferences =
            getSharedPreferences("mypre",Context.MODE_PRIVATE);
    String value = preferences.getString("textFiltro","");
	return value;

}
/**
 * Returns icono from mypre. Only the value SI makes onNotificationPosted round the large icon.
 */
public String recuperaIcono(){
	    SharedPreferences preferences =
            getSharedPreferences("mypre",Context.MODE_PRIVATE);
    String value = preferences.getString("icono","");
	return value;

}
/**
 * Returns chat2 from mypre. NO makes onNotificationPosted collect every text line instead of only
 * the newest.
 */
public String recuperaChat(){
	    SharedPreferences preferences =
            getSharedPreferences("mypre",Context.MODE_PRIVATE);
    String value = preferences.getString("chat2","");
	return value;

}

/**
 * Delegates unchanged to the superclass.
 */
@Override
	public boolean stopService(Intent name) {
		return super.stopService(name);
	}
      
/**
 * Rounds the corners with a 100-pixel radius. A mask the size of the image gets an opaque rounded
 * rectangle, which is then drawn with DST_IN over a copy of the image, keeping only the pixels
 * under the rectangle.
 */
public static Bitmap GetCurveImage(Bitmap bitmap_image) 
{
// getting width & height of the given image.
int w = bitmap_image.getWidth();
int h = bitmap_image.getHeight();
// setting output width & height
int output_width = w;
int output_height = h;
Bitmap output = Bitmap.createBitmap(output_width, output_height, Bitmap.Config.ARGB_8888);
Canvas canvas = new Canvas(output);
// Only the full alpha of this color matters, since DST_IN uses the source's alpha and ignores its
// color.
final int color = 0xFFff0000;
final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
paint.setColor(color);
final RectF rectF = new RectF(0, 0, output_width, output_height);
final float roundPx = 100;
canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
// DST_IN keeps destination pixels where the mask is opaque and clears them where it is
// transparent, leaving the corners transparent.
paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN)); 
Bitmap _bmp = Bitmap.createBitmap(bitmap_image.getWidth(), bitmap_image.getHeight(),Bitmap.Config.ARGB_8888);
Canvas _canvas = new Canvas(_bmp);
// drawing the original image.
_canvas.drawBitmap(bitmap_image, 0,0,null);
// masking it with the rounded rectangle.
_canvas.drawBitmap(output, 0,0,paint);
// returning the rounded bitmap.
return _bmp;
} 

/**
 * Compresses to WebP at quality 100 and returns Base64 with DEFAULT flags, which wraps lines every
 * 76 characters; Base64.decode with DEFAULT reads the wrapped form back.
 */
public String BitMapToString(Bitmap bitmap) {
ByteArrayOutputStream baos = new ByteArrayOutputStream();
bitmap.compress(Bitmap.CompressFormat.WEBP, 100, baos);
byte[] b = baos.toByteArray();
String temp = Base64.encodeToString(b, Base64.DEFAULT);

return temp;
}

/**
 * vibrate, pop and chathead are each stored under their own key in mypre with a synchronous
 * commit. Their readers return an empty string when unset, which onNotificationPosted replaces
 * with defaults.
 */
public void guardarVibrate(final String texto){
		    SharedPreferences pref =
		            getSharedPreferences("mypre",Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = pref.edit();
		    editor.putString("vibrate",texto);
		    editor.commit();
}

public String recuperarVibrate(){
	SharedPreferences preferences =
            getSharedPreferences("mypre",Context.MODE_PRIVATE);
    String value = preferences.getString("vibrate","");
		return value;
}

public void guardarPop(final String texto){
		    SharedPreferences pref =
		            getSharedPreferences("mypre",Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = pref.edit();
		    editor.putString("pop",texto);
		    editor.commit();
}

public String recuperarPop(){
	SharedPreferences preferences =
            getSharedPreferences("mypre",Context.MODE_PRIVATE);
    String value = preferences.getString("pop","");
		return value;
}

public void guardarChatHead(final String texto){
SharedPreferences pref =
            getSharedPreferences("mypre",Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString("chathead",texto);
    editor.commit();
	}

public String recuperarChatHead(){
	SharedPreferences preferences =
            getSharedPreferences("mypre",Context.MODE_PRIVATE);
    String value = preferences.getString("chathead","");	
	return value;
	}

 /**
  * Unlike the other readers, this one defaults to NO, so EnvioMensajes starts only after SI has
  * been stored.
  */
 public String recuperaQAccess(){
    SharedPreferences preferences = getSharedPreferences("mypre",Context.MODE_PRIVATE);
    String value = preferences.getString("QAccess","NO");
	return value;
}

/**
 * Returns SALIR_PANEL from mypre, or an empty string when it is unset.
 */
public String recuperaSalirPanel(){
SharedPreferences preferences = getSharedPreferences("mypre",Context.MODE_PRIVATE);
String value = preferences.getString("SALIR_PANEL","");
return value;
}
    
}
