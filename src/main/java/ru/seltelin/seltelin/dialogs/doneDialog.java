/*
 * Shows a one-button alert whose title and text come from the fragment arguments. Pressing the
 * button closes the dialog and then finishes the host activity.
 */
package ru.seltelin.seltelin.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Сообщение об оформленном заказе: заголовок и текст из аргументов "title" и "content".
 * Кнопка закрывает диалог и экран оформления заказа.
 */
public class doneDialog extends android.support.v4.app.DialogFragment implements DialogInterface.OnClickListener
{
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Missing arguments give a dialog with no title and no message.
        android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(args != null ? args.getString("title") : null)
                .setMessage(args != null ? args.getString("content") : null)
                .setPositiveButton(android.R.string.ok, this);
        return adb.create();
    }

    public void onClick(DialogInterface dialog, int which)
    {
        dismiss();
        // The null check covers a dialog that is no longer attached to an activity.
        if (getActivity() != null) getActivity().finish();
    }
}
