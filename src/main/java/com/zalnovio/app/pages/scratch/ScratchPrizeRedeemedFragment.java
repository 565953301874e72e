/*
 * Shows the thank-you screen after a prize is redeemed by reusing the scratch-card layout. The
 * card, scratch area and scratch prompt are hidden, the save-for-later text becomes a back link,
 * and the redeem button becomes a share button. The prize image url comes from the constructor and
 * is also stored in the fragment arguments, so a re-created fragment can read it back when
 * onCreateView rebuilds the controller. The subtitle shows the current time and date from
 * fullDateToString, and share texts come from generateSocialInfo. buildActions adds a prize-list
 * action badged with the prize count when the current content has prizes.
 */
package com.zalnovio.app.pages.scratch;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.utils.DateTime.DateTimeFormatter;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.ImageLoader.ImageLoaderCallbackWrapper;
import com.zalnovio.app.views.ScratchView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ScratchPrizeRedeemedFragment extends ConduitFragment {

	/**
	 * Localization keys resolved through mLocalization, most of them with the page's custom
	 * translation.
	 */
	private static final String LMS_SCRATCH_BACK = "{$ScratchCard_ThankYouReturn}";
	private static final String LMS_SCRATCH_THANKS = "{$ScratchCard_ThankYouTitle}";
	private static final String LMS_SCRATCH_SHARE = "{$ScratchCard_ShareButtonText}";
	private static final String LMS_SCRATCH_SHARE_TITLE = "{$ScratchCard_ShareEmailSubject}";
	private static final String LMS_SCRATCH_SHARE_TWITTER_MESSAGE = "{$ScratchCard_ShareTwitterMessage}";
	private static final String LMS_SCRATCH_SHARE_FACEBOOK_MESSAGE = "{$ScratchCard_ShareFacebookMessage}";
	private static final String LMS_SCRATCH_SHARE_EMAIL_BODY = "{$ScratchCard_ShareEmailBody}";
	private static final String LMS_SCRATCH_SHARE_DESC = "{$SShareAppMailBody}";
	private static final String LMS_SCRATCH_TERMS = "{$ScratchCard_TermsOfUse}";
	/**
	 * Arguments key under which the prize image url survives re-creation.
	 */
	private static final String ARG_IMAGE_URL = "image_url";

	private View root;
	private ILocalization mLocalization;
	private IScratchController mController;
	private String imageUrl;

	public ScratchPrizeRedeemedFragment() {
		// Both constructors inject localization here, since the two-argument one starts with
		// this().
		mLocalization = Injector.getInstance().inject(ILocalization.class);
	}

	public ScratchPrizeRedeemedFragment(IScratchController controller, String url){
		this();
		this.mController = controller;
		this.imageUrl = url;
		setPageId(controller.getIPageData().getId());
		// Stores the url in the arguments bundle, so onCreateView can restore it after the
		// framework re-creates the fragment through the empty constructor.
		requireArguments().putString(ARG_IMAGE_URL, url);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// A missing controller means the fragment was re-created, so both the controller and the
		// image url are restored from page data and arguments.
		if (mController == null) {
			mController = new ScratchController(getPageData());
			imageUrl = requireArguments().getString(ARG_IMAGE_URL);
		}
		root = inflater.inflate(R.layout.scratch_fragment_view_ltr,container, false);

		TextView title = root.findViewById(R.id.page_title);
		String theTitle = mLocalization.getTranslatedString(LMS_SCRATCH_THANKS, mController.getIPageData().getCustomTranslation(),null);
		title.setText(theTitle);

		TextView pageSubTitle = root.findViewById(R.id.page_sub_title);
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		boolean appDataIsRtl = appData.isRtl();
		// No translation object is passed, so the month names come from getMonthsShortNames called
		// with null.
		String fullDate = ScratchPrizeRedeemedFragment.fullDateToString(null,appDataIsRtl);
		pageSubTitle.setText(fullDate);

		// The shared layout's scratching parts are hidden; only the elements made visible below
		// belong to this screen.
		ImageView cardInfo = root.findViewById(R.id.card_info);
		cardInfo.setVisibility(View.GONE);

		ScratchView scratchView = root.findViewById(R.id.scratch_view);
		scratchView.setVisibility(View.GONE);

		TextView scratchToWin = root.findViewById(R.id.scratch_to_win);
		scratchToWin.setVisibility(View.GONE);

		TextView saveForLaterText = root.findViewById(R.id.save_for_later_text);
		saveForLaterText.setVisibility(View.VISIBLE);
		String backText = mLocalization.getTranslatedString(LMS_SCRATCH_BACK, mController.getIPageData().getCustomTranslation(),null);
		saveForLaterText.setText(backText);
		saveForLaterText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back link opens the main scratch fragment, with the last flag true.
				mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.MAIN, null, -1,false,true);
			}
		});

		TextView redeemButton = root.findViewById(R.id.redeem_button);
		RelativeLayout redeemButtonLayout = root.findViewById(R.id.redeem_button_layout);
		
		ImageView shareIcon = root.findViewById(R.id.scratch_share_icon);
		shareIcon.setVisibility(View.VISIBLE);
		
		redeemButtonLayout.setVisibility(View.VISIBLE);
		String shareText = mLocalization.getTranslatedString(LMS_SCRATCH_SHARE, mController.getIPageData().getCustomTranslation(),null);
		redeemButton.setText(shareText);
		// The share data is built at click time and passed with the current feed item's id.
		redeemButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SocialInfo socialInfo = generateSocialInfo();
				Utils.UI.openShareIntent(socialInfo,"", getActivity(),mController.getIPageData().getCustomTranslation(),mController.getIPageData().getCurrentContent().getCurrentFeedItem().getId());
			}
		});

		ImageView prizeImage = root.findViewById(R.id.prize_view_circle_image);
		ImageLoaderCallbackWrapper imgCallback = new ImageLoaderCallbackWrapper() {
			@Override
			public void success(String url, ImageView image, Bitmap bm, int statusCode) {
				// Rounds with radius 500, the same value the prize list rows use.
				image.setImageBitmap(Utils.UI.getRoundedCornerBitmap(bm, 500f));
			}
		};
		ImageLoader.getInstance().loadImage(prizeImage, imageUrl, imgCallback);

		RelativeLayout stars = root.findViewById(R.id.stars);
		stars.setVisibility(View.VISIBLE);
		
		String cardTermsUrl = mController.getIPageData().getCurrentContent().getCurrentFeedItem().getCardTerms();
		// The terms link is set up only when the current feed item has a non-blank terms url;
		// otherwise termsText is left untouched.
		if(!Utils.Strings.isBlankString(cardTermsUrl)){
			TextView termsText = root.findViewById(R.id.terms_text);
			String termsTitle = mLocalization.getTranslatedString(LMS_SCRATCH_TERMS, mController.getIPageData().getCustomTranslation(),null);
			SpannableString spanedTerms = new SpannableString(termsTitle);
			UnderlineSpan underlined = new UnderlineSpan();
			spanedTerms.setSpan(underlined, 0, spanedTerms.length(), 0);
			termsText.setText(spanedTerms);
			termsText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Utils.Navigation.openInternalBrowser(getActivity(), cardTermsUrl, true, null, null);
				}
			});
		}
		
		LayoutApplier.getInstance().applyColors(root);
		
		return root;
	}

	@Override
	protected void buildActions(IPageEnvironment env) {

		Context context = getActivity().getApplicationContext();
		// The prize-list action is added only when the current content has prizes.
		boolean shouldAddPrizes = mController.getIPageData().getCurrentContent().hasPrizes(context);
		if(shouldAddPrizes){
			IPageEnvironment.Action actionPrizeList = new IPageEnvironment.Action.Builder().setActionResponder(new IPageEnvironment.Action.ActionResponder() {
				@Override
				public void onActionPressed(IPageEnvironment.Action action) {
					// Opens the prize list first, then reports click usage.
					mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.PRIZE_LIST, null,-1,false,true);
					mController.sendClickUsage(19);
				}
			}).setActionId(16).setActionIcon(R.drawable.prize_list).setActionTitle(ScratchPrizeListFragment.SCRATCH_PRIZE_LIST_TITLE, mController.getIPageData().getCustomTranslation()).setActionPriority(1).setBadgeCenter(true).setBadgeTextColorTag("clr_appHeader_btn_icnTxt").setBadgeBg(0).setBadgeBorder(0).build();
			// The badge shows the prize count as text, so 3 prizes give the badge "3".
			int prizeCount = mController.getIPageData().getCurrentContent().getPrizeCount(context);
			String prizeCountString = String.valueOf(prizeCount);
			actionPrizeList.setBadge(prizeCountString);
			env.addAction(actionPrizeList);
		}
	}

	public static String fullDateToString(JSONObject translation,	boolean isRtl) {
		// Formatting the current time at minute precision and parsing it back drops seconds and
		// milliseconds before the calendar fields are read.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		String currentDate = sdf1.format(new Date());
		String currentTime = DateTimeFormatter.formatTime(new Date());

		String dateString = null;
		try {
			Date date = sdf1.parse(currentDate);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(date.getTime());
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int year = cal.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so it indexes the short-names array directly; index 0
			// picks the first name.
			int monthNumber = cal.get(Calendar.MONTH);
			String monthName = Utils.DateTime.getMonthsShortNames(translation)[monthNumber];

			StringBuilder sb = new StringBuilder();
			// RTL yields "monthName day, year, time"; LTR puts the time first, as "time, monthName
			// day, year".
			if (isRtl) {
				sb.append(monthName);
				sb.append(" ");
				sb.append(day);
				sb.append(", ");
				sb.append(year);
				sb.append(", ");
				sb.append(currentTime);
			} else {
				sb.append(currentTime);
				sb.append(", ");
				sb.append(monthName);
				sb.append(" ");
				sb.append(day);
				sb.append(", ");
				sb.append(year);
			}
			dateString = sb.toString();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dateString;
	}
	
	/**
	 * Builds the share texts from localization keys, passing the app name and link as the appName
	 * and appLink variables only when they are not blank.
	 */
	private SocialInfo generateSocialInfo(){
		String appName = null;
		String appLink = null;
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		appName = appData.getApplicationLabel();
		Map<String, String> appVars = new HashMap<String, String>();
		String lmsAppName = "appName";
		String lmsAppLink = "appLink";
		if (!Utils.Strings.isBlankString(appName)) {
			appVars.put(lmsAppName, appName);
		}
		
		appLink = appData.getApplicationLink();
		if (!Utils.Strings.isBlankString(appLink)) {
			appVars.put(lmsAppLink, appLink);
		}
		
		SocialInfo socialInfo = new SocialInfo();
		// The link is set as the url even when it is blank, although it is then left out of the
		// variables.
		socialInfo.setUrl(appLink);
		// Title and short description use no custom translation; the email, Facebook and Twitter
		// texts use the page's custom translation.
		socialInfo.setTitle(mLocalization.getTranslatedString(LMS_SCRATCH_SHARE_TITLE, null, appVars));
		socialInfo.setShortDesc(mLocalization.getTranslatedString(LMS_SCRATCH_SHARE_DESC, null, appVars));
		socialInfo.setEmailBody(mLocalization.getTranslatedString(LMS_SCRATCH_SHARE_EMAIL_BODY, mController.getIPageData().getCustomTranslation(), appVars));
		socialInfo.setFbDesc(mLocalization.getTranslatedString(LMS_SCRATCH_SHARE_FACEBOOK_MESSAGE, mController.getIPageData().getCustomTranslation(), appVars));
		socialInfo.setTwitterTitle(mLocalization.getTranslatedString(LMS_SCRATCH_SHARE_TWITTER_MESSAGE, mController.getIPageData().getCustomTranslation(), appVars));
		
		return socialInfo;
	}
}
