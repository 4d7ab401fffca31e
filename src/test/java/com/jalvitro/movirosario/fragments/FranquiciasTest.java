/*
 * Tests the franchise screens reached from MenuThree's btn_franquicias. setUp empties
 * FileProvider's cached roots, opens the page, and registers a camera activity so image-capture
 * intents resolve. datos fills in and accepts the document form. tramite answers the photo
 * dialogs, the camera and the barcode scanner, then enters the mail. carpeta points at the folder
 * where uploads land. The tests cover preregistration and student checks, form validation, the
 * server help text, a full over-69 upload and registration, a registration that fails or is
 * refused, and a barcode of another document.
 */
package com.jalvitro.movirosario.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvitro.movirosario.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import standin.MenuTwoHosts;
import standin.StandIn;

/** The franchise screens as MenuThree's btn_franquicias opens them, against stubs/server/franquicias.json. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FranquiciasTest {

    FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // FileProvider keeps the roots it first read, and each test has its own files folder.
        Field raices = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so it is read by reflection with a null instance before
        // clear() empties it.
        raices.setAccessible(true);
        ((Map<?, ?>) raices.get(null)).clear();
        activity = Pantalla.desde(new MenuThree(), R.id.btn_franquicias);
        // A bare ResolveInfo for ACTION_IMAGE_CAPTURE, so the package manager finds a camera
        // activity for that action.
        ResolveInfo camara = new ResolveInfo();
        camara.activityInfo = new ActivityInfo();
        camara.activityInfo.packageName = "com.android.camera";
        camara.activityInfo.name = "Camara";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camara);
    }

    /**
     * Looked up again on every call, because screens replace each other in content_frame.
     */
    Fragment pantalla() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    void escribir(int id, String texto) {
        ((EditText) pantalla().getView().findViewById(id)).setText(texto);
    }

    /**
     * Idles the main looper once, which only settles main-thread work; screens waiting on a server
     * answer need Pantalla.hasta.
     */
    void tocar(int id) {
        pantalla().getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Fills a franchise data form (type, number, sex) and accepts it. */
    void datos(int boton, String documento, String sexo) {
        // boton is clicked on the current screen and opens the form; the fields are then set by id
        // on the new screen.
        tocar(boton);
        escribir(R.id.txtTipoDocumento, "DNI");
        escribir(R.id.txtDocumento, documento);
        escribir(R.id.txtSexo, sexo);
        tocar(R.id.btnAceptar);
    }

    void aceptarDialogo() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Answers the camera the screen opened with a picture written where it asked. */
    void foto() throws Exception {
        // Takes the next intent started for a result, which must be the camera's. The JPEG is
        // written to its EXTRA_OUTPUT Uri before RESULT_OK is delivered, so the screen finds the
        // file once it gets the result.
        ShadowActivity.IntentForResult camara = shadowOf(activity).getNextStartedActivityForResult();
        Bitmap imagen = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        imagen.eraseColor(0xFFEEEEEE);
        // try-with-resources closes the stream, flushing the image, before the result is sent.
        try (OutputStream out = activity.getContentResolver().openOutputStream((Uri) camara.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            imagen.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camara.intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
    }

    /** The selfie, both sides of the DNI and its barcode (document number doc), then the mail, and Aceptar. */
    void tramite(String doc) throws Exception {
        // Order matters: foto consumes whatever was started next, so each dialog is accepted
        // before its photo. First comes the selfie, then both document sides, each behind its own
        // dialog.
        tocar(R.id.imageView1);
        aceptarDialogo();
        foto();
        tocar(R.id.ImageView01);
        aceptarDialogo();
        foto();
        aceptarDialogo();
        foto();
        // The scanner's result is a string of @-separated fields; doc fills the fifth field, so
        // tests can match or mismatch the document entered in datos.
        ShadowActivity.IntentForResult escaner = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(escaner.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "00412345678@PEREYRA@JUAN CARLOS@M@" + doc + "@A@08/05/1950@01/02/2015"));
        ShadowLooper.idleMainLooper();
        escribir(R.id.txtMail, "juan.pereyra@correo.example");
        tocar(R.id.btnAceptar);
    }

    /**
     * A path relative to the working directory, where the FTP server files the uploads of each
     * document type under the document number.
     */
    File carpeta(String ruta) {
        return new File("target/standin/ftp/" + ruta);
    }

    @Test
    public void aStudentWithAPreregistrationGoesOnToThePhotos() throws Exception {
        datos(R.id.btnEstudiantes, "40111222", "Femenino");
        // A preregistered student goes straight on to the photo screen, which shows the type and
        // number as "DNI: 40111222".
        Pantalla.hasta(() -> pantalla() instanceof FranquiciasMayores);
        assertEquals("DNI: 40111222", ((TextView) pantalla().getView().findViewById(R.id.txtDocumento)).getText().toString());
    }

    @Test
    public void aUniversityStudentIsCheckedAsSuch() throws Exception {
        datos(R.id.btnUniversitaria, "40111222", "Femenino");
        Pantalla.hasta(() -> "No figurás como alumno regular de un establecimiento educativo.".equals(Pantalla.mensaje()));

        // Goes back to the page with btnUniversitaria, so datos opens a fresh form for another
        // number.
        activity.getSupportFragmentManager().popBackStackImmediate();
        datos(R.id.btnUniversitaria, "38555666", "Femenino");
        Pantalla.hasta(() -> pantalla() instanceof FranquiciasMayores);
    }

    @Test
    public void theStudentRulesAndAnEmptyDocumentNumber() throws Exception {
        datos(R.id.btnEstudiantes, "", "Femenino");
        // An empty number is refused at once, with no polling, and the form stays in place so the
        // next lines can write into it.
        assertEquals("Ingrese número de documento", Pantalla.mensaje());

        escribir(R.id.txtDocumento, "40333444");
        escribir(R.id.txtSexo, "Masculino");
        tocar(R.id.btnAceptar);
        Pantalla.hasta(() -> "No registrás preinscripción para la franquicia en Escuela Normal 1.".equals(Pantalla.mensaje()));
        // Accepting the first refusal leads to a second dialog that points to preregistering on
        // the web page.
        aceptarDialogo();
        assertTrue(Pantalla.mensaje().startsWith("Debe realizar la preinscripción desde la página web"));

        escribir(R.id.txtDocumento, "00000000");
        tocar(R.id.btnAceptar);
        Pantalla.hasta(() -> "No se encontraron datos".equals(Pantalla.mensaje()));
        // A number with no data leaves the form on screen.
        assertTrue(pantalla() instanceof FranquiciasDatos);
    }

    @Test
    public void theHelpTextComesFromTheServer() throws Exception {
        // The help text arrives from the server after the tap, so it is polled rather than read at
        // once.
        tocar(R.id.ayuda);
        TextView ayuda = pantalla().getView().findViewById(R.id.txtAyuda);
        Pantalla.hasta(() -> ayuda.getText().toString().contains("mayores de 69 años"));
    }

    @Test
    public void anOver69RequestIsUploadedRegisteredAndThenReportedAsExisting() throws Exception {
        // Puts Personalizacion in content_frame first, because btnMayor69 is clicked on that page.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new Personalizacion()).commitNow();
        datos(R.id.btnMayor69, "5123456", "Masculino");
        Pantalla.hasta(() -> pantalla() instanceof FranquiciasMayores);
        tramite("5123456");
        Pantalla.hasta(() -> "Previsualizar foto".equals(Pantalla.mensaje()));
        assertEquals("PEREYRA", ((TextView) pantalla().getView().findViewById(R.id.txtApellido)).getText().toString());

        // Three uploads, each named as the document number, a fixed part, an eight-digit date and
        // a six-digit time. An optional _1 separates files of the same second. The text file
        // carries the name read from the barcode.
        File[] subidos = carpeta("mayores/5123456").listFiles();
        assertEquals(3, subidos.length);
        for (File f : subidos) {
            assertTrue(f.getName(), f.getName().matches("5123456_jvbn\\._\\d{8}_\\d{6}(_1)?\\.(png|txt)"));
            if (f.getName().endsWith(".txt")) assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("Nombre: JUAN CARLOS"));
        }
        // The first dialog accepted after the preview leads to the success message, and that
        // dialog is then accepted too.
        aceptarDialogo();
        assertEquals("Trámite realizado correctamente", Pantalla.mensaje());
        aceptarDialogo();

        // A second request for the same document, even under another button, is reported as
        // already done.
        datos(R.id.btnEstudiantes, "5123456", "Masculino");
        Pantalla.hasta(() -> "Ya se realizó el trámite de franquicia para este número de documento".equals(Pantalla.mensaje()));
    }

    @Test
    public void aDisabilityRequestThatTheServiceRefusesIsNotReportedAsDone() throws Exception {
        // the registration asked of an address the app server does not answer
        String registro = FranquiciasMayores.URL_REGISTRO_FRANQUICIA;
        // A static field, changed so the registration asks for a path the server does not serve.
        // finally puts it back so later tests keep the real address.
        FranquiciasMayores.URL_REGISTRO_FRANQUICIA = registro.replace("InsertUsuarioFranquicia2", "NoAtendido");
        try {
            datos(R.id.btnDis, "33999000", "Masculino");
            assertEquals("DNI: 33999000", ((TextView) pantalla().getView().findViewById(R.id.txtDocumento)).getText().toString());
            tramite("33999000");
            Pantalla.hasta(() -> "No se pudo contactar con el servidor. Verifique su conexión a internet".equals(Pantalla.mensaje()));
            // The document folder exists even though registration failed, so the uploads happen
            // before the registration call.
            assertTrue(carpeta("discapacitados/33999000").isDirectory());
        } finally {
            FranquiciasMayores.URL_REGISTRO_FRANQUICIA = registro;
        }
    }

    @Test
    public void aRegistrationAnsweredWithoutOkIsNotReportedAsDone() throws Exception {
        // the registration asked of an address of the app server that answers something other than OK
        String registro = FranquiciasMayores.URL_REGISTRO_FRANQUICIA;
        FranquiciasMayores.URL_REGISTRO_FRANQUICIA = registro.replace("InsertUsuarioFranquicia2", "Rechazado");
        // Serves an ERROR answer for that path; sirve with null in finally withdraws it.
        MenuTwoHosts.sirve(StandIn.APP, "/registromovi/RegistroMovi.asmx/Rechazado", "<string xmlns=\"http://tempuri.org/\">ERROR</string>");
        try {
            datos(R.id.btnDis, "33999000", "Masculino");
            tramite("33999000");
            Pantalla.hasta(() -> "Error al intentar registrar el trámite, por favor intente nuevamente".equals(Pantalla.mensaje()));
        } finally {
            FranquiciasMayores.URL_REGISTRO_FRANQUICIA = registro;
            MenuTwoHosts.sirve(StandIn.APP, "/registromovi/RegistroMovi.asmx/Rechazado", null);
        }
    }

    @Test
    public void aBarcodeOfAnotherDocumentIsRefused() throws Exception {
        datos(R.id.btnDis, "20777888", "Femenino");
        // The barcode carries a number one digit off from the form's, so no folder must exist for
        // either number.
        tramite("20777889");
        Pantalla.hasta(() -> "Debe escanear el mismo documento con el cual realizó la inscripción".equals(Pantalla.mensaje()));
        assertFalse(carpeta("discapacitados/20777888").exists());
        assertFalse(carpeta("discapacitados/20777889").exists());
    }
}
