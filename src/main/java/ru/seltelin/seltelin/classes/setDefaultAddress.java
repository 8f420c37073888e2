/*
 * Posts a category-109 request for one ID in the background, then turns the server's status code
 * into a toast. The ID and the shared DBHelper are fixed in the constructor, the URL comes from
 * execute, and the login and token read from DBHelper go with every request, so the user must
 * already be stored there for the server to accept it.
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

public class setDefaultAddress extends AsyncTask<String, Void, JSONObject>

{
    Context context;
    String ID;

    protected DBHelper dbHelper;

    public setDefaultAddress(Context context, String ID)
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
        // The URL is the first execute argument; calling execute with no arguments would fail here
        // on the worker thread.
        return loadJSON(urls[0]);
    }

    public JSONObject loadJSON(String url)
    {

        POSTCall jData   = new POSTCall();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("cat", "109");
        params.put("id", ID);
        // With nothing stored, the empty-string prefix turns a null mail or token into the literal
        // text "null".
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
                // If the reply has no integer status, getInt throws and the exception is only
                // printed, so nothing is shown to the user.
                switch (json.getInt("status"))
                {
                    case 1: break;
                    case 100: Toast.makeText(context, R.string.error_100, Toast.LENGTH_LONG).show(); break;
                    // Status codes without a case get the generic server error. Status 1 shows no message.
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
            // A null reply from the POST call is reported with error_0, separate from the server
            // error error_00 used in the switch.
            Toast.makeText(context, R.string.error_0, Toast.LENGTH_LONG).show();
        }
    }
}
