/*
 * Picks the URL of the terms-of-use or privacy-policy page. When the matching integer resource
 * flag is positive, it builds the URL on the resource server from area ID, document version and
 * language code. Otherwise it returns a fixed URL string resource. Both methods read the same
 * terms_of_service_version, so the privacy page follows the terms version.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;

import jp.co.ralsato.j2g.okinawa2go.R;

/**
 * RegalUtil
 *
 */
public class RegalUtil {
	/**
	 * 利用規約のURLを返す
	 *
	 * @param context       コンテキスト
     * @return 利用規約のURL
	 */
	public static String getTermsOfUseURL(final Context context) {
		final AppEnvironment envi = new AppEnvironment(context);
		// A flag value of 0 or below falls back to the fixed string resource.
		if (context.getResources().getInteger(R.integer.regal_text_use_cms_terms_of_use) > 0) {
			final int version = context.getResources().getInteger(R.integer.terms_of_service_version);
			// Example: resource base "<base>", area 5, version 3, language "ja" gives
			// "<base>regaldocs/5/3/regal_ja.html"; a version of 1 or less gives the flat form
			// "<base>regaldocs/5_regal_ja.html".
			if (version > 1) {
				return StringUtil.format("%sregaldocs/%d/%d/regal_%s.html",
                        ServerURLUtil.getResourceServerURL(context),
						ServerURLUtil.getAreaId(context), version,  envi.getLangCode());
			} else {
				return StringUtil.format("%sregaldocs/%d_regal_%s.html",
                        ServerURLUtil.getResourceServerURL(context),
						ServerURLUtil.getAreaId(context),envi.getLangCode());
			}
		} else {
			return context.getString(R.string.terms_of_use_url);
		}
	}

	/**
	 * プライバシーポリシーのURLを返す
	 *
	 * @param context       コンテキスト
     * @return プライバシーポリシーのURL
	 */
	public static String getPrivacyPolicyURL(final Context context) {
		final AppEnvironment envi = new AppEnvironment(context);
		if (context.getResources().getInteger(R.integer.regal_text_use_cms_privacy_policy) > 0) {
			// Uses the terms-of-service version, so privacy URLs change path whenever the terms
			// version goes above 1.
			final int version = context.getResources().getInteger(R.integer.terms_of_service_version);
			if (version > 1) {
				return StringUtil.format("%sregaldocs/%d/%d/privacy_%s.html",
                        ServerURLUtil.getResourceServerURL(context),
						ServerURLUtil.getAreaId(context),version, envi.getLangCode());
			} else {
				return StringUtil.format("%sregaldocs/%d_privacy_%s.html",
                        ServerURLUtil.getResourceServerURL(context),
						ServerURLUtil.getAreaId(context),envi.getLangCode());
			}
		} else {
			return context.getString(R.string.privacy_policy_url);
		}
	}
}
