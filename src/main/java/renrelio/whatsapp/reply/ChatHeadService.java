/*
 * Runs reply heads as overlay windows. A start intent whose accion is "borrar" removes the heads
 * titled like its filtro; any other start intent adds its text to the head with the same title, or
 * builds a new head. Each head is a ChatHead in the static chatHeads list. It holds the head's
 * view, its saved position and two aligned lists of messages and OFF/ON states, newest first, and
 * index getNumero()-1 is the message on screen. Avatar taps expand a message and then dismiss it.
 * The send button hands the reply to NLService.responder and advances, and a head dropped on the
 * trash is removed. One spring, one trash view and the isSend flag are shared by all heads.
 */
package renrelio.whatsapp.reply;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.audionowdigital.android.openplayer.Player;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.nineoldandroids.animation.Animator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Extends Service so it can own the overlay windows, and implements SpringListener so that the
 * rebound spring built for each incoming message calls onSpringUpdate on this instance. onBind
 * returns null, so the service is driven only by start intents handled in onStartCommand.
 */
public class ChatHeadService extends Service implements SpringListener {

    /**
     * Static so that onLiberaPremium, which runs without an instance, can reach the heads.
     * onCreate replaces it with a new empty list. Heads are appended in creation order, and the
     * size at the moment of appending sets the new head's vertical offset. Heads leave the list
     * only through removeChatHead.
     */
    private static ArrayList<ChatHead> chatHeads;
    private LayoutInflater inflater;
    private WindowManager windowManager;

    /**
     * The view the shared spring scales. An incoming message points it at that head's whole view,
     * and a press on an avatar points it at that avatar, so only one view is scaled at a time.
     */
    private View mImageToAnimate;
    /**
     * Rebuilt with a fresh SpringSystem every time a message is stored. The touch listeners of all
     * heads call mSpring, so after each message every head drives the newest spring. The spring is
     * built before the head's listeners can fire, so it is never null when they use it.
     */
    private Spring mSpring;
    /**
     * Stiffness and friction passed to SpringConfig every time a spring is built. More tension
     * makes the press scaling move faster, and more friction damps the overshoot.
     */
    private static double TENSION = 400;
    private static double DAMPER = 15; //friction
    private SpringSystem mSpringSystem;
    InputMethodManager inputManager;
    /**
     * Application context taken in onCreate. It is used for the overlay permission checks, for the
     * trash ImageView and for the Premium intent.
     */
    Context context;
    /**
     * Trash icon window shared by all heads. ACTION_DOWN sets it to null and the long-press
     * runnable fills it. A non-null value during a gesture therefore means the trash was shown for
     * the current press, and only then does ACTION_MOVE test whether the head is over it.
     */
    ImageView papelera;

    String texto;
    String titulo;

    boolean isOpened=false;
    /**
     * True except during the two seconds after a send tap. Elimina clears it in onPreExecute and
     * sets it again in onPostExecute. While it is false, the borrar branch of onStartCommand only
     * logs a matching head and leaves it on screen.
     */
    boolean isSend=true;

    /**
     * Sends the cancel_last command through cancelNotification, using the service itself as the
     * context.
     */
    private void clearLastNotification() {
        cancelNotification(this,false);
    }
    /**
     * Broadcasts an intent with the NLSCONTROL action and a command extra: cancel_all when
     * isCancelAll is true, cancel_last otherwise. This class only sends the command, and whatever
     * receiver is registered for that action acts on it. The removal paths call it with false, and
     * only after esUltimo reports that no head with the removed head's tag is left.
     */
    private void cancelNotification(Context context, boolean isCancelAll) {
        Intent intent = new Intent();
        intent.setAction("renrelio.whatsapp.reply.NLSCONTROL");
        if(isCancelAll){
            intent.putExtra("command", "cancel_all");
        }else{
            intent.putExtra("command", "cancel_last");
        }
        context.sendBroadcast(intent);
    }

    /**
     * Called once the purchase is unlocked. It puts the normal send icon back on every open head.
     * If the service has not created the list yet, nothing changes.
     */
    public static void onLiberaPremium (){
        if (chatHeads!=null) {
            for (int indice=0; indice<chatHeads.size(); indice++) {
                ChatHead chatNueva = chatHeads.get(indice);
                // Each head's button is looked up again through its view, so this is the same
                // btnSend that the text watchers turn into a padlock past 25 characters. The
                // watchers stop touching the icon once a purchase is recorded, so this reset is
                // what puts the reply icon back on heads already showing the padlock.
                Button btnSend = (Button) (chatNueva.getVista()).findViewById(R.id.btnSend);
                btnSend.setBackgroundResource(R.drawable.btnreply);
            }
        }
    }

    /**
     * Reads the Lock preference from the private mypre store and returns "SI" when guardarLock has
     * never written it. Every overlay layout in this class checks it: "SI" allows
     * TYPE_SYSTEM_ERROR when overlay permission is granted or the platform is below M, and any
     * other value forces TYPE_TOAST.
     */
    public String recuperaLock() {
        String titulo ;
        SharedPreferences prefs = getSharedPreferences("mypre", MODE_PRIVATE);
        titulo = prefs.getString("Lock", "SI");
        return titulo ;
    }

    /**
     * Overrides without calling super and without touching chatHeads or the window manager, so no
     * head view is detached here.
     */
    @Override
    public void onDestroy() {
    }

    /**
     * Hides the input method for whichever window holds v, identified by its window token. It is
     * called when send is tapped and when a touch on the avatar ends, so a keyboard forced open by
     * a tap on the reply field is closed before the head animates or moves.
     */
    public void disableSoftKeyboard(EditText v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // hide
    }

    /**
     * Prepares the shared tools before any start intent arrives: the application context, the
     * WindowManager that will hold every head, the inflater and a new empty chatHeads list.
     * Because the static list is replaced here, onLiberaPremium sees only heads created since this
     * service instance started.
     */
    @Override
    public void onCreate() {
        Log.i("INICIALIZA", "VAYA");
        super.onCreate();
        context = this.getApplicationContext();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        inflater = LayoutInflater.from(this);
        chatHeads = new ArrayList<ChatHead>();

        //Para meter la vista transparente y evitar que se vea la vista tilin al principio
        View chatHead = inflater.inflate(R.layout.service_chat_head, null);
        chatHead.findViewById(R.id.vistatexto).setAlpha(0f);
    }

    /**
     * Returns the quick-reply string stored under textMensajes, or the built-in default when it is
     * unset. onStartCommand drops the first character as a leading separator before splitting on
     * #. The stored value must therefore begin with #: "#Yes#No" yields Yes and No, while "Yes#No"
     * would yield "es" and No.
     */
    public String recuperaDatos (){
        String titulo ;
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("mypre", MODE_PRIVATE);
        titulo = prefs.getString("textMensajes", "#Ok#KO#Thanks#\uD83D\uDE00#\uD83D\uDE21#\uD83D\uDE18#\uD83D\uDC4D#\uD83D\uDC4E");
        return titulo ;
    }

    /**
     * Scans chatHeads and returns false at the first head whose vistaContador tag equals
     * comprobar. It returns true when none matches, including when the list is empty. Every head
     * built in onStartCommand is tagged "1", so when a caller has just removed a head,
     * esUltimo("1") is true only once no head is left on screen.
     */
    public boolean esUltimo (String comprobar) {
        boolean retorno = true ;
        for (int indice=0; indice<chatHeads.size(); indice++) {
            ChatHead chatNueva = chatHeads.get(indice);
            View chatHead = chatNueva.getVista();
            LinearLayout imagenContador = (LinearLayout)  chatHead.findViewById(R.id.vistaContador);
            if (imagenContador.getTag().equals(comprobar)) {
                retorno = false ;
                break ;
            }
        }
        return retorno ;

    }

    /**
     * Reads the comprada preference, "NO" when it is unset. Together with recuperaLicencia it
     * decides the free-user limit: only when both return "NO" is a reply longer than 25 characters
     * blocked and the Premium screen opened.
     */
    public String recuperaCOMPRADA (){
        String titulo ;
        SharedPreferences prefs = getSharedPreferences("mypre", MODE_PRIVATE);
        titulo = prefs.getString("comprada", "NO");
        return titulo ;
    }

