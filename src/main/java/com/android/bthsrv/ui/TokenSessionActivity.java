/*
 * Fetches a session token for this device from the server, shows it, lets the user copy it, and
 * ends the session on request. onCreate shows a placeholder in a read-only field and starts a
 * worker thread that requests the token by device ID, then posts the formatted token to the UI
 * thread and sets tokenReceived. The menu checks that flag before copying. Closing sends a DELETE
 * for the same device ID on another thread and finishes the activity only if that call does not
 * throw.
 */
package com.android.bthsrv.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.RestClient;
import com.belrorel.entities.ClientResponseMetaData;
import com.belrorel.entities.ResponseMetaData;
import com.belrorel.lib.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenSessionActivity extends AppCompatActivity {
    static Logger log = LoggerFactory.getLogger(TokenSessionActivity.class);
    private EditText editTextSessionToken;
    /**
     * Written only on the UI thread by the fetch callback and read in onOptionsItemSelected, so no
     * other thread touches it; it stays false if the fetch fails.
     */
    private boolean tokenReceived;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token_session);

        editTextSessionToken = findViewById(R.id.editTextSessionToken);
        editTextSessionToken.setText(getString(R.string.generating_session));
        // Turning off focus and clicks keeps the field read-only, so neither the placeholder nor
        // the token can be edited.
        editTextSessionToken.setFocusable(false);
        editTextSessionToken.setClickable(false);


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The network call has to run off the UI thread; the path ends with the device
                    // ID, and the token is read from the "token" key of the reply's data map.
                    ClientResponseMetaData resp = RestClient.get().getDataFromServer("/device2/tokens/gettoken/"+ ConfigManager.get().getID(), ClientResponseMetaData.class);
                    final String token = ((String) resp.getData().get("token"));
                    // group the token into blocks of three characters for readability
                    String finalToken = token.replaceAll("(.{3})", "$1 ");
                    // A space follows every full group of three, so "ABCDEFGH" shows as "ABC DEF
                    // GH" and "ABCDEF" as "ABC DEF " with a trailing space; the view is updated on
                    // the UI thread because a worker may not touch it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tokenReceived = true;
                            editTextSessionToken.setText(finalToken);
                        }
                    });
                } catch (Exception e) {
                    // If the reply has no token, replaceAll throws and ends up here. The field
                    // is then cleared so it no longer claims a token is being generated.
                    log.error("",e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            editTextSessionToken.setText("");
                        }
                    });
                }
            }
        });

        thread.setName("TokenSessionActivity thread");
        thread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_session_token, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_copy) {
            if (!tokenReceived) {
                // Before the token arrives, the copy item is consumed without doing anything, so
                // the placeholder text is never copied.
                return true;
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Copies what the field shows, once the token has arrived.
            ClipData clip = ClipData.newPlainText("token", editTextSessionToken.getText().toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, getString(R.string.token_copied_to_clipboard), Toast.LENGTH_SHORT).show();
        }else if (id == R.id.menu_close) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Uses the same device-ID path as the fetch, sent with DELETE; if the call
                        // throws, the error is only logged and the activity stays open with no
                        // message.
                        ResponseMetaData resp = RestClient.get().getDataFromServer("/device2/tokens/removetoken/" + ConfigManager.get().getID(), ResponseMetaData.class, "DELETE");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TokenSessionActivity.this, getString(R.string.session_stopped), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }
            });
            thread.setName("onOptionsItemSelected");
            thread.start();
        }
        return true;
    }
}
