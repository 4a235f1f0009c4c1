/*
 * Lets the user buy a premium licence through the Google Play in-app billing service and keeps the
 * result in the "mypre" SharedPreferences. onCreate starts binding the billing service, and the
 * connection callback fills mService later, on its own schedule. A purchase starts from goComprar,
 * goes through comprar, and finishes in onActivityResult. Both a successful purchase and an
 * "already owned" reply store Licencia = "SI" and call ChatHeadService.onLiberaPremium(). The
 * purchase button's state is read from two flags, "comprada" and "Licencia", each time the
 * activity is created.
 */
package renrelio.whatsapp.reply;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.util.AndroidException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

public class Premium extends ActionBarActivity {

    /**
     * Stays null until onServiceConnected runs, and becomes null again after a disconnection, so
     * every billing call depends on the bind having completed.
     */
    IInAppBillingService mService;
    /**
     * The product ID that goComprar asks Play to sell.
     */
    final String licencia="ampliacion_respuesta_app";
    final String licencia_prueba="android.test.purchased";

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("ENTRA","1");
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {Log.i("ENTRA","2");
            // Wraps the raw binder in the AIDL proxy so getBuyIntent can be called on it as an
            // ordinary method.
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0f84a6")));
        setContentView(R.layout.premium);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.parseColor("#0f84a6"));
            getWindow().setStatusBarColor(Color.parseColor("#0f84a6"));
        }
        Log.i("ENTRA", "ONCREATE");
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limits the bind to the Play Store package. bindService returns at once, and mService is
        // only usable after the connection callback.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);Log.i("ENTRA", "BINDEA");
        // The button is disabled and shows "Purchased" when "comprada" is anything other than
        // "NO", or when it is "NO" and "Licencia" is "SI". For example, comprada "NO" with
        // Licencia "NO" gives an enabled "Premium" button.
        if(recuperaCOMPRADA().equals("NO")) {
            if(recuperaLicencia().equals("SI")) {
                Button btnComprar = (Button) findViewById(R.id.button);
                btnComprar.setEnabled(false);
                btnComprar.setAlpha((float) 0.3);
                btnComprar.setText("Purchased");
            }else{
                Button btnComprar = (Button) findViewById(R.id.button);
                btnComprar.setEnabled(true);
                btnComprar.setAlpha((float) 1);
                btnComprar.setText("Premium");
            }
        }else{
            Button btnComprar = (Button) findViewById(R.id.button);
            btnComprar.setEnabled(false);
            btnComprar.setAlpha((float) 0.3);
            btnComprar.setText("Purchased");
        }
    }

    public String recuperaCOMPRADA() {
        SharedPreferences pref = getSharedPreferences("mypre", 0);
        // Returns "NO" when the key has never been written.
        return pref.getString("comprada", "NO");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only while a connected service is held.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    public void goComprar(View view)
    {
        Log.i("COMPRAR", "Comenzamos el proceso de compra");
            try {
                comprar(licencia,"inapp", 1001);
            } catch (AndroidException e) {
                e.printStackTrace();
            }

    }

    /**
     * Needs mService to be set. Asks the billing API, version 3 with no developer payload, for a
     * buy intent. Response 0 opens Play's purchase screen, and its result comes back through
     * onActivityResult under reqcode. Response 7 means the item is already owned, so it is treated
     * as a licence right away. Any other code only shows a toast.
     */
    public void comprar(String SKU, String TYPE, int reqcode) throws AndroidException {
        Log.i("SERVICIO",mService.toString());
        Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), SKU, TYPE, null);
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
            startIntentSenderForResult(pendingIntent.getIntentSender(),reqcode, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
        } else {
            switch (buyIntentBundle.getInt("RESPONSE_CODE")){
                case 7:
                    guardarLicencia("SI");
                    ChatHeadService.onLiberaPremium();
                    Toast.makeText(this, "Esta Licencia ya esta comprada!", Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(this, "Error desconocido", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The extras are read before the request code is checked.
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        switch (requestCode) {
            case 1001:
                // A resultCode of -1 is Activity.RESULT_OK. The licence is saved only after the
                // purchase JSON parses and yields productId, so a parse failure leaves Licencia
                // unchanged.
                if (resultCode == -1) {
                    try {
                        String sku = new JSONObject(purchaseData).getString("productId");
                        guardarLicencia("SI");
                        ChatHeadService.onLiberaPremium();
                        Toast.makeText(this, "Tu has comprado " + sku + ". Excelente eleccion, disfruta!", Toast.LENGTH_LONG).show();
                        break;
                    } catch (JSONException e) {
                        Toast.makeText(this, "Fallo al terminar la compra!!", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                        break;
                    }
                }
                break;
        }
    }

    public String recuperaLicencia() {
        SharedPreferences pref = getSharedPreferences("mypre", 0);
        // Stores "SI" once a purchase is confirmed. Returns "NO" when the key is unset.
        return pref.getString("Licencia", "NO");
    }

    public void guardarLicencia(String texto) {
        // Writes the "Licencia" key that recuperaLicencia reads back. commit writes synchronously,
        // so the value is stored before the caller goes on.
        SharedPreferences pref = getSharedPreferences("mypre", 0);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("Licencia", texto);

        // Commit the edits!
        editor.commit();
    }
}
