/*
 * Wraps two on-device SQLite files: a transit catalogue of streets, stops, bus lines and branches,
 * and a user store of cards, favourite stops and recently viewed stops. Each constructor opens
 * exactly one file into its own field, so a caller must build the instance that matches the
 * methods it will call and release it with the matching Close method. Many catalogue queries join
 * ramales to paradas through paradas_ramales and resolve street ids to names through calles. Every
 * query copies each cursor row into a JSONObject and collects them in a JSONArray. Errors inside
 * the try blocks are caught, so callers get an empty or partial array rather than an exception,
 * while AttachDB replaces the catalogue contents from another file inside one transaction.
 */
package com.jalvitro.movirosario.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances hold raw SQLiteDatabase handles with no locking of their own; every public method runs
 * on the calling thread and blocks until SQLite returns.
 */
public class DataBase {
    /**
     * openDatabase appends ".db", so this maps to tup.db in the app's database directory; both the
     * one-argument and the three-argument constructors open it.
     */
    public static final String NAME = "tup";
    /**
     * Maps to dbreg.db, opened only by the (Context, int) constructor; it holds the tarjetas,
     * favoritos and recientes tables.
     */
    public static final String NAME1 = "dbreg";
    public static final String TPARADAS = "paradas";
    public static final String TCALLES = "calles";
    public static final String TCOLECTIVOS = "colectivos";
    /**
     * Zero-padded with the largest unit first, so comparing two formatted values as text gives
     * their time order; getRecientes sorts on this text and removeReciente compares it with
     * SQLite's date().
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Set only by the one-argument constructor; getVersion, AttachDB, Close and every catalogue
     * query read it, so they throw NullPointerException on an instance built by another
     * constructor.
     */
    private SQLiteDatabase db;
    /**
     * Set only by the (Context, int) constructor; Close1 and all the card, favourite and recent
     * methods go through it.
     */
    private SQLiteDatabase db1;
    /**
     * Set only by the (Context, int, int) constructor and released by Close2; it opens the same
     * file as db, but no tables are created through it.
     */
    private SQLiteDatabase db2;
    private Context context;

    /**
     * Opens tup.db into db and creates any missing catalogue tables, so on a fresh install the
     * queries return empty arrays instead of failing on a missing table.
     */
    public DataBase(Context context){
        this.context = context;
        this.db = openDatabase(NAME);
        // Has to come after openDatabase, because ArmarBaseDeDatos writes through db.
        ArmarBaseDeDatos();
    }

    /**
     * Opens "dbreg" into db1 for the user-data methods and creates any missing tables. The int
     * argument only selects this overload.
     */
    public DataBase(Context context, int i) {
        this.context = context;
        this.db1=openDatabase(NAME1);
        // Column order matters: getTarjetas reads positions 0, 1 and 2 as id, dni and tarjeta, so
        // a new column added anywhere but the end would shift what it reads.
        this.db1.execSQL("CREATE TABLE IF NOT EXISTS tarjetas (fav INTEGER PRIMARY KEY AUTOINCREMENT, dni TEXT, tarjeta TEXT)");
        this.db1.execSQL("CREATE TABLE IF NOT EXISTS favoritos (id INTEGER PRIMARY KEY AUTOINCREMENT, parada TEXT, linea TEXT, calle TEXT, interseccion TEXT, desclinea TEXT)");
        // Here fecha sits at position 3, unlike favoritos, which is why getRecientes reads calle
        // from position 4 while getFavoritos reads it from 3.
        this.db1.execSQL("CREATE TABLE IF NOT EXISTS recientes (id INTEGER PRIMARY KEY AUTOINCREMENT, parada TEXT, linea TEXT, fecha TEXT, calle TEXT, interseccion TEXT, desclinea TEXT)");
    }

    /**
     * Opens tup.db into db2 without running ArmarBaseDeDatos, so its tables exist only if a
     * one-argument instance or AttachDB has already created them.
     */
    public DataBase(Context context, int i, int i2) {
        this.context = context;
        this.db2=openDatabase(NAME);
    }

    /**
     * Closes only db; Close1 and Close2 close the other two handles, and each of the three throws
     * NullPointerException when this instance never opened its handle.
     */
    public void Close(){
        this.db.close();
    }

    public void Close1() {
        this.db1.close();
    }

    public void Close2() {
        this.db2.close();
    }

    /**
     * Returns SQLite's user_version of tup.db; no method here sets it, so it reports whatever
     * value the file already holds, which is 0 for a newly created file.
     */
    public int getVersion(){
        return this.db.getVersion();
    }

    /**
     * Resolves dbName plus ".db" under the app's database directory and opens it, creating the
     * file when it is absent.
     */
    private SQLiteDatabase openDatabase(String dbName) {
        File dbFile = this.context.getDatabasePath(dbName + ".db");

        // SQLite cannot create missing folders, so the parent directory is made first on a fresh
        // install; mkdirs returning false because the folder already exists does no harm here.
        if (!dbFile.exists()) {
            dbFile.getParentFile().mkdirs();
        }

        SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(dbFile.getAbsolutePath(), null);
        // disableWriteAheadLogging exists only from API 16, so older devices skip the call and
        // keep their default journal mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            sqLiteDatabase.disableWriteAheadLogging();
        }

