package uk.co.garnolia.garnolia.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Environment;
import android.support.v4.view.ScrollingView;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;

import java.io.File;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** A class with large amounts of unrelated functions which are commonly useful */
public class ActivityUtils
{
	/** A prebuilt folder path as a string that points to our folder in the download directory */
	public static final String GARNOLIA_FOLDER = "/GarnoLia";
	/** Hides the keyboard in the given activity */
	public static void hideKeyboard(Activity activity)
	{
		// With nothing focused, the decor view's window token is used instead.
		View view = activity.getCurrentFocus();
		if(view != null)
		{  
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		else
		{
			InputMethodManager inputMgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	/** @return The height of the status bar, if it's undefined will return -1 */
	public static int getStatusBarHeight(Context context)
	{
		int result = -1;
		// getIdentifier returns 0 when no such resource exists, leaving -1.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if(resourceId > 0)
			result = context.getResources().getDimensionPixelSize(resourceId);
		return result;
	}

	/**
	 * @return An integer of the height of the action bar in pixels, if it's undefined will
	 * return -1
	 */
	public static int getActionBarHeight(Context context)
	{
		int actionBarHeight = -1;
		TypedValue tv = new TypedValue();
		if(context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,context.getResources().getDisplayMetrics());
		else if(context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,context.getResources().getDisplayMetrics());
		return actionBarHeight;
	}

	/**  @return The number of pixels in an imput DP */
	public static float getPixelsFromDP(Context context, int dp)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, context.getResources().getDisplayMetrics());
	}

	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Function to generate an ID. This is a safe compatibility setup which ensures that all IDs created
	 * by this function will not be the equal to Aapt ids
	 */
	public static int generateViewId()
	{
		// The compare-and-set loop keeps concurrent callers from getting the same id. It returns
		// the current value and advances it, wrapping 0x00FFFFFF back to 1, so ids are never 0 and
		// never have the high byte set.
		int result, newValue;
		do
		{
			result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			newValue = result + 1;
			if(newValue > 0x00FFFFFF) newValue = 1;
		}
		while(!sNextGeneratedId.compareAndSet(result, newValue));
		return result;
	}
	
	/** Convenience function for showing softkeyboard from activity */
	public static void showKeyboard(Activity activity)
	{
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(activity.getCurrentFocus(), 0);
	}

	/** Convenience method for popping up the softkeyboard on an editText */
	public static void showKeyboard(EditText editText)
	{
		InputMethodManager inputMethodManager = (InputMethodManager)editText.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/** @return True if the screen is more than 600DP wide */
	public static boolean isLargeScreen(Context context)
	{
		// Compares raw pixels; at density 2, 600dp is 1200px.
		return getScreenWidth(context)>getPixelsFromDP(context, 600);
	}

	/** @return Screen width in pixels */
	public static int getScreenWidth(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.x;
	}
	
	/** @return Screen height in pixels */
	public static int getScreenHeight(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.y;
	}
	
	
	/**
	 * Creates a pound(£) sign formatted string with the decimal point at the correct
	 * position
	 */
	public static String getFormattedPrice(float cost)
	{
		DecimalFormat format = (DecimalFormat) NumberFormat.getCurrencyInstance(java.util.Locale.ENGLISH);
		// English symbols keep ',' and '.' as separators whatever the device locale, which
		// getPriceFromFormattedString depends on.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(java.util.Locale.ENGLISH);
		dfs.setCurrencySymbol("\u00A3");
		format.setDecimalFormatSymbols(dfs);
		return format.format(cost);
	}

	/** Gets a price in float from a formatted string */
	public static float getPriceFromFormattedString(String string)
	{
		// Strips the pound sign, commas and dots, then divides by 100, so exactly two decimal
		// digits are assumed: "£1,234.50" gives 123450 then 1234.5, while "£5" gives 0.05.
		string = string.replaceAll("[\u00A3,.]", "");
		if(string.equals(""))
			return 0;
		else
			return Float.parseFloat(string)/100; 
	}

	/** Returns a string of date + time from a timestamp */
	public static String getFormattedDateTime(long date)
	{
		return DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(new Date(date));
	}

	/** @return a date format with a format of dd MMMM yyyy */
	public static SimpleDateFormat getFullDateFormat()
	{
		return new SimpleDateFormat("dd MMMM yyyy");
	}
	
	/** @return a date format with a format of yyyy-MM-dd */
	public static SimpleDateFormat getPMDateFormat()
	{
		return new SimpleDateFormat("yyyy-MM-dd");
	}
	
	/** Returns an MD5 hash for a given input string. */
	public static String getMD5Hash(String string)
	{
		return getHash(string,"MD5");
	}

	/** Returns an SHA1 hash for a given input string. */
	public static String getSHA1Hash(String string)
	{
		return getHash(string,"SHA-1");
	}

	/** Returns a hash for a given input string using the function given */
	public static String getHash(String stringToHash, String hashFunction)
	{
		String hash = null;
		try
		{
			MessageDigest digest = MessageDigest.getInstance(hashFunction);
			// ISO-8859-1 gives one byte per char, so length() equals the byte count; chars outside
			// Latin-1 are encoded as '?'. Any failure returns null.
			digest.update(stringToHash.getBytes("iso-8859-1"), 0, stringToHash.length());
			byte[] hashBytes = digest.digest();
			hash = getHexFromBytes(hashBytes);
		}
		catch(Exception e)
		{
			Log.e(e);
		}
		return hash;		
	}

	/** Returns a string representing a hex value made from an byte array */
	public static String getHexFromBytes(byte[] inputBytes)
	{
		StringBuilder hexString = new StringBuilder();
		for(int i = 0; i < inputBytes.length; i++)
		{
			// The mask stops sign extension: byte -1 gives "ff", not "ffffffff". Padding turns
			// 0x0a into "0a".
			String hashValue = Integer.toHexString(0xFF & inputBytes[i]);
			// Prepend 0 if resulting hex is single digit //should only be for 0
			// but add more than one as a safety check
			while(hashValue.length() < 2)
				hashValue = "0" + hashValue;
			hexString.append(hashValue);
		}
		return hexString.toString();
	}

	/**
	 * Created once and shared by every caller; parsing goes through the synchronized getDate.
	 */
	private static SimpleDateFormat sDateFormat;
	/** Gives a basic SimpleDateFormat for the timestamps we pass back and forth to PM */
	public static SimpleDateFormat getDateFormat()
	{
		if(sDateFormat != null)
			return sDateFormat;
		sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
		return sDateFormat;
	}

	private static SimpleDateFormat sTimeZoneAwareDateFormat;
	/** Function to give a simple date format specifically for the ones used by PM */
	public static SimpleDateFormat getTimeZoneAwareDateFormat()
	{
		if(sTimeZoneAwareDateFormat != null)
			return sTimeZoneAwareDateFormat;
		sTimeZoneAwareDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
		return sTimeZoneAwareDateFormat;
	}

	/**
	 * Gets a long (milliseconds) from a date and time string
	 * @return Returns 0 if string is not valid
	 */
	public static long getDateLong(String date)
	{
		Date dateObject = getDate(date);
		return dateObject == null ? 0 : dateObject.getTime();
	}

	/**
	 * Gets a date object from a date and time string
	 * @return Returns null if string is not valid
	 */
	public static Date getDate(String date)
	{
		// The format is chosen by length: 19 is the zone-less pattern, 25 adds six characters of
		// offset; any other length returns null.
		if(date == null || date.length() == 0)
			return null;
		else if(date.length() == 25)
			return getDate(date,getTimeZoneAwareDateFormat());
		else if(date.length() == 19)
			return getDate(date,getDateFormat());
		else
			return null;
	}

	/** Gets a date object from a date and time string using the given format (the shared formats are not thread-safe) */
	public static synchronized Date getDate(String date, SimpleDateFormat dateFormat)
	{
		Date parsedDate = null;
		if(date != null && !date.equals(""))
		{
			try
			{
				parsedDate = dateFormat.parse(date);
			}
			catch(ParseException e)
			{
				Log.e(e);
			}
		}
		return parsedDate;
	}
	
	/**
	 * A trick to guess whether a ScrollView is at it's bottom.
	 * Will return true even if the scrollview doesn't actually need to
	 * scroll though as it can't tell this. 
	 */
	public static boolean isScrollViewAtBottom(ScrollView scrollView)
	{
		// Requires at least one child. Only an exact match counts, so being one pixel short
		// returns false.
		View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
		int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
		return diff==0;
	}

	/** Gets a file that points to our publicly available GarnoLia download folder. */
	public static File getGarnoLiaDirectory()
	{
		// mkdir creates only the last folder level and its result is ignored.
		File garnoliaDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+GARNOLIA_FOLDER);
		if(!garnoliaDirectory.exists())
			garnoliaDirectory.mkdir();
		return garnoliaDirectory;
	}

	/** Makes a user friendly filename out of an input string */
	public static String getFilePathFromName(String fileName)
	{
		// Keeps only word characters and dots: "My file (1).pdf" becomes "Myfile1.pdf".
		String cleanName = fileName.replaceAll("[^\\w.]", "");
		return cleanName;
	}

	/** Gets a flat Y coordinate for a view in a given potentiallly scrollable container */
	public static float getYOfViewInScrollable(View view)
	{
		// Sums the Y of ancestors up to, but not including, the first ScrollingView, or up to the
		// root.
		float offset = view.getY();
		
		View parentView = (View) view.getParent();
		while(parentView != null)
		{
			if(parentView instanceof ScrollingView)
				break;
			if(parentView.getParent() instanceof View)
			{
				offset += parentView.getY();
				parentView = (View) parentView.getParent();
			}
			else
				break;
		}
		return offset;
	}
}
