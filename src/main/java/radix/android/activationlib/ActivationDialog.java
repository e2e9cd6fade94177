/*
 * Shows an Android dialog that checks and, if needed, performs product activation for one model
 * number through an Activate instance. Unless allwayShowDialog is set, onCreate first checks local
 * activation and returns early without building any views when the product is already activated.
 * It may also start a background internet activation with the stored product ID. Otherwise it
 * inflates the layout and offers internet activation, manual activation (a registration code
 * entered next to a machine ID) or, when enabled, client activation. The chosen mode runs on an
 * AsyncTask, and the outcome is reported in toasts and in the public canceled and activated flags.
 */
package radix.android.activationlib;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.radix.activation.Activate;
import com.radix.activation.ActivationFaildExeption;
import com.radix.activation.ActivationNoPidFaildExeption;
import com.radix.activation.MachinID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import radix.android.tools.UITools;

public class ActivationDialog extends Dialog{
	static Logger log=LoggerFactory.getLogger(ActivationDialog.class);
	private static final String TAG = "ActivationDialog";
	/**
	 * Key in the default SharedPreferences: written true when the user confirms client activation,
	 * and false after a successful internet or manual activation.
	 */
	private static final String CLIENT_ACTIVATION="client_activation";
	private Context _context;
	
	private Button buttonActivate;
	private EditText editTextPID;
	private EditText editTextRegCode;
	private ProgressBar progressBar;
	private LinearLayout  tableRowRegCode,tableRowMID,tableRowPID;
	private RadioButton radioManualy,radioInternet,radioButtonClientActivation;
	private TableRow tableRowNetwork;
	private TextView TextViewMachinID,TextViewMoreInfoSite;
	/**
	 * When true, onCreate skips the local activation check and auto-activation and always builds
	 * the dialog's views.
	 */
	private boolean allwayShowDialog=false;
	boolean autoActivation;
	/**
	 * Read only in onCreate, so it must be set through the constructor or
	 * setClientActivationOption before the dialog is created.
	 */
	boolean clientActivationAvalible=false;
	boolean clientActivation=false;
	Activate activate;
	
	AndroidAskServer androidAskServer;
	AndroidMacAddresser androidMacAddresser;
	AndroidFileRW androidFileRW;
	AndroidDeviceInfoProducer androidDeviceInfoProducer;
	private ProgressBar progressBarConnectServer;
	/**
	 * Constructors without an explicit directory build the path from the external storage root,
	 * the package name and "/data".
	 */
	private String stogrageDir="";
	/**
	 * Empty until setUriStr is called; onCreate passes the current value to a new
	 * AndroidAskServer.
	 */
	private String uriStr="";
	/**
	 * Prefilled into the product ID field and used by ActivateOverInternet; overwritten with the
	 * field's text after a successful activation from the dialog.
	 */
	private String productID="";
	/**
	 * Passed to every Activate call, so activation state is checked and stored for this model.
	 */
	private int model;
	private String defaultProductID;
	private String infoStr="";
	private String infoLink="";
	
	/**
	 * Public result flags for the caller; canceled is set only by the Cancel button, and activated
	 * by the local check or an activation attempt.
	 */
	public boolean canceled = false;
	public boolean activated = false;

	public ActivationDialog(Context context) {
		super(context);
		_context=context;
		this.stogrageDir=Environment.getExternalStorageDirectory().getAbsolutePath()
		+"/"+_context.getPackageName()+"/data";
		init();
	}
	
	public ActivationDialog(Context context,int theme) {
		super(context,theme);
		_context=context;
		this.stogrageDir=Environment.getExternalStorageDirectory().getAbsolutePath()
		+"/"+_context.getPackageName()+"/data";
		init();
	}
	
	public ActivationDialog(Context context,int theme,String stogrageDir,int model,String defaultProductID,boolean allwayShowDialog) {
		super(context,theme);
		_context=context;
		this.allwayShowDialog=allwayShowDialog;
		this.stogrageDir=stogrageDir;
		this.model=model;
		this.defaultProductID=defaultProductID;
		
		init();
	}
	public ActivationDialog(Context context,int theme,String stogrageDir,int model,String defaultProductID,boolean allwayShowDialog,boolean clientActivationAvalible) {
		super(context,theme);
		_context=context;
		this.allwayShowDialog=allwayShowDialog;
		this.stogrageDir=stogrageDir;
		this.model=model;
		this.defaultProductID=defaultProductID;
		this.clientActivationAvalible=clientActivationAvalible;
		
		init();
	}
	public ActivationDialog(Context context, int theme,int model) {
		super(context, theme);
		
		_context=context;
		this.stogrageDir=Environment.getExternalStorageDirectory().getAbsolutePath()
				+"/"+_context.getPackageName()+"/data";
		
		this.model=model;
		
		init();
	}

