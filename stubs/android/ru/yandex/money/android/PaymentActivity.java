/*
 * Stand-in for the card-payment activity of the Yandex.Money SDK (not served by any registry).
 * A plain billing stand-in with no real payment: it answers unpaid at once
 * (RESULT_CANCELED) and finishes, whatever extras it is started with.
 */
package ru.yandex.money.android;

import android.app.Activity;
import android.os.Bundle;

public class PaymentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
