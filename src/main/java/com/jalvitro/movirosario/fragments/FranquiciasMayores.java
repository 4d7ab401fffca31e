/*
 * Runs a registration form that collects a selfie, front and back photos of an identity document
 * and, for a DNI, a barcode scan that fills the name and birth-date fields. The camera and the
 * scanner run as outside activities, and their results meet in onActivityResult. That method
 * stores the images and sets the flags imagenValida, dniValido and dniValido1. The selfie must
 * come first, since the document icon checks imagenValida, and the front photo leads to the back
 * photo, which leads to the scan. On send, InsertarRegistro checks those flags and the fields,
 * uploads the files over FTP, calls the registration web service and then fetches the stored
 * selfie back to preview it.
 */
package com.jalvitro.movirosario.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class FranquiciasMayores extends Fragment {
	
	/**
	 * FTP connection settings shared by the three FTPClient sessions in InsertarRegistro; each
	 * session connects to this host on port 21.
	 */
	static final String FTP_HOST = "203.0.113.10";
	static final String FTP_USER = "FTP_USER_PLACEHOLDER";
	static final String FTP_PASS = "FTP_PASS_PLACEHOLDER";
	/**
	 * Base web-service address; InsertarRegistro appends "obtenerImagen?..." to it to fetch the
	 * uploaded selfie.
	 */
	public static String URL_FRANQUICIA = "http://203.0.113.10/registromovi/RegistroMovi.asmx/";
	/**
	 * Registration endpoint already ending in '?', so the request just concatenates
	 * "documento=...&mail=..." pairs after it.
	 */
	public static String URL_REGISTRO_FRANQUICIA = "http://203.0.113.10/registromovi/RegistroMovi.asmx/InsertUsuarioFranquicia2?";
	/**
	 * Static, so it is shared by every instance; InsertarRegistro leaves it as "OK" only when the
	 * registration reply contained "OK", otherwise "", and also returns it to onPostExecute.
	 */
	public static String jsonResultado;
	
	View view;
	private Button btnEnviar;
	
	/**
	 * Filled from the fragment arguments in onCreateView; tipoFranquicia picks the FTP folder and
	 * the final message, and tipoDocumentoParam decides whether a barcode scan is launched.
	 */
	String tipoDocumentoParam, nroDocumentoParam, sexoParam, tipoFranquicia;
	
	EditText txtNombre, txtApellido, txtFechaNac, txtMail, txtDocumento; 
	
	/**
	 * Request codes 111, 101 and 102 keep the three camera flows apart in onActivityResult; the
	 * barcode scanner's result is recognised separately by IntentIntegrator.parseActivityResult.
	 */
	private static final int CAMERA_PHOTO = 111;
	/**
	 * FileProvider content URIs of the selfie, front and back captures; each is set just before
	 * its camera intent starts and read back when the result arrives.
	 */
	private Uri imageToUploadUri;
	private Uri imageToUploadDNIUri;
	private Uri imageToUploadDNIDorsoUri;
	
	File fileCamera;
	File fileDNI;
	File fileDorsoDNI;
	File fileFotoYDNI;
	File fileFoto;
	
	public static ImageView foto; 
	
	private static final int DNI_CODIGO = 101;
	private static final int DNI_DORSO_CODIGO = 102;
	/**
	 * dniValido becomes true once the front PNG has been written, dniValido1 once the back PNG
	 * has; nothing in this class sets them back to false.
	 */
	boolean dniValido, dniValido1;
	
	/**
	 * Outcome of the FTP uploads; each later upload overwrites the earlier result, so the last
	 * session to finish decides it.
	 */
	boolean imagenSubida;

	/**
	 * previsualizarSelfie holds the server's reply for the uploaded selfie, kept only when longer
	 * than 300 characters, and is Base64-decoded for the preview; rutaPerfilTemp keeps the last
	 * uploaded profile name for borrarImagenAnterior.
	 */
	String previsualizarSelfie, rutaPerfilTemp; 
	
	/**
	 * Set when the user picks "Cambiar foto" in the preview; the next send first runs
	 * borrarImagenAnterior and waits 10 s instead of 3 s before fetching the image, and
	 * onPostExecute clears it.
	 */
	boolean cambioImagen;
	
	/**
	 * Becomes 1 when the registration HTTP call throws; it is reset to 0 only when the image
	 * uploads succeed.
	 */
	int errorConexion = 0;
	private borrarImagenAnterior borrarImagenAnteriorAsync = null;
	
	boolean imagenValida;
    /**
     * Scanned barcode text; it is cleared before the back-photo prompt and set to "OK" for non-DNI
     * documents, which have no scan.
     */
    public static ImageView dni; String textoCodigoDNI;
	/**
	 * Bare file names inside getExternalFilesDir(null); rutaFotoYDNI names the front and back
	 * joined side by side, and rutaFoto names the selfie.
	 */
	String rutaDNI, rutaDorsoDNI, rutaFotoYDNI, rutaFoto;
	/**
	 * nroDocEscaneado comes from the barcode and takes priority over the argument number;
	 * nroDniTemp is the number actually sent, and guardarTramite stores it.
	 */
	String nroDniTemp, nroDocEscaneado;
	
	int mYear;
	int mMonth;
	int mDay;
	int mHour;
	int mMinute;
	
	String fileTempFrenteDNI, fileTempDorsoDNI;
	
	/**
	 * errorImagen and errorDatos are reset at the start of each InsertarRegistro run and tell
	 * onPostExecute to show no result dialog. dniDistinto marks a scanned number that differs from
	 * the one given at sign-up, and it hides the generic upload-error message.
	 */
	boolean errorImagen=false, errorDatos = false, dniDistinto;
	
    /**
     * Progress dialog shared by both AsyncTasks; each onPreExecute replaces it, and the matching
     * onPostExecute dismisses it.
     */
    private ProgressDialog dialog;
    
    
	
    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
		    .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
		            "\\@" +
		            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
		            "(" +
		            "\\." +
		            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
		            ")+"
		    );
 
	   
    /**
     * Binds the form views, copies the caller's arguments into fields and wires the three click
     * handlers that drive the capture and send flows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.franquicias_mayores, container, false);
        
		btnEnviar = (Button) view.findViewById(R.id.btnAceptar);
		foto = (ImageView) view.findViewById(R.id.imageView1);
		dni = (ImageView) view.findViewById(R.id.ImageView01);
		
		txtNombre = (EditText) view.findViewById(R.id.txtNombre);
		txtApellido = (EditText) view.findViewById(R.id.txtApellido);
		txtFechaNac = (EditText) view.findViewById(R.id.txtFechaNac);
		txtMail = (EditText) view.findViewById(R.id.txtMail);
		txtDocumento = (EditText) view.findViewById(R.id.txtDocumento);
		
		
		// getArguments() must be non-null and carry these keys; tipoDocumentoParam and
		// tipoFranquicia are later compared with equals(), so a missing value throws there.
		Bundle extras = getArguments();
		tipoDocumentoParam = extras.getString("tipoDocumento");
		nroDocumentoParam = extras.getString("nroDocumento");
		sexoParam = extras.getString("sexo");
		tipoFranquicia = extras.getString("tipo");
		
		// Shows the document as "type: number", for example "DNI: 12345678"; this field is not
		// read back when sending.
		txtDocumento.setText(tipoDocumentoParam + ": " + nroDocumentoParam);

	
		
    	// Selfie icon: shows the instruction dialog, and its OK button launches
    	// captureCameraImage; any failure building the dialog is swallowed.
    	foto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setMessage("Para proceder tómese una foto mirando a la cámara de frente con un fondo blanco").setTitle("Franquicias").setIcon(R.drawable.icono1)
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							captureCameraImage();
						}
					});
					AlertDialog alertDialog = alert.create();
					alertDialog.show();
				} catch (Exception e) {
				}	
			}
    	});
    	
    	
    	// Document icon: only usable after a selfie has been decoded (imagenValida), so the selfie
    	// always comes first.
    	dni.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (imagenValida){
			        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			        alert.setMessage("Acerque su documento a la cámara y tóme una foto del lado frontal (Cámara en posición horizontal) ").setTitle("Franquicias").setIcon(R.drawable.icono1)
			        .setCancelable(false)
			        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			        	
			            // Same capture setup as captureCameraImage, except that the camera app
			            // must resolve first and the result comes back under DNI_CODIGO.
			            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			            	File photoFile = null;
			        		// Captures go to a "Movi" subfolder of the app's external files dir;
			        		// mkdir only creates that last level.
			        		File dirImages = new File(getActivity().getExternalFilesDir(null).toString(), "Movi");
			        		if (!dirImages.exists()) {
			        			dirImages.mkdir();
			        		}
			        		try {
			        			photoFile = File.createTempFile("MoviDni", ".jpg", dirImages);
			        		} catch (IOException e) {
			        			e.printStackTrace();
			        		}
			        		fileCamera = photoFile;
			        		Context context = getActivity().getBaseContext();
			        	    // The authority must match the FileProvider declared for the app, or
			        	    // getUriForFile throws.
			        	    Uri photoURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", photoFile);
			        	    imageToUploadDNIUri = photoURI;
	        				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
	        				// The camera app writes into this content URI, so every activity that
	        				// can handle the intent is granted read and write access to it.
	        				int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
	        				intent.addFlags(flags);
	        			    List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	        			    for (ResolveInfo resolveInfo : resInfoList) {
	        			        String packageName = resolveInfo.activityInfo.packageName;
	        			        context.grantUriPermission(packageName, photoURI, flags);

	        			    }
			        	    startActivityForResult(intent, DNI_CODIGO);
			            }
			        }
			        });
			        AlertDialog alertDialog = alert.create();
			        alertDialog.show();		  					
				}else{

					Toast.makeText(getActivity(), "Debe tomarse una foto frontal antes de ingresar a esta opción, pulsando el ícono superior izquierdo", Toast.LENGTH_LONG).show();
				}
  
			}
    	});
    	

    	// Send button: after a retaken selfie, the previous server image is handled first and
    	// borrarImagenAnterior then starts InsertarRegistro; otherwise registration starts at
    	// once.
    	btnEnviar.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View arg0) {
    			
				if (cambioImagen){ 
					String ruta = rutaPerfilTemp;
					borrarImagenAnteriorAsync = new borrarImagenAnterior(ruta);  
					borrarImagenAnteriorAsync.execute();

				}else{
					new InsertarRegistro().execute("");
				}
    		}
			
		});
    	
	    return view;
    }
    
    /**
     * Shows a DialogMessage with the title and message passed in a Bundle under "titulo" and
     * "mensaje"; exceptions, for example with no attached activity, are swallowed.
     */
    private void Dialog(String titulo, String mensaje) {
		try {
			Bundle bundle = new Bundle();
			bundle.putString("titulo", titulo);
			bundle.putString("mensaje", mensaje);
			DialogFragment newFragment = new DialogMessage();
			newFragment.setArguments(bundle); 
			newFragment.show(getActivity().getSupportFragmentManager(), "TAG");
		} catch (Exception e) {
		} 
    	
	}
    
    /**
     * The whole string must match EMAIL_ADDRESS_PATTERN, because matches() anchors at both ends.
     */
    private boolean checkEmail(String email) {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }
    
    /**
     * Checks only the dd/dd/dddd shape: "31/02/2020" passes, while "1/2/2020" fails; calendar
     * validity is not checked here.
     */
    private boolean checkFormat(String fecha) {
        return fecha.matches("([0-9]{2})/([0-9]{2})/([0-9]{4})");
    }
    
    /**
     * Handles every returned activity in sequence rather than as alternatives: first a possible
     * barcode result, then the front photo, the back photo and the selfie, each matched by its own
     * request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	
    	super.onActivityResult(requestCode, resultCode, intent);
    	
	     try {
	    	    // parseActivityResult returns null for request codes that are not the scanner's,
	    	    // so the camera results skip this block.
	    	    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

	    	    if(result != null) {
	    	        if(result.getContents() != null) {    
	    	        	
	    	        	
	    	        	// substring(0, length) yields the whole scanned text.
	    	        	textoCodigoDNI = result.getContents().substring(0, result.getContents().length());					

	    	        	
						if (tipoDocumentoParam.equals("DNI")){
							
				    			String[] separated;
				    			
				    			// The scan is split on '@', and field 3 decides which field order
				    			// applies: "M" or "F" there selects the first order, anything else
				    			// the second. An array too short for the indices used throws, and
				    			// the empty catch below swallows it, keeping whatever fields were
				    			// set before that point.
				    			separated = textoCodigoDNI.split("@");
				    			

				    			// First order: number from field 4, surname from 1, name from 2,
				    			// birth date from 6. For "a@b@c@F@d@e@f" that gives number d,
				    			// surname b, name c and date f.
				    			if (separated[3].toString().equals("M")|| separated[3].toString().equals("F")){
				    				
					    			nroDocEscaneado = separated[4].trim();
					    			txtApellido.setText(separated[1].toString().trim());
					    			txtNombre.setText(separated[2].toString().trim());
					    			txtFechaNac.setText(separated[6].toString().trim());								
				    			}else{

					    			// Second order: number from field 1, surname from 4, name from
					    			// 5, birth date from 7.
					    			separated = textoCodigoDNI.split("@");
					    			
					    			nroDocEscaneado = separated[1].trim();
					    			txtApellido.setText(separated[4].toString().trim());
					    			txtNombre.setText(separated[5].toString().trim());
					    			txtFechaNac.setText(separated[7].toString().trim());							
				    				
				    			}
						}
	    	        }
	    	    } else {
	    	        super.onActivityResult(requestCode, resultCode, intent);
	    	    }
    	 } catch(Exception e) {
    	 }	
	     
	        // resultCode is not checked here, so these steps also run after a cancelled capture;
	        // any exception they raise ends in the empty catch below, leaving dniValido as it was.
	        if (DNI_CODIGO == requestCode) {
	        	try {


		            Uri imageUriDNI = imageToUploadDNIUri;
		            getActivity().getContentResolver().notifyChange(imageUriDNI, null);	
		            
		            // Downsamples the front photo to about 120000 pixels and applies its EXIF
		            // rotation.
		            Bitmap photoDNI = getBitmapDNI(imageToUploadDNIUri.getPath(), imageToUploadDNIUri);
		            
		            textoCodigoDNI = null;
		            // The name is the current time in milliseconds, so each capture makes a new
		            // file; PNG is lossless, so the quality value 100 has no effect.
		            rutaDNI = System.currentTimeMillis() + ".png";
		            fileDNI = new File(getActivity().getExternalFilesDir(null).toString(), rutaDNI);
		            try {
		                FileOutputStream fos = new FileOutputStream(fileDNI);
		                photoDNI.compress(Bitmap.CompressFormat.PNG, 100, fos);
		                // Set right after compress returns, before the stream is flushed and
		                // closed.
		                dniValido = true;
		        		fos.flush();
		        		fos.close();
		            } catch (FileNotFoundException e) {
		                e.printStackTrace();
		            } catch (IOException e) {
		                e.printStackTrace();
		            }
		            // textoCodigoDNI was just set to null, so the back-side prompt depends only on
		            // dniValido.
		            if (textoCodigoDNI == null && dniValido) {
				        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				        alert.setMessage("Acerque su documento a la cámara y tóme una foto del dorso o segunda página (Cámara en posición horizontal) ").setTitle("Franquicias").setIcon(R.drawable.icono1)
				        .setCancelable(false)
				        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int id) {

				            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
				            	File photoFile = null;
				        		File dirImages = new File(getActivity().getExternalFilesDir(null).toString(), "Movi");
				        		if (!dirImages.exists()){
				        			dirImages.mkdir();
				        		}
				        		try {
				        			photoFile = File.createTempFile("MoviDniDorso", ".jpg", dirImages);
				        		} catch (IOException e) {
				        			e.printStackTrace();
				        		}
				        		fileCamera = photoFile;
				        		Context context = getActivity().getBaseContext();
				        	    Uri photoURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", photoFile);
				        	    imageToUploadDNIDorsoUri = photoURI;
		        				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
		        				int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
		        				intent.addFlags(flags);
		        			    List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		        			    for (ResolveInfo resolveInfo : resInfoList) {
		        			        String packageName = resolveInfo.activityInfo.packageName;
		        			        context.grantUriPermission(packageName, photoURI, flags);

		        			    }

		    	        	    startActivityForResult(intent, DNI_DORSO_CODIGO);
				            }
				        }
				        });
				        AlertDialog alertDialog = alert.create();
				        alertDialog.show();	
				}	        
		            
	        	}catch (Exception ex){
	        		
	        	}	
	        }
	        
	    	// Back side: stores it like the front, switches the document icon to its done state,
	    	// joins both sides into one image and then moves on to the barcode step.
	    	if (DNI_DORSO_CODIGO == requestCode){
		        
	    		try {		            
		            
		            textoCodigoDNI = null;
		            
		            Uri imageUriDNIDorso = imageToUploadDNIDorsoUri;
		            getActivity().getContentResolver().notifyChange(imageUriDNIDorso, null);	
		            
		            // The same decoder serves both sides because it reads from the URI it is
		            // given.
		            Bitmap photoDNIDorso = getBitmapDNI(imageToUploadDNIDorsoUri.getPath(), imageToUploadDNIDorsoUri);
		            
		            textoCodigoDNI = null;
		            rutaDorsoDNI = System.currentTimeMillis() + ".png";
		            fileDorsoDNI = new File(getActivity().getExternalFilesDir(null).toString(), rutaDorsoDNI);
		            try {
		                FileOutputStream fos = new FileOutputStream(fileDorsoDNI);
		                photoDNIDorso.compress(Bitmap.CompressFormat.PNG, 100, fos);
		                dniValido1 = true;
				        dni.setImageResource(R.drawable.registro_dni_ok);
		        		fos.flush();
		        		fos.close();
		            } catch (FileNotFoundException e) {
		                e.printStackTrace();
		            } catch (IOException e) {
		                e.printStackTrace();
		            }	
			    	    
			    	    	        
		    		// joinImages decodes the files named by rutaDNI and rutaDorsoDNI; if either
		    		// cannot be decoded, bm may be null, compress throws, and the outer catch
		    		// skips both the combined file and the scan step.
		    		Bitmap bm = joinImages(fileDorsoDNI , fileDNI);
		            rutaFotoYDNI = System.currentTimeMillis() + ".png";
		            fileFotoYDNI = new File(getActivity().getExternalFilesDir(null).toString(), rutaFotoYDNI);
		            try {
		                FileOutputStream fos = new FileOutputStream(fileFotoYDNI);
		                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		        		fos.flush();
		        		fos.close();
		            } catch (FileNotFoundException e) {
		                e.printStackTrace();
		            } catch (IOException e) {
		                e.printStackTrace();
		            }	 
			        
		            
				    	 // textoCodigoDNI is always null at this point, so a DNI starts the
				    	 // scanner and any other document type is marked "OK" with no scan.
				    	 if (textoCodigoDNI == null ){
				    			if (tipoDocumentoParam.equals("DNI")){
						        	// forSupportFragment sends the scan result to this fragment's
						        	// onActivityResult, where parseActivityResult picks it up.
						        	IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
						        	integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
						        	integrator.setPrompt("Acerque su teléfono al código de barras ubicado en la parte inferior derecha de su documento para escanearlo. En caso de tener problemas con el escaneo , vuelva a la pantalla anterior y complete los campos manualmente");
						        	integrator.setBeepEnabled(true);
						        	integrator.setBarcodeImageEnabled(true);
						        	integrator.setOrientationLocked(false);
						        	integrator.initiateScan();
				    			}else{
				    				textoCodigoDNI = "OK";
				    			}
				        }
		            
	    		}catch(Exception ex){
	    			
	    		}
	    	}
	        
	        
	
        // Selfie: unlike the document flows, this one runs only on RESULT_OK, and a null URI or a
        // failed decode shows an error toast.
        if (requestCode == CAMERA_PHOTO && resultCode == Activity.RESULT_OK){
        	
        	if (imageToUploadUri != null) {
    	        getActivity().getContentResolver().notifyChange(imageToUploadUri, null);	
	            // getBitmap reads through the imageToUploadUri field.
	            Uri uriFile = Uri.fromFile(new File(imageToUploadUri.getPath()));

	            Bitmap finalBitmap = getBitmap(imageToUploadUri.getPath(), uriFile); 
	            
	            if (finalBitmap != null){
	        		foto.setImageResource(R.drawable.registro_foto_ok);

	        		Toast.makeText(getActivity(), "Imagen cargada correctamente", Toast.LENGTH_LONG).show();
	
	        		// Random prefix from 1000 to 9999: Math.random() of 0.5 gives 1000 + 4500 =
	        		// 5500, so names look like "5500" followed by the millisecond time and ".png".
	        		int randomNum = 1000 + (int)(Math.random() * 9000);
	        		String prefijo = randomNum + "";
	        		
	        		rutaFoto = prefijo + System.currentTimeMillis() + ".png";
	        		fileFoto = new File(getActivity().getExternalFilesDir(null).toString(), rutaFoto);
	        		try {
	        			FileOutputStream fos = new FileOutputStream(fileFoto);
	        			// Stored with JPEG compression at quality 100 under the .png name.
	        			finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	            		fos.flush();
	            		fos.close();
	        		} catch (FileNotFoundException e) {
	        			e.printStackTrace();
	        		} catch (IOException e) {
	        			e.printStackTrace();
	        		}	
	        		// Setting this unlocks the document icon and satisfies the first check in
	        		// InsertarRegistro.
	        		imagenValida = true;
	        		

	            }else{

	        		Toast.makeText(getActivity(), "Error al capturar la imagen", Toast.LENGTH_LONG).show();
	            	
	            }		
	        } else {

        		Toast.makeText(getActivity(), "Error al capturar la imagen", Toast.LENGTH_LONG).show();
	        }
    	}     
    }
    
	/**
	 * Scales the bitmap so that its shorter side equals size, then centres it on a size×size
	 * canvas so that the overflow is cropped. For example, 400×200 to 100 gives a scale of 0.5,
	 * making it 200×100 drawn at x offset −50. A bitmap already size×size is returned unchanged.
	 * With recycle true, the source is recycled.
	 */
	public static Bitmap resizeAndCropCenter(Bitmap bitmap, int size,
			boolean recycle) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (w == size && h == size)
			return bitmap;

		// scale the image so that the shorter side equals to 'size'
		float scale = size / (float) Math.min(w, h);

		// The target keeps the source's pixel config, or ARGB_8888 when it has none.
		Bitmap target = Bitmap.createBitmap(size, size, getConfig(bitmap));

		int width = Math.round(bitmap.getWidth() * scale);
		int height = Math.round(bitmap.getHeight() * scale);
		Canvas canvas = new Canvas(target);
		// The translation centres the scaled image, and because canvas.scale comes after it, the
		// offset stays in target pixels.
		canvas.translate((size - width) / 2f, (size - height) / 2f);
		canvas.scale(scale, scale);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		if (recycle)
			bitmap.recycle();
		return target;
	}

	/**
	 * Bitmap.getConfig() can return null, for instance for some decoded formats, so ARGB_8888 is
	 * used as a fallback.
	 */
	private static Bitmap.Config getConfig(Bitmap bitmap) {
		Bitmap.Config config = bitmap.getConfig();
		if (config == null) {
			config = Bitmap.Config.ARGB_8888;
		}
		return config;
	}
    
	/**
	 * Places the front on the left and the back on its right: the width is the sum, and the height
	 * is the larger of the two. For example, 800×600 and 700×650 give 1500×650, in RGB_565 with no
	 * alpha. If either decode fails, the front bitmap or null is returned.
	 */
	private Bitmap joinImages(File f1, File f2){
		
		 Bitmap bitmap = BitmapFactory.decodeFile(getActivity().getExternalFilesDir(null).toString() + "/" + rutaDNI);
		 Bitmap bitmap2 = BitmapFactory.decodeFile(getActivity().getExternalFilesDir(null).toString() + "/" + rutaDorsoDNI);
		
		 if(bitmap!=null && bitmap2!=null){
		     int height = bitmap.getHeight();
		
		     if(height< bitmap2.getHeight())
		         height=bitmap2.getHeight();
		
		     Bitmap result=Bitmap.createBitmap(bitmap.getWidth()+bitmap2.getWidth(),height,Bitmap.Config.RGB_565);
		     Canvas canvas=new Canvas(result);
		     canvas.drawBitmap(bitmap, 0, 0, null);
		     canvas.drawBitmap(bitmap2, bitmap.getWidth(),0,null);
		     return result;
		 }
		// This return is reached only when at least one decode failed.
		return bitmap;
	}
    
    
    
    /**
     * Two-pass decode: the first pass reads only the bounds, and the second decodes with a sample
     * size based on the height ratio. That is replaced by the width ratio when the width is still
     * too large.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename,int reqWidth, int reqHeight) {
        
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        
        BitmapFactory.decodeFile(filename, options);        
        
        final int height = options.outHeight;
        final int width = options.outWidth;        
        int inSampleSize = 1;        
        
        // This is set before the real decode, so the second pass produces RGB_565 pixels.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        
        // For a height of 3000 and reqHeight 1000 this gives 3; a width of 4000 then gives 4000/3
        // = 1333 > 1000, so the width ratio replaces it with round(4.0) = 4.
        if (height > reqHeight)
            inSampleSize = Math.round((float)height / (float)reqHeight);        
        
        if (width / inSampleSize > reqWidth)
            inSampleSize = Math.round((float)width / (float)reqWidth);
        
        // The decoder rounds inSampleSize down to a power of two, so a computed 3 acts as 2.
        options.inSampleSize = inSampleSize;        
        
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filename, options);
    }	
	
	

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request.
     */
    public static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight) {

	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // Images already within both limits keep 1.
	    if (height > reqHeight || width > reqWidth) {
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // For 4000×3000 with a request of 1000×1000, the halves are 2000×1500: 1 passes and
	        // doubles to 2, then 750 < 1000 stops the loop, so 2 is returned and a 2000×1500 image
	        // is decoded.
	        while ((halfHeight / inSampleSize) >= reqHeight
	                && (halfWidth / inSampleSize) >= reqWidth) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}	
	
	
	
	/**
	 * Same bounds-then-decode pattern as decodeSampledBitmapFromFile, but for a drawable resource,
	 * with the power-of-two sample size from calculateInSampleSize.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
	        int reqWidth, int reqHeight) {

	    
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(res, resId, options);

	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeResource(res, resId, options);
	}
	
	
	/**
	 * Byte size of a bitmap: getByteCount on API 12 and later, otherwise bytes per row times the
	 * row count.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	protected int sizeOf(Bitmap data) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			return data.getByteCount();
		} else {
			return data.getRowBytes() * data.getHeight();
		}
	}  
	    
	
	/**
	 * Starts the selfie capture into a temp file exposed through FileProvider, with the result
	 * returned under CAMERA_PHOTO.
	 */
	private void captureCameraImage() {
		
		try
		{
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			File photoFile = null;
			File dirImages = new File(getActivity().getExternalFilesDir(null).toString(), "Movi");
			if (!dirImages.exists()){
				dirImages.mkdir();
			}
			// createTempFile adds a unique middle part, so repeated captures never overwrite each
			// other.
			photoFile = File.createTempFile("Movi", ".jpg", dirImages);
			fileCamera = photoFile;
			Context context = getActivity().getBaseContext();
		    // The authority is the package name plus ".fileprovider", the same one the document
		    // captures use.
		    Uri photoURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", photoFile);
			imageToUploadUri = photoURI;
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
			intent.addFlags(flags);
		    List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		    for (ResolveInfo resolveInfo : resInfoList) {
		        String packageName = resolveInfo.activityInfo.packageName;
		        context.grantUriPermission(packageName, photoURI, flags);

		    }
		    // If no camera app can take the intent, startActivityForResult throws and the catch
		    // below shows the permissions toast.
		    startActivityForResult(intent, CAMERA_PHOTO);
		}	    
		catch(Exception e){
			// Every failure here, including a missing directory, a failed temp file or no camera
			// app, ends in this single permissions hint.
			Toast.makeText(getActivity(), "Error - Verificar que todos los permisos se encuentren habilitados para que la aplicación funcione correctamente. Cambiarlos en Ajustes > Aplicaciones > Movi > Permisos" , Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Decodes the selfie from the imageToUploadUri field, bringing it to about 120000 pixels with
	 * the aspect ratio kept, then fixes its rotation from EXIF. An IOException returns null, while
	 * other exceptions reach the caller.
	 */
	private Bitmap getBitmap(String path, Uri imageToUploadUri) {
		Uri uri = this.imageToUploadUri;
		Bitmap b = null;
		// Pixel-area target for the final bitmap, width times height.
		int IMAGE_MAX_SIZE = 120000;
		try {
			InputStream is = getActivity().getContentResolver().openInputStream(uri);

			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			o.inPreferredConfig = Bitmap.Config.RGB_565;
			BitmapFactory.decodeStream(is, null, o);
			is.close();

			int scale = 1;
			// Finds the smallest integer scale with w·h/scale² ≤ 120000; for 4000×3000 (12,000,000
			// pixels), scale² must reach 100, so scale = 10.
			while (o.outWidth * o.outHeight * (1 / Math.pow(scale, 2)) > IMAGE_MAX_SIZE) {
				scale++;
			}

			Log.d("", "scale = " + scale + ", orig-width: " + o.outWidth 
					+ ", orig-height: " + o.outHeight);

			InputStream is2 = getActivity().getContentResolver().openInputStream(uri);
			// It steps back one to 9 so that the decode stays larger than the target; the decoder
			// rounds 9 down to 8, which gives 500×375.
			if (scale > 1) {
				scale--;
				// scale to max possible inSampleSize that still yields an image
				// larger than target
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				b = BitmapFactory.decodeStream(is2, null, o2);

				// resize to desired dimensions
				int height = b.getHeight();
				int width = b.getWidth();
				Log.d("", "1th scale operation dimenions - width: " + width
						+ ", height: " + height);

				// Solves x·y = 120000 with x/y fixed: for 500×375, y = √(120000 / 1.333) = 300 and
				// x = 300 / 375 · 500 = 400, so 400×300.
				double y = Math.sqrt(IMAGE_MAX_SIZE / (((double) width) / height));
				double x = (y / height) * width;

				// With scale 1 the image is already within the target and is decoded at full size,
				// with no resize.
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, (int) x, (int) y, true);
				sizeOf(scaledBitmap);
				b.recycle();
				b = scaledBitmap;

				System.gc();
			} else {
				b = BitmapFactory.decodeStream(is2);
			}
			is2.close();

			Log.d("", "bitmap size - width: " +b.getWidth() + ", height: " + 
					b.getHeight());	
			
			// Runs after the resize, so the rotation uses the final small bitmap.
			b = rotateImageIfRequiredUri(getActivity(), b, uri);
			return b;
		} catch (IOException e) {
			Log.e("", e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Same algorithm as getBitmap, but it reads the URI passed in, so it serves both the front and
	 * the back of the document.
	 */
	private Bitmap getBitmapDNI(String path, Uri imageToUploadUri) {

		int IMAGE_MAX_SIZE = 120000;
		Uri uri = imageToUploadUri;
		Bitmap b = null;
		try {
			InputStream is = getActivity().getContentResolver().openInputStream(uri);

			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			o.inPreferredConfig = Bitmap.Config.RGB_565;
			BitmapFactory.decodeStream(is, null, o);
			is.close();

			int scale = 1;
			while (o.outWidth * o.outHeight * (1 / Math.pow(scale, 2)) > IMAGE_MAX_SIZE) {
				scale++;
			}

			Log.d("", "scale = " + scale + ", orig-width: " + o.outWidth 
					+ ", orig-height: " + o.outHeight);

			InputStream is2 = getActivity().getContentResolver().openInputStream(uri);
			if (scale > 1) {
				scale--;
				// scale to max possible inSampleSize that still yields an image
				// larger than target
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				b = BitmapFactory.decodeStream(is2, null, o2);

				// resize to desired dimensions
				int height = b.getHeight();
				int width = b.getWidth();
				Log.d("", "1th scale operation dimenions - width: " + width
						+ ", height: " + height);

				double y = Math.sqrt(IMAGE_MAX_SIZE / (((double) width) / height));
				double x = (y / height) * width;

				Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, (int) x, (int) y, true);
				sizeOf(scaledBitmap);
				b.recycle();
				b = scaledBitmap;

				System.gc();
			} else {
				b = BitmapFactory.decodeStream(is2);
			}
			is2.close();

			Log.d("", "bitmap size - width: " +b.getWidth() + ", height: " + 
					b.getHeight());	
			b = rotateImageIfRequiredUri(getActivity(), b, imageToUploadUri);
			return b;
		} catch (IOException e) {
			Log.e("", e.getMessage(), e);
			return null;
		}
	}	
	
	/**
	 * Returns a rotated copy and recycles the source, so callers must use only the returned
	 * bitmap.
	 */
	private static Bitmap rotateImage(Bitmap source, int angle) {
	    Matrix matrix = new Matrix();
	    matrix.postRotate(angle);
	    Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), 
	                               matrix, true);
	    source.recycle();
	    return rotatedBitmap;
	}
	
	/**
	 * Reads the EXIF orientation and rotates by 90, 180 or 270 degrees; any other value, including
	 * mirrored ones, returns the bitmap unchanged.
	 */
	private static Bitmap rotateImageIfRequiredUri(Context context, Bitmap img, Uri selectedImage) throws IOException {
		   InputStream input = context.getContentResolver().openInputStream(selectedImage);
		    ExifInterface ei;
		    // Above API 23 the EXIF data is read from the content stream; older versions read from
		    // the URI's path string.
		    if (Build.VERSION.SDK_INT > 23)
		        ei = new ExifInterface(input);
		    else
		        ei = new ExifInterface(selectedImage.getPath());

		    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		    switch (orientation) {
		        case ExifInterface.ORIENTATION_ROTATE_90:
		            return rotateImage(img, 90);

		        case ExifInterface.ORIENTATION_ROTATE_180:
		            return rotateImage(img, 180);

		        case ExifInterface.ORIENTATION_ROTATE_270:
		            return rotateImage(img, 270);

		        default:
		            return img;
		    }
		}	
	
	
	/**
	 * Writes sBody as a text file in the app's external files dir; FileWriter replaces any
	 * existing file with that name. Write errors are only printed.
	 */
	public void generateNoteOnSD(Context context, String sFileName, String sBody) {
		try
		{
			File file = new File(getActivity().getExternalFilesDir(null).toString(), sFileName);
			// The context argument is not used for the location; the path comes from
			// getActivity().
			FileWriter writer = new FileWriter(file);
			writer.append(sBody);
			writer.flush();
			writer.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		} 
	}
	
	/**
	 * Maps each character in a fixed set to another: lowercase a, c, e… y become the next letter,
	 * 1, 3, 5 and 7 become the next digit, and '_' becomes '0'. No target is itself replaced
	 * later, so every character changes at most once. "juan_1" becomes "jvbn02", and capital
	 * letters are left as they are.
	 */
	public String reemplazarCaracteres(String texto) {

		
		   texto = texto.replace("a","b");
		   texto = texto.replace("c","d");
		   texto = texto.replace("e","f");
		   texto = texto.replace("g","h");
		   texto = texto.replace("i","j");
		   texto = texto.replace("k","l");
		   texto = texto.replace("m","n");
		   texto = texto.replace("o","p");
		   texto = texto.replace("q","r");
		   texto = texto.replace("s","t");
		   texto = texto.replace("u","v");
		   texto = texto.replace("w","x");
		   texto = texto.replace("y","z");
		   texto = texto.replace("1","2");
		   texto = texto.replace("3","4");
		   texto = texto.replace("5","6");
		   texto = texto.replace("7","8");
		   texto = texto.replace("_","0");

		return texto;
	}	
	
	/**
	 * Shows the server copy of the selfie with a rotate button. Aceptar saves the request and
	 * returns to the Franquicias screen, while "Cambiar foto" sets cambioImagen and retakes the
	 * selfie, after which the user sends again.
	 */
	public void previsualizarFoto() {


		
		 AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		 LayoutInflater inflater = getLayoutInflater();
		 View dialoglayout = inflater.inflate(R.layout.previsualizar_foto, null);
		 alert.setView(dialoglayout);

		 final ImageView foto = (ImageView) dialoglayout.findViewById(R.id.imageView);
		 final Button btnGirar = (Button) dialoglayout.findViewById(R.id.btnGirar);

		 ByteArrayOutputStream baos = new ByteArrayOutputStream(); 		 
		 
		 byte[] data= baos.toByteArray();
		 byte[] imgDecodificada = Base64.decode(previsualizarSelfie , Base64.DEFAULT); 
		 
	        // Both Glide caches are skipped, so each preview shows the bytes just fetched and not
	        // a cached earlier image.
	        Glide.with(getActivity())
	                .load(imgDecodificada)
	                .asBitmap()
	                .skipMemoryCache(true)
	                .diskCacheStrategy(DiskCacheStrategy.NONE)
	                .into(foto);		 
		 
	
		 
		 btnGirar.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View view) {
	            	// Each tap adds 90° to the current rotation; disabling the button for 900 ms
	            	// stops a second tap from reading the rotation partway through the animation.
	            	btnGirar.setEnabled(false);
	                final float actualRotation = foto.getRotation();
	                foto.animate()
	                        .rotation(actualRotation + 90)
	                        .setInterpolator(new AccelerateDecelerateInterpolator()).start();
	                new Handler().postDelayed(new Runnable(){
	                    @Override
	                    public void run() {
	                    	btnGirar.setEnabled(true);
	                    }
	                },900);			  }
         });
		 
		 
		 
		alert.setMessage("Previsualizar foto");
		alert.setCancelable(false);
		alert.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				
				// Franchise types "2" and "9" always get this success text; for other types,
				// whatever FranquiciasDatos.respuestaWS already holds is shown.
				if (tipoFranquicia.equals("2")||tipoFranquicia.equals("9"))
					FranquiciasDatos.respuestaWS="Trámite realizado correctamente";
				
			    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			    alert.setMessage(FranquiciasDatos.respuestaWS).setTitle("Franquicias").setIcon(R.drawable.icono1)
			    .setCancelable(false)
			    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	guardarTramite();
			    	FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.content_frame, new Franquicias());
					transaction.commit();						
			    }
			    });
			    AlertDialog alertDialog = alert.create();
			    alertDialog.show();				
				
			}
		});

		alert.setNegativeButton("Cambiar foto", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
	
		      	
				  AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			      alert.setMessage("Vuelva a tomarse la foto de perfil y luego haga click en Aceptar para enviar los datos nuevamente").setTitle("Cambio de foto").setIcon(R.drawable.icono1)
			      .setCancelable(false)
			      .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int id) {
			    	  // Setting the flag before the capture makes the next send remove the
			    	  // previous image on the server first.
			    	  cambioImagen = true;
			    	  captureCameraImage();
			    }});
			      AlertDialog alertDialog = alert.create();
			      alertDialog.show();						
			}
		});
		alert.create().show();		
		
	}	
	
	/**
	 * Appends the sent document number, wrapped in '|', to a preference string: starting from "",
	 * 123 gives "|123|", and then 456 gives "|123||456|". Repeated numbers are appended again.
	 */
	public void guardarTramite(){
		
	    SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getActivity());
	    String tramites = prefs.getString("tramiteFranquicia","");
	    SharedPreferences.Editor editorPrefs=prefs.edit();
	    // commit() writes synchronously on the calling thread.
	    editorPrefs.putString("tramiteFranquicia",tramites+"|"+nroDniTemp+"|");
	    editorPrefs.commit();
	}

	/**
	 * Cancelling the replace task means its onPostExecute does not run, so no registration is
	 * started after the fragment pauses.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (borrarImagenAnteriorAsync != null) {
			borrarImagenAnteriorAsync.cancel(true);
		}
	}

	 /**
	  * Waits 5 s, then sends the previous profile name to the reemplazarImagen service; the reply
	  * is ignored, and onPostExecute always starts InsertarRegistro.
	  */
	 private class borrarImagenAnterior extends AsyncTask<String, Void, String> {
		 
		 String rutaVar;
		 
		 public borrarImagenAnterior(String ruta) {
			 rutaVar = ruta;
	        }
		 
		 @Override
		 protected void onPreExecute() {


			 
		        // This assigns the fragment's shared dialog field, which InsertarRegistro later
		        // replaces with its own.
		        dialog = new ProgressDialog(getActivity());
		        dialog.setMessage("Espere por favor...");
			    dialog.setTitle("Franquicias");
			    dialog.setIcon(R.drawable.icono1);
		        dialog.setCanceledOnTouchOutside(false);
		        dialog.show();				
		 }
			/**
			 * Runs instead of onPostExecute after cancel(true), so the registration step does not
			 * follow.
			 */
			@Override
			protected void onCancelled() {
				borrarImagenAnteriorAsync.cancel(true);
			}
		 
		 @Override
		 protected String doInBackground(String... params) {
			 String result = null;
			 try{
			        // cancel(true) interrupts this sleep, and the outer catch then returns null.
			        Thread.sleep(5000);	

			        String ruta = rutaVar;

			        StringBuilder sb=null;			       

				       // The name is used as is in the query, so it must not contain characters
				       // that need URL encoding.
				       String url = "http://203.0.113.10/registromovi/RegistroMovi.asmx/reemplazarImagen?ruta="+ruta+"&clave=CLAVE_PLACEHOLDER";
					   HttpURLConnection urlConnection = null;
				       try {
				            URL url2 = new URL(url);
				            urlConnection = (HttpURLConnection) url2.openConnection();
					        // A 7 s connect and read limit keeps the wait before registration
					        // bounded; an IOException gives a null result.
					        urlConnection.setConnectTimeout(7000);
					        urlConnection.setReadTimeout(7000);
				            InputStreamReader isw = new InputStreamReader(urlConnection.getInputStream());	
				            sb= new StringBuilder();
				            
				            char[] cbuf = new char[1024];
				            int data;
				            while ((data = isw.read(cbuf)) != -1)
				            	sb.append(cbuf, 0, data);
					
				           result = sb.toString();
				        } catch (IOException e) {
				            	result=null;
				        }finally {
				            if(urlConnection!=null){
				                urlConnection.disconnect();	//cerrar la conexion	
				            }
				           
				        }
			 }catch (Exception ex){
				 
			 }
			 
			 return result;
		 }
		 
		 
		 /**
		  * Starts registration whatever the reply was, including null.
		  */
		 @Override
		 protected void onPostExecute(String result) {
			 
			 dialog.dismiss();
			 new InsertarRegistro().execute("");
			
		 }
	 }	
	
    /**
     * Validates the form, uploads the combined document image, the selfie and a text summary over
     * FTP, calls the registration service and fetches the stored selfie for preview. The outcome
     * is returned through jsonResultado and the error flags.
     */
    private class InsertarRegistro extends AsyncTask<String, Void, String> {
		 
		   
        /**
         * Shows a progress dialog that only onPostExecute dismisses.
         */
        @Override
		 protected void onPreExecute() {

		        dialog = new ProgressDialog(getActivity());
		        dialog.setMessage("Espere por favor...");
			    dialog.setTitle("Franquicias");
			    dialog.setIcon(R.drawable.icono1);
		        dialog.setCanceledOnTouchOutside(false);
		        dialog.show();			
        }
        
        /**
         * Every check has to pass before any upload. When one fails, the else branch shows the
         * message for the first failing check, in the same order as the condition.
         */
        @Override
		   protected String doInBackground(String... params) {
    			errorImagen = false;
    			errorDatos  = false;
    			
    		   try {     
		        
			        // The email must be longer than 5 characters and also match
			        // EMAIL_ADDRESS_PATTERN.
			        if (imagenValida && dniValido && dniValido1  && txtApellido.getText().length()>0 && txtNombre.getText().length()>0 && checkFormat(txtFechaNac.getText().toString()) && txtMail.getText().length()> 5 && checkEmail(txtMail.getText().toString().trim())){
	
				        String apellido	  ="";
				        String nombre	  ="";
				        String fechaNac   ="";
				        String email 	  ="";
				        String nroDoc     ="";
				        String sexo    	  ="";
				        String carpeta	  ="";
				        String nombreArchivo	  ="";
				        String rutaPerfil	  ="";
				        
					        try{	
						        apellido 			 = txtApellido.getText().toString().trim();
						        nombre 				 = txtNombre.getText().toString().trim();
						        fechaNac 			 = txtFechaNac.getText().toString().trim();
						        email 	 		 	 = txtMail.getText().toString().trim();
						        // A scanned number takes priority over the number from the
						        // arguments.
						        nroDoc    		 	 = nroDocEscaneado != null ? nroDocEscaneado : nroDocumentoParam;
						        sexo			     = sexoParam;
						        // Folder by franchise type: "1" /estudiante, "8" /universitaria,
						        // "9" /discapacitados, "2" /mayores, each followed by the number;
						        // any other type uses the bare number.
						        if (tipoFranquicia.equals("1")){
							        carpeta = "/estudiante/"+nroDoc;
						        }else {
						        	if (tipoFranquicia.equals("8")){
								        carpeta = "/universitaria/"+nroDoc;
						        	}else { 
						        		if (tipoFranquicia.equals("9")){
								        	carpeta = "/discapacitados/"+nroDoc;
						        		}else {
							        		if (tipoFranquicia.equals("2")){
									        	carpeta = "/mayores/"+nroDoc;
							        		}else{
										        carpeta = nroDoc;
							        		}
						        		}
						        	}
						        }

						        // guardarTramite later stores this number.
						        nroDniTemp = nroDoc;
						        
						        // A scanned number that differs from the sign-up number skips all
						        // uploads; imagenSubida then decides the branch below, where
						        // dniDistinto hides the generic upload-error message.
						        if (!nroDoc.equals(nroDocumentoParam)){
						        	dniDistinto = true;
									 getActivity().runOnUiThread(new Runnable() {
										  public void run() {
													Dialog("Franquicias - Error", "Debe escanear el mismo documento con el cual realizó la inscripción");
													}
										});    				        	
						        }else{
						        
						        // File names take the part of the email before '@', after
						        // reemplazarCaracteres.
						        String[] correo = txtMail.getText().toString().trim().split("@");
				        			
				        			String mail = reemplazarCaracteres(correo[0]);
				        			
				        			// Kept to at most 5 characters: "juan_1" becomes "jvbn02" and
				        			// then "jvbn0"; a shorter part is kept whole.
				        			if (mail.length()>=5) mail = mail.substring(0, 5);
				        			
									// Timestamp as ddMMyyyy_HHmmss, which keeps each upload's name
									// unique per second.
									String fechaActual = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
		        			
				        	
						        File fileImagenDniSelfie = new File(getActivity().getExternalFilesDir(null).toString(), rutaFotoYDNI);
						        
						        // Base name shared by the combined image (.png) and the text
						        // summary (.txt): number_mail_timestamp.
						        nombreArchivo = nroDoc + "_" + mail + "_" +fechaActual;
						        
						        File fileImagenDniSelfieRenombrar = new File(getActivity().getExternalFilesDir(null).toString(), nombreArchivo + ".png");
					        
						        String fechaFoto = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
						        File fileImagenSelfie = new File(getActivity().getExternalFilesDir(null).toString(), rutaFoto);
						        // The selfie's name adds "_1" and takes its own timestamp, which
						        // may be a second later; this is the name obtenerImagen fetches
						        // and that borrarImagenAnterior later sends.
						        rutaPerfil = nroDoc + "_" + mail + "_" +fechaFoto+"_1";
						        
						        rutaPerfilTemp = rutaPerfil;
						        
						        File fileImagenSelfieRenombrar = new File(getActivity().getExternalFilesDir(null).toString(), rutaPerfil + ".png");
					        
								// First session: connect, log in and switch to binary mode; if the
								// change of directory fails, it creates the folder and tries
								// again.
								FTPClient cliente = new FTPClient(); 
								try {
									 cliente.connect(FTP_HOST, 21);
							         cliente.login(FTP_USER, FTP_PASS);   
							         
							         
							         cliente.setType(FTPClient.TYPE_BINARY);
							         
							         // createDirectory creates the single path given, so the
							         // parent folders for the type-based paths must already exist
							         // on the server.
							         try{
							        	 cliente.changeDirectory(carpeta);
							         }catch (FTPException ex){

							        	 cliente.createDirectory(carpeta);
							        	 cliente.changeDirectory(carpeta);
							         }
						         
							         // The local combined image is renamed to the upload name, so
							         // the server stores it under that name.
							         fileImagenDniSelfie.renameTo(fileImagenDniSelfieRenombrar);
							         
							         cliente.upload(fileImagenDniSelfieRenombrar);
							         
							        	 // Success is judged from the client still being
							        	 // authenticated and connected after upload.
							        	 if (cliente.isAuthenticated() && cliente.isConnected()) 
							        		 imagenSubida = true; 
							        	 else
							        		 imagenSubida = false; 
						         
								} catch (FTPException e) {
									 e.printStackTrace();
									 imagenSubida = false;
										try {
											cliente.disconnect(true);
										} catch (Exception e1) {
											e1.printStackTrace();
										}							         
								}catch (Exception e){
								}	
								// Second session, for the selfie; the folder already exists from
								// the first session, so a failed change of directory is ignored.
								FTPClient cliente1 = new FTPClient(); 
								try {
									cliente1.connect(FTP_HOST, 21);
									cliente1.login(FTP_USER, FTP_PASS);   

									cliente1.setType(FTPClient.TYPE_BINARY);
									try{
										cliente1.changeDirectory(carpeta);
							         }catch (FTPException ex){
							         }

									fileImagenSelfie.renameTo(fileImagenSelfieRenombrar);



									cliente1.upload(fileImagenSelfieRenombrar);


									// This result overwrites the first session's, so imagenSubida
									// reflects the selfie upload.
									if (cliente1.isAuthenticated() && cliente1.isConnected()) 
										imagenSubida = true; 
									else
										imagenSubida = false; 

								} catch (FTPException e) {
									e.printStackTrace();
									imagenSubida = false;
									try {
										cliente1.disconnect(true);
									} catch (Exception e1) {
										e1.printStackTrace();
									}							         
								}
						        }
				        		
					        }catch(Exception e){
								 e.printStackTrace();
					        }
					        
					        // Registration goes ahead only when the last upload succeeded; the
					        // number-mismatch path never sets the flag.
					        if (imagenSubida){
	
						        errorConexion=0;
						        
					            	//cambiar fecha al formato "yyyy-MM-dd"
					            	String pattern = "dd/MM/yyyy";
					            	// The birth date is converted from dd/MM/yyyy to yyyy-MM-dd;
					            	// if parsing fails, fechaNac keeps the typed text.
					            	String pattern2 = "yyyy-MM-dd";
					            	SimpleDateFormat sdf = new SimpleDateFormat(pattern);	            	
					            	SimpleDateFormat sdf2 = new SimpleDateFormat(pattern2);
									Date date = null;
									try {
										date = sdf.parse(fechaNac);
										fechaNac = sdf2.format(date).toString();
									} catch (ParseException e) {
									}

							        
								java.text.SimpleDateFormat s = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss");
	
								String format = s.format(new Date());
								
								// The summary shares the combined image's base name, so the two
								// files pair up on the server.
								String nombreTxt = nombreArchivo+".txt";
								
								generateNoteOnSD(getActivity(), nombreTxt, tipoDocumentoParam+": " + nroDoc + "\r\n" + "Nombre: " + nombre 
										+ "\r\n" + "Apellido: " + apellido + "\r\n" + "Sexo: " + sexo + "\r\n" + "Fecha nac: " + fechaNac + "\r\n" + "Foto: " + nombreArchivo + "\r\n" + "Fecha Carga: " + format + "\r\n" + "Email: " + email);
															
								File archivoTxt = new File(getActivity().getExternalFilesDir(null).toString(), nombreTxt);
								
								// Third session, uploading the text summary, with the same
								// create-if-missing folder handling as the first.
								FTPClient cliente = new FTPClient(); 
								try {
									 cliente.connect(FTP_HOST, 21);
							         cliente.login(FTP_USER, FTP_PASS);   
							         
							         
							         cliente.setType(FTPClient.TYPE_BINARY);
							         try{
							         cliente.changeDirectory(carpeta);
							         }catch (FTPException ex){

							        	 cliente.createDirectory(carpeta);
							        	 cliente.changeDirectory(carpeta);
							         }
						         
							        cliente.upload(archivoTxt);
							        
							        if (cliente.isAuthenticated() && cliente.isConnected()) 
							        	imagenSubida = true; 
							        else
							        	imagenSubida = false; 	         
								} catch (FTPException e) {
									 e.printStackTrace();

									imagenSubida = false;
									try {
										cliente.disconnect(true);
									} catch (Exception e1) {
										e1.printStackTrace();
									}							         
								}	
    
						        jsonResultado = "";
						        StringBuilder sb=null;
						        
						        // Email, surname and name are URL-encoded; the number, sex, date
						        // and type are sent as they are.
						        String url=URL_REGISTRO_FRANQUICIA+"documento="+nroDoc+"&mail="+Uri.encode(txtMail.getText().toString().trim())+"&clave=CLAVE_PLACEHOLDER"+"&apellido="+Uri.encode(apellido)
						                +"&nombre="+Uri.encode(nombre)+"&sexo="+sexo+ "&fecha_nacimiento="+fechaNac+"&tipoFranquicia="+tipoFranquicia;
						        
						        URL url2 = null;
						        HttpURLConnection urlConnection = null;
					        
						        try {
						            url2 = new URL(url);
						            urlConnection = (HttpURLConnection) url2.openConnection();
						            
						            InputStreamReader isw2 = new InputStreamReader(urlConnection.getInputStream());	
						            sb= new StringBuilder();
						            
						            char[] cbuf2 = new char[1024];
						            int data2;
						            while ((data2 = isw2.read(cbuf2)) != -1)
						            	sb.append(cbuf2, 0, data2);
					        		jsonResultado = sb.toString();
					        		
									// Any reply containing "OK" counts as success and becomes
									// exactly "OK"; any other reply becomes "".
									if (jsonResultado.contains("OK")) jsonResultado = "OK";
									else jsonResultado = "";								

						        } catch (Exception e) {
						        	// Any failure opening or reading the connection marks a
						        	// connection error, which selects the "cannot reach the
						        	// server" message.
						        	errorConexion = 1;
						        }finally {
						            if(urlConnection!=null){
						                urlConnection.disconnect();	//cerrar la conexion	
						            }
						        }	        					    
											         
	
				        try {
				        // Waits 10 s after a selfie change and 3 s otherwise before the image is
				        // fetched.
				        if (cambioImagen) Thread.sleep(10000);	
				        else Thread.sleep(3000);

						
				        try {  
				
					        url2 = null;		
					        urlConnection = null;		        
						       previsualizarSelfie="";
						       
						       StringBuilder sb5=new StringBuilder();
						       
						       // Fetches the selfie by folder path "number/profile name", without
						       // the type-based prefix.
						       String url5 = URL_FRANQUICIA+"obtenerImagen?ruta="+nroDoc+"/"+rutaPerfil+"&clave=CLAVE_PLACEHOLDER";

					            url2 = new URL(url5);
					            urlConnection = (HttpURLConnection) url2.openConnection();
					            urlConnection.connect();	

					            InputStreamReader isw5 = new InputStreamReader(urlConnection.getInputStream());
					            
					            char[] cbuf5 = new char[1024];
					            int data5;
					            while ((data5 = isw5.read(cbuf5)) != -1)
					               	sb5.append(cbuf5, 0, data5);
					           
					           // A reply of 300 characters or fewer is treated as no image, and
					           // onPostExecute then skips the preview.
					           if (sb5.toString().length()>300) previsualizarSelfie = sb5.toString();

					        } catch (IOException e) {
					        }finally {
					            if(urlConnection!=null){
					                urlConnection.disconnect();	//cerrar conexion
					            }	           
					        }	
				        } catch (Exception e) {
				        }
		
					}else{
						 // Failed or skipped upload: nothing is registered, and onPostExecute
						 // shows no result dialog because errorImagen is set.
						 errorImagen = true;
						 
						 getActivity().runOnUiThread(new Runnable() {
							  public void run() {
								  	// After a number mismatch, the mismatch dialog has already
								  	// been shown.
								  	if (!dniDistinto)
										Dialog("Franquicias", "Error al intentar subir la imagen , por favor intente nuevamente");	
									}
								});					
						jsonResultado = "";
					}
				} else{

					 // Validation failed: each nested branch shows the message for the first
					 // failing check and stops there.
					 errorDatos  = true;
					 
					 if(!imagenValida){
					
						 getActivity().runOnUiThread(new Runnable() {
							  public void run() {
										Dialog("Franquicias", "Para poder registrarse debe tomarse una foto de frente con un fondo blanco. Pulse en el ícono superior de la pantalla");
									}
								});
					 }else{
						 if(!dniValido){
					
						 getActivity().runOnUiThread(new Runnable() {
							  public void run() {
										Dialog("Franquicias", "Tome una foto de su DNI y realice el escaneo del código de barras ubicado en la parte inferior derecha de su DNI. ");
									}
								});						 
						 }else{
							 if(!dniValido1){

							 getActivity().runOnUiThread(new Runnable() {
								  public void run() {
											Dialog("Franquicias", "Tome las fotos de su DNI y realice el escaneo del código de barras ubicado en la parte inferior derecha de su DNI. ");
										}
									});							 
							 }else{
								 if(txtApellido.getText().length()==0){
								
								 getActivity().runOnUiThread(new Runnable() {
									  public void run() {
												Dialog("Franquicias", "Ingrese apellido");
											}
										});	 
								 }else{
									 if(txtNombre.getText().length()==0){
									
									 getActivity().runOnUiThread(new Runnable() {
										  public void run() {
													Dialog("Franquicias", "Ingrese nombre");
												}
											});	 									 
									 }else{
										 if(!checkFormat(txtFechaNac.getText().toString())){
										
										 getActivity().runOnUiThread(new Runnable() {
											  public void run() {
														Dialog("Franquicias", "Ingrese fecha de nacimiento válida. Formato dd/mm/aaaa");
													}
												});											 
										 }else{
											 if(txtMail.getText().length()< 5){
										
											 getActivity().runOnUiThread(new Runnable() {
												  public void run() {
															Dialog("Franquicias", "Ingrese un email válido");
														}
													});																	 
											 }else{
												 if(!checkEmail(txtMail.getText().toString())){
												
												 getActivity().runOnUiThread(new Runnable() {
													  public void run() {
																Dialog("Franquicias", "Ingrese un email válido");
															}
														});		
												 }
											 }
										 }									 
									 }								 
								 }  
							 }
						 } 						 
					}

					
					jsonResultado = "";
				}
			   } catch (Exception ex) {
				   
				   // Any uncaught exception in the run returns "", which onPostExecute treats as a
				   // failure unless an error flag is set.
				   jsonResultado = "";
		       }  
			   return jsonResultado;
       }

		@Override
		protected void onPostExecute(String jsonResultado) {
			
			// Cleared whatever the outcome, so only the send right after "Cambiar foto" runs the
			// replace step.
			cambioImagen=false;
			
			// Validation and upload errors already showed their own dialogs, so only the progress
			// dialog is dismissed.
			if (!errorImagen && !errorDatos){
			
			if (errorConexion==0 && "OK".equals(jsonResultado)){
				// With a fetched image, saving and the success message wait for Aceptar in the
				// preview; without one, both happen at once.
				if (previsualizarSelfie != null && previsualizarSelfie.length() > 300){
					try {
						previsualizarFoto();
					}catch (Exception ex){
						
					}
					
				}else{

					// Saved before the dialog, so the number is recorded even if the user never
					// taps OK.
					guardarTramite();
				
					if (tipoFranquicia.equals("2")||tipoFranquicia.equals("9")){
						
						FranquiciasDatos.respuestaWS="Trámite realizado correctamente";
					}
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setMessage(FranquiciasDatos.respuestaWS).setTitle("Franquicias").setIcon(R.drawable.icono1)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							FragmentTransaction transaction = getFragmentManager().beginTransaction();
							transaction.replace(R.id.content_frame, new Franquicias());
							transaction.commit();	
						}
					});
					AlertDialog alertDialog = alert.create();
					alertDialog.show();			
				}
				
				dialog.dismiss();
				
				
			}else if (errorConexion==0){
				// The server answered without "OK".
				dialog.dismiss();
		       	Dialog("Franquicias","Error al intentar registrar el trámite, por favor intente nuevamente");
			}else{
				// The registration request itself failed, or the connection error was left from an
				// earlier run.
				dialog.dismiss();
		       	Dialog("Franquicias","No se pudo contactar con el servidor. Verifique su conexión a internet");			
			}
			}else{
				dialog.dismiss();
			}			
        }
  }
}