	/**
	 * Creates the Activate instance at construction, so isActivated, getDaysLeft, getFeatures and
	 * getCustomersCount work before the dialog is ever shown.
	 */
	private void init() {
		activate = new AndroidActivate(_context);
	}



	public void setModel(int model){
		this.model=model;
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		activate = new AndroidActivate(_context);
		
		// When the dialog is not forced to show, a locally activated product closes it before
		// setContentView, so none of the view fields are assigned in that case.
		if(!this.allwayShowDialog){
			try {
				checkLocalActivation();
			} catch (ActivationFaildExeption e) {
				log.error(e.getMessage());
			}
	
			if(activated)
				return;
			
			// ActivateOverInternet uses the productID field, not the text box, and the views below
			// are still built while it runs.
			if (autoActivation) {
				if (isInternetConnection())
					new ActivateOverInternet().execute();
			}
		}
		
		setContentView(R.layout.activation_dialog);
		setTitle(R.string.activation_dialog_title);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		tableRowPID=(LinearLayout)findViewById(R.id.tableRowDialogPID);
		
		radioButtonClientActivation=(RadioButton)findViewById(R.id.radioButtonClientActivation);
		// Only ever made visible here; otherwise its visibility comes from the layout.
		if(clientActivationAvalible)
			radioButtonClientActivation.setVisibility(View.VISIBLE);
		// This listener fires only on user interaction, after onCreate has assigned tableRowMID
		// further down.
		radioButtonClientActivation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					tableRowPID.setVisibility(View.GONE);
					tableRowMID.setVisibility(View.GONE);
				}
			}
		});
		
		TextViewMoreInfoSite=(TextView)findViewById(R.id.textViewMoreInfoSite);
		TextViewMoreInfoSite.setText(infoLink);
		
		progressBar=(ProgressBar)findViewById(R.id.progressBarConnectingToServer);
		
		radioInternet=(RadioButton)findViewById(R.id.radioDialogOverInternet);
		radioManualy=(RadioButton)findViewById(R.id.radioDialogManual);
		
		radioManualy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					tableRowPID.setVisibility(View.VISIBLE);
					tableRowMID.setVisibility(View.VISIBLE);
					// androidMacAddresser is created later in onCreate. It is already set when
					// checkInternetConnection checks this button, because that call comes after
					// the assignment.
					TextViewMachinID.setText(MachinID.getMachinID(androidMacAddresser.getMacAddress()));
					tableRowRegCode.setVisibility(View.VISIBLE);

				}
				
			}
		});
		
		editTextPID=(EditText)findViewById(R.id.editTextDialogPID);
		// Clears the red error background that an empty or rejected product ID sets.
		editTextPID.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editTextPID.setBackgroundColor(Color.TRANSPARENT);
			}
		});
		
		editTextPID.setText(productID);
		
		tableRowMID=(LinearLayout)findViewById(R.id.tableRowDialogMID);
		// The machine-ID and registration-code rows start hidden and appear only when manual
		// activation is chosen.
		tableRowMID.setVisibility(View.GONE);
		
		TextViewMachinID=(TextView)findViewById(R.id.TextViewDialogMachinID);
		
		tableRowRegCode=(LinearLayout)findViewById(R.id.tableRowDialogRCode);
		tableRowRegCode.setVisibility(View.GONE);
		
		editTextRegCode=(EditText)findViewById(R.id.editTextDialogRCode);
		
		
		findViewById(R.id.buttonActivationCancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				canceled=true;
				cancel();
			}
		});
		
		
		
		progressBarConnectServer=(ProgressBar)findViewById(R.id.progressBarConnectingToServer);

		 // The helpers are built from stogrageDir and uriStr as they stand now, so the storage and
		 // URI setters must run before the dialog is created to affect them here.
		 androidFileRW=new AndroidFileRW(_context,stogrageDir);
		 androidAskServer=new AndroidAskServer(_context,uriStr);
		 androidMacAddresser=new AndroidMacAddresser(_context);
		 
		 radioInternet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					tableRowPID.setVisibility(View.VISIBLE);
					tableRowMID.setVisibility(View.GONE);
					tableRowRegCode.setVisibility(View.GONE);
				}

			}
		});
		
		
		
		
		buttonActivate=(Button)findViewById(R.id.buttonDialogActivate);
		buttonActivate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Accept enterd parameters
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(_context);
				
				// dismiss() does not leave this handler, so the product ID check below still runs
				// after the client-activation choice is saved.
				if(radioButtonClientActivation.isChecked()){
					clientActivation=true;
					 prefs.edit().putBoolean(CLIENT_ACTIVATION, true).commit();
					 
					dismiss();
				}
				
				progressBar.setVisibility(View.VISIBLE);
				

				// Every mode requires a non-empty product ID, including manual activation, which
				// itself only sends the registration code. An empty field shows an error, turns
				// the field red and focuses it.
				if(!editTextPID.getText().toString().equals("")){
					new ActivateOnBG().execute();
				}else{
					progressBar.setVisibility(View.GONE);
					UITools.AlertToastError(_context, R.string.no_pid_enterd);
					
					editTextPID.setBackgroundColor(Color.RED);
					editTextPID.requestFocus();
				}
				
			
			}
		});
		// Runs after all listeners are attached, so with no network, checking the manual button
		// reveals the machine-ID and code rows.
		checkInternetConnection();
	}


	private void checkLocalActivation() throws ActivationFaildExeption {
		// The assignment stores the check's result in activated, and the dialog is dismissed only
		// when it is true.
		if(activated=activate.isActivate(model))
			dismiss();
		
	}

	private void checkInternetConnection() {
		if (!isInternetConnection()) {
			UITools.AlertToastError(_context, R.string.no_internt_connection);
			UITools.AlertToastError(_context, R.string.no_internt_connection);
			radioManualy.setChecked(true);
		}
	}

	/**
	 * A null active network means no connection. Otherwise true covers both a connected and a
	 * still-connecting network.
	 */
	private boolean isInternetConnection() {
		ConnectivityManager connMgr = (ConnectivityManager) _context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		if (networkInfo != null)
			return networkInfo.isConnectedOrConnecting();
		else
			return false;

	}

	

	/**
	 * Automatic activation with the preset productID, started from onCreate only when
	 * autoActivation is true and a network is available.
	 */
	private class ActivateOverInternet extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				activated = activate.overInternt(model, productID);
			} catch (ActivationFaildExeption e) {

				log.error(e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismisses whether or not activation succeeded; the caller reads activated to tell
			// the difference.
			dismiss();
		}
		
	}

	/**
	 * Runs the mode chosen by the radio buttons. When neither the internet nor the manual button
	 * is checked, no call is made and activated keeps its previous value.
	 */
	private class ActivateOnBG extends AsyncTask<Void, Void, Void> {

	
		@Override
		protected Void doInBackground(Void... params) {
			if (radioInternet.isChecked()) {
				
				try {
					activated = activate.overInternt(model,
							editTextPID.getText().toString());
				} catch (ActivationFaildExeption e1) {
					e1.printStackTrace();
					UITools.AlertToastInfo(_context, e1.getMessage());
					if(e1 instanceof ActivationNoPidFaildExeption)
						editTextPID.requestFocus();

				}
			} else if (radioManualy.isChecked()) {
				try {
					activated = activate.manual(model, editTextRegCode
							.getText().toString());
				} catch (ActivationFaildExeption e) {
					e.printStackTrace();
					UITools.AlertToastInfo(_context, e.getMessage());
					editTextRegCode.requestFocus();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				super.onPostExecute(null);
				progressBar.setVisibility(View.GONE);

				// On success the product ID from the field is remembered, the client-activation
				// preference is cleared and the dialog closes.
				if (activated) {
					UITools.AlertToastInfo(_context, _context
							.getString(R.string.activation_success));
					activated = true;
					
					productID = editTextPID.getText().toString();
					
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(_context);
					 prefs.edit().putBoolean(CLIENT_ACTIVATION, false).commit();
					
					dismiss();
				} else {
					// Maps the server message to a localized error. "No such product ID" and "No
					// licenses left" must match exactly and also highlight the product ID field.
					// Model and expiry errors match by prefix, and any other message gets the
					// generic failure text. The dialog stays open so the user can retry.
					if (activate.getRespnseMessage().equals("No such product ID")) {
						UITools.AlertToastError(
								_context,
								_context
										.getString(R.string.activation_failed_)
										+ ": "
										+ _context
												.getString(R.string.no_such_product_id));

						editTextPID.setBackgroundColor(Color.RED);
						editTextPID.requestFocus();
					}

					else if (activate.getRespnseMessage().equals(
							"No licenses left")) {
						UITools.AlertToastError(
								_context,
								_context
										.getString(R.string.activation_failed_)
										+ ": "
										+ _context
												.getString(R.string.no_license_left));
						editTextPID.setBackgroundColor(Color.RED);
						editTextPID.requestFocus();

					} else if (activate.getRespnseMessage().startsWith(
							"Incompatible model")) {
						UITools.AlertToastError(
								_context,
								_context
										.getString(R.string.activation_failed_)
										+ ": "
										+ _context
												.getString(R.string.wrong_product_id_type));

					} else if (activate.getRespnseMessage().startsWith(
							"Expiry date")) {
						UITools.AlertToastError(
								_context,
								_context
										.getString(R.string.activation_failed_)
										+ ": "
										+ _context
												.getString(R.string.activation_expired));

					} else {
						UITools.AlertToastError(_context, _context
								.getString(R.string.activation_failed_));
					}
					
					
				}
			} catch (Exception e) {
				log.error("", e);
			}
			
			
		}
	}
	

	public void setClientActivationOption(boolean clientActivationOption) {
		this.clientActivationAvalible=clientActivationOption;
		
		
	}

	public void setInfoStr(String infoStr) {
		this.infoStr = infoStr;

	}


	/**
	 * Asks Activate again instead of returning the activated field; any exception is logged and
	 * reported as not activated.
	 */
	public boolean isActivated() {
		try {
			return activate.isActivate(model);
		} catch (Exception e) {
			log.error("", e);
		}
		return false;
	}

	public int getDaysLeft() throws ActivationFaildExeption {
		return activate.daysLeftToExp(model);
	}

	/**
	 * Builds an Activate from the helper objects as they are at call time; androidFileRW is
	 * assigned only by onCreate or setStogrageDir.
	 */
	private Activate getActivate(){
		 androidAskServer=new AndroidAskServer(_context);
		 androidMacAddresser=new AndroidMacAddresser(_context);
		return new Activate(androidAskServer, androidFileRW, androidMacAddresser,
				androidDeviceInfoProducer);
	}

	public void setProductID(String productID) {
		this.productID = productID;
		
	}


	public String getProductID() {
		return this.productID;
	}

	/**
	 * An empty string is logged and ignored, keeping the previous URI, and a null argument throws
	 * NullPointerException from isEmpty. A non-empty value also rebuilds androidAskServer
	 * immediately.
	 */
	public void setUriStr(String uriStr){
		if(!uriStr.isEmpty()){
			this.uriStr=uriStr;
			 androidAskServer=new AndroidAskServer(_context,uriStr);
		} else {
			log.error("you send an empty uri string");
		}
	}

	/**
	 * Same rule as setUriStr: an empty value is logged and ignored, and a non-empty one replaces
	 * androidFileRW at once.
	 */
	public void setStogrageDir(String storageDir){
		if(!storageDir.isEmpty()){
			this.stogrageDir=storageDir;
			androidFileRW=new AndroidFileRW(_context,storageDir);
		} else {
			log.error("you send an empty stogrageDir string");
		}
	}

	/**
	 * Shown in the info text view only when onCreate runs, so later calls do not update a dialog
	 * that is already created.
	 */
	public void setInfoLink(String infoLink) {
	
		this.infoLink=infoLink;
	}


	public int getFeatures() {
		
		return activate.getFeatures();
	}


	public int getCustomersCount() {
		
		return activate.getCustomersCount();
	}
	
	/**
	 * Takes effect only if called before the dialog is created, since only onCreate reads it.
	 */
	public void setAllwayShowDialog(boolean showDialog) {

		this.allwayShowDialog=showDialog;
		
	}

	/**
	 * True only after the user confirmed client activation in this dialog instance; the saved
	 * preference is not read back here.
	 */
	public boolean isClientActivation() {
		return clientActivation;
	}
}
