/*
 * Shows a demo screen with a switch that mirrors whether notification-listener access is on, and
 * buttons that send sample chat messages to ChatHeadService. The switch reads
 * NLService.isNotificationAccessEnabled. Changing it by hand opens the system
 * notification-listener settings, and onResume brings the switch back in line afterwards. The
 * cambiado flag tells the listener which switch changes came from the code and which came from the
 * user. Each demo sends an "añadir" intent whose "text" extra holds three fields joined by
 * "##########": the content, a date string and a trailing marker (NO, SI, VI or SIP). The sender
 * avatar travels as Base64-encoded WEBP.
 */
package renrelio.whatsapp.reply;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TryMe extends ActionBarActivity {



    private final int REQUEST_CODE_WRITE_PERMISSIONS = 123;
    /**
     * Set true by comprobarCheck just before it calls setChecked itself, so the listener skips the
     * one callback that call causes. The listener then clears it.
     */
    public boolean cambiado=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0f84a6")));
        setContentView(R.layout.tryme);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.parseColor("#0f84a6"));
            getWindow().setStatusBarColor(Color.parseColor("#0f84a6"));
        }
        Log.i("ENTRA", "ONCREATE");
        // Runs before the listener is attached, so the first sync of the switch cannot open the
        // settings screen.
        comprobarCheck();
        final Switch swCheck = (Switch) findViewById(R.id.swCheck);
        swCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
               // A change made by the user does not grant access itself. It opens the settings
               // screen, and comprobarCheck fixes the switch on return.
               if(!cambiado){
                   goAcceso(null);
               }else{
                   cambiado=false;
               }
            }
        });

    }

    /**
     * For example, with access enabled and the switch off, cambiado becomes true and
     * setChecked(true) fires the listener, which clears the flag instead of opening settings. When
     * the switch already matches, setChecked is not called and cambiado is simply cleared.
     */
    public void comprobarCheck (){
        Switch swCheck = (Switch) findViewById(R.id.swCheck);
        if(NLService.isNotificationAccessEnabled){
            if(!swCheck.isChecked()){
                cambiado=true;
                swCheck.setChecked(true);
            }else{
                cambiado=false;
            }
        }else{
            if(swCheck.isChecked()){
                cambiado=true;
                swCheck.setChecked(false);
            }else{

                cambiado=false;
            }
        }

    }

    public void goAcceso(View v){
        try {
            // Starts the system screen where notification-listener access is granted. Any failure
            // to start it, such as no activity handling the action, is only printed.
            Intent intent =  new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            startActivity(intent);
            System.out.print("ACCESO");
        }
        catch ( Exception e ) {
            System.out.println(e.getMessage());
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Syncs the switch again after returning from settings, where access may have changed.
        comprobarCheck();
    }

    public void goText(View view)
    {
        Intent intent = new Intent(this, ChatHeadService.class);
        String tipo="whatsapp";
        String usuarioLanza="Sample Studio";
        intent.putExtra("title", usuarioLanza);
        // The content is a plain message with the NO marker, and "06-06-2006" fills the date
        // field.
        intent.putExtra("text", "Thanks for download!!"+"##########"+"06-06-2006"+"##########"+"NO");
        Bitmap largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.logogoticapp);
        intent.putExtra("imagen", BitMapToString(largeIcon));
        intent.putExtra("accion", "añadir");
        intent.putExtra("tipo", tipo);
        intent.putExtra("filtro", "");
        intent.setPackage(getPackageName());
        startService(intent);
    }
    public void goImage(View view)
    {
        Intent intent = new Intent(this, ChatHeadService.class);
        String tipo="whatsapp";
        String usuarioLanza="Sample Studio";
        intent.putExtra("title", usuarioLanza);
        // The content is a URL into the app's assets, paired with the SI marker.
        intent.putExtra("text", "file:///android_asset/imagen.jpg"+"##########"+"06-06-2006"+"##########"+"SI");
        Bitmap largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.logogoticapp);
        intent.putExtra("imagen", BitMapToString(largeIcon));
        intent.putExtra("accion", "añadir");
        intent.putExtra("tipo", tipo);
        intent.putExtra("filtro", "");
        intent.setPackage(getPackageName());
        startService(intent);
    }
    /**
     * Sends two messages in order: a "Video (00:49)" text with NO, then the raw video resource URI
     * with VI.
     */
    public void goVideo(View view)
    {
        Intent intent = new Intent(this, ChatHeadService.class);
        String tipo="whatsapp";
        String usuarioLanza="Sample Studio";
        intent.putExtra("title", usuarioLanza);
        intent.putExtra("text", "Video (00:49)"+"##########"+"06-06-2006"+"##########"+"NO");
        Bitmap largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.logogoticapp);
        intent.putExtra("imagen", BitMapToString(largeIcon));
        intent.putExtra("accion", "añadir");
        intent.putExtra("tipo", tipo);
        intent.putExtra("filtro", "");
        intent.setPackage(getPackageName());
        startService(intent);
        Intent intent2 = new Intent(this, ChatHeadService.class);
        String tipo2="whatsapp";
        String usuarioLanza2="Sample Studio";
        intent2.putExtra("title", usuarioLanza2);
        intent2.putExtra("text", "android.resource://"+getPackageName()+"/raw/video"+"##########"+"06-06-2006"+"##########"+"VI");
        Bitmap largeIcon2 = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.logogoticapp);
        intent2.putExtra("imagen", BitMapToString(largeIcon2));
        intent2.putExtra("accion", "añadir");
        intent2.putExtra("tipo", tipo2);
        intent2.putExtra("filtro", "");
        intent2.setPackage(getPackageName());
        startService(intent2);
    }
    public void goVoz(View view)
    {
        Intent intent = new Intent(this, ChatHeadService.class);
        String tipo="whatsapp";
        String usuarioLanza="Sample Studio";
        intent.putExtra("title", usuarioLanza);
        String path = Environment.getExternalStorageDirectory().toString();
        File vozPath= new File(path, "WhatsApp/Media/WhatsApp Voice Notes/");
        // Copies voz.opus from the assets into the WhatsApp voice notes folder on external
        // storage. moveFile logs any error and returns normally, so the message below is sent even
        // if the copy failed.
        moveFile("file:///android_asset/","voz.opus",vozPath.getPath());
        // Sends the absolute path of the copied file, with the SIP marker.
        intent.putExtra("text",vozPath+"/voz.opus"+"##########"+"06-06-2006"+"##########"+"SIP");
        Bitmap largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.logogoticapp);
        intent.putExtra("imagen", BitMapToString(largeIcon));
        intent.putExtra("accion", "añadir");
        intent.putExtra("tipo", tipo);
        intent.putExtra("filtro", "");
        intent.setPackage(getPackageName());
        startService(intent);
    }


    /**
     * Compresses at quality 100 as WEBP. Base64.DEFAULT inserts line breaks into the output, so
     * the receiver must decode it with a Base64 decoder that accepts them.
     */
    public String BitMapToString(Bitmap bitmap){
        ByteArrayOutputStream baos = new  ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP,100, baos);
        String temp = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        return temp;
    }

    /**
     * Rounds the corners with a 100-pixel radius. It first draws an opaque rounded-rectangle mask,
     * then draws the source and applies the mask with DST_IN, which keeps source pixels only where
     * the mask is opaque. For a 200×200 source, a radius of 100 turns the rectangle into a full
     * circle.
     */
    public static Bitmap GetCurveImage(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        //Bitmap with the required shape same as source
        Bitmap roundedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(roundedBitmap);
        //Bitmap overlay render in source Bitmap, Creating required shape
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        cv.drawRoundRect(new RectF(0, 0, width, height), 100, 100, paint);
        // Setting Xfermode
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        Bitmap finalBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        canvas.drawBitmap(source, 0.0f, 0.0f, null);
        canvas.drawBitmap(roundedBitmap, 0.0f, 0.0f, paint);
        return finalBitmap;
    }
    /**
     * Copies the asset inputFile to outputPath/inputFile, creating the directory if needed. Errors
     * are logged, not thrown.
     */
    private void moveFile(String inputPath, String inputFile, String outputPath) {

        InputStream in = null;
        OutputStream out = null;

        try {

            //create output directory if it doesn't exist
            File dir = new File (outputPath);
            if (!dir.exists())
            {
                dir.mkdirs();
            }


            in = getAssets().open(inputFile);
            out = new FileOutputStream(outputPath + "/" + inputFile);

            // Copies in chunks of up to 1024 bytes. read returns -1 at end of stream, and only the
            // bytes actually read are written each pass.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;

            // write the output file
            out.flush();
            out.close();
            out = null;

        }  catch (FileNotFoundException fnfe1) {
            Log.e("tag", fnfe1.getMessage());
        }  catch (Exception e) {
            Log.e("tag", e.getMessage());
        } finally {
            // Set to null once closed above; still open only when the copy failed.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (java.io.IOException e) {
                Log.e("tag", e.getMessage());
            }
        }

    }


}
