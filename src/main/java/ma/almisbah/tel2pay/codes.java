/*
 * Shows the signed-in user's codes as a list. When its view is built, it posts action "Codes" with
 * the stored user id and shows a loader while the call runs. The reply is first split on "##;;##".
 * If the first part is "error", the second part is shown as a toast. Otherwise the whole reply is
 * parsed as a JSON object whose "resultats" array holds one object per row. Each row is copied
 * into a map and bound to the row layout through a SimpleAdapter. A network failure opens the
 * no-connection screen.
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

public class codes extends Fragment {

    /**
     * Kept in a field so the UI-thread runnable can look up the list after onCreateView has
     * returned.
     */
    private View fragment_layout;

    /**
     * Last parsed "resultats" array, replaced on each reply that parses.
     */
    JSONArray CodesT = null;
    private static final String TAG_RESULTS="resultats";
    /**
     * These names serve both as JSON keys for reading a row and as map keys for the adapter, so
     * each must match the server's field name.
     */
    private static final String TAG_D = "__date";
    private static final String TAG_C = "__code";
    private static final String TAG_P = "__palier";
    private static final String TAG_G = "__gain";
    private static final String TAG_V = "__valide";
    ListView list = null;
    /**
     * Raw body of the latest reply. It is static, so every instance of this fragment shares it,
     * and the runnable parses it after the split.
     */
    public static String Tel2PayConnection = null;
    ArrayList<HashMap<String, String>> CodesL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("Tel2PayPref", Context.MODE_PRIVATE);
        // User id that login stored under "UserData", or null when nobody is signed in.
        final String iduser = pref.getString("UserData", null);

        fragment_layout = inflater.inflate(R.layout.fragment_codes, container, false);
        final LinearLayout mainL = fragment_layout.findViewById(R.id.mainL);
        final LinearLayout LoadingL = fragment_layout.findViewById(R.id.Loader);
        // Content stays hidden behind the loader until the JSON is parsed or fails to parse.
        mainL.setVisibility(View.GONE);
        LoadingL.setVisibility(View.VISIBLE);
        FormBody.Builder formBuilder = new FormBody.Builder().add("action","Codes").add("iduser",iduser);
        RequestBody ConnectionRequest = formBuilder.build();

        OkHttpClient client = new OkHttpClient();
        // Falls back to the built-in endpoint when no "Url" preference is stored.
        Request request = new Request.Builder().url(pref.getString("Url", "https://www.mobipay.example/func/android.php")).post(ConnectionRequest).build();
        // enqueue runs the call off the main thread, and OkHttp also calls both callbacks on a
        // background thread, so any view work has to be posted to the UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Activity activity = getActivity();
                // The fragment may already be detached when the call fails, and then there is no
                // activity to start from.
                if (activity == null) return;
                Intent i = new Intent(activity, noconnection.class);
                activity.startActivity(i);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Tel2PayConnection = response.body().string();
                // For example, "error##;;##message" splits into ["error", "message"] and "message"
                // is shown. A JSON body with no separator stays whole in element 0.
                final String DataTel2Pay[] = Tel2PayConnection.split("##;;##");
                final Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the fragment can be detached between posting this
                        // runnable and running it.
                        if (getActivity() == null) return;
                        if (DataTel2Pay[0].equals("error")) {
                            Toast.makeText(getActivity(),DataTel2Pay[1],Toast.LENGTH_LONG).show();
                        } else {
                            try {
                                list = fragment_layout.findViewById(R.id.codesL);
                                CodesL = new ArrayList<HashMap<String, String>>();
                                // Parses the full body rather than a split part, so a success
                                // reply must be exactly one JSON object.
                                JSONObject jsonObj = new JSONObject(Tel2PayConnection);
                                CodesT = jsonObj.getJSONArray(TAG_RESULTS);
                                for (int i = 0; i < CodesT.length(); i++) {
                                    JSONObject c = CodesT.getJSONObject(i);
                                    // getString throws JSONException when a key is absent, which
                                    // abandons the whole list instead of skipping one row.
                                    String date_ = c.getString(TAG_D);
                                    String code_ = c.getString(TAG_C);
                                    String palier_ = c.getString(TAG_P);
                                    String gain_ = c.getString(TAG_G);
                                    HashMap<String, String> _Codes = new HashMap<String, String>();
                                    _Codes.put(TAG_D, date_);
                                    _Codes.put(TAG_C, code_);
                                    _Codes.put(TAG_P, palier_);
                                    _Codes.put(TAG_G, gain_);

                                    CodesL.add(_Codes);
                                }
                                LoadingL.setVisibility(View.GONE);
                                mainL.setVisibility(View.VISIBLE);
                                // Keys and view ids pair by position: __date fills R.id.date,
                                // __code fills R.id.code, __palier fills R.id.palier and __gain
                                // fills R.id.gain.
                                ListAdapter adapter = new SimpleAdapter(getActivity(), CodesL,
                                        R.layout.codes_list, new String[]{TAG_D, TAG_C,
                                        TAG_P, TAG_G}, new int[]{R.id.date,
                                        R.id.code, R.id.palier, R.id.gain});


                                list.setAdapter(adapter);
                            } catch (JSONException e) {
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
