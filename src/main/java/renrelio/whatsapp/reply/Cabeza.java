package renrelio.whatsapp.reply;

/**
 * A sender shown as a head in the quick-access panel (EnvioMensajes).
 */
public class Cabeza {

    private String nombre;

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
