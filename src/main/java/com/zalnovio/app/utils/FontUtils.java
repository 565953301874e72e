/*
 * Applies bundled font files to every `TextView` in a view tree. `replaceFonts` walks the tree
 * recursively and, for each `TextView`, picks a weight from the view's string tag (Regular by
 * default). It then loads `basePath + weight + ".ttf"` from assets through a static cache, so each
 * font file is created only once.
 */
package com.zalnovio.app.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public final class FontUtils {

	/**
	 * Base folder for `baseFolder`; it ends in a slash because the weight name is appended
	 * directly.
	 */
	public static final String OPEN_SANS = "fonts/Open_Sans/";
	
	private static final String WEIGHT_BOLD = "Bold";
	private static final String WEIGHT_BOLD_ITALIC = "BoldItalic";
	private static final String WEIGHT_EXTRA_BOLD = "ExtraBold";
	private static final String WEIGHT_EXTRA_BOLD_ITALIC = "ExtraBoldItalic";
	private static final String WEIGHT_ITALIC = "Italic";
	private static final String WEIGHT_LIGHT = "Light";
	private static final String WEIGHT_LIGHT_ITALIC = "LightItalic";
	private static final String WEIGHT_REGULAR = "Regular";
	private static final String WEIGHT_SEMI_BOLD = "Semibold";
	private static final String WEIGHT_SEMI_BOLD_ITALIC = "SemiboldItalic";
	
	/**
	 * Regular is left out because it is the default when no tag word matches.
	 */
	private static final String[] WEIGHTS = {
		WEIGHT_BOLD,
		WEIGHT_BOLD_ITALIC,
		WEIGHT_EXTRA_BOLD,
		WEIGHT_EXTRA_BOLD_ITALIC,
		WEIGHT_ITALIC,
		WEIGHT_LIGHT,
		WEIGHT_LIGHT_ITALIC,
		WEIGHT_SEMI_BOLD,
		WEIGHT_SEMI_BOLD_ITALIC,				
		};
	
	/**
	 * Cache keyed by asset path without the `.ttf` extension and shared by all calls in the
	 * process.
	 */
	private static final Map<String, Typeface> sTYPES = new HashMap<String, Typeface>();	

	
	private static Typeface getFont(AssetManager assetManager , String fileName) {			
		Typeface toReturn = sTYPES.get(fileName);		
		if(null == toReturn) {
			toReturn = Typeface.createFromAsset(assetManager ,fileName + ".ttf" );
			sTYPES.put(fileName, toReturn);
		}
		return toReturn;
	}
	
	public static void replaceFonts(AssetManager assetManager, View v , String baseFolder) {		
		replaceFontByTag(assetManager , v , baseFolder);						
		if(v instanceof ViewGroup) {
			ViewGroup vG = (ViewGroup) v;
			for(int i = 0;i < vG.getChildCount();i++) {
				replaceFonts(assetManager , vG.getChildAt(i) , baseFolder);
			}
		}
	}
	
	private static void replaceFontByTag(AssetManager assetManager , View v , String basePath) {
		
		// Non-text views are skipped here, but `replaceFonts` still recurses into their children
		// if they are groups.
		if( v == null || !(v instanceof TextView)) {
			return;
		}	
		
		Object tag = v.getTag();
		String weight = WEIGHT_REGULAR;
		if(tag != null && tag instanceof String) {
			String tagStr = (String)tag;						
			// The tag is split on spaces and the first word that matches a weight, ignoring case,
			// wins; for example, tag `"title bold"` gives `"Bold"` and loads
			// `fonts/Open_Sans/Bold.ttf`.
			String[] values = tagStr.split(" ");
			for(String value : values) {
				for(String weightCandidate : WEIGHTS) {
					if(weightCandidate.equalsIgnoreCase(value)) {
						weight = weightCandidate;
						break;
					}
				}
				// Stops at the first word that matched a non-regular weight; a word such as
				// `"regular"` never matches, so scanning continues.
				if(!weight.equals(WEIGHT_REGULAR)) {
					break;
				}
			}
		}
		Typeface typeFace = getFont(assetManager , basePath + weight);			
		if(typeFace != null) {
			((TextView)v).setTypeface(typeFace);			
		}
	}
	
}
