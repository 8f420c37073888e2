/*
 * Checks that the launcher's specials list shows the names the server returns for cat 101, in the
 * same order, and that the refresh control is hidden once they are loaded.
 */
package ru.seltelin.seltelin;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ru.seltelin.seltelin.adapters.SpecAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsTheServedSpecials() throws Exception {
        MainActivity activity = startMain(null);
        RecyclerView specials = activity.findViewById(R.id.rvSpec);
        // The list has no adapter until the answer is loaded, so the test waits for one before
        // reading rows.
        waitUntil(() -> specials.getAdapter() != null);

        JSONArray served = api("cat", "101").getJSONArray("spec");
        assertTrue(served.length() > 1);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < served.length(); i++) expected.add(served.getJSONObject(i).getString("name"));

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < specials.getAdapter().getItemCount(); i++) {
            // Rows of other view types are skipped, so only special names are compared.
            RecyclerView.ViewHolder holder = bound(specials, i);
            if (holder instanceof SpecAdapter.ViewHolder) shown.add(((SpecAdapter.ViewHolder) holder).tvName.getText().toString());
        }
        assertEquals(expected, shown);
        assertEquals(View.GONE, activity.findViewById(R.id.refresh).getVisibility());
    }
}
