/*
 * Lets the user activate a product either over the internet with a product ID, or manually with a
 * registration code entered against a displayed machine ID. onCreate builds one Activate from a
 * server client (the default one, or one on the static uriStr), a file reader and writer on
 * stogrageDir, a MAC address source and a device info producer. The activate button runs
 * ActivateOnBG, which checks for an existing activation and otherwise tries the chosen mode off
 * the UI thread. On success the activity finishes with RESULT_OK; on failure it shows a red toast
 * and marks the product ID field when that ID is unknown. productID and infoStr are read only in
 * onCreate.
 */
package radix.android.activationlib;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.radix.activation.Activate;
import com.radix.activation.ActivationFaildExeption;
import com.radix.activation.MachinID;

import radix.android.tools.UITools;

public class ActivationActivityLib extends Activity {
    private static final String TAG = "ActivationActivity";
    private TextView TextViewMachinID;
    private Button buttonActivate;
    private EditText editTextPID;
    private EditText editTextRegCode;
    private TableRow tableRowMID;
    private TableRow tableRowRegCode;
    private TableRow tableRowNetwork;
    private RadioButton radioInternet;
    private RadioButton radioManualy;
    Activate activate;
    /**
     * Storage directory handed to AndroidFileRW, both in onCreate and in isActivate.
     */
    String stogrageDir="";
    private String productID="";

    private TextView textViewInfo;
    private String infoStr="";

    /**
     * Written on the background thread in doInBackground and read on the UI thread in
     * onPostExecute.
     */
    boolean activated = false;

    public void setInfoStr(String infoStr) {
        this.infoStr = infoStr;
    }

    AndroidAskServer androidAskServer;
    AndroidFileRW androidFileRW;
    AndroidMacAddresser androidMacAddresser;

    /**
     * Static, so it applies to every instance. Empty selects AndroidAskServer's default
     * constructor.
     */
    static String uriStr="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate()");
        setContentView(R.layout.activity_activation_lib);
        radioInternet = (RadioButton) findViewById(R.id.radioOverInternet);
        radioManualy = (RadioButton) findViewById(R.id.radioManual);
        editTextPID = (EditText) findViewById(R.id.editTextPID);
        // Clicking the field clears the red highlight set when the server rejects the product ID.
        editTextPID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editTextPID.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        editTextPID.setText(productID);
        tableRowMID = (TableRow) findViewById(R.id.tableRowMID);
        tableRowMID.setVisibility(View.GONE);
        TextViewMachinID = (TextView) findViewById(R.id.TextViewMachinID);
        tableRowRegCode = (TableRow) findViewById(R.id.tableRowRCode);
        tableRowRegCode.setVisibility(View.GONE);
        editTextRegCode = (EditText) this.findViewById(R.id.editTextRCode);

        textViewInfo=(TextView) this.findViewById(R.id.textViewInfo);
        textViewInfo.setText(infoStr);

        if(uriStr.isEmpty())
            androidAskServer = new AndroidAskServer(getApplicationContext());
        else
            androidAskServer = new AndroidAskServer(getApplicationContext(),uriStr);

        AndroidFileRW fileRW = new AndroidFileRW(getApplicationContext(),stogrageDir);
        // Final so the radio listener below can read the MAC address when manual mode is picked.
        final AndroidMacAddresser androidMacAddresser = new AndroidMacAddresser(getApplicationContext());

        activate = new Activate(androidAskServer, fileRW, androidMacAddresser, new AndroidDeviceInfoProducer());

        // Both rows start hidden. Unchecking internet mode shows the machine ID, computed from the
        // MAC address, and the registration code row.
        radioInternet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    tableRowMID.setVisibility(View.GONE);
                    tableRowRegCode.setVisibility(View.GONE);
                } else {
                    tableRowMID.setVisibility(View.VISIBLE);
                    String mid = MachinID.getMachinID(androidMacAddresser.getMacAddress());
                    TextViewMachinID.setText(mid);
                    tableRowRegCode.setVisibility(View.VISIBLE);
                }
            }
        });

        buttonActivate = (Button) this.findViewById(R.id.buttonActivate);
        buttonActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG,"onClick");

                // A new task on every click, since one AsyncTask instance can be executed only
                // once.
                new ActivateOnBG().execute();
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activation, menu);
        return true;
    }

    public String getProductID() {
        return this.productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    private class ActivateOnBG extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Timeout 0 is passed both to the existing-activation check and to the chosen
                // activation attempt. On ActivationFaildExeption the error is only logged and
                // activated keeps its last assigned value.
                activated = isActivate(0);
                if (!activated)
                    activated = radioManualy.isChecked() ? activate.manual(0, editTextRegCode.getText().toString())
                            : activate.overInternt(0, editTextPID.getText().toString());
            } catch (ActivationFaildExeption e) {
                Log.e(TAG, "activation failed", e);
            }
                return null;
        }


        /**
         * Replaces the three helper fields using the current uriStr and stogrageDir, then returns
         * activate.isActivate with the given timeout.
         */
        public boolean isActivate(int msec_timeout) throws ActivationFaildExeption
        {
            if(uriStr.isEmpty())
                androidAskServer = new AndroidAskServer(getApplicationContext());
            else
                androidAskServer = new AndroidAskServer(getApplicationContext(),uriStr);

            androidFileRW = new AndroidFileRW(getApplicationContext(),stogrageDir);
            androidMacAddresser = new AndroidMacAddresser(getApplicationContext());
            return activate.isActivate(msec_timeout);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(null);
            Log.d("ActivateOnBG","onPostExecute ");
            // RESULT_OK tells the caller's onActivityResult that activation worked. The response
            // message must equal "No such product ID" exactly for the field to be marked red and
            // focused.
            if (activated) {
                UITools.AlertToast(getApplicationContext(), "Success", Toast.LENGTH_LONG, Color.GREEN);
                setResult(RESULT_OK);
                finish();
            } else {
                if(activate.getRespnseMessage().equals("No such product ID"))
                {
                    UITools.AlertToast(getApplicationContext(), activate.getRespnseResult()+" "+getString(R.string.no_such_product_id), Toast.LENGTH_LONG, Color.RED);
                    editTextPID.setBackgroundColor(Color.RED);
                    editTextPID.requestFocus();
                }else {
                    UITools.AlertToast(getApplicationContext(), "Activation" + activate.getRespnseResult(), Toast.LENGTH_LONG, Color.RED);
                }
            }

        }

    }
    /**
     * Static, so it affects each later onCreate and isActivate, including those of other
     * instances.
     */
    public static void setUriStr(String uriStr_) {
        uriStr = uriStr_;
    }

    public void setStogrageDir(String stogrageDir) {
        this.stogrageDir = stogrageDir;
    }

}
