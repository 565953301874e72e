/*
 * Shows the scratch-card prize list as a RecyclerView with a header row, one row per prize and a
 * terms footer, and adds a terms-of-use action to the page. onCreateView rebuilds the controller
 * if the fragment was re-created without one. initiate then pulls the prize list from the
 * controller's current content and gives that same list object to RecyclerAdapter. The fragment
 * also reads that list through its prizeList field in getItemViewType and
 * redeemPrizeFromListWithCode. Adapter positions are one ahead of list indexes because of the
 * header row, and tapping a prize's redeem button opens the code fragment for that prize.
 */
package com.zalnovio.app.pages.scratch;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.scratch.data.IScratchPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.ImageLoader.ImageLoaderCallbackWrapper;

import java.util.ArrayList;

public class ScratchPrizeListFragment extends ConduitFragment {

	/**
	 * Localization key, package-visible so ScratchPrizeRedeemedFragment can reuse it as the title
	 * of its prize-list action.
	 */
	static final String SCRATCH_PRIZE_LIST_TITLE = "{$ScratchPrizeListTitle}";
	private static final String LMS_SCRATCH_TERMS = "{$ScratchCard_TermsOfUse}";
	
	private RecyclerView prizeRecycler;
	/**
	 * Set by initiate and shared by reference with the adapter; adapter positions 1..size map to
	 * indexes 0..size-1 of this list.
	 */
	private ArrayList<WinPrizeObject> prizeList;
	private RecyclerAdapter rAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	/**
	 * Either passed in by the one-argument constructor or created in onCreateView from page data
	 * when the fragment was built with the empty constructor.
	 */
	private IScratchController mController;

	public ScratchPrizeListFragment() {
	}

	/**
	 * Takes the page id from the controller's page data, so the fragment is bound to the same page
	 * as the controller.
	 */
	public ScratchPrizeListFragment(IScratchController controller) {
		this.mController = controller;
		setPageId(controller.getIPageData().getId());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// A fragment re-created by the framework comes through the empty constructor, so the
		// controller is rebuilt here from getPageData.
		if (mController == null) {
			mController = new ScratchController(getPageData());
		}
		View root = inflater.inflate(R.layout.scratch_card_prize_list_ltr, container, false);
		
		prizeRecycler = root.findViewById(R.id.scratch_prize_recycler);
		
		// initiate must run after prizeRecycler is looked up, because it sets the adapter on it.
		initiate();
		IScratchPageData.IScratchFeedData currentContent = mController.getIPageData().getCurrentContent();
		 // Writes the list just read by initiate back to the current content, together with the
		 // activity.
		 currentContent.setPrizeList(prizeList, getActivity());
		
		// A vertical linear layout manager; a RecyclerView without a layout manager lays out no
		// rows.
		mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext()); 
		prizeRecycler.setLayoutManager(mLayoutManager);

		LayoutApplier.getInstance().applyColors(root);
		
