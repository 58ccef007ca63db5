package ma.almisbah.tel2pay;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Main screen: holds the five sections (index, codes, demandes, paliers, deconx) in one container,
 * index first; the options menu moves between them.
 */
public class ami extends AppCompatActivity {
    public static Activity amiA;
    public static Boolean amiAC = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ami);
        amiA = this;
        amiAC = true;
        // Closes intro and login if still alive, as login does for intro and ami.
        if(intro.introAC){
            intro.introA.finish();
        }
        if(login.loginAC){
            login.loginA.finish();
        }
        if (savedInstanceState == null) {
            show(new index());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ami, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.index: show(new index()); return true;
            case R.id.codes: show(new codes()); return true;
            case R.id.demandes: show(new demandes()); return true;
            case R.id.paliers: show(new paliers()); return true;
            case R.id.deconx: show(new deconx()); return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void show(Fragment section) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, section).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        amiAC = false;
    }
}
