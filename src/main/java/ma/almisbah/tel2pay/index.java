/*
 * Shows the signed-in user's dashboard figures. When its view is built, it posts action "Home"
 * with the stored user id and shows a loader. After splitting the reply on "##;;##", an "error"
 * first part shows the second part as a toast. Otherwise the whole reply is parsed as JSON and
 * only the first object of its "resultats" array is used. Six of that object's fields are written
 * into six TextViews, which are kept in static fields. A failed call opens the no-connection
 * screen.
 */
package ma.almisbah.tel2pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class index extends Fragment {

    private View fragment_layout;

    /**
     * Last parsed "resultats" array; only its element 0 is read.
     */
    JSONArray HomeT = null;
    private static final String TAG_RESULTS="resultats";
    /**
     * Raw body of the latest reply, static and shared by all instances of this fragment.
     */
    public static String Tel2PayConnection = null;
    ArrayList<HashMap<String, String>> HomeL;
    /**
     * Static view references, reassigned from the current layout on each successful reply.
     */
    public static TextView caisseT = null;
    public static TextView soldeT = null;
    public static TextView cdes2dT = null;
    public static TextView tycT = null;
    public static TextView ca2dT = null;
    public static TextView catotT = null;
    /**
     * JSON field names read from the first result object, each feeding one TextView.
     */
    private static final String TAG_CAISSE = "__caisse";
    private static final String TAG_SOLDE = "__solde";
    private static final String TAG_TC = "__typecpt";
    private static final String TAG_CD2D = "__cdes2day";
    private static final String TAG_CA2D = "__ca2day";
    private static final String TAG_CAT = "__caFromSign";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("Tel2PayPref", Context.MODE_PRIVATE);
        // Id stored by login under "UserData", or null when signed out.
        final String iduser = pref.getString("UserData", null);

        fragment_layout = inflater.inflate(R.layout.fragment_index, container, false);
        final LinearLayout mainL = fragment_layout.findViewById(R.id.mainL);
        final LinearLayout LoadingL = fragment_layout.findViewById(R.id.Loader);
        // Content hidden behind the loader until the reply is handled.
        mainL.setVisibility(View.GONE);
        LoadingL.setVisibility(View.VISIBLE);

        FormBody.Builder formBuilder = new FormBody.Builder().add("action","Home").add("iduser",iduser);
        RequestBody ConnectionRequest = formBuilder.build();

        OkHttpClient client = new OkHttpClient();
        // Falls back to the built-in endpoint when no "Url" preference is set.
        Request request = new Request.Builder().url(pref.getString("Url", "https://www.mobipay.example/func/android.php")).post(ConnectionRequest).build();
        // Both callbacks run on a background thread, so view changes are posted with
        // runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Activity activity = getActivity();
                // Skips the redirect when the fragment is no longer attached to an activity.
                if (activity == null) return;
                Intent i = new Intent(activity, noconnection.class);
                activity.startActivity(i);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Tel2PayConnection = response.body().string();
                // For example, "error##;;##message" gives ["error", "message"]. A JSON body has no
                // separator and stays whole in element 0.
                final String DataTel2Pay[] = Tel2PayConnection.split("##;;##");
                final Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have detached between posting and running this
                        // runnable.
                        if (getActivity() == null) return;
                        if (DataTel2Pay[0].equals("error")) {
                            Toast.makeText(getActivity(),DataTel2Pay[1],Toast.LENGTH_LONG).show();
                        } else {
                            try {
                                JSONObject jsonObj = new JSONObject(Tel2PayConnection);
                                HomeT = jsonObj.getJSONArray(TAG_RESULTS);
                                // getJSONObject(0) throws JSONException on an empty array, which
                                // lands in the catch below.
                                JSONObject c = HomeT.getJSONObject(0);
                                // Content is revealed before the fields are filled, and the text
                                // is set in the same runnable.
                                LoadingL.setVisibility(View.GONE);
                                mainL.setVisibility(View.VISIBLE);
                                caisseT = fragment_layout.findViewById(R.id.caisses);
                                soldeT = fragment_layout.findViewById(R.id.soldes);
                                tycT = fragment_layout.findViewById(R.id.tcmpt);
                                cdes2dT = fragment_layout.findViewById(R.id.nbcodes);
                                ca2dT = fragment_layout.findViewById(R.id.ca2day);
                                catotT = fragment_layout.findViewById(R.id.catot);
                                // Each getString throws if its key is missing. Views set before
                                // that point keep their new text, and later ones keep the layout's
                                // text.
                                caisseT.setText(c.getString(TAG_CAISSE));
                                soldeT.setText(c.getString(TAG_SOLDE));
                                tycT.setText(c.getString(TAG_TC));
                                cdes2dT.setText(c.getString(TAG_CD2D));
                                ca2dT.setText(c.getString(TAG_CA2D));
                                catotT.setText(c.getString(TAG_CAT));
                            } catch (JSONException e) {
                                // On a parse error the loader is still hidden, so the screen is
                                // not stuck on loading.
                                LoadingL.setVisibility(View.GONE);
                                mainL.setVisibility(View.VISIBLE);
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });

        return fragment_layout;
    }

}