		return root;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void buildActions(IPageEnvironment env) {
		// Registers one action, id 8, with the about icon and a translated terms-of-use title
		// built from the page's custom translation.
		env.addAction(new IPageEnvironment.Action.Builder().setActionResponder(new IPageEnvironment.Action.ActionResponder() {
			
			@Override
			public void onActionPressed(IPageEnvironment.Action action) {
				// Reports click usage first, then opens the card-info fragment with no url, index
				// -1 and both flags false.
				mController.sendClickUsage(5);
				mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.CARD_INFO, null,-1,false,false);
			}
		}).setActionId(8).setActionIcon(R.drawable.ic_action_about).setActionTitle(LMS_SCRATCH_TERMS, mController.getIPageData().getCustomTranslation()).setActionPriority(1).build());
	}
	
	private void initiate(){
		// The adapter keeps this same reference, so its row count follows this list's size.
		prizeList = mController.getIPageData().getCurrentContent().getPrizeList(getActivity());
		rAdapter = new RecyclerAdapter(prizeList);
		
		prizeRecycler.setAdapter(rAdapter);
	}
	
	public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		
		/**
		 * View types: header at position 0, footer right after the last prize, content at every
		 * other position.
		 */
		private static final int TYPE_HEADER = 0;
		private static final int TYPE_CONTENT = 1;
		private static final int TYPE_FOOTER = 2;
		public static final String SCRATCH_CARD_REDEEM_NOW = "{$ScratchCardRedeemNow}";
		
		private ArrayList<WinPrizeObject> prizeListAdapter;
		
		/**
		 * Keeps the given list reference rather than a copy.
		 */
		public RecyclerAdapter(ArrayList<WinPrizeObject> prizeList) {
			prizeListAdapter = prizeList;
		}
		
		public class ViewHolder extends RecyclerView.ViewHolder {
		public ViewHolder(View itemView) {
				super(itemView);
			}
		}
		
		public class ViewHolderHeader extends ViewHolder {
			TextView header;

			public ViewHolderHeader(View itemView) {
				super(itemView);
				
				header = itemView.findViewById(R.id.recycler_view_header);
			}
		}
		
		public class ViewHolderContent extends ViewHolder {
			RelativeLayout prizeWrapper;
			ImageView prizeBg;
			ImageView prizeImage;
			TextView prizeDescriptionText,redeemBtn;

			public ViewHolderContent(View itemView) {
				super(itemView);
				
				// Container
				prizeWrapper = itemView.findViewById(R.id.relative_gift_wrapper);
				prizeBg = itemView.findViewById(R.id.gift_image_bg);
				
				// Fill
				prizeImage = itemView.findViewById(R.id.prize_view_circle_image);
				prizeDescriptionText = itemView.findViewById(R.id.prize_view_description_text);
				redeemBtn = itemView.findViewById(R.id.prize_view_button);
			}
		}
		
		public class ViewHolderFooter extends ViewHolder {
			TextView footer;

			public ViewHolderFooter(View itemView) {
				super(itemView);
				
				footer = itemView.findViewById(R.id.recycler_view_footer);
				
			}
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder vh;
            View root;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            
            // Any unknown view type falls through to the content layout, because the default label
            // shares the content branch.
            switch (viewType) {
            case TYPE_CONTENT:
            default:
                root = inflater.inflate(R.layout.scratch_prize_list_view_ltr, parent, false);
                vh = new ViewHolderContent(root);
            break;
                
            case TYPE_HEADER:
                root = inflater.inflate(R.layout.scratch_prize_list_header, parent, false);
                vh = new ViewHolderHeader(root);
            break;
                
            case TYPE_FOOTER:
                root = inflater.inflate(R.layout.scratch_terms_of_use_recycler, parent, false);
                vh = new ViewHolderFooter(root);
            break;
            }

            // Colors are applied once per inflated row when the holder is created, not on each
            // bind.
            LayoutApplier.getInstance().applyColors(root);
            
            return vh;
		}


		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {
		    // The view type decides which holder subclass vh is, so each cast below matches what
		    // onCreateViewHolder built for that type.
		    int type = getItemViewType(position);
		    
		    switch (type) {
		    case TYPE_CONTENT:
		    	ViewHolderContent vhc = (ViewHolderContent) vh;
		    	TextView redeemNowBtn = vhc.redeemBtn;
		    	ILocalization localization = Injector.getInstance().inject(ILocalization.class);
		    	String translation = localization.getTranslatedString(SCRATCH_CARD_REDEEM_NOW, mController.getIPageData().getCustomTranslation(),null);
		    	redeemNowBtn.setText(translation);
		    
		    	// Position 1 is the first prize: index = position - 1, so position 3 reads index
		    	// 2.
		    	final WinPrizeObject prizeItem = prizeListAdapter.get(position - 1); // minus one because adapter includes headers :/
		    	
		    	redeemNowBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Uses the bind-time position captured as final;
						// redeemPrizeFromListWithCode subtracts the header offset itself.
						redeemPrizeFromListWithCode(position);
					}
				});
		    	
		    	ImageLoaderCallbackWrapper imgCallback = new ImageLoaderCallbackWrapper() {
		    		@Override
		    	    public void success(String url, ImageView image, Bitmap bm, int statusCode) {
		    	        // Only the success path is overridden; the loaded bitmap is rounded with
		    	        // radius 500 before it is shown.
		    	        image.setImageBitmap(Utils.UI.getRoundedCornerBitmap(bm, 500f));
		    	    }
		    	};
		    	
		    	ImageLoader.getInstance().loadImage(vhc.prizeImage, prizeItem.getUrl(), imgCallback);
		    
		    	vhc.prizeDescriptionText.setText(prizeItem.getDescription());
		    	String dominantColor = prizeItem.getDominantColor();
				RelativeLayout prizeWrapper = vhc.prizeWrapper;
				// A non-blank dominant color tints the wrapper's existing GradientDrawable
				// background through Color.parseColor. Otherwise the background is removed and a
				// style tag is set, so the tag is in place when applyColors runs on the wrapper
				// below.
				if (!Utils.Strings.isBlankString(dominantColor)) {
					Drawable background = prizeWrapper.getBackground();
					GradientDrawable shape = (GradientDrawable) background;
					shape.setColor(Color.parseColor(dominantColor));
				} else {
					prizeWrapper.setBackgroundResource(0);
					prizeWrapper.setTag("clr_contTypeA_hdlBg round_edges_2_2_0_0");
				}
				LayoutApplier.getInstance().applyColors(prizeWrapper);
		    break;
		    
		    case TYPE_HEADER:
		    	ViewHolderHeader vhh = (ViewHolderHeader) vh;
		    	TextView headerTitle = vhh.header;
		    	ILocalization translator = Injector.getInstance().inject(ILocalization.class);
		    	String transString = translator.getTranslatedString(SCRATCH_PRIZE_LIST_TITLE, mController.getIPageData().getCustomTranslation(),null);
		    	headerTitle.setText(transString);
		    	
		    	IAppData appData = Injector.getInstance().inject(IAppData.class);
		    	boolean appDataIsRtl = appData.isRtl();
		    	// In RTL, new wrap-content layout params pin the title to the parent's right edge;
		    	// in LTR the inflated params stay as they are.
		    	if(appDataIsRtl){
			    	RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
			    	param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			    	headerTitle.setLayoutParams(param);
		    	}
		    break;
		    case TYPE_FOOTER:
		    	ViewHolderFooter vhf = (ViewHolderFooter) vh;
		    	TextView text = vhf.footer;
		    	String cardTerms = mController.getIPageData().getCurrentContent().getCurrentFeedItem().getCardTerms();
		    	// Text and click handler are set only when the current feed item has card terms;
		    	// the underline spans the whole translated string, and a tap opens the terms value
		    	// in the internal browser.
		    	if(!Utils.Strings.isBlankString(cardTerms)){
		    		ILocalization locService = Injector.getInstance().inject(ILocalization.class);
					String termsText = locService.getTranslatedString(LMS_SCRATCH_TERMS, mController.getIPageData().getCustomTranslation(),null);
					SpannableString spanedTerms = new SpannableString(termsText);
					UnderlineSpan underlined = new UnderlineSpan();
					spanedTerms.setSpan(underlined, 0, spanedTerms.length(), 0);
		    		text.setText(spanedTerms);
					text.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Utils.Navigation.openInternalBrowser(getActivity(), cardTerms, true, null, null);
						}
					});
		    	}
	    	break;
		    }
		}

		@Override
		public int getItemCount() {
			// Example: 3 prizes give 5 rows, with the header at 0, prizes at 1-3 and the footer at
			// 4.
			return prizeListAdapter.size() + 2; // Must add 2 because prize list does not included headers and footers 
		}
		
		 @Override
	    public int getItemViewType(int position) {
	        if (position == 0) {
	            return TYPE_HEADER;
	        }
	        
	        // Reads the fragment's prizeList, the same object the adapter holds, so the footer
	        // sits at size + 1.
	        if (position == (prizeList.size() + 1)) {
	            return TYPE_FOOTER;
	        }
	        
	        return TYPE_CONTENT;
	    }
	
	}

	/**
	 * Reports prize-interaction usage, then opens the code fragment with the prize's url and its
	 * list index; position 1 maps to index 0.
	 */
	private void redeemPrizeFromListWithCode(int position) {
    	mController.prizeInteractionUsage(1,1);
    	String url = prizeList.get(position - 1).getUrl();
    	mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.CODE, url, position - 1, true, false);
	}
}
