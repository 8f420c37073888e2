/*
 * Searches the shop catalogue and lists the matching products. A query arrives in one of two ways:
 * from the SearchView submit listener, or from an ACTION_SEARCH intent at creation or through
 * onNewIntent. Both routes end in search, which trims the query, stores it as a recent suggestion
 * and starts the loadSearch task. loadSearch runs the POST off the main thread, then in
 * onPostExecute toggles the progress bar, list and empty text and rebuilds the shared data list.
 * The click listener reads that same data list by position, so a tap opens MainActivity with the
 * id and name of the row the adapter was built from.
 */
package ru.seltelin.seltelin;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.adapters.ProductListAdapter;
import ru.seltelin.seltelin.classes.MySuggestionProvider;
import ru.seltelin.seltelin.classes.POSTCall;
import ru.seltelin.seltelin.classes.RecyclerClickListener;
import ru.seltelin.seltelin.classes.mPreferences;

/**
 * Поиск товаров (cat 120). Запрос берётся из поля поиска или из интента ACTION_SEARCH
 * и сохраняется в недавних подсказках; найденный товар открывается в MainActivity.
 */
public class Activity_Search extends AppCompatActivity {

    /**
     * Groups digits by threes with the default locale's grouping separator, so 1234567 becomes
     * "1,234,567" in an English locale. All three prices of each row use it.
     */
    DecimalFormat numberFormat = new DecimalFormat("#,###,###");
    private RecyclerView rvSearch;
    ProgressBar progressBar;
    TextView tvEmpty;
    SearchView svSearch;
    /**
     * Rows of the latest successful search. The list is replaced as a whole on each status 1
     * response, and the click listener indexes into it.
     */
    ArrayList<Map<String, Object>> data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Поиск может быть первым экраном процесса, тогда загрузчик картинок ещё не настроен
        if (!ImageLoader.getInstance().isInited()) {
            MainActivity.initImageLoader(this);
        }
        setUpToolbar();

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        rvSearch = (RecyclerView) findViewById(R.id.rvSearch);
        svSearch = (SearchView) findViewById(R.id.svSearch);

        rvSearch.setLayoutManager(new LinearLayoutManager(this));
        // Taps are mapped to adapter positions, which match indexes in data because the adapter is
        // built from that list.
        rvSearch.addOnItemTouchListener(new RecyclerClickListener(this, new RecyclerClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(Activity_Search.this, MainActivity.class);
                // MainActivity receives the fragment name plus id and name extras. The id is
                // stored as a Long and sent as its string form.
                intent.putExtra("fragment", "productInfo");
                intent.putExtra("id", data.get(position).get("id").toString());
                intent.putExtra("name", data.get(position).get("name").toString());
                startActivity(intent);
            }
        }));

        svSearch.setIconifiedByDefault(false);
        // Недавние запросы из MySuggestionProvider показываются подсказками (res/xml/searchable)
        svSearch.setSearchableInfo(((SearchManager) getSystemService(Context.SEARCH_SERVICE))
                .getSearchableInfo(getComponentName()));
        svSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                svSearch.clearFocus();
                // Returning true marks the submit as handled, so the SearchView does not also fire
                // its own search intent.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // False leaves typing to the SearchView's default handling, including the
                // suggestion list.
                return false;
            }
        });

        // Covers the case where the activity was started by a search intent rather than opened
        // empty.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the query that is now shown.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // The false flag only fills the field. Submitting here would run the search a second
            // time through the listener.
            svSearch.setQuery(query, false);
            search(query);
        }
    }

    private void search(String query) {
        // Null, empty or whitespace-only queries are ignored, so nothing is saved and no request
        // is sent.
        if (query == null || query.trim().length() == 0) return;
        query = query.trim();
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE);
        // The query is saved before the request, so it appears in suggestions even if the search
        // later fails.
        suggestions.saveRecentQuery(query, null);
        // Each submit starts a new task. Earlier tasks are not cancelled, and each one applies its
        // own result when it finishes.
        new loadSearch(this, query).execute(mPreferences.URL_APP);
    }

    private void setUpToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Место заголовка занимает поле поиска
            actionBar.setDisplayShowTitleEnabled(false);
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow behaves the same as the Back key.
                onBackPressed();
            }
        });
    }

    /**
     * POST cat=120 с текстом запроса; товары в том же виде, что и в cat 1.
     */
    public class loadSearch extends AsyncTask<String, Void, JSONObject> {

        Context context;
        String query;

        public loadSearch(Context context, String query) {
            this.context = context;
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the previous results and the empty text while the request runs.
            tvEmpty.setVisibility(View.GONE);
            rvSearch.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            POSTCall jData = new POSTCall();

            HashMap<String, String> params = new HashMap<>();
            params.put("cat", "120");
            params.put("query", query);

            // Runs on the background thread. A null result means the network call, the HTTP status
            // or the JSON parsing failed.
            return jData.performPostCall(urls[0], params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonData) {
            progressBar.setVisibility(View.GONE);
            if (jsonData != null) {
                super.onPostExecute(jsonData);
                try {
                    // Status 1 carries a products array and 201 shows the empty text. Any other
                    // status shows a generic error toast.
                    switch (jsonData.getInt("status")) {
                        case 1: {
                            rvSearch.setVisibility(View.VISIBLE);
                            JSONArray jData = jsonData.getJSONArray("products");
                            // A fresh list is created rather than cleared, so the field points to
                            // the new rows before the new adapter is set.
                            data = new ArrayList<>(jData.length());

                            for (int i = 0; i < jData.length(); i++) {
                                JSONObject row = jData.getJSONObject(i);
                                Map<String, Object> m = new HashMap<>();
                                m.put("id", row.getLong("id"));
                                m.put("name", row.getString("name"));
                                m.put("desc", row.getString("description"));
                                m.put("pol", row.getInt("pol"));
                                // The small picture path from the response is turned into a full
                                // address by prefixing the shop host.
                                m.put("image", "http://www.storefront.example" + row.getString("pic_small"));
                                m.put("parent", row.getString("parent"));
                                // Prices are read as integers, so a missing or non-numeric value
                                // throws JSONException and stops parsing of this response.
                                m.put("minPrice", numberFormat.format(row.getInt("minPrice")));
                                m.put("maxPrice", numberFormat.format(row.getInt("maxPrice")));
                                m.put("price", numberFormat.format(row.getInt("price")));
                                data.add(m);
                            }

                            rvSearch.setAdapter(new ProductListAdapter(data, context));
                            break;
                        }
                        case 201:
                            tvEmpty.setVisibility(View.VISIBLE);
                            break;

                        default:
                            Toast.makeText(context, R.string.error_00, Toast.LENGTH_LONG).show();
                            break;
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged. The progress bar has already been
                    // hidden.
                    e.printStackTrace();
                }
            } else {
                // error_0 is shown for a failed request, and error_00 for an unexpected status.
                Toast.makeText(context, R.string.error_0, Toast.LENGTH_LONG).show();
            }
        }
    }
}
