/*
 * Shows a static screen telling the user that a request could not reach the server.
 */
package ma.almisbah.tel2pay;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class noconnection extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noconnection);
    }
}
