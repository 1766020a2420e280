/*
 * Shows a page's details as text rows in its About tab. newInstance stores the Page in the
 * arguments, onCreate reads it back, and onCreateView fills each row through showField, which
 * hides a row whose text is null or empty. The type, industry, phone, fax and offices rows get a
 * label prefix, and the helper methods return null when the page has nothing to show. The e-mail
 * and website rows also get click listeners that hand their value to another app.
 */
package com.telsafen.geoworld.fragments.page_activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.Helper;
import com.telsafen.geoworld.models.Industry;
import com.telsafen.geoworld.models.Location;
import com.telsafen.geoworld.models.Page;

/**
 * The About tab of a page: description, type, industry, e-mail (opens a mail app), website
 * (opens the browser), phone, fax and offices, each row shown only when the page has a value.
 */
public class AboutFragment extends Fragment {

    private Page page;

    public AboutFragment() {
        // Required empty public constructor
    }

    public static AboutFragment newInstance(Page page) {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        // The Page travels as a Serializable argument, so the fragment gets it back after being
        // recreated.
        args.putSerializable("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so it is set before onCreateView uses it.
        page = (Page) getArguments().getSerializable("page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_about, container, false);

        showField((TextView) view.findViewById(R.id.page_about_description), page.getDescription());
        // A missing type passes null, which hides the row instead of showing "Type: null".
        showField((TextView) view.findViewById(R.id.page_about_type),
                page.getType() != null ? "Type: " + page.getType().getKey() : null);
        showField((TextView) view.findViewById(R.id.page_about_industry), getIndustryText());
        showField((TextView) view.findViewById(R.id.page_about_phone),
                page.getPhone() != null ? "Phone: " + page.getPhone() : null);
        showField((TextView) view.findViewById(R.id.page_about_fax),
                page.getFax() != null ? "Fax: " + page.getFax() : null);
        showField((TextView) view.findViewById(R.id.page_about_offices), getOfficesText());

        TextView email = (TextView) view.findViewById(R.id.page_about_email);
        showField(email, page.getEmail());
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a "mailto:" URI from the page's e-mail, which opens a mail app.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + page.getEmail())));
            }
        });

        TextView website = (TextView) view.findViewById(R.id.page_about_website);
        showField(website, page.getWebsite());
        website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(Helper.addHttp(page.getWebsite()))));
            }
        });

        return view;
    }

    /**
     * Shows the text, or hides the row when there is none.
     */
    private void showField(TextView field, String text) {
        // Both null and "" hide the row, so helpers can return null for nothing to show.
        if (text == null || text.equals("")) {
            field.setVisibility(View.GONE);
        } else {
            field.setText(text);
            field.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Companies list their industries, organizations have one industry.
     */
    private String getIndustryText() {
        // A company needs a non-empty list; for example two industries named Mining and Energy
        // give "Industries: Mining, Energy".
        if (page.getType() == Page.Type.COMPANY && page.getIndustries() != null && !page.getIndustries().isEmpty()) {
            StringBuilder industries = new StringBuilder("Industries: ");
            for (int i = 0; i < page.getIndustries().size(); i++) {
                Industry industry = page.getIndustries().get(i);
                // The separator goes before every name but the first.
                industries.append(i == 0 ? "" : ", ").append(industry.getName());
            }
            return industries.toString();
        } else if (page.getType() == Page.Type.ORGANIZATION && page.getIndustry() != null) {
            return "Industry: " + page.getIndustry().getName();
        }
        // Any other type, or a missing industry, hides the row.
        return null;
    }

    private String getOfficesText() {
        if (page.getOffices() == null || page.getOffices().isEmpty()) {
            return null;
        }
        // Each office goes on its own line under the heading; two offices give "Offices:", then a
        // line for each.
        StringBuilder offices = new StringBuilder("Offices:");
        for (Location office : page.getOffices()) {
            offices.append("\n").append(office.verbose());
        }
        return offices.toString();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
