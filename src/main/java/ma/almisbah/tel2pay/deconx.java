/*
 * Signs the user out as soon as its view is built. It removes the stored user id from preferences
 * and opens the login screen, which finishes the intro and main activities if they are running.
 */
package ma.almisbah.tel2pay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class deconx extends Fragment {
    private View fragment_layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragment_layout = inflater.inflate(R.layout.fragment_deconx, container, false);
        SharedPreferences pref = getActivity().getSharedPreferences("Tel2PayPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Removing "UserData" makes intro send the next launch to login, and the data fragments
        // would send no id.
        editor.remove("UserData");
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
        Intent i = new Intent(getActivity(), login.class);
        startActivity(i);
        return fragment_layout;
    }
}
