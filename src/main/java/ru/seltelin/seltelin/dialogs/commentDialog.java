/*
 * Shows a dialog with a text field and a rating bar for one product, and posts what the user
 * entered as a category-10 request. Product and user IDs are read from the fragment arguments in
 * onCreate, onCreateDialog inflates the layout and keeps both views, and a positive click with
 * non-empty text starts the inner addComment task, clears the field and dismisses. The task reads
 * the IDs and views straight from the fragment and answers with a toast.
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
import android.widget.RatingBar;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.R;
import ru.seltelin.seltelin.classes.POSTCall;
import ru.seltelin.seltelin.classes.mPreferences;

public class commentDialog extends DialogFragment implements DialogInterface.OnClickListener
{
    String prod_id;
    String user_id;
    EditText etComment;
    RatingBar rate;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an arguments bundle; a missing key leaves the ID null,
        // and a null bundle throws here.
        prod_id = getArguments().getString("prod_id");
        user_id = getArguments().getString("user_id");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // No parent is given because AlertDialog places the view itself through setView.
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_comment, null);
        etComment = (EditText) v.findViewById(R.id.etComment);
        rate      = (RatingBar)v.findViewById(R.id.rate);

        // The fragment handles both buttons, so onClick tells them apart by the which argument.
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                .setTitle("Оставить отзыв")
                .setPositiveButton(R.string.btnSend, this)
                .setNegativeButton(R.string.cancel, this)
                .setView(v)
                .setMessage(R.string.titlCommentDialog);

        return adb.create();
    }

    public void onClick(DialogInterface dialog, int which)
    {
        switch (which) {

            case Dialog.BUTTON_POSITIVE:
                // Empty text sends nothing.
                if(etComment.getText().length()!=0)
                {
                    // execute runs onPreExecute on this thread before returning, so the text is
                    // captured before the next line clears the field; the application context
                    // keeps the toasts working after the dialog is gone.
                    new addComment(getActivity().getApplicationContext()).execute(mPreferences.URL_APP);
                    etComment.setText("");
                    dismiss();
                }
                break;

            case Dialog.BUTTON_NEGATIVE:

                dismiss();
                break;
        }
    }

    /**
     * A non-static inner class, so it reads prod_id, user_id, etComment and rate from the
     * enclosing fragment.
     */
    public class addComment extends AsyncTask<String, Void, JSONObject>
    {
        Context context;
        String comment;

        public addComment(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // read the text on the UI thread before the field is cleared
            comment = etComment.getText().toString();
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
            params.put("cat", "10");
            params.put("pid", prod_id);
            params.put("uid", user_id);
            params.put("comm", comment);
            // The float rating becomes text such as "4.0" for four stars or "3.5" for three and a
            // half.
            params.put("rate", String.valueOf(rate.getRating()) );

            return jData.performPostCall(url, params);
        }

        @Override
        protected void onPostExecute(JSONObject json)
        {
            if(json!=null) {
                super.onPostExecute(json);

                try {
                    // Status 1 tells the user the review waits for moderation; 600 has its own
                    // string and anything else gets error_00.
                    switch (json.getInt("status")) {
                        case 1: Toast.makeText(context, "Отзыв появится после проверки модератором", Toast.LENGTH_LONG).show();
                            break;
                        case 600: Toast.makeText(context, R.string.error_600, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(context, R.string.error_00, Toast.LENGTH_LONG).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                // Reached when the POST call returns null, shown as error_0.
                Toast.makeText(context, R.string.error_0, Toast.LENGTH_LONG).show();
            }
        }
    }
}
