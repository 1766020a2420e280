/*
 * Shows a question list screen: it sets the base activity's display fields, then fills the
 * layout's fragment container with a QuestionListingFragment built from the "questions" path and
 * the tag ids passed in the launching intent.
 */
package com.telsafen.geoworld.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.adapters.QuestionAdapter;
import com.telsafen.geoworld.fragments.main_activity.QuestionListingFragment;
import com.telsafen.geoworld.models.Question;

import java.util.List;

import org.json.JSONObject;

public class QuestionsListingActivity extends BaseActivity implements QuestionListingFragment.OnFragmentInteractionListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These fields are assigned before super.onCreate so they already hold these values while
		// the base class's onCreate runs.
		isMenuEnabled = true;
		isBackable = true;
		shouldShowLogo = false;
		name = "Q&A";

		visibleOptionMenuItemIds.add(R.id.use_as_btn);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contacts_listing);
		
		@SuppressWarnings("unchecked")
		List<Integer> tagIds = (List<Integer>) getIntent().getSerializableExtra("tag_ids");
		String partialUrl = "questions";

		QuestionListingFragment clFrag = QuestionListingFragment.newInstance(partialUrl, tagIds);

		FragmentManager fm = getSupportFragmentManager();
		// The layout set above must contain R.id.fragment, because replace puts the fragment into
		// that view.
		fm.beginTransaction().replace(R.id.fragment, clFrag).commit();

	}
	
	@Override
	public void onFragmentInteraction(JSONObject data, List<Question> questions,
			QuestionAdapter questionAdapter, int page) {
		
	}

}
