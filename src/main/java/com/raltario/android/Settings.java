/*
 * Keeps the app's list modes, download choices, disclaimer flag and subscription state in static
 * fields shared across the process, and mirrors them to shared preferences. Load and Save reach
 * preferences through MainActivity.activity, so it must be set first. Subscription status and
 * expiry are not stored; Load recomputes them from the saved key. Changing a list mode through
 * setAndSaveList refreshes the matching fragment and then saves everything.
 */
package com.raltario.android;

import android.content.SharedPreferences;

import java.util.Date;

/**
 * Process-wide static state, stored in the private "RaltaRio" preferences.
 */
public class Settings {
	
	public static int LIST_DEFAULT = 0;
	public static int LIST_ALL = 1;
	public static int LIST_SCIENTIFIC = 2;
	public static int LIST_ACTIVE = 2;
	
	public static int cropsList = LIST_DEFAULT;
	public static int weedsList = LIST_DEFAULT;
	public static int insectsList = LIST_DEFAULT;
	public static int diseasesList = LIST_DEFAULT;
	public static int pesticidesList = LIST_DEFAULT;
	
	public static boolean acceptedDisclaimer = false;
	
	/**
	 * Distinct powers of two for item documents; the pesticide values below reuse 2 and 4.
	 */
	public static int DOWNLOAD_DESC = 1;
	public static int DOWNLOAD_DIAGRAM = 2;
	public static int DOWNLOAD_PHOTO = 4;
	
	public static int cropsDownload = 0;
	public static int weedsDownload = 0;
	public static int insectsDownload = 0;
	public static int diseasesDownload = 0;
	
	public static int DOWNLOAD_LABEL = 2;
	public static int DOWNLOAD_MSDS = 4;
	
	public static int herbicidesDownload = 0;
	public static int insecticidesDownload = 0;
	public static int fungicidesDownload = 0;
	
	public static int subscription = Settings.SUBSCRIPTION_UNKNOWN;
	public static int SUBSCRIPTION_UNKNOWN = 0;
	public static int SUBSCRIPTION_VALID = 1;
	public static int SUBSCRIPTION_EMPTY = 2;
	public static int SUBSCRIPTION_INVALID = 3;
	public static String subscriptionKey = "";
	public static Date expiryDate = new Date();
	
	public static void setSubscription(String key) {
		setSubscription(key, true);
	}
	
	/**
	 * Load passes false, so reading the key back doesn't immediately write all settings again.
	 */
	private static void setSubscription(String key, boolean Save) {
		subscriptionKey = key;
		checkSubscription();
		if (Save) Save();
	}
	
	public static int getDaysTillExpire() {
		if (expiryDate == null) return -1;				
		// Milliseconds until expiry are divided into days and rounded; 36 hours ahead gives 1.5,
		// which rounds to 2, and a past expiry gives zero or a negative count.
		return Math.round(((float)expiryDate.getTime()-System.currentTimeMillis())/1000f/60f/60f/24f);
	}
	
	private static void checkSubscription() {
		// An empty key means no subscription, with expiry set to now.
		if (subscriptionKey.isEmpty()) {
			expiryDate = new Date();
			subscription = SUBSCRIPTION_EMPTY;
			return;
		}
		else {
			// The state starts as INVALID with expiry now, so any exception from the check, or a
			// zero result, leaves it that way; a nonzero result is taken as the expiry in epoch
			// milliseconds.
			expiryDate = new Date();
			subscription = SUBSCRIPTION_INVALID;
			try{
				Long expiryDateInt = SubscriptionPurchaseDialog.CheckSubscription(subscriptionKey);
				if (expiryDateInt != 0){
					expiryDate.setTime(expiryDateInt);
					subscription = SUBSCRIPTION_VALID;
				}	
			}catch(Exception e){}
		}
	}
	
