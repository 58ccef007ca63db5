/*
 * Signs a user in by email and password. A button click checks that both fields are filled, then
 * posts action "Connect" with them. The reply is split on "##;;##". On success the user id is
 * saved under "UserData" and the main screen opens. Other replies are shown as a toast, and a
 * failed call opens the no-connection screen. On creation it finishes the intro and main
 * activities when their static flags say they are alive.
 */
package ma.almisbah.tel2pay;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class login extends AppCompatActivity {
    public static Activity loginA;
    /**
     * True from onCreate until onDestroy, published in the same way as the flags this activity
     * checks in intro and ami.
     */
    public static Boolean loginAC = false;
    /**
     * Latest raw reply, kept in a field so the UI-thread runnable can show it whole.
     */
    public String Tel2PayConnection;
    public String User[];
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loginA = this;
        loginAC = true;
        // Finishing these keeps the back button from returning to the previous flow. The flag
        // guards against a reference to an activity that has already been destroyed.
        if(intro.introAC){
            intro.introA.finish();
        }
        if(ami.amiAC){
            ami.amiA.finish();
        }
        final SharedPreferences pref = getApplicationContext().getSharedPreferences("Tel2PayPref", MODE_PRIVATE);
        final Button conn = findViewById(R.id.conx);
        assert conn != null;
        conn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText login1 = findViewById(R.id.email);
                final EditText mdp = findViewById(R.id.passwd);
                assert login1 != null;
                String str_log = login1.getText().toString();
                assert mdp != null;
                String str_mdp = mdp.getText().toString();
                // Both fields must be non-empty. Otherwise no request is sent and a toast asks for
                // every field.
                if((str_log.length() > 0) && (str_mdp.length() > 0)) {
                    FormBody.Builder formBuilder = new FormBody.Builder().add("action","Connect").add("email",str_log).add("mdp",str_mdp);
                    RequestBody ConnectionRequest = formBuilder.build();

                    OkHttpClient client = new OkHttpClient();
                    // Uses the stored "Url" preference or the built-in endpoint.
                    Request request = new Request.Builder().url(pref.getString("Url", "https://www.mobipay.example/func/android.php")).post(ConnectionRequest).build();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Runs on OkHttp's background thread, and starts the no-connection
                            // screen directly from this activity.
                            Intent i = new Intent(login.this, noconnection.class);
                            startActivity(i);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            Tel2PayConnection = response.body().string();
                            // An empty first part means success: "##;;##42" splits to ["", "42"]
                            // and "42" is stored. Any non-empty first part shows the second part
                            // as a toast; a reply without the separator is shown whole.
                            User = Tel2PayConnection.split("##;;##");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The length check keeps User[1] in bounds when the reply has
                                    // no separator.
                                    if (User.length > 1 && User[0].length() <= 0) {
                                        SharedPreferences.Editor editor = pref.edit();
                                        // This id is what the data fragments later send as
                                        // "iduser", and what intro checks on the next launch.
                                        editor.putString("UserData", User[1]);
                                        editor.apply();
                                        Intent i = new Intent(login.this, ami.class);
                                        startActivity(i);
                                    } else {
                                        Toast.makeText(getApplicationContext(), User.length > 1 ? User[1] : Tel2PayConnection, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    });

                } else {
                    Toast.makeText(getApplicationContext(), "Veuillez saisir tous les champs.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loginAC = false;
    }
}
