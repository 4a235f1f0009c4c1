package renrelio.whatsapp.reply;

import android.view.View;

import java.util.ArrayList;

/**
 * One floating head: its window view, how many messages it holds, the messages (newest first)
 * and each one's bubble state ("OFF" closed, "ON" open), and where its window stands.
 */
public class ChatHead {

    private View vista;
    private int numero;
    private ArrayList<String> arrayMensaje;
    private ArrayList<String> arrayEstado;
    public int posicionX;
    public int posicionY;

    public View getVista() {
        return vista;
    }

    public void setVista(View vista) {
        this.vista = vista;
    }

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public ArrayList<String> getArrayMensaje() {
        return arrayMensaje;
    }

    public void setArrayMensaje(ArrayList<String> arrayMensaje) {
        this.arrayMensaje = arrayMensaje;
    }

    public ArrayList<String> getArrayEstado() {
        return arrayEstado;
    }

    public void setArrayEstado(ArrayList<String> arrayEstado) {
        this.arrayEstado = arrayEstado;
    }

    public void setPosicionX(int posicionX) {
        this.posicionX = posicionX;
    }

    public void setPosicionY(int posicionY) {
        this.posicionY = posicionY;
    }
}