	public static int getListValue(int Type) {
		// The three crop-pairing types share cropsList, and any type not listed, including
		// pesticides, reads pesticidesList.
		switch(Type) {
			case ListFragment.CROPWEED:
			case ListFragment.CROPINSECT:
			case ListFragment.CROPDISEASE:
				return cropsList;
	
			case ListFragment.WEED:
				return weedsList;
			
			case ListFragment.INSECT:
				return insectsList;

			case ListFragment.DISEASE:
				return diseasesList;
			default:
				return pesticidesList;
		}
	}
	
	/**
	 * Unlike getListValue, an unlisted type changes no field or fragment but still saves.
	 */
	public static void setAndSaveList(int Type, int value) {
		switch(Type) {
			case ListFragment.CROPWEED:
				cropsList = value;
				((ListFragment)MainActivity.cropweedFragment).updateLists(true, true);
				break;
			case ListFragment.CROPINSECT:
				cropsList = value;
				((ListFragment)MainActivity.cropinsectFragment).updateLists(true, true);
				break;
			case ListFragment.CROPDISEASE:
				cropsList = value;
				((ListFragment)MainActivity.cropdiseaseFragment).updateLists(true, true);
				break;
			case ListFragment.WEED:
				weedsList = value;
				((ListFragment)MainActivity.weedFragment).updateLists(true, true);
				break;
			case ListFragment.INSECT:
				insectsList = value;
				((ListFragment)MainActivity.insectFragment).updateLists(true, true);
				break;			
			case ListFragment.DISEASE:
				diseasesList = value;
				((ListFragment)MainActivity.diseaseFragment).updateLists(true, true);
				break;
				
			case ListFragment.PESTICIDE:
				pesticidesList = value;
				((ListFragment)MainActivity.pesticideFragment).updateLists(true, true);
				break;
		}
		
		// Saves every setting, not only the list that changed.
		Save();
	}
	
	public static void Load() {
		// Mode 0 is Context.MODE_PRIVATE; missing keys fall back to the defaults shown.
		SharedPreferences settings = MainActivity.activity.getSharedPreferences("RaltaRio", 0);
		
		setSubscription(settings.getString("subscriptionKey", ""), false);
		
		cropsList = settings.getInt("cropsList", LIST_DEFAULT);
		weedsList = settings.getInt("weedsList", LIST_DEFAULT);
		insectsList = settings.getInt("insectsList", LIST_DEFAULT);
		diseasesList = settings.getInt("diseasesList", LIST_DEFAULT);
		pesticidesList = settings.getInt("pesticidesList", LIST_DEFAULT);
		
		cropsDownload = settings.getInt("cropsDownload", 0);
		weedsDownload = settings.getInt("weedsDownload", 0);
		insectsDownload = settings.getInt("insectsDownload", 0);
		diseasesDownload = settings.getInt("diseasesDownload", 0);
		
		herbicidesDownload = settings.getInt("herbicidesDownload", 0);
		insecticidesDownload = settings.getInt("insecticidesDownload", 0);
		fungicidesDownload = settings.getInt("fungicidesDownload", 0);
		
		acceptedDisclaimer = settings.getBoolean("acceptedDisclaimer", false);
	}
	
	public static void Save() {
		SharedPreferences settings = MainActivity.activity.getSharedPreferences("RaltaRio", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("subscriptionKey", subscriptionKey);
		

		editor.putInt("cropsList", cropsList);
		editor.putInt("weedsList", weedsList);
		editor.putInt("insectsList", insectsList);
		editor.putInt("diseasesList", diseasesList);
		editor.putInt("pesticidesList", pesticidesList);
		
		editor.putInt("cropsDownload", cropsDownload);
		editor.putInt("weedsDownload", weedsDownload);
		editor.putInt("insectsDownload", insectsDownload);
		editor.putInt("diseasesDownload", diseasesDownload);
		
		editor.putInt("herbicidesDownload", herbicidesDownload);
		editor.putInt("insecticidesDownload", insecticidesDownload);
		editor.putInt("fungicidesDownload", fungicidesDownload);
		
		editor.putBoolean("acceptedDisclaimer", acceptedDisclaimer);
		
		// commit writes synchronously on the calling thread; its success result is not checked.
		editor.commit();
	}
}
