/*
 * Shows six tabs of things near a latitude and longitude from the launching intent: individuals,
 * companies and organizations from the directory, plus news, events and jobs. onCreate builds
 * every request URL, starts all six fetches and then builds the tabs. Each answer appends parsed
 * items to its own list and notifies every adapter created so far, so a tab opened later shows
 * whatever has already arrived. An empty directory search is retried against the most networked
 * endpoint into the same list, and a flag records this so the tab change listener can toast about
 * it; news, events and jobs set their flag from the response's "type" field instead.
 */
package com.telsafen.geoworld.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.ContactAdapter;
import com.telsafen.geoworld.adapters.GeoEntityAdapter;
import com.telsafen.geoworld.helpers.SharedPreferenceHelper;
import com.telsafen.geoworld.helpers.VolleyHelper;
import com.telsafen.geoworld.models.Contact;
import com.telsafen.geoworld.models.GeoEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyListingActivity extends BaseActivity
{
    /**
     * Holds the adapter of the most recently created contact tab; each call to getTabContentView
     * for a contact tab overwrites it, so it refers to only one of the three.
     */
    private ContactAdapter contactAdapter;
    /**
     * Likewise holds only the adapter of the most recently created news, events or jobs tab.
     */
    private GeoEntityAdapter geoAdapter;
    /**
     * Reassigned on every tab creation, so it points at the list view of the last tab built, not
     * at the visible one.
     */
    private RecyclerView recyclerView;
    /** The adapters of every tab created so far; each answer notifies them all. */
    private List<RecyclerView.Adapter> adapters = new ArrayList<>();
    /**
     * Ends in "?" so the query string can be concatenated directly, as every URL constant here
     * does.
     */
    private final String DIRECTORY_URL = "business-directory/search?";
    private final String NEWS_URL = "https://www.portal.example/api/news.php?";
    private final String EVENTS_URL = "https://www.portal.example/api/events.php?";
    private final String JOBS_URL = "https://www.jobs-board.example/api/v1/jobs/nearby?";
    /**
     * Besides being the request path, this prefix is how fetchAccount recognises a fallback
     * request and stops falling back again.
     */
    private final String MOST_NETWORKED_URL = "users/most-networked?";
    private TabHost tabHost;

    private List<Contact> individualSearchList = new ArrayList<>();
    private List<Contact> companySearchList = new ArrayList<>();
    private List<Contact> organizationSearchList = new ArrayList<>();

    private String individualsUrl;
    private String companiesUrl;
    private String organizationsUrl;
    private String newsUrl;
    private String eventsUrl;
    private String jobsUrl;

    private String networkedIndividualsUrl;
    private String networkedCompaniesUrl;
    private String networkedOrganizationsUrl;

    /**
     * Set when the matching list receives a response: a directory flag only once items arrive or
     * the fallback answers, a news, events or jobs flag on any parsed response.
     */
    private boolean individualsFetched, companiesFetched, organizationsFetched, newsFetched, eventsFetched, jobsFetched;

    private List<GeoEntity> jobsList = new ArrayList<>();
    private List<GeoEntity> newsList = new ArrayList<>();
    private List<GeoEntity> eventsList = new ArrayList<>();

    /**
     * Set when a tab shows fallback results instead of nearby ones; the tab change listener reads
     * them to explain this with a toast.
     */
    private boolean noNearbyIndividuals, noNearbyCompanies, noNearbyOrganizations, noNearbyNews, noNearbyEvents, noNearbyJobs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // These base class fields are assigned before super.onCreate so they are already in place
        // while the base class sets itself up.
        name = "Nearby";
        isBackable = true;
        shouldShowLogo = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_listing);

        // Missing extras default to 0, so the searches would then run at latitude 0, longitude 0.
        double lat = getIntent().getDoubleExtra("lat", 0);
        double lng = getIntent().getDoubleExtra("lng", 0);

        // DIRECTORY_URL and MOST_NETWORKED_URL are relative paths used with volley.get. The news,
        // events and jobs URLs are absolute and go through volley.getExternal; they are the settings
        // NEWS_URL, EVENTS_URL and JOBS_URL, whose defaults are the addresses above.
        individualsUrl = DIRECTORY_URL + "nearby=1&type=individual&latitude=" + lat + "&longitude=" + lng;
        // A double is concatenated with Double.toString, so lat 51.5 and lng -0.12 give
        // "nearby=1&type=company&latitude=51.5&longitude=-0.12", while a magnitude below 0.001
        // such as 0.0001 is written "1.0E-4".
        companiesUrl = DIRECTORY_URL + "nearby=1&type=company&latitude=" + lat + "&longitude=" + lng;
        organizationsUrl = DIRECTORY_URL + "nearby=1&type=organization&latitude=" + lat + "&longitude=" + lng;
        networkedIndividualsUrl = MOST_NETWORKED_URL + "type=individual";
        networkedCompaniesUrl = MOST_NETWORKED_URL + "type=company";
        networkedOrganizationsUrl = MOST_NETWORKED_URL + "type=organization";
        newsUrl = SharedPreferenceHelper.getSharedPreferenceString(this, "NEWS_URL", NEWS_URL) + "lat=" + lat + "&lng=" + lng;
        eventsUrl = SharedPreferenceHelper.getSharedPreferenceString(this, "EVENTS_URL", EVENTS_URL) + "lat=" + lat + "&lng=" + lng;
        // The jobs endpoint takes "latitude" and "longitude" plus a "fields[]=1" filter, whereas
        // news and events take "lat" and "lng".
        jobsUrl = SharedPreferenceHelper.getSharedPreferenceString(this, "JOBS_URL", JOBS_URL) + "fields[]=1&latitude=" + lat + "&longitude=" + lng;

        // The six requests are started back to back and each calls showProgress; each response
        // calls dismissProgress, so the dialog closes when the first answer of any kind arrives.
        fetchAccount(individualsUrl, individualSearchList);
        fetchAccount(companiesUrl, companySearchList);
        fetchAccount(organizationsUrl, organizationSearchList);

        fetchGeoEntity(newsUrl, newsList);
        fetchGeoEntity(eventsUrl, eventsList);
        fetchGeoEntity(jobsUrl, jobsList);

        // Tabs are built after the requests are started; adapters only join the notify list as
        // their tab's content is created.
        buildUI();
    }

    private void buildUI()
    {
        // A TabHost obtained with findViewById must have setup called before tabs are added.
        tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();

        // Each tab uses a content factory, so its list view and adapter are created only when the
        // TabHost first asks for that tab's content.
        TabHost.TabSpec tab1 = tabHost.newTabSpec("Individuals");
        tab1.setIndicator("Individuals");
        tab1.setContent(new TabHost.TabContentFactory()
        {
            @Override
            public View createTabContent(String tag)
            {
                return getTabContentView("Individuals");
            }
        });
        tabHost.addTab(tab1);

        TabHost.TabSpec tab2 = tabHost.newTabSpec("Companies");
        tab2.setIndicator("Companies");
        tab2.setContent(new TabHost.TabContentFactory()
        {
            @Override
            public View createTabContent(String tag)
            {
                return getTabContentView("Companies");
            }
        });
        tabHost.addTab(tab2);

        TabHost.TabSpec tab3 = tabHost.newTabSpec("Organizations");
        tab3.setIndicator("Organizations");
        tab3.setContent(new TabHost.TabContentFactory()
        {
            @Override
            public View createTabContent(String tag)
            {
                return getTabContentView("Organizations");
            }
        });
        tabHost.addTab(tab3);

        TabHost.TabSpec tab4 = tabHost.newTabSpec("News");
        tab4.setIndicator("News");
        tab4.setContent(new TabHost.TabContentFactory()
        {
            @Override
            public View createTabContent(String tag)
            {
                return getTabContentView("News");
            }
        });
        tabHost.addTab(tab4);

        TabHost.TabSpec tab5 = tabHost.newTabSpec("Events");
        tab5.setIndicator("Events");
        tab5.setContent(new TabHost.TabContentFactory()
        {
            @Override
            public View createTabContent(String tag)
            {
                return getTabContentView("Events");
            }
        });
        tabHost.addTab(tab5);

        TabHost.TabSpec tab6 = tabHost.newTabSpec("Jobs");
        tab6.setIndicator("Jobs");
        tab6.setContent(new TabHost.TabContentFactory()
        {
            @Override
            public View createTabContent(String tag)
            {
                return getTabContentView("Jobs");
            }
        });
        tabHost.addTab(tab6);

        // Restyles each tab indicator that has a title TextView; an indicator without one keeps
        // its default background.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
        {
            View v = tabHost.getTabWidget().getChildAt(i);
            TextView tv = (TextView) v.findViewById(android.R.id.title);
            if (tv != null)
            {
                v.setBackgroundResource(R.drawable.tab_indicator_ab_example);
            }
        }
        // The indices tested below follow the order the tabs were added: 0 Individuals, 1
        // Companies, 2 Organizations, 3 News, 4 Events, 5 Jobs. The listener is attached after all
        // tabs exist, so the first tab selected at start gives no change event; that is why
        // fetchAccount shows the individuals toast itself.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
                int i = tabHost.getCurrentTab();
                if (i == 0 && noNearbyIndividuals)
                {
                    showToast("No individuals close to you were found. Showing most networked", Toast.LENGTH_LONG);
                } else if (i == 1 && noNearbyCompanies)
                {
                    showToast("No companies close to you were found. Showing most networked", Toast.LENGTH_LONG);
                } else if (i == 2 && noNearbyOrganizations)
                {
                    showToast("No organizations close to you were found. Showing most networked", Toast.LENGTH_LONG);
                } else if (i == 3 && noNearbyNews)
                {
                    showToast("No news items close to you were found. Showing the latest", Toast.LENGTH_LONG);
                } else if (i == 4 && noNearbyEvents)
                {
                    showToast("No events close to you were found. Showing all the upcoming", Toast.LENGTH_LONG);
                } else if (i == 5 && noNearbyJobs)
                {
                    showToast("No jobs close to you were found. Showing the latest", Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Creates one tab's list: inflates the shared layout without attaching it, since the TabHost
     * adds the returned view itself, sets a vertical layout manager, picks the list and adapter by
     * tag, and registers the adapter so later responses refresh it.
     */
    private View getTabContentView(String tabTag)
    {
        View view = getLayoutInflater().inflate(R.layout.layout_search_tab_content, tabHost.getTabContentView(), false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Only view type 0 gets a pool size of 0, so held views of that type are thrown away
        // instead of reused.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0); // no view recycling

        switch (tabTag)
        {
            case "Individuals":
                contactAdapter = new ContactAdapter(this, individualSearchList, ContactAdapter.Type.DIRECTORY_RESULTS);
                recyclerView.setAdapter(contactAdapter);
                break;
            case "Companies":
                contactAdapter = new ContactAdapter(this, companySearchList, ContactAdapter.Type.DIRECTORY_RESULTS);
                recyclerView.setAdapter(contactAdapter);
                break;
            case "Organizations":
                contactAdapter = new ContactAdapter(this, organizationSearchList, ContactAdapter.Type.DIRECTORY_RESULTS);
                recyclerView.setAdapter(contactAdapter);
                break;
            case "News":
                geoAdapter = new GeoEntityAdapter(this, newsList);
                recyclerView.setAdapter(geoAdapter);
                break;
            case "Events":
                geoAdapter = new GeoEntityAdapter(this, eventsList);
                recyclerView.setAdapter(geoAdapter);
                break;
            case "Jobs":
                geoAdapter = new GeoEntityAdapter(this, jobsList);
                recyclerView.setAdapter(geoAdapter);
                break;
        }
        // Registering here is what lets fetchAccount and fetchGeoEntity refresh a tab that was
        // already shown when its data arrived.
        adapters.add(recyclerView.getAdapter());
        return view;
    }

    /**
     * Requests a directory search by relative URL, expects items under "data" then "items", and
     * appends a Contact for each; an empty nearby answer calls this method again with the matching
     * most networked URL and the same list.
     */
    private void fetchAccount(final String url, final List<Contact> contactList)
    {
        showProgress("Searching nearby...");
        volley.get(url, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    // A missing "data" object or "items" array throws JSONException, which ends in
                    // the generic error toast below.
                    JSONObject data = response.getJSONObject("data");
                    JSONArray listings = data.getJSONArray("items");
                    JSONObject listing;
                    dismissProgress();
                    // An empty nearby result refetches into the same list from the most networked
                    // endpoint. It also sets the flag that the tab change listener turns into a
                    // toast. An empty most networked result ends the search with the empty list.
                    if (listings.length() == 0 && !url.startsWith(MOST_NETWORKED_URL))
                    {
                        // The lists are compared by identity, which works because onCreate passes
                        // the very list fields; a list other than these three matches no branch
                        // and gets no fallback.
                        if (contactList == individualSearchList)
                        {
                            // Only the individuals tab toasts here because it is the tab shown
                            // first, so the change listener would never report it at start.
                            showToast("No individuals close to you were found. Showing most networked", Toast.LENGTH_LONG);
                            noNearbyIndividuals = true;
                            fetchAccount(networkedIndividualsUrl, contactList);
                        } else if (contactList == companySearchList)
                        {
                            fetchAccount(networkedCompaniesUrl, contactList);
                            noNearbyCompanies = true;
                        } else if (contactList == organizationSearchList)
                        {
                            noNearbyOrganizations = true;
                            fetchAccount(networkedOrganizationsUrl, contactList);
                        }
                    } else
                    {
                        // The URL must equal the exact string built in onCreate to set a flag; in
                        // every case the items are still appended below.
                        if (url.equals(individualsUrl))
                        {
                            individualsFetched = true;
                        } else if (url.equals(companiesUrl))
                        {
                            companiesFetched = true;
                        } else if (url.equals(organizationsUrl))
                        {
                            organizationsFetched = true;
                        } else if (url.equals(networkedIndividualsUrl))
                        {
                            individualsFetched = true;
                        } else if (url.equals(networkedCompaniesUrl))
                        {
                            companiesFetched = true;
                        } else if (url.equals(networkedOrganizationsUrl))
                        {
                            organizationsFetched = true;
                        }
                        // Items are appended, not replacing earlier contents, so the list holds
                        // whatever each answer added.
                        for (int i = 0; i < listings.length(); i++)
                        {
                            listing = listings.getJSONObject(i);
                            contactList.add(new Contact(listing));
                        }
                    }
                    // A tab not created yet shows the list as it is when it is created.
                    for (RecyclerView.Adapter adapter : adapters)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    dismissProgress();
                    showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                dismissProgress();
                try
                {
                    NetworkResponse response = error.networkResponse;
                    if (response != null)
                    {
                        // The error body is decoded with the charset named in the response
                        // headers, or UTF-8 if none is given, then parsed as JSON for the helper
                        // to display its messages; a body that is not JSON lands in the catch and
                        // shows the generic toast.
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        JSONObject jsonResponse = new JSONObject(res);
                        VolleyHelper.showJsonResponseMessages(NearbyListingActivity.this, jsonResponse);
                    } else
                    {
                        showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                    }
                } catch (UnsupportedEncodingException | JSONException e)
                {
                    e.printStackTrace();
                    showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Requests news, events or jobs by absolute URL, expecting a top-level "type" and "items";
     * unlike directory searches there is no refetch, since a "type" other than "nearby" only sets
     * the flag for the toast.
     */
    private void fetchGeoEntity(String url, final List<GeoEntity> entityList)
    {
        showProgress("Searching nearby...");
        volley.getExternal(url, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                dismissProgress();
                try
                {
                    if (entityList == newsList)
                    {
                        newsFetched = true;
                        // get throws JSONException when "type" is absent; any value other than the
                        // string "nearby", including a number, sets the flag.
                        if (!response.get("type").equals("nearby"))
                        {
                            noNearbyNews = true;
                        }
                    }
                    if (entityList == eventsList)
                    {
                        eventsFetched = true;
                        if (!response.get("type").equals("nearby"))
                        {
                            noNearbyEvents = true;
                        }
                    }
                    if (entityList == jobsList)
                    {
                        jobsFetched = true;
                        if (!response.get("type").equals("nearby"))
                        {
                            noNearbyJobs = true;
                        }
                    }
                    // Items sit at the top level of these responses, not under "data" as in
                    // directory answers.
                    JSONArray listings = response.getJSONArray("items");
                    JSONObject listing;
                    for (int i = 0; i < listings.length(); i++)
                    {
                        listing = listings.getJSONObject(i);
                        // The list identity decides the kind string given to each GeoEntity:
                        // "news", "job" or "event".
                        if (entityList == newsList)
                        {
                            entityList.add(new GeoEntity(listing, "news"));
                        } else if (entityList == jobsList)
                        {
                            entityList.add(new GeoEntity(listing, "job"));
                        } else if (entityList == eventsList)
                        {
                            entityList.add(new GeoEntity(listing, "event"));
                        }
                    }
                    // Every registered adapter is notified, not only the one for this list,
                    // because the fields do not say which adapter belongs to which tab.
                    for (RecyclerView.Adapter adapter : adapters)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    dismissProgress();
                    showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                dismissProgress();
                try
                {
                    // Same handling as the directory error path: a response body is shown through
                    // the helper, no response at all gives the generic toast.
                    NetworkResponse response = error.networkResponse;
                    if (response != null)
                    {
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        JSONObject jsonResponse = new JSONObject(res);
                        VolleyHelper.showJsonResponseMessages(NearbyListingActivity.this, jsonResponse);
                    } else
                    {
                        showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                    }
                } catch (UnsupportedEncodingException | JSONException e)
                {
                    e.printStackTrace();
                    showToast("An unexpected error has occurred", Toast.LENGTH_SHORT);
                }
            }
        });
    }
}