        return sqLiteDatabase;
    }

    /**
     * Creates the six catalogue tables if they are missing. Because every statement is IF NOT
     * EXISTS, running it again leaves existing tables and rows untouched; AttachDB relies on this
     * after it drops five of them.
     */
    private void ArmarBaseDeDatos() {

        // sen_x, cos_x, sen_y and cos_y feed the distance expressions in getClosePoint,
        // getClosePoint1 and getParadasCercanas, which expect the sine and cosine of punto_x and
        // punto_y in radians; in this class only AttachDB fills them, by copying.
        this.db.execSQL("CREATE TABLE IF NOT EXISTS paradas (id_parada INTEGER, calle_uno INTEGER,calle_dos INTEGER,cod_sms INTEGER,ochava VARCHAR(10),refugio VARCHAR(10),distrito VARCHAR(50),punto_x DOUBLE,punto_y DOUBLE, sen_x DOUBLE , cos_x DOUBLE , sen_y DOUBLE, cos_y DOUBLE)");
        this.db.execSQL("CREATE TABLE IF NOT EXISTS calles (id_calle INTEGER, nombre VARCHAR(50))");

        this.db.execSQL("CREATE TABLE IF NOT EXISTS ramales (id_ramal INTEGER, empresa INTEGER,linea VARCHAR(50),ramal VARCHAR(50),desclinearamal VARCHAR(50),fin_ida VARCHAR, fin_vuelta VARCHAR,desc_cuandollega VARCHAR,desc_trayecto VARCHAR)");
        // sentido is one character; getParadas picks fin_ida when it is 'I' and fin_vuelta for any
        // other value.
        this.db.execSQL("CREATE TABLE IF NOT EXISTS paradas_ramales (id_par_lin INTEGER, parada INTEGER,ramal INTEGER,sentido CHAR(1),orden INTEGER)");

        // AttachDB does not drop puntos_interes, so its rows survive a catalogue refresh, but that
        // refresh does not fill it either.
        this.db.execSQL("CREATE TABLE IF NOT EXISTS puntos_interes (lugar  VARCHAR(50), latitud DOUBLE,longitud DOUBLE)");
        this.db.execSQL("CREATE TABLE IF NOT EXISTS calles_abrev (calle  VARCHAR, desc VARCHAR)");
    }

    /**
     * Replaces five catalogue tables with the same tables from the file at pathDB. SELECT * copies
     * by position, so each source table must have the same column count and order as the CREATE
     * statements in ArmarBaseDeDatos.
     */
    public void AttachDB(String pathDB){

        // ATTACH runs before beginTransaction because SQLite refuses to attach a database while a
        // transaction is open; the path is bound as a parameter.
        this.db.execSQL("ATTACH DATABASE ? AS DB1",  new String[]{pathDB});

        // Drops, re-creation and copies share one transaction, so if any statement throws,
        // endTransaction rolls everything back and the old catalogue stays; the exception still
        // reaches the caller, since there is no catch.
        this.db.beginTransaction();
        try {

        // DROP TABLE has no IF EXISTS, so it relies on the tables the constructor created; a
        // missing table throws and rolls the whole refresh back.
        this.db.execSQL("DROP TABLE calles");
        this.db.execSQL("DROP TABLE paradas");
        this.db.execSQL("DROP TABLE paradas_ramales");
        this.db.execSQL("DROP TABLE ramales");
        this.db.execSQL("DROP TABLE calles_abrev");

        // Re-creates the dropped tables empty, using this class's schema rather than the source
        // file's.
        ArmarBaseDeDatos();

        this.db.execSQL("INSERT INTO calles SELECT * FROM DB1.calles");
        this.db.execSQL("INSERT INTO paradas SELECT * FROM DB1.paradas");
        this.db.execSQL("INSERT INTO paradas_ramales SELECT * FROM DB1.paradas_ramales");
        this.db.execSQL("INSERT INTO ramales SELECT * FROM DB1.ramales");
        this.db.execSQL("INSERT INTO calles_abrev SELECT * FROM DB1.calles_abrev");

        // Reached only when every statement above has succeeded; without this call endTransaction
        // would roll the refresh back.
        this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }

        Log.d("DATABASE", "CAMBIOS APLICADOS");
    }

    /**
     * Inserts one card row and returns its new fav id, or -1, which SQLiteDatabase.insert returns
     * instead of throwing when the row cannot be written. The long row id is cast to int, which
     * keeps its value up to Integer.MAX_VALUE.
     */
    public Integer addTarjeta(String dni, String nro_tarjeta){
        this.db1.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("dni", dni);
        values.put("tarjeta", nro_tarjeta);

        long insert = db1.insert("tarjetas",null,values);

        db1.setTransactionSuccessful();
        db1.endTransaction();

        return (int)insert;
    }
    /**
     * Deletes the card whose fav equals id; an id that has no row deletes nothing. id must not be
     * null, because toString is called on it.
     */
    public void removeTarjeta(Integer id){
        db1.beginTransaction();
        // fav is the first column of tarjetas, the one getTarjetas returns as "id".
        String deleteClause = "DELETE FROM tarjetas WHERE fav = ? ";
        db1.execSQL(deleteClause, new String[]{id.toString()});
        db1.setTransactionSuccessful();
        db1.endTransaction();
    }
    /**
     * Returns every card as {id, dni, tarjeta} in the order SQLite scans the table, since the
     * query has no ORDER BY.
     */
    public JSONArray getTarjetas(){
        JSONArray jsonArr = new JSONArray();
        Cursor c = null;
        try {
            c = db1.rawQuery("SELECT * FROM tarjetas", new String[0]);
            while (c.moveToNext()) {
                JSONObject json = new JSONObject();

                json.put("id", c.getInt(0));
                json.put("dni", c.getString(1));
                json.put("tarjeta", c.getString(2));

                jsonArr.put(json);
            }
        } catch (Exception e) {
            // The error is printed, and the method returns the objects already built.
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return jsonArr;

    }

    /**
     * Inserts a favourite and returns its new id, or -1 on failure. The table has no unique
     * constraint, so saving the same parada and linea twice stores two rows.
     */
    public Integer addFavorito(String parada, String linea, String calle, String interseccion, String desclinea){
        this.db1.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("parada", parada);
        values.put("linea", linea);
        values.put("calle", calle);
        values.put("interseccion", interseccion);
        values.put("desclinea", desclinea);

        long insert = db1.insert("favoritos",null,values);

        db1.setTransactionSuccessful();
        db1.endTransaction();

        return (int)insert;
    }
    /**
     * Deletes every favourite with this linea and parada, including duplicates left by repeated
     * addFavorito calls.
     */
    public void removeFavorito(String linea, String parada){
        db1.beginTransaction();
        String deleteClause = "DELETE FROM favoritos WHERE linea =? and parada=? ";
        db1.execSQL(deleteClause, new Object[]{linea, parada});
        db1.setTransactionSuccessful();
        db1.endTransaction();
    }
    /**
     * Returns every favourite as {id, parada, linea, calle, interseccion, desclinea}, read by
     * column position in table order.
     */
    public JSONArray getFavoritos(){

        JSONArray jsonArr = new JSONArray();
        Cursor c = null;
        try {
            c = db1.rawQuery("SELECT * FROM favoritos", new String[0]);
            while (c.moveToNext()) {
                JSONObject json = new JSONObject();

                json.put("id", c.getInt(0));
                json.put("parada", c.getString(1));
                json.put("linea", c.getString(2));
                json.put("calle", c.getString(3));
                json.put("interseccion", c.getString(4));
                json.put("desclinea", c.getString(5));

                jsonArr.put(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return jsonArr;
    }

    /**
     * Stores a recent stop stamped with the current time in DATE_FORMAT, using the device's
     * default time zone, and returns the new id or -1.
     */
    public Integer addReciente(String parada, String linea, String calle, String interseccion, String desclinea){
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        Date date = new Date();

        this.db1.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("parada", parada);
        values.put("linea", linea);
        values.put("fecha", dateFormat.format(date));
        values.put("calle", calle);
        values.put("interseccion", interseccion);
        values.put("desclinea", desclinea);

        long insert = db1.insert("recientes",null,values);

        db1.setTransactionSuccessful();
        db1.endTransaction();

        return (int)insert;
    }
    /**
     * Moves every matching recent row to the current time, so it rises to the top of getRecientes.
     * It runs outside any transaction and inserts nothing when no row matches.
     */
    public void updateReciente(String parada, String linea) {
        String sql = "UPDATE recientes set fecha='" + new SimpleDateFormat(DATE_FORMAT).format(new Date()) + "' where parada=? and linea=?";
        db1.execSQL(sql, new Object[]{parada, linea});
    }
    /**
     * Deletes recent rows from days before a cutoff. date('now','-N day') yields a bare
     * 'YYYY-MM-DD' in UTC, while fecha also carries a time, so a row from the cutoff day itself
     * has the same prefix, compares greater and is kept; with dias 7 only rows from more than 7
     * days back go, and with dias 0 rows from before today go.
     */
    public void removeReciente(int dias){
        String deleteClause = "DELETE FROM recientes WHERE fecha <= date('now','-"+dias+" day')";
        db1.execSQL(deleteClause);
    }

    /**
     * Returns all recent rows newest first; because fecha is fixed-width text, descending text
     * order is descending time order.
     */
    public JSONArray getRecientes(){
        JSONArray jsonArr = new JSONArray();
        Cursor c = null;
        try {
            c = db1.rawQuery("SELECT * FROM recientes order by fecha desc", new String[0]);
            while (c.moveToNext()) {
                JSONObject json = new JSONObject();

                json.put("id", c.getInt(0));
                json.put("parada", c.getString(1));
                json.put("linea", c.getString(2));
                json.put("fecha", c.getString(3));
                json.put("calle", c.getString(4));
                json.put("interseccion", c.getString(5));
                json.put("desclinea", c.getString(6));

                jsonArr.put(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return jsonArr;
    }

    /**
     * The method takes parada and then linea, but binds linea first to follow the placeholders.
     * fecha at position 3 is left out of each object.
     */
    public JSONArray getReciente(String parada, String linea){
        JSONArray jsonArr = new JSONArray();
        Cursor c = null;
        try {
            c = db1.rawQuery("SELECT * FROM recientes where linea=? and parada=?", new String[]{linea, parada});
            while (c.moveToNext()) {
                JSONObject json = new JSONObject();

                json.put("id", c.getInt(0));
                json.put("parada", c.getString(1));
                json.put("linea", c.getString(2));
                json.put("calle", c.getString(4));
                json.put("interseccion", c.getString(5));
                json.put("desclinea", c.getString(6));

                jsonArr.put(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return jsonArr;
    }

    /**
     * An empty array means the pair is not saved as a favourite; more than one object means it was
     * saved more than once.
     */
    public JSONArray getFavorito(String parada, String linea){
        JSONArray jsonArr = new JSONArray();
        Cursor c = null;
        try {
            c = db1.rawQuery("SELECT * FROM favoritos where linea=? and parada=?", new String[]{linea, parada});
            while (c.moveToNext()) {
                JSONObject json = new JSONObject();

                json.put("id", c.getInt(0));
                json.put("parada", c.getString(1));
                json.put("linea", c.getString(2));
                json.put("calle", c.getString(3));
                json.put("interseccion", c.getString(4));
                json.put("desclinea", c.getString(5));

                jsonArr.put(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return jsonArr;
    }

    /**
     * Lists every point of interest in tup.db as {lugar, latitud, longitud}, in table order.
     */
    public JSONArray getPuntosInteres()
    {
        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {
            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery("SELECT * FROM puntos_interes",new String[0]);

            // RECORRO LOS REGISTROS
            while (c.moveToNext())
            {
                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS
                json.put("lugar", c.getString(0));
                json.put("latitud", c.getDouble(1));
                json.put("longitud", c.getDouble(2));
                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally {
            if(c != null){
                c.close();
            }
        }
        // RETORNO EL JSONARRAY;
        return jsonArr;
    }

    /**
     * Returns the abbreviation rows whose calle equals the argument exactly; rtrim strips trailing
     * spaces from desc before it is read.
     */
    public JSONArray getCallesAbrev(String calle)
    {
        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {
            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery("SELECT calle,rtrim(desc) FROM calles_abrev where calle=?",new String[]{calle});

            // RECORRO LOS REGISTROS
            while (c.moveToNext())
            {
                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS
                json.put("calle", c.getString(0));
                json.put("desc", c.getString(1));

                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally {
            if(c != null){
                c.close();
            }
        }
        // RETORNO EL JSONARRAY;
        return jsonArr;
    }
    /**
     * Looks up a point of interest by name ignoring letter case, but COLLATE NOCASE folds only A
     * to Z, so accented letters must match exactly.
     */
    public JSONArray getCoordenadasPuntosInteres(String lugar)
    {
        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {
            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery("SELECT * FROM puntos_interes where lugar=? COLLATE NOCASE",new String[]{lugar});

            // RECORRO LOS REGISTROS
            while (c.moveToNext())
            {
                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS
                json.put("lugar", c.getString(0));
                json.put("latitud", c.getDouble(1));
                json.put("longitud", c.getDouble(2));
                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally {
            if(c != null){
                c.close();
            }
        }
        // RETORNO EL JSONARRAY;
        return jsonArr;
    }

    /**
     * Returns the coordinates of the stops with this SMS code, renaming punto_x to latitud and
     * punto_y to longitud.
     */
    public JSONArray getCoordenadasParada(int cod_sms)
    {
        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        // cod_sms carries no unique constraint, so several stops sharing a code each add their own
        // entry.
        try {
            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery("SELECT punto_x as latitud,punto_y as longitud FROM paradas where cod_sms="+cod_sms,new String[0]);
            // RECORRO LOS REGISTROS
            while (c.moveToNext())
            {
                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS
                json.put("latitud", c.getDouble(0));
                json.put("longitud", c.getDouble(1));
                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally {
            if(c != null){
                c.close();
            }
        }
        // RETORNO EL JSONARRAY;
        return jsonArr;
    }

    /**
     * One entry per line that has a desc_cuandollega. id_ramal and empresa are neither grouped nor
     * aggregated, so SQLite takes them from one arbitrary row of each line; id_linea therefore
     * holds an id_ramal value of one of that line's branches.
     */
    public JSONArray getLineas()
    {
        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {
            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery("SELECT linea,id_ramal,empresa FROM ramales where desc_cuandollega is not null GROUP BY linea ORDER BY linea",new String[0]);
            // RECORRO LOS REGISTROS
            while (c.moveToNext())
            {
                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();
                // CREO PARES ASOCIATIVOS
                json.put("linea", c.getString(0));
                // The integer columns are read with getString, which gives their decimal text, so
                // id_linea and empresa are strings in the JSON.
                json.put("id_linea", c.getString(1));
                json.put("empresa", c.getString(2));
                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally {
            if(c != null){
                c.close();
            }
        }
        // RETORNO EL JSONARRAY;
        return jsonArr;
    }

    /**
     * Returns one entry per branch that has a desc_trayecto, sorted by it. Nothing is grouped, so
     * two branches with the same desc_trayecto give two entries, and the key "linea" carries
     * desc_trayecto rather than ramales.linea.
     */
    public JSONArray getLineasTrayecto(){
        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {
            c=this.db.rawQuery("SELECT desc_trayecto,id_ramal,empresa FROM ramales where desc_trayecto is not null  ORDER BY desc_trayecto",new String[0]);
            // RECORRO LOS REGISTROS
            while (c.moveToNext())
            {
                JSONObject json = new JSONObject();
                json.put("linea", c.getString(0));
                json.put("id_linea", c.getString(1));
                json.put("empresa", c.getString(2));
                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return jsonArr;
    }

    /**
     * Finds the empresa of branches whose desc_cuandollega equals the number. The int is written
     * into the SQL text, and SQLite applies the column's TEXT affinity to it, so 12 matches a
     * stored '12' but not ' 12'.
     */
    public JSONArray getEmpresa(int desclinea)
    {
        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {
            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery("SELECT empresa FROM ramales where desc_cuandollega="+desclinea,new String[0]);

            // RECORRO LOS REGISTROS
            while (c.moveToNext())
            {
                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS
                json.put("empresa", c.getString(0));
                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally {
            if(c != null){
                c.close();
            }
        }
        // RETORNO EL JSONARRAY;
        return jsonArr;
    }
    /**
     * GROUP BY linea folds all of the line's branches into one row, so at most one entry comes
     * back, its value taken from an arbitrary branch; the key is "linea" though the value is
     * desc_cuandollega.
     */
    public JSONArray getDescLinea(String linea)
    {
        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {
            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery("SELECT desc_cuandollega FROM ramales where linea=? GROUP BY linea",new String[]{linea});

            // RECORRO LOS REGISTROS
            while (c.moveToNext())
            {
                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS
                json.put("linea", c.getString(0));
                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally {
            if(c != null){
                c.close();
            }
        }
        // RETORNO EL JSONARRAY;
        return jsonArr;
    }
    /**
     * Lists lines with a desc_cuandollega that stop at the corner of two streets given as LIKE
     * patterns, so ASCII case is ignored and % and _ act as wildcards. Each name goes through a
     * scalar subquery that yields one matching id, or NULL when none matches, which empties the
     * result. Corners are compared as the text calle_uno||calle_dos, so ids 12 and 345 form
     * '12345'.
     */
    public JSONArray getLineasPorCalle(String calle1,String calle2)
    {
        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {
            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery("select distinct ram.linea from ramales ram inner join paradas_ramales pram on ram.id_ramal=pram.ramal " +
                    " inner join paradas par on par.id_parada=pram.parada where desc_cuandollega is not null and calle_uno||calle_dos in (" +
                    "    select calle_uno||calle_dos from paradas where calle_uno = (SELECT id_calle FROM calles WHERE nombre LIKE ? )" +
                    "    \tand calle_dos=  (SELECT id_calle FROM calles WHERE nombre LIKE ? ) group by calle_dos order by 1) order by 1",new String[]{calle1, calle2});

            // RECORRO LOS REGISTROS
            while (c.moveToNext()) {
                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS
                json.put("linea", c.getString(0));
                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally {
            if(c != null){
                c.close();
            }
        }
        // RETORNO EL JSONARRAY;
        return jsonArr;
    }
    /**
     * Lists the calle_uno names of every stop the line serves; GROUP BY 1 removes duplicates and
     * ORDER BY 1 sorts them. The argument is compared with ramales.linea.
     */
    public JSONArray getCalles(String coche)
    {
        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {
            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery("select nombre from ramales ram "+
                    "      inner join paradas_ramales pram on ram.id_ramal=pram.ramal"+
                    " inner join paradas par   on par.id_parada=pram.parada"+
                    " inner join calles cal on id_calle=calle_uno"+
                    " where linea=? group by 1 order by 1",new String[]{coche});

            // RECORRO LOS REGISTROS
            while (c.moveToNext())
            {

                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS
                json.put("calle", c.getString(0));

                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally {
            if(c != null){
                c.close();
            }
        }
        // RETORNO EL JSONARRAY;
        return jsonArr;
    }
    /**
     * Lists each street name that is calle_uno of at least one stop, once and sorted; names that
     * appear only as calle_dos are left out.
     */
    public JSONArray getTodasCalles()
    {
        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {
            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery("select nombre from paradas par inner JOIN  calles  on par.calle_uno=id_calle group by nombre order by 1",new String[0]);

            // RECORRO LOS REGISTROS
            while (c.moveToNext())
            {

                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS
                json.put("calle", c.getString(0));

                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally {
            if(c != null){
                c.close();
            }
        }
        // RETORNO EL JSONARRAY;
        return jsonArr;
    }
    /**
     * Works in two steps: the subquery finds calle_dos ids of the line's stops whose calle_uno is
     * named calle, and the outer query turns them into distinct names. Inside the subquery nombre
     * refers to cal, the only calles alias there, which is joined on calle_uno.
     */
    public JSONArray getInterseccion(String coche, String calle)
    {
        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {
            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery("\t\t\t\t\tselect distinct nombre from calles where id_calle in ("+
                    "  select calle_dos from ramales ram" +
                    "       inner join paradas_ramales pram on ram.id_ramal=pram.ramal"+
                    " inner join paradas par on par.id_parada=pram.parada " +
                    " inner join calles cal on id_calle=calle_uno"+
                    " where linea=? and nombre =? group by 1 order by 1)",new String[]{coche, calle});

            // RECORRO LOS REGISTROS
            while (c.moveToNext())
            {

                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS
                json.put("interseccion", c.getString(0));

                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally {
            if(c != null){
                c.close();
            }
        }
        // RETORNO EL JSONARRAY;
        return jsonArr;
    }
    /**
     * Returns every street that meets the one matched by the LIKE pattern, across all lines; only
     * one id is used if the pattern matches several streets.
     */
    public JSONArray getInterseccionPorCalle(String calle)
    {
        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {
            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery("select * from calles where id_calle in ("+
                    " select calle_dos from paradas where calle_uno = (SELECT id_calle FROM calles WHERE nombre LIKE ? ) group by calle_dos order by 1) ",new String[]{calle});

            // RECORRO LOS REGISTROS
            while (c.moveToNext())
            {

                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS
                json.put( "interseccion", c.getString(1) );

                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }
        } catch (Exception ex)
        {
            // SELECT * on calles puts nombre at position 1, which is the column the loop reads.
            ex.printStackTrace();
        } finally {
            if(c != null){
                c.close();
            }
        }
        // RETORNO EL JSONARRAY;
        return jsonArr;
    }

    /**
     * Returns a line's stops at a corner with their destination, ordered by orden. In WHERE, calle
     * and interseccion resolve to the aliases of the two name subqueries, which SQLite allows.
     * CASE picks fin_ida when sentido is 'I' and fin_vuelta for anything else, NULL included; only
     * cod_sms and destino go into the JSON.
     */
    public JSONArray getParadas(String coche, String calle, String interseccion)
    {
        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {
            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery("select ram.linea,cod_sms,(select nombre as calle from calles cal1 where cal1.id_calle=calle_uno) calle ," +
                    "(select nombre as calle from calles cal1 where cal1.id_calle=calle_dos) interseccion, CASE sentido WHEN 'I' THEN fin_ida ELSE fin_vuelta END as destino "+
                    " from ramales ram inner join paradas_ramales pram on ram.id_ramal=pram.ramal " +
                    " inner join paradas par on par.id_parada=pram.parada where "+
                    "linea=? and calle=? and interseccion=? GROUP BY linea,cod_sms,calle,interseccion order by orden",new String[]{coche, calle, interseccion});

            // RECORRO LOS REGISTROS
            while (c.moveToNext())
            {

                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS
                json.put( "parada", c.getString(1) );
                json.put( "destino", c.getString(4) );

                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }  finally {
            if(c != null){
                c.close();
            }
        }
        // RETORNO EL JSONARRAY;
        return jsonArr;
    }
    /**
     * Returns the SMS code of the line's stop at the corner of two exactly named streets. GROUP BY
     * linea folds every match into one row, so if the line has several stops there, an arbitrary
     * cod_sms comes back. The bind order calle1, calle2, coche follows the placeholders.
     */
    public JSONArray getNroParada(String coche, String calle1,String calle2)
    {
        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {
            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery(" select cod_sms "+
                    "   from ramales ram inner join paradas_ramales pram on ram.id_ramal=pram.ramal "+
                    "     inner join paradas par on par.id_parada=pram.parada  "+
                    "  INNER JOIN calles cal1 on calle_uno = cal1.id_calle"+
                    "  INNER JOIN calles cal2 on calle_dos = cal2.id_calle "+
                    "     where cal1.nombre=?" +
                    " and cal2.nombre=?" +
                    " and linea= ? GROUP BY linea",new String[]{calle1, calle2, coche});

            // RECORRO LOS REGISTROS
            while (c.moveToNext())
            {

                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS
                json.put( "parada", c.getString(0) );

                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }  finally {
            if(c != null){
                c.close();
            }
        }
        // RETORNO EL JSONARRAY;
        return jsonArr;
    }

    /**
     * Builds one "A Y B" label per stop with this SMS code; Java string concatenation turns a NULL
     * name into the text "null", giving for example "X Y null".
     */
    public JSONArray getCallesSMS(String cod_sms){
        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {
            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery("select (select nombre as calle from calles cal1 where cal1.id_calle=calle_uno) calle ,"+
                    "(select nombre as calle from calles cal1 where cal1.id_calle=calle_dos) interseccion from  paradas where cod_sms=?",new String[]{cod_sms});

            // RECORRO LOS REGISTROS
            while (c.moveToNext())
            {

                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS
                json.put( "calles", c.getString(0)+" Y "+c.getString(1) );

                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }  finally {
            if(c != null){
                c.close();
            }
        }
        // RETORNO EL JSONARRAY;
        return jsonArr;
    }
    /**
     * Joins the lines serving an exactly named corner into one string with ' - ' between them. The
     * outer query aggregates without GROUP BY, so it returns exactly one row; with no match its
     * value is NULL, and JSONObject.put with a null value removes the key, leaving one empty
     * object in the array.
     */
    public JSONArray getLineasSMS(String calle1,String calle2)
    {
        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {
            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery("select group_concat(linea,' - ') from (select ram.linea "+
                    " from ramales ram inner join paradas_ramales pram on ram.id_ramal=pram.ramal "+
                    "    inner join paradas par on par.id_parada=pram.parada "+
                    "     "+
                    "	INNER JOIN calles cal1 on calle_uno = cal1.id_calle"+
                    "	INNER JOIN calles cal2 on calle_dos = cal2.id_calle "+
                    "    where cal1.nombre=? and cal2.nombre=? GROUP BY linea)",new String[]{calle1, calle2});

            // RECORRO LOS REGISTROS
            while (c.moveToNext())
            {

                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS
                json.put( "lineas", c.getString(0) );

                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }  finally {
            if(c != null){
                c.close();
            }
        }
        // RETORNO EL JSONARRAY;
        return jsonArr;
    }

    /**
     * Returns every stop of the branch whose desc_trayecto equals recorrido, in route order.
     * ifnull turns a missing orden into 0, and ORDER BY orden uses that output alias, so stops
     * without an order come first. On any error the array holds only the rows built so far, and
     * nothing is logged.
     */
    public JSONArray getParadasRecorrido(String recorrido){
        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {
            String query="SELECT cod_sms as nroparada,ram.linea,ram.ramal,sentido,ifnull(orden,0) as orden,cal1.nombre as calle,cal2.nombre as interseccion,punto_x as latitud,punto_y as longitud " +
                    "FROM paradas_ramales pram " +
                    " INNER JOIN paradas par on pram.parada = par.id_parada " +
                    "INNER JOIN ramales ram on ram.id_ramal = pram.ramal " +
                    "INNER JOIN calles cal1 on calle_uno = cal1.id_calle " +
                    "INNER JOIN calles cal2 on calle_dos = cal2.id_calle " +
                    "WHERE ram.desc_trayecto=? " +
                    "GROUP BY cod_sms,ram.linea,ram.ramal,sentido,orden,cal1.nombre,cal2.nombre,punto_x,punto_y order by orden";

            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery(query,new String[]{recorrido});

            // RECORRO LOS REGISTROS
            while (c.moveToNext()){
                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS
                json.put( "cod_sms", c.getInt(0) );
                json.put( "linea", c.getString(1) );
                json.put( "ramal", c.getString(2) );
                json.put( "sentido", c.getString(3) );
                // orden is read as a double, the same type getSiguienteParada takes for its lower
                // bound.
                json.put( "orden", c.getDouble(4) );
                json.put( "calle", c.getString(5) );
                json.put( "interseccion", c.getString(6) );
                // latitud and longitud come from punto_x and punto_y, the same mapping
                // getCoordenadasParada uses.
                json.put( "latitud", c.getDouble(7) );
                json.put( "longitud", c.getDouble(8) );

                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }
        } catch (Exception ex){
        } finally {
            if(c != null){
                c.close();
            }
        }

        return jsonArr;
    }

    /**
     * Returns the one stop of recorrido with the smallest orden above the given value, or an empty
     * array past the last stop; with 5.0 the SQL reads "orden > 5.0" and a stop at 6 wins over one
     * at 7.
     */
    public JSONArray getSiguienteParada(String recorrido, double orden){
        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {
            // In WHERE, orden names the table column rather than the ifnull alias, so stops whose
            // orden is NULL never match here, unlike in getParadasRecorrido where they sort as 0.
            String query="SELECT cod_sms as nroparada,ram.linea,ram.ramal,sentido,ifnull(orden,0) as orden,cal1.nombre as calle,cal2.nombre as interseccion,punto_x as latitud,punto_y as longitud " +
                    "FROM paradas_ramales pram " +
                    " INNER JOIN paradas par on pram.parada = par.id_parada " +
                    "INNER JOIN ramales ram on ram.id_ramal = pram.ramal " +
                    "INNER JOIN calles cal1 on calle_uno = cal1.id_calle " +
                    "INNER JOIN calles cal2 on calle_dos = cal2.id_calle " +
                    "WHERE ram.desc_trayecto=? and orden > "+orden+ "  "+
                    "GROUP BY cod_sms,ram.linea,ram.ramal,sentido,orden,cal1.nombre,cal2.nombre,punto_x,punto_y ORDER BY orden LIMIT 1 ";

            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery(query,new String[]{recorrido});

            // RECORRO LOS REGISTROS
            while (c.moveToNext()){
                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS
                json.put( "cod_sms", c.getInt(0) );
                json.put( "linea", c.getString(1) );
                json.put( "ramal", c.getString(2) );
                json.put( "sentido", c.getString(3) );
                json.put( "orden", c.getDouble(4) );
                json.put( "calle", c.getString(5) );
                json.put( "interseccion", c.getString(6) );
                json.put( "latitud", c.getDouble(7) );
                json.put( "longitud", c.getDouble(8) );

                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }
        } catch (Exception ex){
        } finally {
            if(c != null){
                c.close();
            }
        }

        return jsonArr;
    }

    /**
     * Returns the coordinates of one stop of recorrido at the named corner; LIMIT 1 without ORDER
     * BY leaves it to SQLite which matching row comes back. In WHERE, calle and interseccion
     * resolve to the subquery aliases.
     */
    public JSONArray getCoordenadasParada(String recorrido, String calle, String interseccion){
        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {
            String query="select (select nombre as calle from calles cal1 where cal1.id_calle=calle_uno) as calle," +
                    "(select nombre as calle from calles cal1 where cal1.id_calle=calle_dos) as interseccion," +
                    "punto_x,punto_y from ramales ram " +
                    " inner join paradas_ramales pram on ram.id_ramal=pram.ramal " +
                    " inner join paradas par on par.id_parada=pram.parada where "+
                    " ram.desc_trayecto=? and calle=? and interseccion=? limit 1 ";

            // GENERO SELECT PASANDO PARAMETROS

            c=this.db.rawQuery(query,new String[]{recorrido, calle, interseccion});

            // RECORRO LOS REGISTROS
            while (c.moveToNext()){
                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS

                json.put( "calle", c.getString(0) );
                json.put( "interseccion", c.getString(1) );
                json.put( "latitud", c.getDouble(2) );
                json.put( "longitud", c.getDouble(3) );

                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }
        } catch (Exception ex){
        } finally {
            if(c != null){
                c.close();
            }
        }

        return jsonArr;
    }

    /**
     * Finds the stop of branch id_ramal, in direction sentido, nearest to the given point within
     * radio, and returns at most that one stop with its distance. A null id_ramal becomes the text
     * "null" in the SQL and matches nothing, giving an empty array.
     */
    public JSONArray getClosePoint(String latitud, String logitud, Integer radio,Integer id_ramal,String sentido) {
        // Parsing runs outside the try, so a null string throws NullPointerException and text such
        // as "abc" throws NumberFormatException to the caller; a null radio also throws when it is
        // unboxed below.
        double tmp_lat = Double.parseDouble(latitud);
        double tmp_log = Double.parseDouble(logitud);

        // Degrees to radians through multiplying by 2π/360; 45 becomes about 0.7854.
        double sen_lat = Math.sin(tmp_lat * 2 * Math.PI / 360);
        double cos_lat = Math.cos(tmp_lat * 2 * Math.PI / 360);
        double sen_log = Math.sin(tmp_log * 2 * Math.PI / 360);
        double cos_log = Math.cos(tmp_log * 2 * Math.PI / 360);

        // Turns radio into an angle by dividing by 1000 and by 6371; radio 500 gives 0.5 / 6371 ≈
        // 7.85e-5 rad, whose cosine is about 0.99999999692.
        double ang_radio = radio / 1000.0 / 6371.0;
        // The query compares cosines, not angles: a nearer stop has a smaller angle and so a
        // larger cosine. That is why HAVING distancia > ang_coseno keeps the stops inside the
        // radius and ORDER BY distancia DESC puts the nearest first.
        double ang_coseno = Math.cos(ang_radio);

        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {
            // distancia is sin(lat)·sen_x + cos(lat)·cos_x·cos(y − lon), since cos_y·cos(lon) +
            // sen_y·sin(lon) equals cos(y − lon). This is the cosine of the angle between point
            // and stop when the sen_ and cos_ columns hold the stop's sines and cosines in
            // radians. The Java doubles are written into the SQL as text.
            String query="SELECT cod_sms as nroparada,ram.linea,ram.ramal,sentido,ifnull(orden,0) as orden,cal1.nombre as calle,cal2.nombre as interseccion,punto_x as latitud,punto_y as longitud, sen_x * "+sen_lat+" + cos_x * "+cos_lat+" *  (cos_y * "+cos_log+" + sen_y * "+sen_log+") AS distancia " +
                    "FROM paradas_ramales pram " +
                    " INNER JOIN paradas par on pram.parada = par.id_parada " +
                    "INNER JOIN ramales ram on ram.id_ramal = pram.ramal " +
                    "INNER JOIN calles cal1 on calle_uno = cal1.id_calle " +
                    "INNER JOIN calles cal2 on calle_dos = cal2.id_calle " +
                    "WHERE ram.id_ramal="+id_ramal+" AND sentido=? " +
                    "GROUP BY cod_sms,ram.linea,ram.ramal,sentido,orden,cal1.nombre,cal2.nombre,punto_x,punto_y HAVING distancia > "+ang_coseno+" ORDER BY distancia DESC LIMIT 1";

            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery(query, new String[]{sentido});

            // LIMIT 1 lets at most one row through; no stop inside radio gives an empty array.
            while (c.moveToNext()) {

                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS
                json.put( "cod_sms", c.getInt(0) );
                json.put( "linea", c.getString(1) );
                json.put( "ramal", c.getString(2) );
                json.put( "sentido", c.getString(3) );
                json.put( "orden", c.getDouble(4) );
                json.put( "calle", c.getString(5) );
                json.put( "interseccion", c.getString(6) );
                json.put( "latitud", c.getDouble(7) );
                json.put( "longitud", c.getDouble(8) );
                // Reverses the conversion above: acos turns the cosine back into an angle, and
                // multiplying by 6371 and 1000 gives radio's unit, so a cosine of 0.99999999692
                // becomes about 500. Values of 1.0 or more are clamped, because acos of anything
                // above 1 is NaN and JSONObject.put rejects NaN with a JSONException; the clamp
                // yields about 1.414e-7 rad, roughly 0.9 instead of 0.
                json.put( "distancia", (Math.acos(c.getDouble(9) >= 1.0 ? 0.99999999999999 : c.getDouble(9)) * 6371.0) * 1000.0);

                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }
        } catch (Exception ex) {
        } finally {
            if(c != null){
                c.close();
            }
        }

        return jsonArr;
    }

    /**
     * Lists every corner within radio of the point, nearest first, with the lines stopping there
     * joined by ' - '. The inner query makes one row per corner and line, limited to branches with
     * a desc_cuandollega; the outer query folds those into one row per corner. No LIMIT applies,
     * so all corners in range come back.
     */
    public JSONArray getClosePoint1(String latitud, String logitud,Integer radio) {
        double tmp_lat = Double.parseDouble(latitud);
        double tmp_log = Double.parseDouble(logitud);

        double sen_lat = Math.sin(tmp_lat * 2 * Math.PI / 360);
        double cos_lat = Math.cos(tmp_lat * 2 * Math.PI / 360);
        double sen_log = Math.sin(tmp_log * 2 * Math.PI / 360);
        double cos_log = Math.cos(tmp_log * 2 * Math.PI / 360);

        double ang_radio = radio / 1000.0 / 6371.0;
        double ang_coseno = Math.cos(ang_radio);

        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {

            // distancia, punto_x and punto_y are bare columns in grouped queries, so SQLite takes
            // them from one arbitrary row of each group, and the HAVING test uses that row's
            // value; for a corner served by several stops, the distance and position reported
            // belong to one of them.
            String query="select calle,interseccion,distancia, group_concat(linea,\' - \') lineas,punto_x,punto_y from ( " +
                    "SELECT cal1.nombre as calle,cal2.nombre as interseccion,   sen_x * "+sen_lat+"  + cos_x * "+cos_lat+" *  (cos_y * "+cos_log+"  + sen_y * "+sen_log+") AS distancia,linea,punto_x,punto_y  " +
                    "FROM paradas_ramales pram  " +
                    " INNER JOIN paradas par on pram.parada = par.id_parada " +
                    " INNER JOIN ramales ram on ram.id_ramal = pram.ramal " +
                    " INNER JOIN calles cal1 on calle_uno = cal1.id_calle" +
                    " INNER JOIN calles cal2 on calle_dos = cal2.id_calle where desc_cuandollega is not null " +
                    "GROUP BY cal1.nombre,cal2.nombre,linea HAVING distancia > "+ang_coseno+
                    " ORDER BY linea ) "+
                    " GROUP BY calle,interseccion order by distancia desc ";

            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery(query, new String[0]);

            while (c.moveToNext()) {

                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS
                json.put( "calle", c.getString(0) );
                json.put( "interseccion", c.getString(1) );
                // Same reversal and clamp as in getClosePoint, then rounded to a whole number and
                // stored as a string: 499.6 becomes "500".
                json.put( "distancia", String.format("%.0f",(Math.acos(c.getDouble(2) >= 1.0 ? 0.99999999999999 : c.getDouble(2)) * 6371.0) * 1000.0));
                json.put( "lineas", c.getString(3) );
                // Here the keys keep the raw names punto_x and punto_y, while the other finders
                // rename them to latitud and longitud.
                json.put( "punto_x", c.getDouble(4) );
                json.put( "punto_y", c.getDouble(5) );

                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }
        } catch (Exception ex) {
        } finally {
            if(c != null){
                c.close();
            }
        }

        return jsonArr;
    }

    /**
     * Same nearest-stop search as getClosePoint, but it picks the branch by desc_trayecto instead
     * of id_ramal and binds both trayecto and sentido. It returns at most the single nearest stop
     * within radio.
     */
    public JSONArray getParadasCercanas(String latitud, String logitud, Integer radio,String trayecto,String sentido) {
        double tmp_lat = Double.parseDouble(latitud);
        double tmp_log = Double.parseDouble(logitud);

        double sen_lat = Math.sin(tmp_lat * 2 * Math.PI / 360);
        double cos_lat = Math.cos(tmp_lat * 2 * Math.PI / 360);
        double sen_log = Math.sin(tmp_log * 2 * Math.PI / 360);
        double cos_log = Math.cos(tmp_log * 2 * Math.PI / 360);

        double ang_radio = radio / 1000.0 / 6371.0;
        double ang_coseno = Math.cos(ang_radio);

        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {
            // sentido is compared with plain =, which is case-sensitive in SQLite, so 'i' does not
            // match 'I'.
            String query="SELECT cod_sms as nroparada,ram.linea,ram.ramal,sentido,ifnull(orden,0) as orden,cal1.nombre as calle,cal2.nombre as interseccion,punto_x as latitud,punto_y as longitud, sen_x * "+sen_lat+" + cos_x * "+cos_lat+" *  (cos_y * "+cos_log+" + sen_y * "+sen_log+") AS distancia " +
                    "FROM paradas_ramales pram " +
                    " INNER JOIN paradas par on pram.parada = par.id_parada " +
                    "INNER JOIN ramales ram on ram.id_ramal = pram.ramal " +
                    "INNER JOIN calles cal1 on calle_uno = cal1.id_calle " +
                    "INNER JOIN calles cal2 on calle_dos = cal2.id_calle " +
                    "WHERE ram.desc_trayecto=? AND sentido=? " +
                    "GROUP BY cod_sms,ram.linea,ram.ramal,sentido,orden,cal1.nombre,cal2.nombre,punto_x,punto_y HAVING distancia > "+ang_coseno+" ORDER BY distancia DESC LIMIT 1";

            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery(query, new String[]{trayecto, sentido});

            while (c.moveToNext()) {

                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS
                json.put( "cod_sms", c.getInt(0) );
                json.put( "linea", c.getString(1) );
                json.put( "ramal", c.getString(2) );
                json.put( "sentido", c.getString(3) );
                json.put( "orden", c.getDouble(4) );
                json.put( "calle", c.getString(5) );
                json.put( "interseccion", c.getString(6) );
                json.put( "latitud", c.getDouble(7) );
                json.put( "longitud", c.getDouble(8) );
                // Clamped as in getClosePoint, so a stop at the query point itself gives about 0.9
                // instead of a NaN that JSONObject.put would reject.
                json.put( "distancia", (Math.acos(c.getDouble(9) >= 1.0 ? 0.99999999999999 : c.getDouble(9)) * 6371.0) * 1000.0);

                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }
        } catch (Exception ex) {
        } finally {
            if(c != null){
                c.close();
            }
        }

        return jsonArr;
    }
    /**
     * Lists the stops of every branch whose desc_cuandollega matches, sorted by SMS code. Nothing
     * is deduplicated, so a stop on two matching branches appears twice. Because the joins are
     * inner joins, a stop whose street ids have no calles row is left out.
     */
    public JSONArray getParadasPorLinea(String desc_cuandollega)
    {
        JSONArray jsonArr = new JSONArray();
        Cursor c=null;
        try {
            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery("select cod_sms, cal1.nombre as calle ,cal2.nombre as interseccion from ramales ram " +
                    " inner join paradas_ramales pram on ram.id_ramal=pram.ramal " +
                    "inner join paradas par on par.id_parada=pram.parada " +
                    "INNER JOIN calles cal1 on calle_uno = cal1.id_calle " +
                    "INNER JOIN calles cal2 on calle_dos = cal2.id_calle " +
                    "where desc_cuandollega=? order by cod_sms",new String[]{desc_cuandollega});

            // RECORRO LOS REGISTROS

            while (c.moveToNext())
            {

                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS
                json.put("cod_sms", c.getInt(0));
                json.put("calle", c.getString(1));
                json.put("interseccion", c.getString(2));

                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }  finally {
            if(c != null){
                c.close();
            }
        }
        // RETORNO EL JSONARRAY;
        return jsonArr;
    }
    /**
     * One entry per line that has a desc_cuandollega. When a line's branches carry different
     * texts, SQLite returns the text from an arbitrary row; the filter and grouping match
     * getLineas, so both list the same lines.
     */
    public JSONArray getLineasDesc()
    {
        JSONArray jsonArr = new JSONArray();
        Cursor c = null;
        try {
            // GENERO SELECT PASANDO PARAMETROS
            c=this.db.rawQuery("SELECT linea,desc_cuandollega FROM ramales where desc_cuandollega is not null GROUP BY linea ORDER BY linea",new String[0]);

            // RECORRO LOS REGISTROS
            while (c.moveToNext())
            {

                // CARGO UN NUEVO JSON
                JSONObject json = new JSONObject();

                // CREO PARES ASOCIATIVOS
                json.put("linea", c.getString(0));
                json.put("desc_cuandollega", c.getString(1));

                // AGREGO AL JSONARRAY
                jsonArr.put(json);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally {
            if(c != null){
                c.close();
            }
        }
        // RETORNO EL JSONARRAY;
        return jsonArr;
    }
}
