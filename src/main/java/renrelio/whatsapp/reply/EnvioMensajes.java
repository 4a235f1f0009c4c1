/*
 * Runs a floating overlay drawn over other apps from a started service: onCreate inflates the
 * layout into chatHead and adds it through WindowManager, and each later start intent carries an
 * "accion" extra that hides the overlay ("delete"), shows it ("show") or adds a sender head with a
 * Base64 avatar. Tapping a head opens the reply field and stores the recipient in the static
 * nombreEnvio. The send button passes the text to NLService.responder, and MiTarea then waits 1200
 * ms and reads NLService.enviado to slide in an ok or ko badge. Panels are hidden by shrinking
 * them to 1x1 layout params, and aparece records whether the head list is open.
 */
package renrelio.whatsapp.reply;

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
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;

/**
 * Only started, never bound, so its whole life runs from onCreate through repeated onStartCommand
 * calls to onDestroy, and every method works on the single chatHead overlay built in
 * mostrarInterfaz.
 */
public class EnvioMensajes extends Service {

    private LayoutInflater inflater;
    private WindowManager windowManager;
    /**
     * True while the head list (horizontalScrollView) is expanded; the tap, long-press and
     * "delete" handlers all read it to decide whether to run the collapse animation, and each of
     * them resets it.
     */
    private boolean aparece = false;
    /**
     * Root of the overlay, added to the WindowManager once in mostrarInterfaz and removed in
     * onDestroy; every other method looks up its child views through this field.
     */
    View chatHead = null;
    InputMethodManager inputManager;
    /**
     * Static recipient name, set by sacaLeer when a head is tapped and read by the send handler,
     * so a reply goes to whichever head was opened last.
     */
    public static String nombreEnvio = "";
    /**
     * One Cabeza per sender name shown in the head row; onStartCommand uses it to skip duplicate
     * names, and it is cleared on "delete" and pruned by a head's long press.
     */
    private ArrayList<Cabeza> arrayCabezas;