    /**
     * Dispatches on the accion extra. "borrar" removes matching heads; any other value stores the
     * text extra on the head whose title equals the title extra, or builds a new head. accion must
     * be present, since equals is called on it. text must split on ########## into at least three
     * fields before it is shown, and imagen must hold Base64 image data. Both branches return
     * START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY below makes the system restart the service with a null intent, so this
        // check must run before any extra is read. Only intents explicitly targeted at this app's
        // package are handled; the others are ignored and not redelivered.
        if(intent == null) return START_NOT_STICKY;
        if (!"renrelio.whatsapp.reply".equals(intent.getPackage())) {
            return START_NOT_STICKY;
        }
        final String accion= intent.getStringExtra("accion");
        final String accion2= intent.getStringExtra("filtro");

        // The borrar branch needs a filtro extra, because contains and split are called on it for
        // every head in the list.
        if(accion.equals("borrar")){

            for (int indice=0; indice<chatHeads.size(); indice++) {

                ChatHead chatNueva = chatHeads.get(indice);
                final View chatHead = chatNueva.getVista();
                TextView txt_title = (TextView) chatHead.findViewById(R.id.textNombre);

                String filtroBorrado = intent.getStringExtra("filtro");
                // A filter containing " @ " is cut to its second piece: a filtro of "X @ Y"
                // matches heads titled "Y", and "X @ Y @ Z" also gives "Y". The title is trimmed
                // before the comparison, so surrounding spaces in a head's title do not stop the
                // match.
                if (intent.getStringExtra("filtro").contains(" @ ")) {
                    filtroBorrado = intent.getStringExtra("filtro").split(" @ ")[1];
                }
                if (txt_title.getText().toString().trim().equals(filtroBorrado)) {
                    // A matching head is removed only while isSend is true. A borrar intent that
                    // arrives less than two seconds after a send tap leaves every head in place
                    // and only logs the match.
                    if (isSend) {
                        // Builds non-focusable params with the lock and permission rules used
                        // everywhere in this class, and lays the window out at the head's saved
                        // posicionX and posicionY before removing it. This replaces any focusable
                        // params that a tap on textEnviar may have applied to this head.
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                        params.gravity = Gravity.LEFT;
                        // Window type rule repeated for every overlay here. With Lock "SI" on M or
                        // later without overlay permission: TYPE_TOAST with only
                        // FLAG_NOT_FOCUSABLE. With that permission, or below M: TYPE_SYSTEM_ERROR
                        // plus no layout limits, not touch modal, not focusable and watch outside
                        // touch. With any other Lock value: TYPE_TOAST. Settings.canDrawOverlays
                        // exists only from M, which is why the version check wraps it.
                        if(recuperaLock().equals("SI")){
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                if (!Settings.canDrawOverlays(context)) {
                                    params.type = WindowManager.LayoutParams.TYPE_TOAST;
                                    params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                                } else {
                                    params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                                    params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                                }
                            } else {
                                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                                params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                            }
                        } else {
                            params.type = WindowManager.LayoutParams.TYPE_TOAST;
                            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

                        }
                        params.y = chatNueva.posicionY;
                        params.x = chatNueva.posicionX;
                        windowManager.updateViewLayout(chatNueva.getVista(), params);
                        removeChatHead(chatNueva);
                    }
                    Log.i("Eliminamos los mensajes", txt_title.getText().toString() + "-- Ususario:" + filtroBorrado);
                } else {
                    Log.i("No Eliminamos los de", txt_title.getText().toString() + "- Ususario:" + filtroBorrado);
                }
            }

            // Returns START_STICKY whether or not any head matched the filter.
            return START_STICKY ;
        }   else {

            // Set when a head's title matches the title extra. When no head matches, the block
            // after this loop builds a new head for the message.
            boolean encontrado = false;
            for (int indice=0; indice<chatHeads.size(); indice++) {

                Log.d("Modifico ", "El número es: " + indice);
                ChatHead chatNueva = chatHeads.get(indice);
                final View chatHead = chatNueva.getVista();
                TextView txt_title = (TextView) chatHead.findViewById(R.id.textNombre);
                // The title is compared exactly, without the trimming the borrar branch applies.
                if (txt_title.getText().equals(intent.getStringExtra("title"))) {

                    encontrado = true;

                    //Animación de pulso para señalizar que ha cambiado la cosa
                    YoYo.with(Techniques.Pulse).duration(250).playOn(chatHead.findViewById(R.id.vistaContador));


                    ChatHead chatNuevaModificar = chatHeads.get(indice);
                    //Metemos los mensajes nuevos para luego insertar en la Lista
                    String mensajeReciente = chatNuevaModificar.getArrayMensaje().get(0);
                    // Index 0 holds the newest stored message, because new ones are inserted at
                    // the front. When the incoming text equals it, nothing is stored and the count
                    // stays the same; only the pulse above has played. A repeat of the latest
                    // message therefore does not raise the counter.
                    if (mensajeReciente.equals(intent.getStringExtra("text"))){

                    } else {
                        // Example: a head holding [m1] with count 1 that receives m2 becomes [m2,
                        // m1], with states [OFF, OFF] and count 2. The panel keeps showing m1 at
                        // index count-1 = 1. Replies therefore answer the oldest pending message
                        // first, and each advance moves one step toward index 0.
                        chatNuevaModificar.setNumero(chatNuevaModificar.getNumero() + 1);
                        ArrayList<String> localMensaje = chatNuevaModificar.getArrayMensaje();
                        ArrayList<String> localEstado = chatNuevaModificar.getArrayEstado();
                        Log.i("OJO", "ANTES DE METER AL FINAL");
                        localMensaje.add(0, intent.getStringExtra("text"));
                        localEstado.add(0, "OFF");
                        chatNuevaModificar.setArrayMensaje(localMensaje);
                        chatNuevaModificar.setArrayEstado(localEstado);

                        chatHeads.set(indice, chatNuevaModificar);

                        View chatHeadNuevo = chatNuevaModificar.getVista();
                        mImageToAnimate = chatHeadNuevo;
                        // Builds a fresh spring aimed at this head's view. From here on every
                        // head's touch listener drives this new spring, and ACTION_DOWN re-aims it
                        // at whichever avatar is pressed.
                        mSpringSystem = SpringSystem.create();
                        mSpring = mSpringSystem.createSpring();
                        mSpring.addListener(this);
                        SpringConfig config = new SpringConfig(TENSION, DAMPER);
                        mSpring.setSpringConfig(config);

                        // Only the counter and the avatar change for a stored message. The panel
                        // text, time and media stay on the message at index count-1 until a send
                        // or a dismissal advances the head.
                        TextView txt_Contador = (TextView) chatHeadNuevo.findViewById(R.id.textContador);
                        txt_Contador.setText("" + chatNuevaModificar.getNumero());
                        ImageView imagenUsuario = (ImageView) chatHeadNuevo.findViewById(R.id.imageView1);
                        // The imagen extra must be Base64 that BitmapFactory can decode, because
                        // the decoded bitmap goes straight into GetCurveImage, which reads its
                        // width and height.
                        byte[] imageAsBytes = Base64.decode(intent.getStringExtra("imagen").getBytes(), Base64.DEFAULT);
                        imagenUsuario.setImageBitmap(GetCurveImage(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length)));
                    }
                }
            }
            if (encontrado == false) {
                //Entra en el caso en el que tenemos que crear una nueva viñeta

                Log.d("NUMERO DE VISTAS ", "El número es: " + chatHeads.size());

                // A new head starts with count 1 and the one-element lists [text] and [OFF], so
                // index count-1 = 0 is the message shown. OFF means its panel is still collapsed.
                // The first avatar tap turns it ON and expands the panel; the next tap dismisses
                // the message.
                ChatHead chatNueva = new ChatHead();
                chatNueva.setNumero(1);
                chatNueva.setArrayMensaje(new ArrayList<String>());
                chatNueva.setArrayEstado(new ArrayList<String>());

                //Guardo el primer mensaje.
                ArrayList<String> localMensaje = chatNueva.getArrayMensaje();
                ArrayList<String> localEstado = chatNueva.getArrayEstado();
                localMensaje.add(intent.getStringExtra("text"));
                localEstado.add("OFF");
                chatNueva.setArrayMensaje(localMensaje);
                chatNueva.setArrayEstado(localEstado);


                int c=0;
                for (String s : localMensaje){
                    c++;
                    System.out.println(c+"-"+s);
                }

                int v=0;
                for (String e : localEstado){
                    v++;
                    System.out.println(v+"-"+e);
                }

                // The inflated layout is this head's whole window. Every view lookup below goes
                // through chatHead, so each head's listeners act only on their own views, even
                // though the listeners share the service's spring, trash and isSend fields.
                final View chatHead = inflater.inflate(R.layout.service_chat_head, null);

                mImageToAnimate = chatHead;
                mSpringSystem = SpringSystem.create();
                mSpring = mSpringSystem.createSpring();
                mSpring.addListener(this);
                SpringConfig config = new SpringConfig(TENSION, DAMPER);
                mSpring.setSpringConfig(config);

                TextView txt_title = (TextView) chatHead.findViewById(R.id.textNombre);
                TextView txt_text = (TextView) chatHead.findViewById(R.id.txt_text);
                TextView txt_Contador = (TextView) chatHead.findViewById(R.id.textContador);
                final EditText textEnviar =  (EditText) chatHead.findViewById(R.id.editText);

                // Tapping the reply field makes this head's window focusable and raises the
                // keyboard. The window stays focusable until a later path lays it out again with
                // FLAG_NOT_FOCUSABLE: the over-limit send, which does so for every head, or the
                // borrar branch just before removal.
                textEnviar.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        Log.i("PULSO","EditText");
                        // These params carry no FLAG_NOT_FOCUSABLE. A window with that flag cannot
                        // take key focus or talk to the input method, so the field could not
                        // receive typing or show the keyboard. FLAG_NOT_TOUCH_MODAL passes touches
                        // outside the head on to the apps below.
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);

                        // Same type rule as elsewhere, except that only the type changes here. The
                        // flags from the constructor stay as they are, so the window remains able
                        // to take focus whichever type is chosen.
                        if(recuperaLock().equals("SI")){
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                if (!Settings.canDrawOverlays(context)) {
                                    params.type = WindowManager.LayoutParams.TYPE_TOAST;
                                } else {
                                    params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                                }
                            } else {
                                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                            }
                        } else {
                            params.type = WindowManager.LayoutParams.TYPE_TOAST;
                        }

                        Log.i("PARAMS_Ant",params.toString());
                        params.gravity = Gravity.LEFT ;
                        // While editing, the window sits 16 dp below its saved position, converted
                        // with the device density; at a density of 2, 16 dp is 32 px. posicionY
                        // itself is not changed, so any later relayout from the saved position
                        // drops this shift.
                        params.y = chatNueva.posicionY +  (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
                        params.x = chatNueva.posicionX ;
                        Log.i("PARAMS_Des",params.toString());


                        textEnviar.setFocusable(true);
                        textEnviar.requestFocus();

                        // A free user (neither licence nor purchase) may type up to 25 characters.
                        // At 26 or more, this head's send icon becomes a padlock.
                        textEnviar.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            // Each tap on the field runs the click listener again and attaches one
                            // more watcher. All of them apply the same rule to the same button, so
                            // their number does not change the icon that ends up shown.
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Both preferences are read on every text change, so a licence or
                                // purchase recorded while a head is open takes effect at the next
                                // keystroke. Once either value differs from "NO", the watcher
                                // leaves the button icon untouched.
                                if (recuperaLicencia().equals("NO")) {
                                    if (recuperaCOMPRADA().equals("NO")) {
                                        if (s.length() <= 25) {
                                            Log.i("BLOQUEO", "false");
                                            Button btnSend = (Button) chatHead.findViewById(R.id.btnSend);
                                            btnSend.setBackgroundResource(R.drawable.btnreply);
                                        } else {
                                            Log.i("BLOQUEO", "true");
                                            Button btnSend = (Button) chatHead.findViewById(R.id.btnSend);
                                            btnSend.setBackgroundResource(R.drawable.candadored);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });

                        // The focusable params must be applied before showSoftInput: the input
                        // method only serves a window that can take focus, and this head's window
                        // was added as non-focusable.
                        windowManager.updateViewLayout(chatNueva.getVista(), params);
                        inputManager = (InputMethodManager) ChatHeadService.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // SHOW_FORCED keeps the keyboard up until something hides it explicitly.
                        // In this class that is disableSoftKeyboard, called on send and when a
                        // touch on the avatar ends.
                        inputManager.showSoftInput(textEnviar, InputMethodManager.SHOW_FORCED);


                        if (inputManager != null) {
                            inputManager.toggleSoftInputFromWindow(textEnviar.getWindowToken(), 0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                            Log.i("Teclado", "Lo saca");
                        } else {
                            Log.i("Teclado", "No lo saca");
                        }


                    }
                });



                // Send flow: hide the keyboard, stop any playing video and start Elimina to hold
                // off borrar removals for two seconds. Then, for non-empty text, either block an
                // over-limit free reply or pass the text to NLService.responder and advance.
                // Elimina starts before the empty-text check, so an empty tap also opens the
                // two-second window.
                Button btnSend = (Button) chatHead.findViewById(R.id.btnSend);
                btnSend.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        Log.i("PULSO","ENVIAR");
                        disableSoftKeyboard(textEnviar);
                        VideoView video2 = (VideoView)chatHead.findViewById(R.id.videoView);
                        if (video2.isPlaying()){
                            video2.stopPlayback();
                        }


                        //Enviamos el texto a donde toca y comprobamos si se ha quedado el mismo
                        new Elimina().execute("");
                        // An empty field sends nothing. Example: a user with neither a licence nor
                        // a purchase and a 26-character reply reaches the Premium path and nothing
                        // is sent. With 25 characters, or with either preference set to any other
                        // value, the reply goes out.
                        if (textEnviar.getText().toString().length()!=0) {

                            // This head's own text decides here, as its text watcher does.
                            if ((recuperaLicencia().equals("NO"))&&(recuperaCOMPRADA().equals("NO"))&&(textEnviar.getText().length() > 25)) {

                                // Lays out every head, not only this one, as non-focusable at its
                                // saved position, so no head window keeps keyboard focus while
                                // Premium opens. Using the saved position also undoes the 16 dp
                                // shift from the field tap, because that shift was never saved.
                                for (int indice=0; indice<chatHeads.size(); indice++) {

                                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                                    if(recuperaLock().equals("SI")){
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                            if (!Settings.canDrawOverlays(context)) {
                                                params.type = WindowManager.LayoutParams.TYPE_TOAST;
                                                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                                            } else {
                                                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                                                params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                                            }
                                        } else {
                                            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                                            params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                                        }
                                    } else {
                                        params.type = WindowManager.LayoutParams.TYPE_TOAST;
                                        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                                    }
                                    params.gravity = Gravity.LEFT;
                                    params.y = chatHeads.get(indice).posicionY;
                                    params.x = chatHeads.get(indice).posicionX;
                                    windowManager.updateViewLayout(chatHeads.get(indice).getVista(), params);

                                }
                                // A service has no task of its own, so starting an activity from
                                // it needs FLAG_ACTIVITY_NEW_TASK. REORDER_TO_FRONT brings an
                                // existing Premium instance forward instead of stacking a new one.
                                Intent startIntent = new Intent(context, Premium.class);
                                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(startIntent);



                            } else {

                                // The trimmed title names the conversation for
                                // NLService.responder. The reply is handed over before any list
                                // change or animation, so the steps below do not affect what is
                                // sent.
                                NLService.responder(txt_title.getText().toString().trim(), textEnviar.getText().toString());

                                // With one pending message the head goes away. The panel slides
                                // out to the right over 500 ms, then it is shrunk, the avatar
                                // slides out left, the head is removed and, if no head tagged "1"
                                // remains, cancel_last is broadcast.
                                if (chatNueva.getNumero() == 1) {

                                    YoYo.with(Techniques.SlideOutRight).duration(500).withListener(

                                            new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    View vistaTexto = chatHead.findViewById(R.id.vistatexto);
                                                    LinearLayout.LayoutParams paramsTexto = new LinearLayout.LayoutParams(50, 120);
                                                    // LinearLayout.LayoutParams takes pixels, so this
                                                    // collapsed size of 50 by 120 is in px, not dp.
                                                    vistaTexto.setLayoutParams(paramsTexto);
                                                    LinearLayout imagenContador = (LinearLayout)  chatNueva.getVista().findViewById(R.id.vistaContador);
                                                    YoYo.with(Techniques.SlideOutLeft).duration(200).playOn(chatHead.findViewById(R.id.vistaimagen));
                                                    // The counter view is read before the removal but
                                                    // its tag is checked after it, so esUltimo scans a
                                                    // list that no longer holds this head.
                                                    removeChatHead(chatNueva);
                                                    if (esUltimo(imagenContador.getTag().toString())) {
                                                        cancelNotification(getApplicationContext(),false);
                                                    }
                                                    // Clearing the field fires this head's text watchers
                                                    // with an empty string, which puts the reply icon
                                                    // back for a user without a licence or purchase.
                                                    textEnviar.setText("");
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animation) {

                                                }
                                            }).playOn(chatHead.findViewById(R.id.vistatexto));
                                } else {
                                    // Example with count 3 and messages [m3, m2, m1]. Count
                                    // becomes 2, mensajeNuevo is index 1 = m2, and removing index
                                    // 2 drops m1, the message just answered, leaving [m3, m2]. The
                                    // state list loses the same index, so both lists stay aligned
                                    // and index count-1 again points at the message now shown.
                                    chatNueva.setNumero(chatNueva.getNumero() - 1);
                                    ArrayList<String> localMensaje = chatNueva.getArrayMensaje();
                                    ArrayList<String> localEstado = chatNueva.getArrayEstado();


                                    final String mensajeNuevo = localMensaje.get(chatNueva.getNumero() - 1);

                                    Log.i("SIGUIENTE MENSAJE", mensajeNuevo);

                                    localMensaje.remove(chatNueva.getNumero());
                                    localEstado.remove(chatNueva.getNumero());
                                    chatNueva.setArrayMensaje(localMensaje);

                                    // The lists change at once, but the panel keeps the answered
                                    // message on screen until the slide-out ends. onAnimationEnd
                                    // then refills the panel from mensajeNuevo.
                                    YoYo.with(Techniques.SlideOutRight).duration(500).withListener(

                                            new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    YoYo.with(Techniques.Pulse).duration(350).playOn(chatHead.findViewById(R.id.vistaContador));
                                                    TextView txt_Contador = (TextView) chatHead.findViewById(R.id.textContador);
                                                    txt_Contador.setText("" + chatNueva.getNumero());
                                                    TextView txt_text = (TextView) chatHead.findViewById(R.id.txt_text);
                                                    TextView txt_hora = (TextView) chatHead.findViewById(R.id.txtHora);


                                                    // Message layout: field 0 is the text or a media
                                                    // path, field 1 goes to txtHora and field 2 chooses
                                                    // the branch. Example: "hi##########t##########X"
                                                    // gives "hi", "t" and X. X matches none of SI, SIP
                                                    // or VI, so "hi" is shown as plain text.
                                                    final String [] arrayTexto = mensajeNuevo.split("##########");
                                                    txt_hora.setText(arrayTexto[1]);

                                                    if (arrayTexto[2].equals("SI")) {

                                                        txt_text.setText("");
                                                        ImageView imagen = (ImageView) chatHead.findViewById(R.id.img);

                                                        //Miramos si la imagen es una por defecto o una nueva metida por el usuario
                                                        if (arrayTexto[0].equals("file:///android_asset/imagen.jpg")) {
                                                            InputStream is = null;
                                                            try {
                                                                is = getAssets().open("imagen.jpg");
                                                                Bitmap bit = BitmapFactory.decodeStream(is);
                                                                imagen.setImageBitmap(bit);

                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }

                                                        } else {
                                                            Bitmap myBitmap = BitmapFactory.decodeFile(arrayTexto[0]);
                                                            imagen.setImageBitmap(GetCurveImagen(myBitmap));
                                                        }

                                                        // The voice-note row is collapsed to height 0 for an
                                                        // image. This branch leaves the video row as it is,
                                                        // so a video row opened by an earlier message keeps
                                                        // its 180 dp height.
                                                        View vistaPlay = chatHead.findViewById(R.id.vistaPlay);
                                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vistaPlay.getLayoutParams();
                                                        params.height = 0;
                                                        vistaPlay.setLayoutParams(params);
                                                    } else if (arrayTexto[2].equals("SIP")) {

                                                        // SIP sets up a voice note. The play row opens to 40
                                                        // dp, the video row collapses, and a new OPUS Player
                                                        // is built for this message. setOnClickListener
                                                        // keeps only the last listener, so btnPlay now plays
                                                        // this message's file instead of the previous one.
                                                        ImageView imagen = (ImageView) chatHead.findViewById(R.id.img);
                                                        imagen.setImageResource(R.mipmap.nada);
                                                        txt_text.setText("Voice note");
                                                        View vistaPlay = chatHead.findViewById(R.id.vistaPlay);
                                                        final Button btnPlay = (Button) chatHead.findViewById(R.id.btnPlay);
                                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vistaPlay.getLayoutParams();
                                                        params.height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                                                        vistaPlay.setLayoutParams(params);

                                                        Player.DecoderType type = Player.DecoderType.OPUS;
                                                        final Handler handler = new Handler();

                                                        //Quitamos el SurfaceView de mentira que esta ahí puesto
                                                        View vistaVid = chatHead.findViewById(R.id.vistaVid);
                                                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) vistaVid.getLayoutParams();
                                                        params2.height = 0;
                                                        vistaVid.setLayoutParams(params2);

                                                        // Receives the player's status messages on the main
                                                        // thread and only logs them. For 1005, arg1 is
                                                        // printed as minutes and seconds: 75 gives
                                                        // "Playing:1:15 (75s)", and 65 gives "1:5", because
                                                        // the seconds are not zero-padded.
                                                        Handler playbackHandler = new Handler() {
                                                            public void handleMessage(Message msg) {
                                                                switch (msg.what) {
                                                                    case 1001:
                                                                        Log.i("", "The decoder finished successfully");
                                                                        break;
                                                                    case 1002:
                                                                        Log.i("", "The decoder failed to playback the file, check logs for more details");
                                                                        break;
                                                                    case 1003:
                                                                        Log.i("", "Starting to read header");
                                                                        break;
                                                                    case 1004:
                                                                        Log.i("", "READY to play - press play :)");
                                                                        break;
                                                                    case 1005:
                                                                        Log.i("", "Playing:" + msg.arg1 / 60 + ":" + msg.arg1 % 60 + " (" + msg.arg1 + "s)");
                                                                        break;
                                                                    case 1006:
                                                                        Bundle bundle = msg.getData();
                                                                        Log.i("", "title:" + bundle.getString("title") +
                                                                                " artist:" + bundle.getString("artist") +
                                                                                " album:" + bundle.getString("album") +
                                                                                " date:" + bundle.getString("date") +
                                                                                " track:" + bundle.getString("track")
                                                                        );
                                                                        break;
                                                                }
                                                            }
                                                        };

                                                        final Player player = new Player(playbackHandler, type);
                                                        // Plays only when the player reports it is ready.
                                                        // Otherwise it logs and does nothing, so a file that
                                                        // is not ready after the 500 ms delay needs another
                                                        // tap.
                                                        final Runnable reproducirNota = new Runnable() {
                                                            public void run() {
                                                                if (player != null && player.isReadyToPlay()) {
                                                                    Log.i("", "Playing... ");
                                                                    player.play();
                                                                } else {
                                                                    Log.i("", "Player not initialized or not ready to play");
                                                                }
                                                            }
                                                        };


                                                        btnPlay.setOnClickListener(new View.OnClickListener(){

                                                            @Override
                                                            public void onClick(View view) {
                                                                Log.i("PULSO","REPRODUCIR");

                                                                // A tap while idle loads the file named in field 0,
                                                                // with its size from File.length (0 when the file
                                                                // does not exist), and schedules play after 500 ms.
                                                                // A tap while playing stops, reloads the same file
                                                                // and schedules play again, so every tap restarts
                                                                // from the beginning.
                                                                if (!player.isPlaying()) {
                                                                    player.setDataSource(arrayTexto[0], new File(arrayTexto[0]).length());
                                                                    handler.postDelayed(reproducirNota, 500);
                                                                } else {
                                                                    player.stop();
                                                                    player.setDataSource(arrayTexto[0], new File(arrayTexto[0]).length());
                                                                    handler.postDelayed(reproducirNota, 500);

                                                                }

                                                            }
                                                        });



                                                    } else if (arrayTexto[2].equals("VI")) {
                                                        // VI opens the video row to 180 dp, collapses the
                                                        // voice row, points the VideoView at the path in
                                                        // field 0 and starts it at once. When playback
                                                        // completes, the view rewinds to 0 and button2 gets
                                                        // the play icon back.
                                                        Log.i("Video", "Entra a reproducir el vídeo 1");
                                                        txt_text.setText("Video");

                                                        ImageView imagen = (ImageView) chatHead.findViewById(R.id.img);
                                                        imagen.setImageResource(R.mipmap.nada);
                                                        //Quitamos el play de mentira
                                                        View vistaPlay = chatHead.findViewById(R.id.vistaPlay);
                                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vistaPlay.getLayoutParams();
                                                        params.height = 0;
                                                        vistaPlay.setLayoutParams(params);

                                                        //Ponemos el video que de verdad queremos reproducir
                                                        View vistaVid = chatHead.findViewById(R.id.vistaVid);
                                                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) vistaVid.getLayoutParams();
                                                        params2.height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics()));
                                                        vistaVid.setLayoutParams(params2);

                                                        final VideoView video = (VideoView) chatHead.findViewById(R.id.videoView);
                                                        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                                            @Override
                                                            public void onCompletion(MediaPlayer mp) {
                                                                VideoView video = (VideoView)chatHead.findViewById(R.id.videoView);
                                                                video.seekTo(0);
                                                                Button btnPlay = (Button)chatHead.findViewById(R.id.button2);
                                                                btnPlay.setBackgroundResource(R.drawable.play);
                                                            }
                                                        });

                                                        video.setVideoPath(arrayTexto[0]);
                                                        video.requestFocus();
                                                        video.start();

                                                    } else {

                                                        // Any other type shows field 0 as plain text, clears
                                                        // the image and collapses both media rows.
                                                        ImageView imagen = (ImageView) chatHead.findViewById(R.id.img);
                                                        imagen.setImageResource(R.mipmap.nada);
                                                        View vistaPlay = chatHead.findViewById(R.id.vistaPlay);
                                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vistaPlay.getLayoutParams();
                                                        params.height = 0;
                                                        vistaPlay.setLayoutParams(params);

                                                        //Quitamos el SurfaceView de mentira que esta ahí puesto
                                                        View vistaVid = chatHead.findViewById(R.id.vistaVid);
                                                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) vistaVid.getLayoutParams();
                                                        params2.height = 0;
                                                        vistaVid.setLayoutParams(params2);

                                                        txt_text.setText(arrayTexto[0]);

                                                    }

                                                    // performClick runs the avatar's click listener, not
                                                    // its touch listener. Messages are always stored as
                                                    // OFF and only the shown one is ever set ON, so the
                                                    // newly shown message is OFF. The click therefore
                                                    // marks it ON and expands the panel with
                                                    // BounceInLeft.
                                                    ImageView imagen = (ImageView) chatHead.findViewById(R.id.imageView1);
                                                    imagen.performClick();

                                                    // Clearing the field after the refill also resets
                                                    // the send icon through the text watchers.
                                                    textEnviar.setText("");
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animation) {

                                                }
                                            }).playOn(chatHead.findViewById(R.id.vistatexto));
                                }

                            }
                        }



                    }
                });
                // Every head gets the same tag "1". esUltimo compares against it to tell when the
                // last head has gone, and only then is cancel_last broadcast.
                LinearLayout imagenContador = (LinearLayout)  chatHead.findViewById(R.id.vistaContador);
                imagenContador.setBackgroundResource(R.mipmap.whatsapplogo);
                imagenContador.setTag("1");

                txt_Contador.setText("" + chatNueva.getNumero());

                txt_title.setText(intent.getStringExtra("title"));
                // The text must split into at least three fields, since index 2 is read right
                // away. At creation, an SI message whose path is not the bundled asset matches
                // none of the branches below and shows its path as text. The advance paths decode
                // that file instead.
                String [] arrayTexto = intent.getStringExtra("text").split("##########");
                txt_text.setText(arrayTexto[0]);

                //Según el tipo de mensaje: imagen por defecto, nota de voz, vídeo o texto
                if (arrayTexto[2].equals("SI") && arrayTexto[0].equals("file:///android_asset/imagen.jpg")) {
                    // Only the bundled asset is handled as an image when a head is created. Its
                    // text is cleared and both media rows are collapsed.
                    txt_text.setText("");
                    ImageView imagen = (ImageView) chatHead.findViewById(R.id.img);
                    //Quitamos el SurfaceView de mentira que esta ahí puesto
                    View vistaVid = chatHead.findViewById(R.id.vistaVid);
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) vistaVid.getLayoutParams();
                    params2.height = 0;
                    vistaVid.setLayoutParams(params2);
                    VideoView video2 = (VideoView)chatHead.findViewById(R.id.videoView);
                    InputStream is = null;
                    try {
                        is = getAssets().open("imagen.jpg");
                        Bitmap bit = BitmapFactory.decodeStream(is);
                        imagen.setImageBitmap(bit);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    View vistaPlay = chatHead.findViewById(R.id.vistaPlay);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vistaPlay.getLayoutParams();
                    params.height = 0;
                    vistaPlay.setLayoutParams(params);
                } else if (arrayTexto[2].equals("SIP")) {
                    // At creation a voice note gets the same 40 dp play row and its own OPUS
                    // Player. The player is captured by this head's btnPlay listener until an
                    // advance replaces it.
                    txt_text.setText("Voice note");
                    View vistaPlay = chatHead.findViewById(R.id.vistaPlay);
                    final Button btnPlay = (Button) chatHead.findViewById(R.id.btnPlay);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vistaPlay.getLayoutParams();
                    params.height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                    vistaPlay.setLayoutParams(params);

                    Player.DecoderType type = Player.DecoderType.OPUS;
                    final Handler handler = new Handler();

                    //Quitamos el SurfaceView de mentira que esta ahí puesto
                    View vistaVid = chatHead.findViewById(R.id.vistaVid);
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) vistaVid.getLayoutParams();
                    params2.height = 0;
                    vistaVid.setLayoutParams(params2);
                    VideoView video2 = (VideoView)chatHead.findViewById(R.id.videoView);
                    Handler playbackHandler = new Handler() {
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 1001:
                                    Log.i("", "The decoder finished successfully");
                                    break;
                                case 1002:
                                    Log.i("", "The decoder failed to playback the file, check logs for more details");
                                    break;
                                case 1003:
                                    Log.i("", "Starting to read header");
                                    break;
                                case 1004:
                                    Log.i("", "READY to play - press play :)");
                                    break;
                                case 1005:
                                    Log.i("", "Playing:" + msg.arg1 / 60 + ":" + msg.arg1 % 60 + " (" + msg.arg1 + "s)");
                                    break;
                                case 1006:
                                    Bundle bundle = msg.getData();
                                    Log.i("", "title:" + bundle.getString("title") +
                                            " artist:" + bundle.getString("artist") +
                                            " album:" + bundle.getString("album") +
                                            " date:" + bundle.getString("date") +
                                            " track:" + bundle.getString("track")
                                    );
                                    break;
                            }
                        }
                    };

                    // One Player per message. Nothing in this class releases the previous one when
                    // a later message sets up a new player.
                    final Player player = new Player(playbackHandler, type);
                    final Runnable reproducirNota = new Runnable() {
                        public void run() {
                            if (player != null && player.isReadyToPlay()) {
                                Log.i("", "Playing... ");
                                player.play();
                            } else {
                                Log.i("", "Player not initialized or not ready to play");
                            }
                        }
                    };


                    btnPlay.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View view) {
                            Log.i("PULSO","REPRODUCIR");

                            if (!player.isPlaying()) {
                                player.setDataSource(arrayTexto[0], new File(arrayTexto[0]).length());
                                handler.postDelayed(reproducirNota, 500);
                            } else {
                                player.stop();
                                player.setDataSource(arrayTexto[0], new File(arrayTexto[0]).length());
                                handler.postDelayed(reproducirNota, 500);

                            }

                        }
                    });

                } else if (arrayTexto[2].equals("VI")) {
                    // A video message opens the 180 dp video row and collapses the voice row.
                    Log.i("Video", "Entra a reproducir el vídeo 2");
                    //Ponemos el video que de verdad queremos reproducir
                    txt_text.setText("Video");

                    ImageView imagen = (ImageView) chatHead.findViewById(R.id.img);
                    imagen.setImageResource(R.mipmap.nada);
                    View vistaPlay = chatHead.findViewById(R.id.vistaPlay);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vistaPlay.getLayoutParams();
                    params.height = 0;
                    vistaPlay.setLayoutParams(params);


                    View vistaVid = chatHead.findViewById(R.id.vistaVid);
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) vistaVid.getLayoutParams();
                    params2.height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics()));
                    vistaVid.setLayoutParams(params2);
                    VideoView video = (VideoView) chatHead.findViewById(R.id.videoView);

                    video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            VideoView video = (VideoView)chatHead.findViewById(R.id.videoView);
                            video.seekTo(0);
                            Button btnPlay = (Button)chatHead.findViewById(R.id.button2);
                            btnPlay.setBackgroundResource(R.drawable.play);
                        }
                    });

                    // At creation the video is only loaded and focused, not started; button2
                    // starts it. The advance paths, by contrast, start playback at once.
                    video.setVideoPath(arrayTexto[0]);
                    video.requestFocus();
                } else {
                    ImageView imagen = (ImageView) chatHead.findViewById(R.id.img);
                    imagen.setImageResource(R.mipmap.nada);
                    View vistaPlay = chatHead.findViewById(R.id.vistaPlay);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vistaPlay.getLayoutParams();
                    params.height = 0;
                    vistaPlay.setLayoutParams(params);


                    View vistaVid = chatHead.findViewById(R.id.vistaVid);
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) vistaVid.getLayoutParams();
                    params2.height = 0;
                    vistaVid.setLayoutParams(params2);
                    VideoView video2 = (VideoView)chatHead.findViewById(R.id.videoView);

                }
                // Field 1 of the message is shown in txtHora unchanged, whatever its type.
                TextView txt_hora = (TextView) chatHead.findViewById(R.id.txtHora);
                txt_hora.setText(arrayTexto[1]);
                //Añadimos al hint el nombre de quien escribe
                textEnviar.setHint(textEnviar.getHint().toString() + intent.getStringExtra("title"));
                ImageView imagenUsuario = (ImageView) chatHead.findViewById(R.id.imageView1);
                byte[] imageAsBytes = Base64.decode(intent.getStringExtra("imagen").getBytes(), Base64.DEFAULT);
                imagenUsuario.setImageBitmap(GetCurveImage(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length)));

                //Ponemos la vista chiquita para que no se vea
                View vistaTexto = chatHead.findViewById(R.id.vistatexto);
                // The panel starts at 50 by 220 px, so only a sliver shows next to the avatar. The
                // first avatar tap sets it to WRAP_CONTENT and reveals the message.
                LinearLayout.LayoutParams paramsTexto = new LinearLayout.LayoutParams(50, 220);
                vistaTexto.setLayoutParams(paramsTexto);

                // This is the head's live layout. Both touch listeners change its x and y in place
                // and pass it to updateViewLayout, so it must be the same object that addView
                // receives once the head is built. Other paths build their own params from the
                // saved posicionX and posicionY.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_TOAST, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                if(recuperaLock().equals("SI")){
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(context)) {
                            params.type = WindowManager.LayoutParams.TYPE_TOAST;
                            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                        } else {
                            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                            params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                        }
                    } else {
                        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                    }
                } else {
                    params.type = WindowManager.LayoutParams.TYPE_TOAST;
                    params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                }

                // With CENTER_VERTICAL, y is an offset from the screen's vertical middle: y = 0
                // centres the head and negative values move it up.
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

                // Stop acts only while the video plays: it pauses, rewinds to 0 and restores the
                // play icon. On a paused video, a stop tap changes nothing.
                final Button btnStop = (Button)chatHead.findViewById(R.id.button4);
                btnStop.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        VideoView video = (VideoView)chatHead.findViewById(R.id.videoView);
                        if(video.isPlaying()){
                            video.pause();
                            video.seekTo(0);
                            Button btnPlay = (Button)chatHead.findViewById(R.id.button2);
                            //Poner el boton de Play
                            btnPlay.setBackgroundResource(R.drawable.play);
                            Log.i("TAG", "Has pulsado stop.");
                        }


                    }
                });
                // Toggles the VideoView between start and pause and swaps the button between the
                // pause and play icons to match.
                final Button btnPlayVid = (Button)chatHead.findViewById(R.id.button2);
                btnPlayVid.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        VideoView video = (VideoView)chatHead.findViewById(R.id.videoView);
                        if(!video.isPlaying()){
                            video.requestFocus();
                            video.start();
                            btnPlayVid.setBackgroundResource(R.drawable.pause);
                            Log.i("TAG", "Has pulsado iniciar.");
                        }else {
                            video.pause();
                            btnPlayVid.setBackgroundResource(R.drawable.play);
                            Log.i("TAG", "Has pulsado pausar.");
                        }


                    }
                });
                // Seeks to 0 without changing whether the video is playing or which icon button2
                // shows.
                final Button btnRewind = (Button)chatHead.findViewById(R.id.button3);
                btnRewind.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        VideoView video = (VideoView)chatHead.findViewById(R.id.videoView);
                        video.seekTo(0);
                        Log.i("TAG", "Has pulsado Rewind.");

                    }
                });



                //Aquí metemos los datos predeterminados
                ListView listView = (ListView)chatHead.findViewById(R.id.listView);
                // Builds this head's quick replies from recuperaDatos. The first character is
                // dropped as the leading separator and the rest is split on #. The default string
                // gives eight entries: Ok, KO, Thanks and five more.
                final List<String> respuestas = new ArrayList<String>();
                String mensajeJunto = recuperaDatos();
                System.out.println(mensajeJunto);
                if (mensajeJunto.length() > 0) {

                    mensajeJunto = mensajeJunto.substring(1);
                }
                // An empty preference, or one holding only "#", leaves nothing after the first
                // character and falls back to the hard-coded list. A remainder made only of #
                // characters splits into no elements, so it is kept whole as one reply: "###"
                // becomes the single reply "##".
                if (mensajeJunto.length() > 0) {

                    String[] arrayMensajesRespuesta;
                    arrayMensajesRespuesta = mensajeJunto.split("#");
                    int numElementos = arrayMensajesRespuesta.length;
                    if (numElementos >= 1) {
                        for (int contador = 0; contador < numElementos; contador++) {
                            respuestas.add(arrayMensajesRespuesta[contador]);
                        }
                    } else {
                        respuestas.add(mensajeJunto);
                    }
                } else {
                    respuestas.add("Ok");
                    respuestas.add("Ko");
                    respuestas.add("Thanks");
                    //Emoticonos tontódromos
                    respuestas.add(new String(Character.toChars(0x1F600)));
                    respuestas.add(new String(Character.toChars(0x1F621)));
                    respuestas.add(new String(Character.toChars(0x1F618)));
                    respuestas.add(new String(Character.toChars(0x1F44D)));
                    respuestas.add(new String(Character.toChars(0x1F44E)));
                }
                // Position i is read straight from respuestas, so the adapter's rows must follow
                // that list one to one. A click only copies the chosen reply into this head's
                // field, replacing its text; the user still taps send.
                listView.setAdapter(new respuestas_Adapter(this, respuestas));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        String respuestaElegida = respuestas.get(i);
                        Log.i("Pulsado", respuestaElegida);
                        EditText textEnviar = (EditText) chatHead.findViewById(R.id.editText);
                        textEnviar.setText(respuestaElegida);


                    }

                });

                //Lo escondido al principio
                View vistaRespuesta = chatHead.findViewById(R.id.vistaRespuesta);
                // The quick-reply list starts hidden at a height of 0. Each head's list button
                // keeps its own aparece, which tracks whether that head's list is shown.
                RelativeLayout.LayoutParams paramsRespuesta = (RelativeLayout.LayoutParams) vistaRespuesta.getLayoutParams();
                paramsRespuesta.height = 0;
                vistaRespuesta.setLayoutParams(paramsRespuesta);
                final Button btnList = (Button)chatHead.findViewById(R.id.btnList);
                btnList.setOnClickListener(new View.OnClickListener(){
                    //Para la animación de la lista de mensajes predeterminados
                    private boolean aparece = false ;

                    @Override
                    public void onClick(View view) {

                        View vistaRespuesta = chatHead.findViewById(R.id.vistaRespuesta);
                        // Opening sets the list height from 0 to 65 dp at the start of
                        // SlideInLeft, so the slide has room, and gives the button the close icon
                        // after its RubberBand. Closing runs the slide-out first and drops the
                        // height back to 0 only when it ends, so the list stays visible while it
                        // leaves.
                        if (!aparece) {
                            YoYo.with(Techniques.SlideInLeft).duration(200).withListener(
                                    new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            View vistaRespuesta = chatHead.findViewById(R.id.vistaRespuesta);
                                            RelativeLayout.LayoutParams paramsRespuesta = (RelativeLayout.LayoutParams) vistaRespuesta.getLayoutParams();
                                            paramsRespuesta.height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics()));
                                            vistaRespuesta.setLayoutParams(paramsRespuesta);

                                            YoYo.with(Techniques.RubberBand).duration(200).withListener(
                                                    new Animator.AnimatorListener() {
                                                        @Override
                                                        public void onAnimationStart(Animator animation) {

                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animator animation) {
                                                            btnList.setBackgroundResource(R.drawable.cerrar);

                                                        }

                                                        @Override
                                                        public void onAnimationCancel(Animator animation) {

                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animator animation) {

                                                        }
                                                    }).playOn(chatHead.findViewById(R.id.btnList));

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    }
                            ).playOn(
                                    chatHead.findViewById(R.id.vistaRespuesta));

                            // aparece flips at tap time, not when an animation ends, so a second
                            // tap during the 200 ms opening starts the closing animation at once.
                            aparece = true;
                        } else {
                            aparece = false;

                            YoYo.with(Techniques.SlideOutLeft).duration(100).withListener(
                                    new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {


                                            YoYo.with(Techniques.RubberBand).duration(200).withListener(
                                                    new Animator.AnimatorListener() {
                                                        @Override
                                                        public void onAnimationStart(Animator animation) {

                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animator animation) {
                                                            btnList.setBackgroundResource(R.drawable.lista);

                                                        }

                                                        @Override
                                                        public void onAnimationCancel(Animator animation) {

                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animator animation) {

                                                        }
                                                    }).playOn(chatHead.findViewById(R.id.btnList));

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            View vistaRespuesta = chatHead.findViewById(R.id.vistaRespuesta);
                                            RelativeLayout.LayoutParams paramsRespuesta = (RelativeLayout.LayoutParams) vistaRespuesta.getLayoutParams();
                                            paramsRespuesta.height = 0;
                                            vistaRespuesta.setLayoutParams(paramsRespuesta);

                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    }).playOn(chatHead.findViewById(R.id.vistaRespuesta));

                        }
                    }
                });

                //Saca la papelera tras una pulsación larga
                final Handler handlerPapelera = new Handler();
                // Runs when a press on the avatar lasts 400 ms. It adds a 200 by 200 px trash
                // window at the bottom centre, using the usual type rule, and bounces it in. The
                // new ImageView is stored in papelera; ACTION_MOVE checks it to switch to
                // drop-on-trash handling, and ACTION_UP removes it.
                final Runnable mLongPressedPapelera = new Runnable() {
                    public void run() {
                        Log.i("OJO", "SACA LA PAPELERA");

                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(200, 200, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                        if(recuperaLock().equals("SI")){
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                if (!Settings.canDrawOverlays(context)) {
                                    params.type = WindowManager.LayoutParams.TYPE_TOAST;
                                    params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                                } else {
                                    params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                                    params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                                }
                            } else {
                                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                                params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                            }
                        } else {
                            params.type = WindowManager.LayoutParams.TYPE_TOAST;
                            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                        }
                        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        papelera = new ImageView(context);
                        papelera.setImageResource(R.mipmap.papelera2);

                        windowManager.addView(papelera, params);

                        YoYo.with(Techniques.BounceInUp).duration(300).withListener(
                                new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                }).playOn(
                                papelera
                        );


                    }
                };

                // Handles presses, drags and short taps on the avatar. On press, initialX and
                // initialY record the window position and initialTouchX and initialTouchY the
                // finger position; each move places the window at the start plus the finger's raw
                // delta. Every handled action returns true and consumes the event, so the avatar's
                // click listener runs only through performClick.
                chatHead.findViewById(R.id.imageView1).setOnTouchListener(new View.OnTouchListener() {
                    private int initialX;
                    private int initialY;
                    private float initialTouchX;
                    private float initialTouchY;
                    private long startClickTime = 0;
                    private boolean borramos = false ;


                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                startClickTime = Calendar.getInstance().getTimeInMillis();
                                //Ponemos el valor de la papelera a nulo para que se cerciore de que lo hemos creado nosotros
                                papelera = null ;
                                borramos = false ;

                                // The trash appears 400 ms after the press unless ACTION_UP
                                // cancels it first. Movement does not cancel it, so a drag lasting
                                // past 400 ms also shows the trash.
                                handlerPapelera.postDelayed(mLongPressedPapelera, 400);

                                mImageToAnimate = v;
                                // An end value of 0.3 makes onSpringUpdate settle at 1 - 0.3 × 0.5
                                // = 0.85, so the pressed avatar shrinks to 85 %. ACTION_UP sets
                                // the end value back to 0 for full size.
                                mSpring.setEndValue(0.3f);
                                initialX = params.x;
                                initialY = params.y;
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                return true;
                            case MotionEvent.ACTION_UP:

                                long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                                // Detaches the trash if this press showed it. removeView throws
                                // IllegalArgumentException for a view that is not attached, and
                                // that case is only logged.
                                if (papelera != null) {
                                    try {
                                        windowManager.removeView(papelera);
                                    } catch ( IllegalArgumentException e){
                                        Log.e("ERROR", "papelera not found") ;

                                    }
                                }

                                disableSoftKeyboard(textEnviar);




                                handlerPapelera.removeCallbacks(mLongPressedPapelera);

                                // A press shorter than 200 ms counts as a tap. It reads the state
                                // of this head's shown message, stops a playing video, and then
                                // either dismisses the message if it is ON or marks it ON and
                                // expands the panel. A longer press only has an effect if the head
                                // was left over the trash.
                                if ( clickDuration < 200)
                                {

                                    Log.i("CLICK","Es un click " + clickDuration );

                                    ImageView imagenPerfil =  (ImageView) chatHead.findViewById(R.id.imageView1);
                                    String estadoPulsado ="";
                                    int indiceModificar = 0 ;
                                    for (int indice=0; indice<chatHeads.size(); indice++) {

                                        ChatHead chatNueva = chatHeads.get(indice);
                                        View chatHeadRecorrida = chatNueva.getVista();
                                        if (chatHead ==chatHeadRecorrida) {
                                            // The state at index count-1 belongs to the message on
                                            // screen. indiceModificar remembers which entry of
                                            // chatHeads owns this view, for the first-tap path
                                            // below.
                                            estadoPulsado = chatHeads.get(indice).getArrayEstado().get(chatHeads.get(indice).getNumero()-1);
                                            indiceModificar = indice ;
                                        }
                                    }

                                    //Para que cuando paremos este mensaje no acabe parándose lo de encima.
                                    VideoView video2 = (VideoView)chatHead.findViewById(R.id.videoView);
                                    // Stops this head's video before the panel changes, so the
                                    // message being dismissed or expanded does not keep playing
                                    // behind it.
                                    if (video2.isPlaying()){
                                        video2.stopPlayback();
                                    }


                                    // A tap on an expanded message dismisses it without replying.
                                    // With one message the head leaves; otherwise the next message
                                    // is loaded, as after a send but with the slide to the left.
                                    if (estadoPulsado.equals("ON")) {

                                        Log.d("Entra para borrar", "pulsado");

                                        for (int indice=0; indice<chatHeads.size(); indice++) {

                                            ChatHead chatNueva = chatHeads.get(indice);
                                            View chatHeadRecorrida = chatNueva.getVista();
                                            if (chatHead ==chatHeadRecorrida) {

                                                final ChatHead chatNuevoFinal = chatHeads.get(indice);
                                                if (chatNuevoFinal.getNumero() == 1) {

                                                    // Dismissing the last message slides the whole
                                                    // conjuntoTotal container out. It then removes the
                                                    // head, broadcasts cancel_last if no head is left
                                                    // and detaches the trash if present. Nothing is
                                                    // passed to NLService.responder on this path.
                                                    YoYo.with(Techniques.SlideOutLeft).duration(500).withListener(

                                                            new Animator.AnimatorListener() {
                                                                @Override
                                                                public void onAnimationStart(Animator animation) {

                                                                }

                                                                @Override
                                                                public void onAnimationEnd(Animator animation) {
                                                                    View vistaTexto = chatHead.findViewById(R.id.vistatexto);
                                                                    LinearLayout.LayoutParams paramsTexto = new LinearLayout.LayoutParams(50, 120);
                                                                    vistaTexto.setLayoutParams(paramsTexto);
                                                                    LinearLayout imagenContador = (LinearLayout)  chatHeadRecorrida.findViewById(R.id.vistaContador);
                                                                    removeChatHead(chatNuevoFinal);
                                                                    if (esUltimo(imagenContador.getTag().toString())) {
                                                                        cancelNotification(getApplicationContext(),false);
                                                                    }
                                                                    Log.i("Eliminamos", "XXX");
                                                                    if (papelera != null) {
                                                                        try {
                                                                            windowManager.removeView(papelera);
                                                                        } catch ( IllegalArgumentException e){
                                                                            Log.e("ERROR", "papelera not found") ;

                                                                        }
                                                                    }
                                                                    handlerPapelera.removeCallbacks(mLongPressedPapelera);

                                                                }

                                                                @Override
                                                                public void onAnimationCancel(Animator animation) {

                                                                }

                                                                @Override
                                                                public void onAnimationRepeat(Animator animation) {

                                                                }
                                                            }).playOn(chatHead.findViewById(R.id.conjuntoTotal));
                                                } else {
                                                    // Same list change as after a send: the count drops
                                                    // by one, the message at the new count-1 becomes the
                                                    // one shown, and the one at the old count-1 is
                                                    // removed from both lists.
                                                    chatNuevoFinal.setNumero(chatNuevoFinal.getNumero() - 1);
                                                    ArrayList<String> localMensaje = chatNuevoFinal.getArrayMensaje();
                                                    ArrayList<String> localEstado = chatNuevoFinal.getArrayEstado();


                                                    final String mensajeNuevo = localMensaje.get(chatNuevoFinal.getNumero() - 1);

                                                    Log.i("SIGUIENTE MENSAJE", mensajeNuevo);

                                                    localMensaje.remove(chatNuevoFinal.getNumero());
                                                    localEstado.remove(chatNuevoFinal.getNumero());
                                                    chatNuevoFinal.setArrayMensaje(localMensaje);
                                                    chatHeads.set(indice, chatNuevoFinal);

                                                    YoYo.with(Techniques.SlideOutLeft).duration(500).withListener(
                                                            new Animator.AnimatorListener() {
                                                                @Override
                                                                public void onAnimationStart(Animator animation) {


                                                                }

                                                                @Override
                                                                public void onAnimationEnd(Animator animation) {

                                                                    // Runs after the slide-out: pulses the counter,
                                                                    // shows the new count and refills time, text and
                                                                    // media from mensajeNuevo with the same field rules
                                                                    // as after a send.
                                                                    YoYo.with(Techniques.Pulse).duration(350).playOn(chatHead.findViewById(R.id.vistaContador));
                                                                    TextView txt_Contador = (TextView) chatHead.findViewById(R.id.textContador);
                                                                    txt_Contador.setText("" + chatNuevoFinal.getNumero());
                                                                    TextView txt_text = (TextView) chatHead.findViewById(R.id.txt_text);
                                                                    final String [] arrayTexto = mensajeNuevo.split("##########");
                                                                    TextView txt_hora = (TextView) chatHead.findViewById(R.id.txtHora);
                                                                    txt_hora.setText(arrayTexto[1]);

                                                                    if (arrayTexto[2].equals("SI")) {

                                                                        txt_text.setText("");
                                                                        ImageView imagen = (ImageView) chatHead.findViewById(R.id.img);

                                                                        //Miramos si la imagen es una por defecto o una nueva metida por el usuario
                                                                        if (arrayTexto[0].equals("file:///android_asset/imagen.jpg")) {
                                                                            InputStream is = null;
                                                                            try {
                                                                                is = getAssets().open("imagen.jpg");
                                                                                Bitmap bit = BitmapFactory.decodeStream(is);
                                                                                imagen.setImageBitmap(bit);

                                                                            } catch (IOException e) {
                                                                                e.printStackTrace();
                                                                            }

                                                                        } else {
                                                                            Bitmap myBitmap = BitmapFactory.decodeFile(arrayTexto[0]);
                                                                            imagen.setImageBitmap(GetCurveImagen(myBitmap));
                                                                        }

                                                                        View vistaPlay = chatHead.findViewById(R.id.vistaPlay);
                                                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vistaPlay.getLayoutParams();
                                                                        params.height = 0;
                                                                        vistaPlay.setLayoutParams(params);
                                                                    } else if (arrayTexto[2].equals("SIP")) {

                                                                        ImageView imagen = (ImageView) chatHead.findViewById(R.id.img);
                                                                        imagen.setImageResource(R.mipmap.nada);
                                                                        txt_text.setText("Voice note");
                                                                        View vistaPlay = chatHead.findViewById(R.id.vistaPlay);
                                                                        final Button btnPlay = (Button) chatHead.findViewById(R.id.btnPlay);
                                                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vistaPlay.getLayoutParams();
                                                                        params.height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                                                                        vistaPlay.setLayoutParams(params);

                                                                        Player.DecoderType type = Player.DecoderType.OPUS;
                                                                        final Handler handler = new Handler();

                                                                        //Quitamos el SurfaceView de mentira que esta ahí puesto
                                                                        View vistaVid = chatHead.findViewById(R.id.vistaVid);
                                                                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) vistaVid.getLayoutParams();
                                                                        params2.height = 0;
                                                                        vistaVid.setLayoutParams(params2);

                                                                        Handler playbackHandler = new Handler() {
                                                                            public void handleMessage(Message msg) {
                                                                                switch (msg.what) {
                                                                                    case 1001:
                                                                                        Log.i("", "The decoder finished successfully");
                                                                                        break;
                                                                                    case 1002:
                                                                                        Log.i("", "The decoder failed to playback the file, check logs for more details");
                                                                                        break;
                                                                                    case 1003:
                                                                                        Log.i("", "Starting to read header");
                                                                                        break;
                                                                                    case 1004:
                                                                                        Log.i("", "READY to play - press play :)");
                                                                                        break;
                                                                                    case 1005:
                                                                                        Log.i("", "Playing:" + msg.arg1 / 60 + ":" + msg.arg1 % 60 + " (" + msg.arg1 + "s)");
                                                                                        break;
                                                                                    case 1006:
                                                                                        Bundle bundle = msg.getData();
                                                                                        Log.i("", "title:" + bundle.getString("title") +
                                                                                                " artist:" + bundle.getString("artist") +
                                                                                                " album:" + bundle.getString("album") +
                                                                                                " date:" + bundle.getString("date") +
                                                                                                " track:" + bundle.getString("track")
                                                                                        );
                                                                                        break;
                                                                                }
                                                                            }
                                                                        };

                                                                        final Player player = new Player(playbackHandler, type);
                                                                        final Runnable reproducirNota = new Runnable() {
                                                                            public void run() {
                                                                                if (player != null && player.isReadyToPlay()) {
                                                                                    Log.i("", "Playing... ");
                                                                                    player.play();
                                                                                } else {
                                                                                    Log.i("", "Player not initialized or not ready to play");
                                                                                }
                                                                            }
                                                                        };


                                                                        btnPlay.setOnClickListener(new View.OnClickListener(){

                                                                            @Override
                                                                            public void onClick(View view) {
                                                                                Log.i("PULSO","REPRODUCIR");

                                                                                if (!player.isPlaying()) {
                                                                                    player.setDataSource(arrayTexto[0], new File(arrayTexto[0]).length());
                                                                                    handler.postDelayed(reproducirNota, 500);
                                                                                } else {
                                                                                    player.stop();
                                                                                    player.setDataSource(arrayTexto[0], new File(arrayTexto[0]).length());
                                                                                    handler.postDelayed(reproducirNota, 500);

                                                                                }

                                                                            }
                                                                        });
                                                                    } else if (arrayTexto[2].equals("VI")) {
                                                                        Log.i("Video", "Entra a reproducir el vídeo 3");
                                                                        //Ponemos el video que de verdad queremos reproducir
                                                                        txt_text.setText("Video");
                                                                        ImageView imagen = (ImageView) chatHead.findViewById(R.id.img);
                                                                        imagen.setImageResource(R.mipmap.nada);

                                                                        View vistaPlay = chatHead.findViewById(R.id.vistaPlay);
                                                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vistaPlay.getLayoutParams();
                                                                        params.height = 0;
                                                                        vistaPlay.setLayoutParams(params);


                                                                        View vistaVid = chatHead.findViewById(R.id.vistaVid);
                                                                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) vistaVid.getLayoutParams();
                                                                        params2.height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics()));
                                                                        vistaVid.setLayoutParams(params2);
                                                                        VideoView video = (VideoView) chatHead.findViewById(R.id.videoView);

                                                                        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                                                            @Override
                                                                            public void onCompletion(MediaPlayer mp) {
                                                                                VideoView video = (VideoView)chatHead.findViewById(R.id.videoView);
                                                                                video.seekTo(0);
                                                                                Button btnPlay = (Button)chatHead.findViewById(R.id.button2);
                                                                                btnPlay.setBackgroundResource(R.drawable.play);
                                                                            }
                                                                        });

                                                                        video.setVideoPath(arrayTexto[0]);
                                                                        video.requestFocus();
                                                                        video.start();
                                                                    } else {
                                                                        ImageView imagen = (ImageView) chatHead.findViewById(R.id.img);
                                                                        imagen.setImageResource(R.mipmap.nada);
                                                                        View vistaPlay = chatHead.findViewById(R.id.vistaPlay);
                                                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vistaPlay.getLayoutParams();
                                                                        params.height = 0;
                                                                        vistaPlay.setLayoutParams(params);

                                                                        //Quitamos el SurfaceView de mentira que esta ahí puesto
                                                                        View vistaVid = chatHead.findViewById(R.id.vistaVid);
                                                                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) vistaVid.getLayoutParams();
                                                                        params2.height = 0;
                                                                        vistaVid.setLayoutParams(params2);

                                                                        txt_text.setText(arrayTexto[0]);
                                                                    }
                                                                    // As after a send, the newly shown message is OFF,
                                                                    // so this click marks it ON and expands its panel
                                                                    // right away.
                                                                    ImageView imagen = (ImageView) chatHead.findViewById(R.id.imageView1);
                                                                    imagen.performClick();

                                                                }

                                                                @Override
                                                                public void onAnimationCancel(Animator animation) {

                                                                }

                                                                @Override
                                                                public void onAnimationRepeat(Animator animation) {

                                                                }
                                                            }).playOn(chatHead.findViewById(R.id.vistatexto));
                                                }
                                                    }

                                            }
                                        }

                                else {
                                        // First tap on a collapsed message: its state at count-1
                                        // becomes ON. As BounceInLeft starts, the panel grows from
                                        // its collapsed pixel size to WRAP_CONTENT, so the text is
                                        // readable while the bounce plays.
                                        ChatHead chatNuevaModificar = chatHeads.get(indiceModificar);

                                        ArrayList<String> localEstado;
                                        localEstado = chatNuevaModificar.getArrayEstado();
                                        localEstado.set(chatNuevaModificar.getNumero()-1,"ON");
                                        chatNuevaModificar.setArrayEstado(localEstado);

                                        chatHeads.set(indiceModificar, chatNuevaModificar);

                                        YoYo.with(Techniques.BounceInLeft).duration(500).withListener(
                                                new Animator.AnimatorListener() {
                                                    @Override
                                                    public void onAnimationStart(Animator animation) {

                                                        View vistaTexto = chatHead.findViewById(R.id.vistatexto);
                                                        LinearLayout.LayoutParams paramsTexto = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                        vistaTexto.setLayoutParams(paramsTexto);

                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationCancel(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animator animation) {

                                                    }
                                                }).playOn(chatHead.findViewById(R.id.vistatexto));

                                    }

                                }
                                else{
                                    // A hold or drag removes the head only if the last move left
                                    // it snapped over the trash. Unlike a tapped dismissal, this
                                    // removal broadcasts no cancel command.
                                    Log.i("CLICK","No es un click " + clickDuration );
                                    Log.i("CLICK","El tiempo anterior " + startClickTime);
                                    if (borramos) {
                                        removeChatHead(chatNueva);
                                        borramos = false;
                                    }
                                }
                                // Re-aims the spring at the released avatar and sends it back to
                                // 0, so the avatar returns to full size.
                                mImageToAnimate = v;
                                mSpring.setEndValue(0);

                                return true;

                            case MotionEvent.ACTION_MOVE:
                                // While the trash is shown, its centre is taken as half the screen
                                // width and 100 px above the bottom. Example on a 1080 by 1920
                                // display: the centre is (540, 1820). A finger at (600, 1750) is
                                // 60 and 70 px away, both under 150, so the head snaps and
                                // borramos is set. At (800, 1750) the finger is 260 px off
                                // horizontally, so the head follows the finger.
                                if (papelera != null ) {

                                    Log.i("PAPELERA", "Hay papelera");

                                    Display display = windowManager.getDefaultDisplay();
                                    Point size = new Point();
                                    display.getSize(size);

                                    int centroPapeleraX = size.x / 2 ;
                                    int centroPapeleraY = size.y - 100 ;

                                    int deditoX = (int) (event.getRawX()) ;
                                    int deditoY = (int) (event.getRawY()) ;

                                    params.x = initialX + (int) (event.getRawX() - initialTouchX);
                                    params.y = initialY + (int) (event.getRawY() - initialTouchY);

                                    System.out.println("Papelera (x,y):"+centroPapeleraX+","+centroPapeleraY);
                                    System.out.println("ChatHead (x,y):"+deditoX+","+deditoY);

                                    System.out.println("Lo máximo a lo que llega:" +  params.x);
                                    if ( Math.abs( centroPapeleraX - deditoX ) < 150 && Math.abs(centroPapeleraY - deditoY) < 150   ) {
                                        Log.i("PAPELERA","Cerca de la papelera");

                                        // The snap uses the window offset that would bring the
                                        // original touch point onto the trash centre, plus 25 px
                                        // to the right. The snapped position is saved on the
                                        // ChatHead.
                                        params.x = initialX + (int) ( centroPapeleraX - initialTouchX) + 25;
                                        params.y = initialY + (int) ( centroPapeleraY - initialTouchY);
                                        chatNueva.setPosicionY(params.y);
                                        chatNueva.setPosicionX(params.x);
                                        borramos = true ;
                                        windowManager.updateViewLayout(chatHead, params);




                                    } else {
                                        borramos = false ;
                                        Log.i("PAPELERA","fuera de la papelera");


                                        RelativeLayout cabeza = (RelativeLayout)chatHead.findViewById(R.id.vistaimagen);
                                        Log.i("PADDING LEFT", cabeza.getPaddingLeft() + "");

                                        // With a left padding of zero or more on the avatar
                                        // container, the window follows the finger and the new
                                        // position is saved. With a negative padding, the padding
                                        // shifts by the horizontal drag while it stays above that
                                        // drag and is reset to zero otherwise. The window is then
                                        // laid out with the moved params without saving them on
                                        // the ChatHead.
                                        if (cabeza.getPaddingLeft() >= 0) {
                                            Log.i("Parametros:",params.x+"-"+params.y);
                                            chatNueva.setPosicionY(params.y);
                                            chatNueva.setPosicionX(params.x);
                                            windowManager.updateViewLayout(chatHead, params);

                                        } else {
                                            if (cabeza.getPaddingLeft() > ((int) (event.getRawX()) - (int) (initialTouchX)))
                                                cabeza.setPadding(cabeza.getPaddingLeft() + ((int) (event.getRawX()) - (int) (initialTouchX)), 0, 0, 0);
                                            else
                                                cabeza.setPadding(0, 0, 0, 0);

                                            windowManager.updateViewLayout(chatHead, params);
                                        }

                                    }
                                } else {
                                    // Before the trash appears, a drag moves the head freely,
                                    // saves every position and clears borramos, so releasing it
                                    // never removes the head.
                                    borramos = false ;
                                    Log.i("PAPELERA","No hay papelera");
                                    params.x = initialX + (int) (event.getRawX() - initialTouchX);
                                    params.y = initialY + (int) (event.getRawY() - initialTouchY);
                                    chatNueva.setPosicionY(params.y);
                                    chatNueva.setPosicionX(params.x);
                                    windowManager.updateViewLayout(chatHead, params);
                                }

                                return true;
                        }
                        return false;
                    }

                });

                // Reached only through performClick, because the avatar's touch listener consumes
                // every touch. It repeats the tap logic without stopping video or detaching the
                // trash: an ON message is dismissed and an OFF one is marked ON and expanded. The
                // advance paths call it right after loading a message, which is always OFF, so it
                // expands.
                chatHead.findViewById(R.id.imageView1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ImageView imagenPerfil =  (ImageView) chatHead.findViewById(R.id.imageView1);
                        String estadoPulsado ="";
                        int indiceModificar = 0 ;
                        for (int indice=0; indice<chatHeads.size(); indice++) {

                            ChatHead chatNueva = chatHeads.get(indice);
                            View chatHeadRecorrida = chatNueva.getVista();
                            if (chatHead ==chatHeadRecorrida) {
                                estadoPulsado = chatHeads.get(indice).getArrayEstado().get(chatHeads.get(indice).getNumero()-1);
                                indiceModificar = indice ;
                            }
                        }
                        if (estadoPulsado.equals("ON")) {

                            Log.d("Entra para borrar", "pulsado");

                            for (int indice=0; indice<chatHeads.size(); indice++) {

                                ChatHead chatNueva = chatHeads.get(indice);
                                View chatHeadRecorrida = chatNueva.getVista();
                                if (chatHead ==chatHeadRecorrida) {

                                    final ChatHead chatNuevoFinal = chatHeads.get(indice);
                                    if (chatNuevoFinal.getNumero() == 1) {

                                        YoYo.with(Techniques.SlideOutLeft).duration(500).withListener(

                                                new Animator.AnimatorListener() {
                                                    @Override
                                                    public void onAnimationStart(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        View vistaTexto = chatHead.findViewById(R.id.vistatexto);
                                                        LinearLayout.LayoutParams paramsTexto = new LinearLayout.LayoutParams(50, 120);
                                                        vistaTexto.setLayoutParams(paramsTexto);
                                                        LinearLayout imagenContador = (LinearLayout)  chatHeadRecorrida.findViewById(R.id.vistaContador);
                                                        removeChatHead(chatNuevoFinal);
                                                        if (esUltimo(imagenContador.getTag().toString())) {
                                                            cancelNotification(getApplicationContext(),false);
                                                        }
                                                    }

                                                    @Override
                                                    public void onAnimationCancel(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animator animation) {

                                                    }
                                                }).playOn(chatHead.findViewById(R.id.conjuntoTotal));
                                    } else {
                                        chatNuevoFinal.setNumero(chatNuevoFinal.getNumero() - 1);
                                        ArrayList<String> localMensaje = chatNuevoFinal.getArrayMensaje();
                                        ArrayList<String> localEstado = chatNuevoFinal.getArrayEstado();


                                        final String mensajeNuevo = localMensaje.get(chatNuevoFinal.getNumero() - 1);

                                        Log.i("SIGUIENTE MENSAJE", mensajeNuevo);

                                        localMensaje.remove(chatNuevoFinal.getNumero());
                                        localEstado.remove(chatNuevoFinal.getNumero());
                                        chatNuevoFinal.setArrayMensaje(localMensaje);
                                        chatHeads.set(indice, chatNuevoFinal);

                                        YoYo.with(Techniques.SlideOutLeft).duration(500).withListener(
                                                new Animator.AnimatorListener() {
                                                    @Override
                                                    public void onAnimationStart(Animator animation) {


                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {

                                                        YoYo.with(Techniques.Pulse).duration(350).playOn(chatHead.findViewById(R.id.vistaContador));
                                                        TextView txt_Contador = (TextView) chatHead.findViewById(R.id.textContador);
                                                        txt_Contador.setText("" + chatNuevoFinal.getNumero());
                                                        TextView txt_text = (TextView) chatHead.findViewById(R.id.txt_text);

                                                        final String [] arrayTexto = mensajeNuevo.split("##########");
                                                        TextView txt_hora = (TextView) chatHead.findViewById(R.id.txtHora);
                                                        txt_hora.setText(arrayTexto[1]);

                                                        // This copy of the image branch also collapses the
                                                        // video row, which the copies in the send and tap
                                                        // paths leave at its current height.
                                                        if (arrayTexto[2].equals("SI")) {

                                                            txt_text.setText("");
                                                            ImageView imagen = (ImageView) chatHead.findViewById(R.id.img);

                                                            //Miramos si la imagen es una por defecto o una nueva metida por el usuario
                                                            if (arrayTexto[0].equals("file:///android_asset/imagen.jpg")) {
                                                                InputStream is = null;
                                                                try {
                                                                    is = getAssets().open("imagen.jpg");
                                                                    Bitmap bit = BitmapFactory.decodeStream(is);
                                                                    imagen.setImageBitmap(bit);

                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }

                                                            } else {
                                                                Bitmap myBitmap = BitmapFactory.decodeFile(arrayTexto[0]);
                                                                imagen.setImageBitmap(GetCurveImagen(myBitmap));
                                                            }

                                                            View vistaPlay = chatHead.findViewById(R.id.vistaPlay);
                                                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vistaPlay.getLayoutParams();
                                                            params.height = 0;
                                                            vistaPlay.setLayoutParams(params);


                                                            //Quitamos el SurfaceView de mentira que esta ahí puesto
                                                            View vistaVid = chatHead.findViewById(R.id.vistaVid);
                                                            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) vistaVid.getLayoutParams();
                                                            params2.height = 0;
                                                            vistaVid.setLayoutParams(params2);
                                                        } else if (arrayTexto[2].equals("SIP")) {
                                                            txt_text.setText("Voice note");
                                                            ImageView imagen = (ImageView) chatHead.findViewById(R.id.img);
                                                            imagen.setImageResource(R.mipmap.nada);
                                                            View vistaPlay = chatHead.findViewById(R.id.vistaPlay);
                                                            final Button btnPlay = (Button) chatHead.findViewById(R.id.btnPlay);
                                                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vistaPlay.getLayoutParams();
                                                            params.height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                                                            vistaPlay.setLayoutParams(params);

                                                            Player.DecoderType type = Player.DecoderType.OPUS;
                                                            final Handler handler = new Handler();

                                                            //Quitamos el SurfaceView de mentira que esta ahí puesto
                                                            View vistaVid = chatHead.findViewById(R.id.vistaVid);
                                                            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) vistaVid.getLayoutParams();
                                                            params2.height = 0;
                                                            vistaVid.setLayoutParams(params2);
                                                            Handler playbackHandler = new Handler() {
                                                                public void handleMessage(Message msg) {
                                                                    switch (msg.what) {
                                                                        case 1001:
                                                                            Log.i("", "The decoder finished successfully");
                                                                            break;
                                                                        case 1002:
                                                                            Log.i("", "The decoder failed to playback the file, check logs for more details");
                                                                            break;
                                                                        case 1003:
                                                                            Log.i("", "Starting to read header");
                                                                            break;
                                                                        case 1004:
                                                                            Log.i("", "READY to play - press play :)");
                                                                            break;
                                                                        case 1005:
                                                                            Log.i("", "Playing:" + msg.arg1 / 60 + ":" + msg.arg1 % 60 + " (" + msg.arg1 + "s)");
                                                                            break;
                                                                        case 1006:
                                                                            Bundle bundle = msg.getData();
                                                                            Log.i("", "title:" + bundle.getString("title") +
                                                                                    " artist:" + bundle.getString("artist") +
                                                                                    " album:" + bundle.getString("album") +
                                                                                    " date:" + bundle.getString("date") +
                                                                                    " track:" + bundle.getString("track")
                                                                            );
                                                                            break;
                                                                    }
                                                                }
                                                            };

                                                            final Player player = new Player(playbackHandler, type);
                                                            final Runnable reproducirNota = new Runnable() {
                                                                public void run() {
                                                                    if (player != null && player.isReadyToPlay()) {
                                                                        Log.i("", "Playing... ");
                                                                        player.play();
                                                                    } else {
                                                                        Log.i("", "Player not initialized or not ready to play");
                                                                    }
                                                                }
                                                            };


                                                            btnPlay.setOnClickListener(new View.OnClickListener(){

                                                                @Override
                                                                public void onClick(View view) {
                                                                    Log.i("PULSO","REPRODUCIR");

                                                                    if (!player.isPlaying()) {
                                                                        player.setDataSource(arrayTexto[0], new File(arrayTexto[0]).length());
                                                                        handler.postDelayed(reproducirNota, 500);
                                                                    } else {
                                                                        player.stop();
                                                                        player.setDataSource(arrayTexto[0], new File(arrayTexto[0]).length());
                                                                        handler.postDelayed(reproducirNota, 500);

                                                                    }

                                                                }
                                                            });
                                                        } else if (arrayTexto[2].equals("VI")) {
                                                            Log.i("Video", "Entra a reproducir el vídeo 4");
                                                            //Ponemos el video que de verdad queremos reproducir
                                                            txt_text.setText("Video");
                                                            ImageView imagen = (ImageView) chatHead.findViewById(R.id.img);
                                                            imagen.setImageResource(R.mipmap.nada);

                                                            txt_text.setText("Video");

                                                            View vistaPlay = chatHead.findViewById(R.id.vistaPlay);
                                                            RelativeLayout.LayoutParams paramsPlay = (RelativeLayout.LayoutParams) vistaPlay.getLayoutParams();
                                                            paramsPlay.height = 0;
                                                            vistaPlay.setLayoutParams(paramsPlay);

                                                            View vistaVid = chatHead.findViewById(R.id.vistaVid);
                                                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vistaVid.getLayoutParams();
                                                            params.height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics()));
                                                            vistaVid.setLayoutParams(params);

                                                            VideoView video = (VideoView) chatHead.findViewById(R.id.videoView);

                                                            video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                                                @Override
                                                                public void onCompletion(MediaPlayer mp) {
                                                                    VideoView video = (VideoView)chatHead.findViewById(R.id.videoView);
                                                                    video.seekTo(0);
                                                                    // Updates btnPlayVid directly; it is the same
                                                                    // button2 that the other completion listeners look
                                                                    // up by id.
                                                                    btnPlayVid.setBackgroundResource(R.drawable.play);
                                                                }
                                                            });

                                                            video.setVideoPath(arrayTexto[0]);
                                                            video.requestFocus();
                                                            video.start();

                                                        } else {
                                                            ImageView imagen = (ImageView) chatHead.findViewById(R.id.img);
                                                            imagen.setImageResource(R.mipmap.nada);
                                                            View vistaPlay = chatHead.findViewById(R.id.vistaPlay);
                                                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vistaPlay.getLayoutParams();
                                                            params.height = 0;
                                                            vistaPlay.setLayoutParams(params);

                                                            //Quitamos el SurfaceView de mentira que esta ahí puesto
                                                            View vistaVid = chatHead.findViewById(R.id.vistaVid);
                                                            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) vistaVid.getLayoutParams();
                                                            params2.height = 0;
                                                            vistaVid.setLayoutParams(params2);

                                                            txt_text.setText(arrayTexto[0]);
                                                        }
                                                        ImageView imagen = (ImageView) chatHead.findViewById(R.id.imageView1);
                                                        imagen.performClick();

                                                    }

                                                    @Override
                                                    public void onAnimationCancel(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animator animation) {

                                                    }
                                                }).playOn(chatHead.findViewById(R.id.vistatexto));
                                    }
                                }

                            }
                        }  else {
                            ChatHead chatNuevaModificar = chatHeads.get(indiceModificar);

                            ArrayList<String> localEstado;
                            localEstado = chatNuevaModificar.getArrayEstado();
                            localEstado.set(chatNuevaModificar.getNumero()-1,"ON");
                            chatNuevaModificar.setArrayEstado(localEstado);

                            chatHeads.set(indiceModificar, chatNuevaModificar);

                            YoYo.with(Techniques.BounceInLeft).duration(500).withListener(
                                    new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                            View vistaTexto = chatHead.findViewById(R.id.vistatexto);
                                            LinearLayout.LayoutParams paramsTexto = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            vistaTexto.setLayoutParams(paramsTexto);

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    }).playOn(chatHead.findViewById(R.id.vistatexto));

                        }
                    }
                });


                final Handler handler = new Handler();
                final Runnable mLongPressed = new Runnable() {
                    public void run() {
                    }
                };

                // Dragging the message panel moves the whole head window with the same delta
                // arithmetic as the avatar and saves every position. It shows no trash and never
                // removes the head.
                chatHead.findViewById(R.id.vistatexto).setOnTouchListener(new View.OnTouchListener() {
                    private int initialX;
                    private int initialY;
                    private float initialTouchX;
                    private float initialTouchY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                handler.postDelayed(mLongPressed, 1200);

                                initialX = params.x;
                                initialY = params.y;
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                return true;
                            case MotionEvent.ACTION_UP:
                                handler.removeCallbacks(mLongPressed);
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                params.x = initialX + (int) (event.getRawX() - initialTouchX);
                                params.y = initialY + (int) (event.getRawY() - initialTouchY);
                                Log.i("Parametros:",params.x+"-"+params.y);
                                chatNueva.setPosicionY(params.y);
                                chatNueva.setPosicionX(params.x);
                                windowManager.updateViewLayout(chatHead, params);
                                return true;
                        }
                        return false;
                    }
                });

                //Cada nueva viñeta se coloca por encima de las anteriores
                int offSetY = -50 * chatHeads.size() -75;
                // Example: the first head is added at y = -75, the second at -125 and the third at
                // -175, each 50 px above the last, measured from the vertical centre. The offset
                // uses the list size before this head joins, so after a removal a new head can
                // take the same y as a head still on screen.
                params.y += offSetY;

                // The starting position is saved so that the paths which rebuild params from
                // posicionX and posicionY put the window back where it was added.
                chatNueva.setPosicionX(params.x);
                chatNueva.setPosicionY(params.y);
                chatNueva.setVista(chatHead);

                chatHeads.add(chatNueva);
                windowManager.addView(chatHead, params);

                // Shakes the avatar container for 1500 ms as the head appears. The listener's
                // callbacks are empty, so nothing waits for the shake to finish.
                YoYo.with(Techniques.Shake).duration(1500).withListener(
                        new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }).playOn(
                        chatHead.findViewById(R.id.vistaimagen)
                );



            }
        }
        return Service.START_STICKY ;
    }

    /**
     * Only shakes the vistaimagen container of the given view for 1500 ms. It neither adds the
     * view to the window manager nor reads params.
     */
    public void addChatHead(View chatHead, WindowManager.LayoutParams params) {
        YoYo.with(Techniques.Shake).duration(1500).playOn(chatHead.findViewById(R.id.vistaimagen));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means bindService gets no interface, so the service is reached only
        // through start intents.
        return null;
    }

