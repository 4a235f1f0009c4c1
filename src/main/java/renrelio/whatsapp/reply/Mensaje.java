package renrelio.whatsapp.reply;

/**
 * A received message. NLService creates it, but no member of it is used yet.
 */
public class Mensaje {
}