    /**
     * Returning null means clients cannot bind; the overlay is driven only through startService
     * intents handled in onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Android always calls onCreate before the first onStartCommand, so chatHead exists by the
     * time any intent is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        inflater = LayoutInflater.from(this);
        inflater.inflate(R.layout.enviomensajes, null);
        arrayCabezas = new ArrayList<Cabeza>();


        // Call then when created, not through a intent
        mostrarInterfaz();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Takes the overlay off the screen so no window is left on screen after the service stops.
        windowManager.removeView(chatHead);
    }

    /**
     * Builds the overlay, starts with every panel collapsed, wires the main button's tap and long
     * press, and adds the root view to the window at the top-left corner.
     */
    public void mostrarInterfaz() {
        Log.i("ENTRADA", "Vamos a crear el tenderete");
        chatHead = inflater.inflate(R.layout.enviomensajes, null);

        final Button btnAbrir = (Button) chatHead.findViewById(R.id.btnAbrir);
        final View vistaTexto = chatHead.findViewById(R.id.horizontalScrollView);

        // A 1x1 layout with a 30 dp top margin keeps the scroll view in the layout but effectively
        // invisible; on a density 2.0 screen the margin is 60 px.
        RelativeLayout.LayoutParams tamano = new RelativeLayout.LayoutParams(1, 1);
        ImageView okSend = (ImageView) chatHead.findViewById(R.id.oksend);
        // The send-result badge starts collapsed to 1x1 and is sized only while sacaOK animates
        // it.
        okSend.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));


        int sitioCorrecto = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        tamano.setMargins(0, sitioCorrecto, 0, 0);
        vistaTexto.setLayoutParams(tamano);

        final View vistaResponder = chatHead.findViewById(R.id.vistaResponder);
        // The reply panel also starts collapsed; sacaLeer expands it and meteLeer collapses it
        // again.
        vistaResponder.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));

        // Tap toggles the head list: when closed it expands and slides the list in, when open it
        // collapses the reply panel, slides the list out and restores the closed button image.
        btnAbrir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aparece == false) {
                    aparece = true;
                    /*
                    * Aparece la listView
                    * */
                    YoYo.with(Techniques.SlideInLeft).duration(400).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                            // The scroll view must be resized to wrap content at animation start,
                            // otherwise SlideInLeft would animate a 1x1 view and nothing would
                            // appear.
                            View vistaTexto = chatHead.findViewById(R.id.horizontalScrollView);

                            RelativeLayout.LayoutParams tamano = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            int sitioCorrecto = (int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
                            tamano.setMargins(0, sitioCorrecto, 0, 0);
                            vistaTexto.setLayoutParams(tamano);
                            /*
                             * Apaece acoplado en vez de cabeza
                             * */
                            YoYo.with(Techniques.RubberBand).duration(200).withListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

                                }

                                // After the 200 ms bounce the button switches to the open-state
                                // image botonacox; the close paths set botonaco back.
                                @Override
                                public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                                    btnAbrir.setBackgroundResource(R.drawable.botonacox);
                                }

                                @Override
                                public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                                }
                            }).playOn(chatHead.findViewById(R.id.btnAbrir));

                        }

                        @Override
                        public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                        }
                    }).playOn(chatHead.findViewById(R.id.horizontalScrollView));

                } else {
                    /*
                    * Se esconde la listView
                    * */
                    aparece = false;
                    // The reply panel is collapsed first so it does not stay on screen after the
                    // head list it sits under is gone.
                    meteLeer();
                    YoYo.with(Techniques.SlideOutLeft).duration(400).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

                            // The bounce runs in parallel with the 400 ms slide, so the button
                            // image changes at about 200 ms, before the list finishes leaving.
                            YoYo.with(Techniques.RubberBand).duration(200).withListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                                    btnAbrir.setBackgroundResource(R.drawable.botonaco);
                                }

                                @Override
                                public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                                }
                            }).playOn(chatHead.findViewById(R.id.btnAbrir));
                        }

                        // Only after the slide-out ends is the list shrunk back to 1x1, so the
                        // animation plays at full size before it disappears.
                        @Override
                        public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {


                            View vistaTexto = chatHead.findViewById(R.id.horizontalScrollView);
                            // Despite its name this variable holds the vistaGrande view, not
                            // vistaResponder; the window layout update below targets that view.
                            final View vistaResponder = chatHead.findViewById(R.id.vistaGrande);
                            vistaTexto.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));

                            // Window type depends on platform level: TYPE_TOAST below API 23 (M),
                            // TYPE_PHONE from then on; the same split appears at every window
                            // update in this file.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                        WindowManager.LayoutParams.WRAP_CONTENT,
                                        WindowManager.LayoutParams.TYPE_TOAST,
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                        PixelFormat.TRANSLUCENT);

                                params.gravity = Gravity.TOP | Gravity.LEFT;
                                params.x = 0;
                                // The literal 000 is Java octal zero, so this offset is 0 px at
                                // any density and y ends up equal to the view's current getY();
                                // the reply-typing path uses 25 dp instead.
                                int sitioCorrecto = (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, 000, getResources().getDisplayMetrics());
                                int alturaActual = (int) vistaResponder.getY();
                                params.y = alturaActual + sitioCorrecto;
                                // FLAG_NOT_FOCUSABLE is applied again here, so after the list
                                // closes the overlay no longer takes keyboard focus.
                                windowManager.updateViewLayout(vistaResponder, params);

                            } else {
                                WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                        WindowManager.LayoutParams.WRAP_CONTENT,
                                        WindowManager.LayoutParams.TYPE_PHONE,
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                        PixelFormat.TRANSLUCENT);
                                params.gravity = Gravity.TOP | Gravity.LEFT;
                                params.x = 0;
                                int sitioCorrecto = (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, 000, getResources().getDisplayMetrics());
                                int alturaActual = (int) vistaResponder.getY();
                                params.y = alturaActual + sitioCorrecto;

                                windowManager.updateViewLayout(vistaResponder, params);
                            }

                        }

                        @Override
                        public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                        }
                    }).playOn(chatHead.findViewById(R.id.horizontalScrollView));

                }
            }
        });

        /*
        * Al pulsar sin soltar el botón de cabeza se esconde y vuelve a salir a los 3 segundos
        * */
        final Handler handlerSacar = new Handler();
        // Brings the main button back after a long press has hidden it; it is posted with a 3000
        // ms delay from the long-press slide-out's end callback.
        final Runnable mLongPressedSacar = new Runnable() {

            @Override
            public void run() {
                Log.i("OJO", "Sacamos el botón");
                YoYo.with(Techniques.SlideInLeft).duration(400).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                        // The width must be restored before SlideInLeft starts, because the long
                        // press left it at 0 px and there would be nothing to animate; 50 dp is
                        // 150 px at density 3.0.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnAbrir.getLayoutParams();
                        params.width = (int) (TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
                        btnAbrir.setLayoutParams(params);
                    }

                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                    }
                }).playOn(chatHead.findViewById(R.id.btnAbrir));

            }
        };

        // Long press hides the main button for three seconds, first closing the list if it is
        // open; returning true consumes the event so the tap handler does not also run.
        btnAbrir.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(final View arg0) {
                // This block repeats the tap handler's close path, so a long press never leaves an
                // open list behind a hidden button.
                if (aparece) {
                    aparece = false;
                    meteLeer();
                    YoYo.with(Techniques.SlideOutLeft).duration(400).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

                            YoYo.with(Techniques.RubberBand).duration(200).withListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                                    btnAbrir.setBackgroundResource(R.drawable.botonaco);
                                }

                                @Override
                                public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                                }
                            }).playOn(chatHead.findViewById(R.id.btnAbrir));
                        }

                        @Override
                        public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {


                            View vistaTexto = chatHead.findViewById(R.id.horizontalScrollView);
                            final View vistaResponder = chatHead.findViewById(R.id.vistaGrande);
                            vistaTexto.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                        WindowManager.LayoutParams.WRAP_CONTENT,
                                        WindowManager.LayoutParams.TYPE_TOAST,
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                        PixelFormat.TRANSLUCENT);

                                params.gravity = Gravity.TOP | Gravity.LEFT;
                                params.x = 0;
                                int sitioCorrecto = (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, 000, getResources().getDisplayMetrics());
                                int alturaActual = (int) vistaResponder.getY();
                                params.y = alturaActual + sitioCorrecto;
                                windowManager.updateViewLayout(vistaResponder, params);

                            } else {
                                WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                        WindowManager.LayoutParams.WRAP_CONTENT,
                                        WindowManager.LayoutParams.TYPE_PHONE,
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                        PixelFormat.TRANSLUCENT);
                                params.gravity = Gravity.TOP | Gravity.LEFT;
                                params.x = 0;
                                int sitioCorrecto = (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, 000, getResources().getDisplayMetrics());
                                int alturaActual = (int) vistaResponder.getY();
                                params.y = alturaActual + sitioCorrecto;

                                windowManager.updateViewLayout(vistaResponder, params);
                            }

                        }

                        @Override
                        public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                        }
                    }).playOn(chatHead.findViewById(R.id.horizontalScrollView));
                }
                // Runs whether or not the list was open: the button slides out, is set to zero
                // width and is scheduled to return.
                YoYo.with(Techniques.SlideOutLeft).duration(400).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnAbrir.getLayoutParams();
                        params.width = 0; // set the width in pixels.
                        // Zero width keeps the button from taking touches while it is hidden;
                        // mLongPressedSacar sets it back to 50 dp after 3000 ms.
                        btnAbrir.setLayoutParams(params);
                        /*
                        *  Lo vuelve a sacar a los 3 segundos
                        *  */
                        handlerSacar.postDelayed(mLongPressedSacar, 3000);
                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                    }
                }).playOn(chatHead.findViewById(R.id.btnAbrir));

                return true;

            }


        });


        // The root overlay is added once at the top-left corner with wrap-content size;
        // updateViewLayout calls elsewhere change these params without adding it again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = 0;
            params.y = 0;

            windowManager.addView(chatHead, params);
        } else {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = 0;
            params.y = 0;

            windowManager.addView(chatHead, params);
        }


    }


    /**
     * Dispatches on the "accion" extra: "delete" hides and empties the overlay, "show" restores
     * the button, and any other value treats the intent as a message from the sender in "nombre"
     * and adds a head unless one with that name exists.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; such restarts
        // arrive with a null intent, which the next check answers with START_NOT_STICKY.
        int resultado = START_STICKY;
        // Local per call, so the duplicate check below starts fresh for every intent.
        boolean encontrado = false;
        Log.i("ENTRA", "No entiendo");

        // Si el intent es nulo, nos salimos
        if (intent == null) {
            resultado = START_NOT_STICKY;
        } else {
            // Only intents whose explicit package is renrelio.whatsapp.reply are handled; an
            // intent with no package set gives null here and is ignored as well.
            if (!"renrelio.whatsapp.reply".equals(intent.getPackage())) {
                resultado = START_NOT_STICKY;
            } else {
                String accion = intent.getStringExtra("accion");

                // "delete" hides the main button with alpha 0 and disabled, removes every head
                // view and clears arrayCabezas, so a later message rebuilds the row from nothing.
                if (accion.equals("delete")){
                    Log.i("PESTAÑA", "Eliminamos");
                    final Button btnAbrir = (Button) chatHead.findViewById(R.id.btnAbrir);
                    btnAbrir.setAlpha(0.0f);
                    btnAbrir.setEnabled(false);
                    LinearLayout vistaGrandeMensaje = (LinearLayout) chatHead.findViewById(R.id.vistaGrandeMensaje);
                    vistaGrandeMensaje.removeAllViews();
                    arrayCabezas.clear(); // Limpiamos cabezas
                    // If the list was open it also runs the standard close animation, so the reply
                    // panel and list do not stay on screen with no button to close them.
                    if (aparece){
                        aparece = false;
                        meteLeer();
                        YoYo.with(Techniques.SlideOutLeft).duration(400).withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

                                YoYo.with(Techniques.RubberBand).duration(200).withListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                                        // Alpha and enabled state are set again after the image
                                        // swap, so the button stays invisible and untouchable once
                                        // the bounce ends.
                                        Button btnAbrir = (Button) chatHead.findViewById(R.id.btnAbrir);
                                        btnAbrir.setBackgroundResource(R.drawable.botonaco);
                                        btnAbrir.setAlpha(0.0f);
                                        btnAbrir.setEnabled(false);
                                    }

                                    @Override
                                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                                    }
                                }).playOn(chatHead.findViewById(R.id.btnAbrir));
                            }

                            @Override
                            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {


                                View vistaTexto = chatHead.findViewById(R.id.horizontalScrollView);
                                final View vistaResponder = chatHead.findViewById(R.id.vistaGrande);
                                vistaTexto.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                            WindowManager.LayoutParams.WRAP_CONTENT,
                                            WindowManager.LayoutParams.TYPE_TOAST,
                                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                            PixelFormat.TRANSLUCENT);

                                    params.gravity = Gravity.TOP | Gravity.LEFT;
                                    params.x = 0;
                                    int sitioCorrecto = (int) TypedValue.applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP, 000, getResources().getDisplayMetrics());
                                    int alturaActual = (int) vistaResponder.getY();
                                    params.y = alturaActual + sitioCorrecto;
                                    windowManager.updateViewLayout(vistaResponder, params);

                                } else {
                                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                            WindowManager.LayoutParams.WRAP_CONTENT,
                                            WindowManager.LayoutParams.TYPE_PHONE,
                                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                            PixelFormat.TRANSLUCENT);
                                    params.gravity = Gravity.TOP | Gravity.LEFT;
                                    params.x = 0;
                                    int sitioCorrecto = (int) TypedValue.applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP, 000, getResources().getDisplayMetrics());
                                    int alturaActual = (int) vistaResponder.getY();
                                    params.y = alturaActual + sitioCorrecto;

                                    windowManager.updateViewLayout(vistaResponder, params);
                                }

                            }

                            @Override
                            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                            }
                        }).playOn(chatHead.findViewById(R.id.horizontalScrollView));

                    }
                } else {
                    // "show" only makes the main button visible and clickable again; heads already
                    // in the row are kept.
                    if (accion.equals("show")){
                        Button btnAbrir = (Button) chatHead.findViewById(R.id.btnAbrir);
                        btnAbrir.setAlpha(1.0f);
                        btnAbrir.setEnabled(true);
                    } else {
                        // Any other action value is treated as a new message: the button is made
                        // visible first so the user can open the list.
                        final Button btnAbrir = (Button) chatHead.findViewById(R.id.btnAbrir);
                        btnAbrir.setAlpha(1.0f);
                        btnAbrir.setEnabled(true);
                        final String nombre = intent.getStringExtra("nombre");

                        // ¿Ya tenemos la cabeza?
                        for (int cuentaCabezas = 0;cuentaCabezas < arrayCabezas.size();cuentaCabezas++) {
                            // Linear scan by name; for n heads this is n comparisons, and
                            // encontrado stays true once any name matches.
                            Cabeza cabezaRecorrida = arrayCabezas.get(cuentaCabezas);

                            if (cabezaRecorrida.getNombre().equals(nombre)) {
                                encontrado = true;
                            }

                        }

                        // A name already present adds nothing new, but the EditText and send
                        // listeners below are set again either way.
                        if(!encontrado){

                            // The name "WhatsApp" never gets a head and returns at once, before
                            // the listeners below are set.
                            if(nombre.equals("WhatsApp")){
                                return START_STICKY;
                            }

                                // The Cabeza is recorded before its views are built, so a second
                                // intent with the same name is skipped even if building the views
                                // fails.
                                Cabeza nuevaCabeza = new Cabeza();

                                nuevaCabeza.setNombre(nombre);
                                arrayCabezas.add(nuevaCabeza);

                                /*
                                * Creamos tanto la vista de la imagen como la de texto
                                * */
                                LinearLayout cajaLayout = new LinearLayout(this);
                                // Each head is a vertical box: a 40x40 dp avatar button above a
                                // name label, with a 5 dp left margin separating it from its
                                // neighbour.
                                cajaLayout.setOrientation(LinearLayout.VERTICAL);

                                LinearLayout.LayoutParams layoutParamsCaja =
                                        new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );

                                int lado = (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                layoutParamsCaja.setMargins(lado, 0, 0, 0);

                                cajaLayout.setLayoutParams(layoutParamsCaja);

                                Button btnCabeza = new Button(this);

                                // At density 2.0 both sides come to 80 px; the same width is
                                // reused for the label so the name lines up under the avatar.
                                int height = (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());

                                int width = (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());

                                btnCabeza.setWidth(width);
                                btnCabeza.setHeight(height);



                                // Descodificar el contenido en bytes, y conversion de ahi a mapa de bits
                                byte[] imageAsBytes = Base64.decode(intent.getStringExtra("imagen").getBytes(), Base64.DEFAULT);
                                // The "imagen" extra is Base64 text: it is decoded to bytes and
                                // then to a Bitmap, which GetCurveImage turns into a round avatar
                                // with a border.
                                Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);

                                // crear un objeto BitmapDrawable
                                BitmapDrawable bitmapDrawable = null;
                                bitmapDrawable	= new BitmapDrawable(getResources(), GetCurveImage(bitmap));

                                // aplicar el BitmapDrawable al fondo del widget
                                btnCabeza.setBackgroundDrawable(bitmapDrawable);

                                // The tag holds the sender name; the long-press handler compares
                                // it with each Cabeza's name to find the entry to remove.
                                btnCabeza.setTag(nombre);
                                btnCabeza.setTypeface(Typeface.DEFAULT_BOLD);


                                LinearLayout.LayoutParams layoutParams =
                                        new LinearLayout.LayoutParams( width,height );

                                // A 2 px bottom margin separates the avatar from its label.
                                layoutParams.setMargins( 0, 0, 0, 2 );

                                // Copied into a final local so the anonymous long-press listener
                                // can remove this box from the row.
                                final LinearLayout finalCajaLayout = cajaLayout;
                                // Tapping a head opens the reply panel addressed to this sender
                                // (sacaLeer sets nombreEnvio) and re-applies the non-focusable
                                // window params at the view's current y.
                                btnCabeza.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View vista) {
                                        Log.i("PULSADO", "->"+vista.getTag());

                                        sacaLeer(nombre);

                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                                    WindowManager.LayoutParams.TYPE_TOAST,
                                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                                    PixelFormat.TRANSLUCENT);

                                            params.gravity = Gravity.TOP | Gravity.LEFT;
                                            params.x = 0;
                                            View vistaResponder = chatHead.findViewById(R.id.vistaGrande);

                                            int sitioCorrecto = (int) TypedValue.applyDimension(
                                                    TypedValue.COMPLEX_UNIT_DIP, 000, getResources().getDisplayMetrics());
                                            int alturaActual = (int) vistaResponder.getY();
                                            params.y = alturaActual + sitioCorrecto;

                                            windowManager.updateViewLayout(vistaResponder, params);

                                        } else {
                                            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                                    WindowManager.LayoutParams.TYPE_PHONE,
                                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                                    PixelFormat.TRANSLUCENT);
                                            params.gravity = Gravity.TOP | Gravity.LEFT;
                                            params.x = 0;
                                            View vistaResponder = chatHead.findViewById(R.id.vistaGrande);

                                            int sitioCorrecto = (int) TypedValue.applyDimension(
                                                    TypedValue.COMPLEX_UNIT_DIP, 000, getResources().getDisplayMetrics());
                                            int alturaActual = (int) vistaResponder.getY();
                                            params.y = alturaActual + sitioCorrecto;

                                            windowManager.updateViewLayout(vistaResponder, params);
                                        }
                                    }
                                });

                                // Que hace cuando se pulsa mucho
                                btnCabeza.setOnLongClickListener(new View.OnLongClickListener() {
                                    // Long press on a head deletes it: the reply panel closes,
                                    // every Cabeza with this name leaves arrayCabezas and the
                                    // head's box leaves the row.
                                    @Override
                                    public boolean onLongClick(View vista) {

                                        Cabeza miCabeza;


                                        Log.i("ELIMINAMOS A", "->"+vista.getTag());

                                        meteLeer();



                                        // Matches on the tag set at creation, so removal goes by
                                        // sender name, not by position.
                                        for (int contador = 0; contador < arrayCabezas.size(); contador ++) {

                                            miCabeza = arrayCabezas.get(contador);

                                            if (miCabeza.getNombre().equals(vista.getTag())){

                                                // Eliminamos
                                                arrayCabezas.remove(miCabeza);

                                            }

                                        }

                                        LinearLayout vistaCabezas = (LinearLayout) chatHead.findViewById(R.id.vistaGrandeMensaje);


                                        // Only this head's own box is removed; the other heads
                                        // stay where they were.
                                        vistaCabezas.removeView(finalCajaLayout);

                                        return true;
                                    }


                                });

                                cajaLayout.addView(btnCabeza,layoutParams);

                                TextView txtNombre = new TextView(this);
                                // The size is given in dip units, so the label is 10 dp at every
                                // density, not 10 sp.
                                txtNombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
                                txtNombre.setTextColor(Color.parseColor("#eeeeee"));
                                txtNombre.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                // Long names wrap onto at most two lines, inside the 40 dp label
                                // width.
                                txtNombre.setMaxLines(2);
                                txtNombre.setText(nombre);
                                txtNombre.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                LinearLayout.LayoutParams layoutParamsTexto =
                                        new LinearLayout.LayoutParams( width,LinearLayout.LayoutParams.WRAP_CONTENT );

                                layoutParamsTexto.setMargins( 0, 1, 0, 0 );
                                cajaLayout.addView(txtNombre,layoutParamsTexto);

                                LinearLayout vistaCabezas = (LinearLayout) chatHead.findViewById(R.id.vistaGrandeMensaje);


                                // Index 0 puts the newest sender first, on the left of the row.
                                vistaCabezas.addView(cajaLayout,0);

                                // Re-applies the non-focusable window params at the view's current
                                // position after the new head is added.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                            WindowManager.LayoutParams.WRAP_CONTENT,
                                            WindowManager.LayoutParams.TYPE_TOAST,
                                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                            PixelFormat.TRANSLUCENT);

                                    params.gravity = Gravity.TOP | Gravity.LEFT;
                                    params.x = 0;
                                    View vistaResponder = chatHead.findViewById(R.id.vistaGrande);

                                    int sitioCorrecto = (int) TypedValue.applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP, 000, getResources().getDisplayMetrics());
                                    int alturaActual = (int) vistaResponder.getY();
                                    params.y = alturaActual + sitioCorrecto;

                                    windowManager.updateViewLayout(vistaResponder, params);

                                } else {
                                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                            WindowManager.LayoutParams.WRAP_CONTENT,
                                            WindowManager.LayoutParams.TYPE_PHONE,
                                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                            PixelFormat.TRANSLUCENT);
                                    params.gravity = Gravity.TOP | Gravity.LEFT;
                                    params.x = 0;
                                    View vistaResponder = chatHead.findViewById(R.id.vistaGrande);

                                    int sitioCorrecto = (int) TypedValue.applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP, 000, getResources().getDisplayMetrics());
                                    int alturaActual = (int) vistaResponder.getY();
                                    params.y = alturaActual + sitioCorrecto;

                                    windowManager.updateViewLayout(vistaResponder, params);
                                }
                        }



                        // Each message intent sets this EditText's and the send button's click
                        // listeners again; setOnClickListener replaces the previous one, so only
                        // one of each is active.
                        final EditText textEnviar = (EditText)chatHead.findViewById(R.id.editText);

                        // A tap on the reply field makes the overlay focusable and brings up the
                        // soft keyboard.
                        textEnviar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.i("PULSO", "EditText");
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                    // While typing, the window params drop FLAG_NOT_FOCUSABLE.
                                    // Without that the overlay cannot take focus and the soft
                                    // keyboard never reaches the EditText. The send handler puts
                                    // FLAG_NOT_FOCUSABLE back, so the overlay stops grabbing focus
                                    // once the reply is done. FLAG_NOT_TOUCH_MODAL passes touches
                                    // outside the panel on to the apps below.
                                    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                            WindowManager.LayoutParams.WRAP_CONTENT,
                                            WindowManager.LayoutParams.TYPE_TOAST,
                                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                            PixelFormat.TRANSLUCENT);

                                    params.gravity = Gravity.TOP | Gravity.LEFT;
                                    params.x = 0;
                                    View vistaResponder = chatHead.findViewById(R.id.vistaGrande);

                                    // Shifts the window 25 dp below the view's current y; at
                                    // density 3.0 with getY() of 120 px, params.y becomes 120 + 75
                                    // = 195.
                                    int sitioCorrecto = (int) TypedValue.applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
                                    int alturaActual = (int) vistaResponder.getY();
                                    params.y = alturaActual + sitioCorrecto;

                                    // Focus is requested before the window update so the field is
                                    // the focus target once the window can take focus.
                                    textEnviar.setFocusable(true);
                                    textEnviar.requestFocus();

                                    windowManager.updateViewLayout(vistaResponder, params);

                                } else {
                                    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                            WindowManager.LayoutParams.WRAP_CONTENT,
                                            WindowManager.LayoutParams.TYPE_PHONE,
                                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                            PixelFormat.TRANSLUCENT);
                                    params.gravity = Gravity.TOP | Gravity.LEFT;
                                    params.x = 0;
                                    View vistaResponder = chatHead.findViewById(R.id.vistaGrande);

                                    int sitioCorrecto = (int) TypedValue.applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
                                    int alturaActual = (int) vistaResponder.getY();
                                    params.y = alturaActual + sitioCorrecto;

                                    textEnviar.setFocusable(true);
                                    textEnviar.requestFocus();

                                    windowManager.updateViewLayout(vistaResponder, params);
                                }

                                inputManager = (InputMethodManager)
                                        getSystemService(Context.INPUT_METHOD_SERVICE);

                                if (inputManager != null) {
                                    // toggleSoftInput shows the keyboard if hidden and hides it if
                                    // shown, so a second tap on the field can close it.
                                    inputManager.toggleSoftInput(0,InputMethodManager.SHOW_IMPLICIT);
                                    Log.i("Teclado", "Lo saca");
                                } else {
                                    Log.i("Teclado", "No lo saca");
                                }

                            }
                        });

                        // The send button runs the whole reply round trip: hand-off to NLService,
                        // result check, window reset and closing the list.
                        Button btnEnviar = (Button)chatHead.findViewById(R.id.btnSend);

                        btnEnviar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View vista) {

                                Log.i("ENVIAR", "->"+vista.getTag());
                                // Empty text does nothing, so the panel stays open and NLService
                                // is never called.
                                if (!textEnviar.getText().toString().equals("")) {
                                    // The recipient is the static nombreEnvio, that is, the head
                                    // last opened through sacaLeer, not this intent's "nombre".
                                    NLService.responder(nombreEnvio, textEnviar.getText().toString());

                                     // MiTarea waits in the background and then shows the ok or ko
                                     // badge, giving NLService time to set its enviado flag.
                                     new EnvioMensajes.MiTarea().execute("");

                                    meteLeer();

                                    // FLAG_NOT_FOCUSABLE returns here, undoing the reply field's
                                    // focusable params, so the overlay stops holding keyboard
                                    // focus after sending.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                                WindowManager.LayoutParams.WRAP_CONTENT,
                                                WindowManager.LayoutParams.TYPE_TOAST,
                                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                                PixelFormat.TRANSLUCENT);

                                        params.gravity = Gravity.TOP | Gravity.LEFT;
                                        params.x = 0;
                                        View vistaResponder = chatHead.findViewById(R.id.vistaGrande);

                                        int sitioCorrecto = (int) TypedValue.applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP, 000, getResources().getDisplayMetrics());
                                        int alturaActual = (int) vistaResponder.getY();
                                        params.y = alturaActual + sitioCorrecto;

                                        windowManager.updateViewLayout(vistaResponder, params);

                                    } else {
                                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                                WindowManager.LayoutParams.WRAP_CONTENT,
                                                WindowManager.LayoutParams.TYPE_PHONE,
                                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                                PixelFormat.TRANSLUCENT);
                                        params.gravity = Gravity.TOP | Gravity.LEFT;
                                        params.x = 0;
                                        View vistaResponder = chatHead.findViewById(R.id.vistaGrande);

                                        int sitioCorrecto = (int) TypedValue.applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP, 000, getResources().getDisplayMetrics());
                                        int alturaActual = (int) vistaResponder.getY();
                                        params.y = alturaActual + sitioCorrecto;

                                        windowManager.updateViewLayout(vistaResponder, params);
                                    }
                                    // Runs the main button's tap handler; with the list open
                                    // (aparece true) that collapses it, so a send ends with the
                                    // overlay closed.
                                    btnAbrir.callOnClick();
                                }

                            }
                        });
                    }
                }
            }


        }

        // START_STICKY for handled intents, START_NOT_STICKY for null or foreign-package intents;
        // the "WhatsApp" early return also gives START_STICKY.
        return resultado;
    }

    /*
    *  Espera y muestra el resultado del envío
    * */

    private class MiTarea extends AsyncTask<String, Float, Integer> {

        /**
         * Waits off the main thread, then checks the send result on the main thread; the String
         * argument and Float progress type are not read.
         */
        protected void onPreExecute() {

        }

        /**
         * The value returned is always 0, and onPostExecute does not depend on it.
         */
        protected Integer doInBackground(String... urls) {

            try {
                // Fixed 1200 ms delay between the reply call and reading NLService.enviado; if the
                // flag is set later than that, the result shown may be stale.
                Thread.sleep(1200); // Esperar antes de comprobar el envío
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try{
                Log.i("EJECUTA", "LLEGA AQUI");
            } catch (Throwable t) {
                t.printStackTrace();
            }

            int totalSize = 0;
            return totalSize;
        }

        protected void onProgressUpdate(Float... valores) {

        }

        /**
         * onPostExecute runs on the main thread, so it may touch chatHead views through sacaOK
         * directly.
         */
        protected void onPostExecute(Integer bytes) {

            // true selects the ok image (code 1), anything else the ko image (code 2).
            if(NLService.enviado){
                Log.i("EJECUTA", "BIEN ENVIADO ");
                sacaOK(1);
            } else {
                sacaOK(2);
                Log.i("EJECUTA", "MAL ENVIADO ");
            }

        }



    }


    /**
     * Shows the send-result badge: 1 selects the ok image, 2 the ko image, and any other value
     * keeps the current background; it slides in over 600 ms, then out over 600 ms, and is
     * collapsed to 1x1 again.
     */
    public void sacaOK(int ok){

        ImageView okSend;
        okSend = (ImageView)chatHead.findViewById(R.id.oksend);

        switch (ok) {
            case 1:
                okSend.setBackgroundResource(R.drawable.oksend);

                break;
            case 2:
                okSend.setBackgroundResource(R.drawable.kosend);

                break;
            // Other codes keep whatever image the badge last had and still play the full
            // animation.
            default:
                // Nothing
        }

        YoYo.with(Techniques.SlideInLeft).duration(600).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

                ImageView okSend;

                okSend = (ImageView)chatHead.findViewById(R.id.oksend);

                LinearLayout vistaCabezas = (LinearLayout) chatHead.findViewById(R.id.vistaGrandeMensaje);

                RelativeLayout.LayoutParams tamano = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int sitioCorrecto = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
                // Places the badge just under the head row: row height plus 30 dp, for example 120
                // px plus 90 px gives a 210 px top margin at density 3.0.
                tamano.setMargins(0, vistaCabezas.getHeight() + sitioCorrecto, 0, 0);
                // The badge is 50 by 30 dp, which is 150 by 90 px at density 3.0.
                int alto = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
                int ancho = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                tamano.width = ancho;
                tamano.height = alto;
                okSend.setLayoutParams(tamano);

            }

            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {



                // Slide-out starts only once the slide-in ends, so the badge stays visible for
                // about 600 ms before leaving.
                YoYo.with(Techniques.SlideOutLeft).duration(600).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {

                        ImageView okSend;

                        okSend = (ImageView)chatHead.findViewById(R.id.oksend);
                        // Collapsed to 1x1 again so the badge takes no space until the next send.
                        okSend.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));

                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                    }
                }).playOn(chatHead.findViewById(R.id.oksend));


            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

            }

            @Override
            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

            }
        }).playOn(chatHead.findViewById(R.id.oksend));


    }

    /**
     * Opens the reply panel for one sender: the field is cleared, the hint shows the name,
     * nombreEnvio is set for the send handler, and the panel is sized under the head row.
     */
    public void sacaLeer(final String nombre){

    YoYo.with(Techniques.SlideInLeft).duration(400).withListener(new Animator.AnimatorListener() {
            @Override
        public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

                EditText textEnviar = (EditText)chatHead.findViewById(R.id.editText);
                textEnviar.setText("");
                textEnviar.setHint("Send to "+nombre);

                // Set in the animation start callback, so the recipient changes at the start of
                // the 400 ms slide, not when this method is called.
                nombreEnvio = nombre;

                View vistaResponder = chatHead.findViewById(R.id.vistaResponder);

                LinearLayout vistaCabezas = (LinearLayout) chatHead.findViewById(R.id.vistaGrandeMensaje);

                RelativeLayout.LayoutParams tamano = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int sitioCorrecto = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
                // The top margin of row height plus 30 dp puts the panel below the heads, the same
                // placement as the ok badge.
                tamano.setMargins(0, vistaCabezas.getHeight() + sitioCorrecto, 0, 0);
                // The width is raw pixels, not dp: a 420 px row gives a 600 px panel, while an 800
                // px row gives 800 px, so the panel is never narrower than 600 px.
                if (vistaCabezas.getWidth() < 600) { // 600 es el ancho mínimo
                    tamano.width = 600;
                } else {
                    tamano.width = vistaCabezas.getWidth();
                }

                Log.i("Tamaño",""+tamano.width);
                vistaResponder.setLayoutParams(tamano);

            }

            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {

            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

            }

            @Override
            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

            }
        }).playOn(chatHead.findViewById(R.id.vistaResponder));
    }

    /**
     * Closes the reply panel: it slides out over 400 ms, then shrinks to 1x1 and its text is
     * cleared; nombreEnvio is not reset.
     */
    public void meteLeer() {
        YoYo.with(Techniques.SlideOutLeft).duration(400).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

            }

            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {


                // Resizing waits for the animation end so the slide-out is visible before the
                // panel collapses.
                View vistaResponder = chatHead.findViewById(R.id.vistaResponder);
                vistaResponder.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
                EditText textEnviar = (EditText)chatHead.findViewById(R.id.editText);
                textEnviar.setText("");

            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

            }

            @Override
            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

            }
        }).playOn(chatHead.findViewById(R.id.vistaResponder));

    }

    /**
     * Opens the reply panel with an empty name: the hint reads "Send to " and nombreEnvio becomes
     * the empty string.
     */
    public void sacaMensaje(View v){

        Log.i("PULSADO", "->"+v.getTag());

        sacaLeer("");

    }



    /**
     * Reads the string "PANEL" from the private preferences file "mypre", giving the empty string
     * when it was never stored.
     */
    public String recuperaPanel(){
        String panel = "";
        SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
        panel = pref.getString("PANEL",""); // getting String
        return panel;
    }
    /*
    * Crea imagen circular
    * */
    public static Bitmap GetCurveImage(Bitmap bitmap) {
        // Makes a round avatar: corners are first rounded by GetCurveImageOld, then only pixels
        // inside a circle are kept on a canvas 8 px larger per side, and a 3 px border ring is
        // drawn on top.
        Bitmap bitmapOld = GetCurveImageOld(bitmap);

        final int w = bitmapOld.getWidth();
        final int h = bitmapOld.getHeight();
        // The radius is half the shorter side; a 100x80 image gives radius 40, so its wider sides
        // are trimmed to the circle.
        final int radio = Math.min(h / 2, w / 2);

        // For a 100x80 input the output is 108x88 px, centre (56, 46), with the image drawn from
        // offset 6 to leave room for the border.
        Bitmap output = Bitmap.createBitmap(w + 8, h + 8, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();

        paint.setAntiAlias(true);

        Canvas canvas = new Canvas(output);
        // Starts fully transparent so the area outside the circle stays clear.
        canvas.drawARGB(0, 0, 0, 0);

        paint.setStyle(Paint.Style.FILL);

        // This filled circle is only a mask: its alpha decides which pixels the SRC_IN draw below
        // keeps.
        canvas.drawCircle((w / 2) + 6, (h / 2) + 6, radio, paint);

        // SRC_IN keeps source pixels only where the canvas already has alpha, so the image shows
        // only inside the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmapOld, 6, 6, paint);

        // Dibuixem la vora
        paint.setXfermode(null);
        // Xfermode removed and style set to stroke, so the border paints over the image along the
        // same circle.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(android.graphics.Color.parseColor("#0f84a6"));
        paint.setStrokeWidth(3);
        // Same centre and radius as the mask, so the ring sits exactly on the avatar's edge; the 3
        // px stroke is centred on that path.
        canvas.drawCircle((w / 2) + 6, (h / 2) + 6, radio, paint);

        return output;
    }

    /**
     * Reads the "QAccess" preference from "mypre", giving "NO" when it was never stored.
     */
    public String recuperaQAccess(){
        String panel = "";
        SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
        panel = pref.getString("QAccess","NO"); // getting String
        return panel;
    }

    /**
     * Rounds the image's corners with a fixed 30 px radius and returns a new bitmap of the same
     * size; the input is not changed.
     */
    public static Bitmap GetCurveImageOld(Bitmap bitmap) {

        int width = bitmap.getWidth();

        int height = bitmap.getHeight();
        // The mask bitmap has the input's size; only its alpha matters, so the red fill colour has
        // no effect on the output.
        Bitmap rounder = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(rounder);

        Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        xferPaint.setColor(Color.RED);


        // The rounded rectangle covers the whole mask with 30 px corner radii; on a 60 px side the
        // corners meet and the shape becomes nearly round.
        canvas.drawRoundRect(new RectF(0, 0, width, height), 30, 30, xferPaint);

        // DST_IN keeps the destination (the copied image) only where the drawn mask is opaque,
        // making the corners transparent.
        xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas resultCanvas = new Canvas(result);
        resultCanvas.drawBitmap(bitmap, 0, 0, null);

        // Drawing the mask last with DST_IN cuts the corners out of the copy drawn just before.
        resultCanvas.drawBitmap(rounder, 0, 0, xferPaint);

        return result;
    }


}
