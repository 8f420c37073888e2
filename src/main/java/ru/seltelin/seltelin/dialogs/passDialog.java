/*
 * Shows a dialog asking for a login and posts it as a category-1000 request. A positive click with
 * non-empty text starts the inner pass task, clears the field and dismisses; the task captures the
 * text in onPreExecute, posts it from doInBackground and shows a toast for the returned status.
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
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.R;
import ru.seltelin.seltelin.classes.POSTCall;
import ru.seltelin.seltelin.classes.mPreferences;

public class passDialog extends DialogFragment implements DialogInterface.OnClickListener
{

    /**
     * Read by the inner task as well as by onClick.
     */
    EditText etPassDialogMail;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_pass, null);

        etPassDialogMail = (EditText)v.findViewById(R.id.etPassDialogMail);

        // getContext gives the hosting activity's context, which the builder needs for theming the
        // dialog.
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext())
                .setTitle("Восстановление пароля")
                .setPositiveButton(R.string.btnSend, this)
                .setNegativeButton(R.string.cancel, this)
                .setView(v)
                .setMessage(R.string.titlPassRecoweryDialog);

        return adb.create();
    }

    public void onClick(DialogInterface dialog, int which)
    {
        switch (which) {

            case Dialog.BUTTON_POSITIVE:
                // An empty field sends no request.
                if(etPassDialogMail.getText().length()!=0)
                {
                    // execute calls onPreExecute immediately on this thread, so the login is read
                    // before the field is emptied on the next line.
                    new pass(getActivity().getApplicationContext()).execute(mPreferences.URL_APP);
                    etPassDialogMail.setText("");
                    dismiss();
                }
                break;

            case Dialog.BUTTON_NEGATIVE:

                dismiss();
                break;
        }
    }

    /**
     * Being inner, it reads etPassDialogMail from the fragment; it holds the application context
     * for its toasts.
     */
    public class pass extends AsyncTask<String, Void, JSONObject>
    {
        Context context;
        String login;

        public pass(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // read the text on the UI thread before the field is cleared
            login = etPassDialogMail.getText().toString();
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
            params.put("cat", "1000");
            // Only the login is sent; unlike the address tasks there is no token, since the user
            // is not yet signed in.
            params.put("login", login);

            return jData.performPostCall(url, params);
        }

        @Override
        protected void onPostExecute(JSONObject json)
        {
            if(json!=null) {
                super.onPostExecute(json);

                try {
                    // Status 1 tells the user the password was sent to their e-mail.
                    switch (json.getInt("status")) {
                        case 1:
                            Toast.makeText(context, "Пароль отправлен на e-mail", Toast.LENGTH_LONG).show();
                            break;
                        // 103, 202 and 600 reuse the shared error strings. Other codes get the
                        // generic server error.
                        case 103: Toast.makeText(context, R.string.error_103, Toast.LENGTH_LONG).show();
                            break;
                        case 202: Toast.makeText(context, R.string.error_202, Toast.LENGTH_LONG).show();
                            break;
                        case 600: Toast.makeText(context, R.string.error_600, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(context, R.string.error_00, Toast.LENGTH_LONG).show();
                            break;
                    }
                } catch (JSONException e) {
                    // A missing or non-integer status is only logged, so the user gets no
                    // feedback.
                    e.printStackTrace();
                }
            }
            else
            {
                // A null reply from the POST call shows error_0.
                Toast.makeText(context, R.string.error_0, Toast.LENGTH_LONG).show();
            }
        }
    }
}
