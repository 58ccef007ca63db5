/*
 * Lists the signed-in user's requests. When its view is built, it posts action "Demandes" with the
 * stored user id and hides the content behind a loader. The reply is split on "##;;##": a first
 * part of "error" shows the second part as a toast. Any other reply is parsed whole as a JSON
 * object, and each entry of its "resultats" array becomes a map of date, amount and second date.
 * Those maps are bound to the demandes_list row layout. A failed call opens the no-connection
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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

public class demandes extends Fragment {

    private View fragment_layout;

    /**
     * Most recent "resultats" array, replaced each time a reply parses.
     */
    JSONArray DemandesT = null;
    private static final String TAG_RESULTS="resultats";
    /**
     * These names are the JSON field names and also the adapter's map keys, so they must match
     * what the server sends.
     */
    private static final String TAG_D = "__date";
    private static final String TAG_M = "__mont";
    private static final String TAG_DT = "__datet";
    ListView list = null;
    /**
     * Raw body of the latest reply. It is static, so it is shared by all instances of this
     * fragment and read again by the runnable for JSON parsing.
     */
    public static String Tel2PayConnection = null;
    ArrayList<HashMap<String, String>> DemandesL;
    public static TextView debug = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("Tel2PayPref", Context.MODE_PRIVATE);
        // Id saved by login under "UserData", or null if no one has signed in.
        final String iduser = pref.getString("UserData", null);

        fragment_layout = inflater.inflate(R.layout.fragment_demandes, container, false);
        final LinearLayout mainL = fragment_layout.findViewById(R.id.mainL);
        final LinearLayout LoadingL = fragment_layout.findViewById(R.id.Loader);
        // Loader visible, content hidden, until the reply is handled.
        mainL.setVisibility(View.GONE);
        LoadingL.setVisibility(View.VISIBLE);
        FormBody.Builder formBuilder = new FormBody.Builder().add("action","Demandes").add("iduser",iduser);
        RequestBody ConnectionRequest = formBuilder.build();

        OkHttpClient client = new OkHttpClient();
        // Uses the stored "Url" preference when present, otherwise the built-in endpoint.
        Request request = new Request.Builder().url(pref.getString("Url", "https://www.mobipay.example/func/android.php")).post(ConnectionRequest).build();
        // The request runs on OkHttp's background threads, and the callbacks arrive there too,
        // which is why view updates go through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Activity activity = getActivity();
                // There is no activity once the fragment has been detached, so the failure is
                // dropped.
                if (activity == null) return;
                Intent i = new Intent(activity, noconnection.class);
                activity.startActivity(i);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Tel2PayConnection = response.body().string();
                // For example, "error##;;##message" gives ["error", "message"]. A JSON reply has
                // no separator and stays whole in element 0.
                final String DataTel2Pay[] = Tel2PayConnection.split("##;;##");
                final Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment can detach after the runnable is posted, so the activity is
                        // checked again before touching views.
                        if (getActivity() == null) return;
                        if (DataTel2Pay[0].equals("error")) {
                            Toast.makeText(getActivity(),DataTel2Pay[1],Toast.LENGTH_LONG).show();
                        } else {
                            try {
                                list = fragment_layout.findViewById(R.id.demandesL);
                                DemandesL = new ArrayList<HashMap<String, String>>();
                                // The whole body is parsed, so a non-error reply must be a single
                                // JSON object with a "resultats" array.
                                JSONObject jsonObj = new JSONObject(Tel2PayConnection);
                                DemandesT = jsonObj.getJSONArray(TAG_RESULTS);
                                for (int i = 0; i < DemandesT.length(); i++) {
                                    JSONObject c = DemandesT.getJSONObject(i);
                                    // A missing key makes getString throw JSONException, and then
                                    // no rows are shown at all.
                                    String date_ = c.getString(TAG_D);
                                    String mont_ = c.getString(TAG_M);
                                    String datt_ = c.getString(TAG_DT);
                                    HashMap<String, String> _Demandes = new HashMap<String, String>();
                                    _Demandes.put(TAG_D, date_);
                                    _Demandes.put(TAG_M, mont_);
                                    _Demandes.put(TAG_DT, datt_);

                                    DemandesL.add(_Demandes);
                                }
                                LoadingL.setVisibility(View.GONE);
                                mainL.setVisibility(View.VISIBLE);
                                // String keys and view ids match by position: __date fills
                                // R.id.datedem, __mont fills R.id.mont and __datet fills
                                // R.id.datet.
                                ListAdapter adapter = new SimpleAdapter(getActivity(), DemandesL,
                                        R.layout.demandes_list, new String[]{TAG_D, TAG_M,
                                        TAG_DT}, new int[]{R.id.datedem,
                                        R.id.mont, R.id.datet});


                                list.setAdapter(adapter);
                            } catch (JSONException e) {
                                // The loader is hidden even when parsing fails, so the screen does
                                // not stay on loading.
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
