/*
 * Posts a category-108 request for one ID on a background thread and reports the server's answer
 * as a toast. The constructor stores the ID and the shared DBHelper, the caller hands the URL to
 * execute, doInBackground builds the form with the stored login and token, and onPostExecute
 * chooses a message from the JSON status field.
 */
package ru.seltelin.seltelin.classes;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.R;
import ru.seltelin.seltelin.storage.DBHelper;

public class delAddress extends AsyncTask<String, Void, JSONObject>

{
    Context context;
    String ID;

    protected DBHelper dbHelper;

    public delAddress(Context context, String ID)
    {
        this.context = context;
        this.ID = ID;
        dbHelper = DBHelper.getInstance(context);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(String... urls)
    {
        // Only the first argument is read, so execute must be given at least one URL.
        return loadJSON(urls[0]);
    }

    public JSONObject loadJSON(String url)
    {

        POSTCall jData   = new POSTCall();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("cat", "108");
        params.put("id", ID);
        // Concatenating with an empty string sends the text "null" when no mail or token is
        // stored, rather than putting a null value in the map.
        params.put("login", "" + dbHelper.getUserMail());
        params.put("token", "" + dbHelper.getUserToken());

        return jData.performPostCall(url, params);
    }

    @Override
    protected void onPostExecute(JSONObject json)
    {
        if(json!=null) {
            super.onPostExecute(json);

            try
            {
                // A missing or non-numeric status throws JSONException, which is only logged, so
                // the user sees no toast at all.
                switch (json.getInt("status"))
                {
                    // Status 1 is success and shows nothing; each listed error code has its own
                    // string, and any other code falls back to error_00.
                    case 1:  break;
                    case 100: Toast.makeText(context, R.string.error_100, Toast.LENGTH_LONG).show(); break;
                    case 103: Toast.makeText(context, R.string.error_103, Toast.LENGTH_LONG).show(); break;
                    case 202: Toast.makeText(context, R.string.error_202, Toast.LENGTH_LONG).show(); break;
                    case 600: Toast.makeText(context, R.string.error_600, Toast.LENGTH_LONG).show(); break;
                    default: Toast.makeText(context, R.string.error_00, Toast.LENGTH_LONG).show(); break;
                }
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // A null result from the POST call gets its own message, error_0, distinct from the
            // server-side error_00.
            Toast.makeText(context, R.string.error_0, Toast.LENGTH_LONG).show();
        }
    }
}
