/*
 * Start-up router: it sends the user to the login screen when no user id is stored, and to the
 * main screen otherwise. It publishes itself and a live flag in static fields so that login can
 * finish it.
 */
package ma.almisbah.tel2pay;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class intro extends AppCompatActivity {
    private String iduser = null;
    public static Activity introA;
    /**
     * Set true in onCreate and false in onDestroy. Login checks it before calling finish on
     * introA.
     */
    public static Boolean introAC = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        SharedPreferences pref = getApplicationContext().getSharedPreferences("Tel2PayPref", MODE_PRIVATE);
        iduser = pref.getString("UserData", null);

        introA = this;
        introAC = true;
        // The null check alone decides the route; the stored id is not checked with the server
        // here.
        if (iduser == null) {
            Intent i = new Intent(this, login.class);
            startActivity(i);
        } else {
            Intent i = new Intent(this, ami.class);
            startActivity(i);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        introAC = false;
    }
}
