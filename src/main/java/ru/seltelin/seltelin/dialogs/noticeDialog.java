/*
 * Shows a dialog naming a product, with a text field and a spinner, and posts the entry as a
 * category-11 request. IDs and the product name come from the fragment arguments in onCreate,
 * onCreateDialog fills the name label and keeps the field and spinner, and a positive click starts
 * the inner addNotice task, clears the field and dismisses. The task pulls its data from the
 * enclosing fragment and reports the server status as a toast.
 */
package ru.seltelin.seltelin.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.R;
import ru.seltelin.seltelin.classes.POSTCall;
import ru.seltelin.seltelin.classes.mPreferences;

public class noticeDialog extends DialogFragment implements DialogInterface.OnClickListener
{
    String prod_id;
    String prod_name;
    String user_id;
    EditText etNotice;
    Spinner spinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires an arguments bundle; any key that is absent leaves its field null and is sent
        // as such.
        prod_id = getArguments().getString("prod_id");
        prod_name = getArguments().getString("prod_name");
        user_id = getArguments().getString("user_id");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_notice, null);
        etNotice = (EditText)v.findViewById(R.id.etNotice);
        spinner  = (Spinner)v.findViewById(R.id.spinner);
        TextView tvName = (TextView)v.findViewById(R.id.tvName);
        // The name is only shown here; it is not part of the request.
        tvName.setText(prod_name);

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                .setTitle("Уведомление")
                .setPositiveButton(R.string.btnSend, this)
                .setNegativeButton(R.string.cancel, this)
                .setView(v)
                .setMessage(R.string.tvNoticeHeader);

        return adb.create();
    }

    public void onClick(DialogInterface dialog, int which) {
        switch (which) {

            case Dialog.BUTTON_POSITIVE:

                // Unlike the other dialogs, there is no check on the text, so an empty notice is
                // sent as well; execute captures the text in onPreExecute before the field is
                // cleared below.
                new addNotice(getActivity().getApplicationContext()).execute(mPreferences.URL_APP);
                etNotice.setText("");
                dismiss();

                break;

            case Dialog.BUTTON_NEGATIVE:

                dismiss();
                break;
        }
    }

    /**
     * Inner class so it can reach prod_id, user_id, etNotice and spinner of the fragment without
     * copying them.
     */
    public class addNotice extends AsyncTask<String, Void, JSONObject>
    {
        Context context;
        String notice;

        public addNotice(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // read the text on the UI thread before the field is cleared
            notice = etNotice.getText().toString();
        }

        @Override
        protected JSONObject doInBackground(String... urls)
        {
            return loadJSON(urls[0]);
        }

        public JSONObject loadJSON(String url)
        {
            POSTCall jData = new POSTCall();

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("cat", "11");
            params.put("pid", prod_id);
            params.put("uid", user_id);
            params.put("notice", notice);
            // Sends the zero-based spinner index as text, so the third entry gives "2"; with
            // nothing selected the spinner reports -1.
            params.put("t",  ""+spinner.getSelectedItemPosition());

            return jData.performPostCall(url, params);
        }

        @Override
        protected void onPostExecute(JSONObject json)
        {
            if(json!=null) {
                super.onPostExecute(json);

                try {
                    // Status 1 confirms with the error_506 string resource, 508 has its own
                    // message, and every other status, including errors, gets error_00.
                    switch (json.getInt("status")) {
                        case 1:
                            Toast.makeText(context, R.string.error_506, Toast.LENGTH_LONG).show();
                            break;
                        case 508:
                            Toast.makeText(context, R.string.error_508, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(context, R.string.error_00, Toast.LENGTH_LONG).show();
                            break;
                    }
                } catch (JSONException e) {
                    // A reply without an integer status ends here with only a logged trace and no
                    // toast.
                    e.printStackTrace();
                }
            }
            else
            {
                // A null result from the POST call is shown as error_0.
                Toast.makeText(context, R.string.error_0, Toast.LENGTH_LONG).show();
            }
        }
    }
}
