package renrelio.whatsapp.reply;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The quick-reply list of a head: one row a reply.
 */
public class respuestas_Adapter extends ArrayAdapter<String> {

    public respuestas_Adapter(Context context, List<String> respuestas) {
        super(context, android.R.layout.simple_list_item_1, respuestas);
    }
}
