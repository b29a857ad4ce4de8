/*
 * Shows a static premium information page. Once the view exists, it fills four text views from
 * string resources and shows the currency passed to newInstance. The wording is chosen from the
 * trial, ad and monetization state read from Monetizer.
 */
package com.solrozo.qcm.monetizations.app.uis.pages;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import resources.Menus;
import resources.Strings;
import resources.ViewIds;

import com.solrozo.qcm.monetizations.app.engines.Monetizer;

import app.util2.StringUtils2;

import fragments.ProductPageBase;

import common.ExerciseClickListener;

public class PremiumInfoFragment extends ProductPageBase implements ExerciseClickListener {

	TextView descriptionView;
	TextView currencyView;
	TextView statusView;
	TextView linkView;

	/**
	 * Shown as-is in the currency view; newInstance overwrites it, so "$US" only remains for
	 * instances built some other way.
	 */
	String currency = "$US";

	public static PremiumInfoFragment newInstance(String c) {
		PremiumInfoFragment fragment = new PremiumInfoFragment();
		fragment.currency = c;
		return fragment;
	}

	@Override
	public boolean showsToolbar() {
		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		descriptionView = (TextView) findViewById(ViewIds.description);
		statusView = (TextView) findViewById(ViewIds.info);

		currencyView = (TextView) findViewById(ViewIds.currency);

		linkView = (TextView) findViewById(ViewIds.terms);

		// Link movement lets the links inside the HTML text set below respond to taps.
		linkView.setMovementMethod(new LinkMovementMethod());
		descriptionView.setMovementMethod(new LinkMovementMethod());
		statusView.setMovementMethod(new LinkMovementMethod());

		boolean trialEnabled = Monetizer.isLimitedTrialActive();


		// The base description's trailing punctuation is replaced by "; " plus a trial sentence.
		// With the trial active, that sentence is formatted with the automatic or manual
		// ads-disabled wording; otherwise the no-trial text is used.
		String description = StringUtils2.replaceTrailingPunctuation(getString(Strings.freeVersionDescription), "; " + (trialEnabled ? getFormattedString(Strings.trialDescription, getString(Monetizer.canAutoDisableAds() ? Strings.adsAutoDisabled : Strings.adsManuallyDisabled)) : getString(Strings.noTrialDescription)));
		descriptionView.setText(Html.fromHtml(description));


		// The trial heading needs both an active limited trial and automatic ad disabling; if
		// either is false, the plain heading is used.
		String head = getString(trialEnabled && Monetizer.canAutoDisableAds()
										? Strings.premiumInfoTrial
										: Strings.premiumInfo);

		String infoContent = head+" "+getString(Monetizer.isMonetizationAvailable() ? Strings.monetizationAvailable : Strings.monetizationUnavailable);
		statusView.setText(Html.fromHtml(infoContent));

		linkView.setText(Html.fromHtml(getString(Strings.termsLink)));
		currencyView.setText(currency);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMenuId(Menus.premiumInfo);
	}

	@Override
	public void scrollToTop() {
	}

	@Override
	public void onReset() {
		//nothing
	}
}