    /**
     * Rounds the corners of bitmap. A rounded rectangle with 100 px radii is drawn as a mask, the
     * source is copied into a new ARGB_8888 bitmap, and the mask is drawn over the copy with
     * DST_IN. That keeps the copy's pixels where the mask is opaque and clears them elsewhere, so
     * only the mask's alpha matters, not its red colour.
     */
    public static Bitmap GetCurveImageOld(Bitmap bitmap) {

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Bitmap rounder = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rounder);

        int xRad = 100;
        int yRad = 100;

        Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        xferPaint.setColor(Color.RED);

        canvas.drawRoundRect(new RectF(0, 0, w, h), xRad, yRad, xferPaint);
        xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(result);
        resultCanvas.drawBitmap(bitmap, 0, 0, null);
        resultCanvas.drawBitmap(rounder, 0, 0, xferPaint);

        return result;
    }

    /**
     * Returns bitmap unchanged, so images loaded from a path in an SI message are shown as
     * decoded, with no rounding.
     */
    public static Bitmap GetCurveImagen(Bitmap bitmap) {
        return bitmap;
    }

    /**
     * Produces the round avatar. After corner rounding, a filled circle of radius min(w, h)/2 is
     * drawn at (w/2 + 6, h/2 + 6) on a canvas 8 px larger than the image. The image is drawn at
     * offset 6 with SRC_IN, keeping only its pixels inside the circle, and a 3 px ring is stroked
     * on the same circle. Example: a 100 by 100 avatar gives a 108 by 108 output with a circle of
     * radius 50 centred at (56, 56), spanning 6 to 106, and a ring reaching 107.5.
     */
    public static Bitmap GetCurveImage(Bitmap bitmap) {
        // Redondea las esquinas del bitmap
        Bitmap bitmap1 = GetCurveImageOld(bitmap);

        int w = bitmap1.getWidth();
        int h = bitmap1.getHeight();

        int radius = Math.min(h / 2, w / 2);
        Bitmap output = Bitmap.createBitmap(w + 8, h + 8, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setAntiAlias(true);

        Canvas c = new Canvas(output);
        // SRC_IN keeps source pixels only where the destination is opaque. A fully transparent
        // background therefore limits the drawn image to the circle painted next.
        c.drawARGB(0, 0, 0, 0);
        p.setStyle(Paint.Style.FILL);

        c.drawCircle((w / 2) + 6, (h / 2) + 6, radius, p);

        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        c.drawBitmap(bitmap1, 6, 6, p);
        p.setXfermode(null);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.parseColor("#017c95"));
        p.setStrokeWidth(3);

        c.drawCircle((w / 2) + 6, (h / 2) + 6, radius, p);

        return output;

    }

    /**
     * Drops the head from chatHeads and detaches its window. removeView throws
     * IllegalArgumentException for a view that is not attached; that is caught and logged, so a
     * second call for the same head only logs.
     */
    public void removeChatHead(ChatHead chatHead) {
        chatHeads.remove(chatHead);
        try {
            windowManager.removeView(chatHead.getVista());
        } catch ( IllegalArgumentException e){
            Log.e("ERROR", "view not found") ;

        }
    }

    /**
     * Maps the spring value to a scale of 1 - value × 0.5 on both axes: 0 gives full size, 0.3
     * gives 0.85 and 1 would give 0.5. It scales whatever mImageToAnimate points at, which
     * ACTION_DOWN and ACTION_UP set to the touched avatar before moving the spring.
     */
    @Override
    public void onSpringUpdate(Spring spring) {
        float value = (float) spring.getCurrentValue();
        float scale = 1f - (value * 0.5f);

        mImageToAnimate.setScaleX(scale);
        mImageToAnimate.setScaleY(scale);
    }

    /**
     * Reads Licencia, "NO" when it is unset. Any other value lifts the 25-character limit in both
     * the text watcher and the send button.
     */
    public String recuperaLicencia () {
        String titulo ;
        SharedPreferences prefs = getSharedPreferences("mypre", MODE_PRIVATE);
        titulo = prefs.getString("Licencia", "NO");
        return titulo ;
    }

    /**
     * Stores the value that recuperaLock reads for every overlay layout. commit writes to storage
     * before returning, and later layouts use the new value as soon as they read the preference
     * again.
     */
    public void guardarLock(String texto) {
        SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("Lock", texto);
        editor.commit();
    }

    @Override
    public void onSpringAtRest(Spring spring) {

    }

    @Override
    public void onSpringActivate(Spring spring) {

    }

    @Override
    public void onSpringEndStateChange(Spring spring) {

    }

    /**
     * Cancels the notification with notifyId directly through NotificationManager, whereas
     * cancelNotification only broadcasts a command for a receiver to act on.
     */
    public static void cancelNotification2(Context ctx, int notifyId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(notifyId);
    }

    /**
     * Keeps isSend false for about two seconds after each send tap: onPreExecute and onPostExecute
     * run on the main thread, and doInBackground only sleeps. execute uses AsyncTask's serial
     * executor, so with taps at 0 s and 1 s, both taps set the flag false at once. The first task
     * sets it true at 2 s, and the second sets it true again at 4 s after waiting its turn.
     * Between 2 s and 3 s the flag is true although the second tap is under two seconds old.
     */
    private class Elimina extends AsyncTask<String, Float, Integer> {

        @Override
        protected void onPreExecute() {
            // Runs synchronously inside execute, on the main thread, so the flag is already false
            // before the send handler continues and before any later start intent is handled.
            isSend=false;
        }

        @Override
        protected Integer doInBackground(String... params) {

            try {
                // The two-second sleep is the whole window during which borrar leaves matching
                // heads on screen. An interrupt only ends the wait early; onPostExecute still
                // follows.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return 0;
        }

        @Override
        protected void onProgressUpdate(Float... valores) {
        }

        @Override
        protected void onPostExecute(Integer bytes) {
            // Restores removals for borrar intents that arrive from now on; heads that matched
            // during the window are not revisited.
            isSend=true;
        }
    }

}
