package renrelio.whatsapp.reply;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * The app's SQLite store: the senders' pictures (aliasImagenes) and the messages received
 * (mensajesRecibidos), both written by NLService.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "reply.db";
    private static final int DB_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE aliasImagenes (_id INTEGER PRIMARY KEY AUTOINCREMENT, usuario TEXT, imagen TEXT, tipo TEXT)");
        db.execSQL("CREATE TABLE mensajesRecibidos (_id INTEGER PRIMARY KEY AUTOINCREMENT, usuario TEXT, grupo TEXT, texto TEXT,"
                + " resumen TEXT, fecha INTEGER, isImg TEXT, nombreImagen TEXT, tipo TEXT, fecha_format TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Creates the database and its tables when they are not there yet.
     */
    public void createDataBase() throws IOException {
        getWritableDatabase();
    }

    public SQLiteDatabase openDataBase() throws SQLException {
        return getReadableDatabase();
    }
}
