/*
 * Runs the home-screen check outside Gradle, through a plain main method. main hands the test
 * class to JUnitCore. home starts MainActivity against the per-test server from AppTestBase and
 * lets the main looper run until the home screen has either specials or the retry panel. It then
 * prints the title, the drawer header and the bound rows of that outcome.
 */
package ru.seltelin.seltelin;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import ru.seltelin.seltelin.adapters.SpecAdapter;

/**
 * The README's start command: starts the shop server stand-in on a free loopback port, launches
 * MainActivity under Robolectric as the manifest declares it, lets the home screen load and prints
 * what it shows.
 */
public class AppSession extends AppTestBase {

    /**
     * Robolectric reads this property when the runner starts, so it is set before runClasses; it
     * turns off Robolectric's preinstrumented Android jars.
     */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(AppSession.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        // The process exit code is 0 only when every test passed, so a script can check the run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void home() throws Exception {
        MainActivity activity = startMain(null);
        RecyclerView specials = activity.findViewById(R.id.rvSpec);
        View refresh = activity.findViewById(R.id.refresh);
        // Either outcome ends the wait; if neither comes, waitUntil fails the test after about ten
        // seconds.
        waitUntil(() -> specials.getAdapter() != null || refresh.getVisibility() == View.VISIBLE);

        StringBuilder out = new StringBuilder("\n=== " + activity.getTitle() + " ===\n");
        out.append("Drawer: ").append(text(activity, R.id.drawer_header_name)).append(" / ")
                .append(text(activity, R.id.drawer_header_email)).append('\n');
        if (refresh.getVisibility() == View.VISIBLE) {
            out.append("No answer from the shop: the retry panel is shown.\n");
        } else {
            // bound creates and binds a fresh holder for each position, so every row is printed,
            // not only the ones that would fit on screen.
            for (int i = 0; i < specials.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder holder = bound(specials, i);
                // A header row adds a line only when its alert card is visible.
                if (holder instanceof SpecAdapter.ViewHolderHeader) {
                    SpecAdapter.ViewHolderHeader header = (SpecAdapter.ViewHolderHeader) holder;
                    if (header.cvAlert.getVisibility() == View.VISIBLE) out.append("Alert: ").append(header.tvAlert.getText()).append('\n');
                } else {
                    // Every holder that is not a header is cast to the item holder, so only these
                    // two view types are expected.
                    SpecAdapter.ViewHolder item = (SpecAdapter.ViewHolder) holder;
                    out.append("  ").append(item.tvName.getText()).append(" (").append(item.tvVendor.getText())
                            .append(") ").append(item.tvPrice.getText()).append('\n');
                }
            }
        }
        System.out.println(out);
    }

    /**
     * Drawer header fields live in the navigation view's first header view, not in the activity's
     * own content view.
     */
    private static CharSequence text(MainActivity activity, int id) {
        return ((TextView) activity.mNavigationView.getHeaderView(0).findViewById(id)).getText();
    }
}
