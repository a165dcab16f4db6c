/*
 * Static helpers that write values into an Android Bundle under fixed string keys and read them
 * back. Each value type has an add method and a matching get method, and the two must use the same
 * key. Most add methods change the bundle passed in and return that same instance, so calls can be
 * chained. Only addTitleToBundle and getBundleFromInt may create a new Bundle. Several pairs share
 * keys, so writing one overwrites the other within a bundle. Readers differ on a null bundle or a
 * missing key: some return a default, some return null, and some dereference the bundle directly
 * and throw.
 */
package uk.co.garnolia.garnolia.utils;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import uk.co.garnolia.garnolia.data.api.bodys.payments.GiftAid;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentConsentAndGiftAid;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentMethodResponse;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentPayPalPayCashResponse;
import uk.co.garnolia.garnolia.data.orm.models.UserAccount;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.data.orm.models.payments.ProductChildren;
import uk.co.garnolia.garnolia.data.orm.models.payments.ProductOptionValue;

public class BundleUtils {

	private static final String BUNDLE_JUMP_CATEGORY = "pa_jump_category";
	private static final String BUNDLE_JUMP_ITEM = "pa_jump_item";
	private static final String BUNDLE_BOOLEAN = "bundleBoolean";
	private static final String BUNDLE_BOOLEAN_ARRAY = "bundleBooleanArray";
	/**
	 * Public, so other code may read or write it directly. It holds the int array for both
	 * addIntArrayToBundle and the day-month-year helpers, so those values overwrite each other in
	 * one bundle.
	 */
	public static final String BUNDLE_INT_ARRAY = "bundle_int_array";
    private static final String BUNDLE_WIDTH_HEIGHT = "bundleWidthHeight";
	private static final String BUNDLE_GENERIC_INT = "pa_generic_int";
	private static final String BUNDLE_XYCOORDS = "xyCoors";
	private static final String BUNDLE_STRING = "bundleString";
	private static final String BUNDLE_BITMAP = "bundleBitmap";
	private static final String BUNDLE_PAYPALPAYCASHRESPONSE_STRING = "bundlePaymentPayPalPayCash";
	private static final String BUNDLE_STRING_ARRAY = "bundleStringArray";
	private static final String BUNDLE_PRODUCT = "bundleProduct";
	private static final String BUNDLE_PARCELABLE = "parcelable";
	private static final String BUNDLE_BARCODE = "bundleBarCode";
	private static final String BUNDLE_SELECTED_OPTION = "bundleSelectedOption";
	private static final String BUNDLE_SELECTED_STUDENT = "bundleSelectedStudent";
	private static final String BUNDLE_CAGA_CONSENT = "bundleCAGAConsent";
	private static final String BUNDLE_CAGA_TICKED = "bundleCAGATicket";
	private static final String BUNDLE_CAGA_NAME = "bundleCAGAName";
	private static final String BUNDLE_CAGA_ADDRESS = "bundleCAGAAddress";
	private static final String BUNDLE_CAGA_POSTCODE = "bundleCAGAPostcode";
	private static final String BUNDLE_CAGA_HASUKTAX = "bundleCAGATaxStatus";
	private static final String BUNDLE_CAGA_PAYMENTMETHOD = "bundleCAGAPaymentMethod";
	public static final String BUNDLE_TITLE = "bundleTitle";
	public static final String BUNDLE_CATEGORY_ID = "categoryId";
	private static final String BUNDLE_USERACCOUNT = "userAccount";

	public static final String CONTENT_ID = "bundleContentId";
	public static final String SESSION_ID = "bundleSessionId";
	public static final String DATE = "bundleDate";
	public static final String TIME = "bundleTime";
	public static final String ORGANISATION_ID = "bundleOrganisationId";

	public static final String TEACHER = "bundleTeacher";
	public static final String SUBJECT = "bundleSubject";
	public static final String NAME = "bundleName";
	public static final String HEADER = "bundleHeader";

    /**
     * Maps are stored as two parallel string lists under this key and BUNDLE_VALUES, matched by
     * index.
     */
    private static final String BUNDLE_KEYS = "bundleKeys";
    private static final String BUNDLE_VALUES = "bundleValues";

    /**
     *
     * @param bundle add data to bundle
     * @param valueToBundle value to add as int
     * @return bundle with data as int
     */
    public static Bundle addIntToBundle(Bundle bundle, int valueToBundle){
        // There is no null check here, unlike addIntArrayToBundle, so a null bundle throws.
        bundle.putInt(BUNDLE_GENERIC_INT,valueToBundle);
        return bundle;
    }

    /**
     *
     * @param bundle bundle to read from
     * @return the stored int, or -1 if missing
     */
    public static int getIntFromBundle(Bundle bundle){
       // Because -1 is also the fallback, a stored -1 reads the same as a missing value or a null
       // bundle.
       return bundle != null ?  bundle.getInt(BUNDLE_GENERIC_INT,-1) : -1;
    }

	public static int[] getIntArrayFromBundle(Bundle bundle){
		// Returns an empty array only for a null bundle. A bundle without the key yields null from
		// getIntArray.
		return bundle != null ?  bundle.getIntArray(BUNDLE_INT_ARRAY) : new int[0];
	}

	/**
	 * add day, month and year values to bundle as an int array
	 * @param bundle old bundle
	 * @param day - day value
	 * @param month - month value
	 * @param year - year value
	 * @return - return bundle
	 */
	public static Bundle addDayMonthYearToBundle(Bundle bundle,int day,int month,int year){
		// The order is fixed: index 0 is day, 1 is month and 2 is year. getDayMonthYearFromBundle
		// returns the same layout.
		return addIntArrayToBundle(bundle, new int[]{day, month, year});
	}

	/**
	 * A null bundle is skipped and null is returned, so callers chaining on the result must handle
	 * null.
	 */
	public static Bundle addIntArrayToBundle(Bundle bundle,int[] value){
		if(bundle !=  null)
			bundle.putIntArray(BUNDLE_INT_ARRAY,value);

		return bundle;
	}

    public static int[] getDayMonthYearFromBundle(Bundle bundle){
        return getIntArrayFromBundle(bundle);
    }

	/**
	 * Writes into the passed bundle exactly as addDayMonthYearToBundle does.
	 */
	public static Bundle getBundleFromDayMonthYear(Bundle bundle,int day, int month,int year) {
		return addIntArrayToBundle(bundle,new int[]{day,month,year});
	}

	public static Bundle addJumpCategoryToBundle(Bundle bundle, int category) {
		bundle.putInt(BUNDLE_JUMP_CATEGORY,category);
		return bundle;
	}

	public static int getJumpCategoryFromBundle(Bundle bundle) {
		// A null bundle gives -1, but a missing key gives 0, the getInt default, so a stored 0
		// cannot be told from an absent category.
		return bundle == null ? -1 : bundle.getInt(BUNDLE_JUMP_CATEGORY);
	}

	public static Bundle addJumpItemsToBundle(Bundle bundle, String[] item) {
		bundle.putStringArray(BUNDLE_JUMP_ITEM,item);
		return bundle;
	}

	public static String[] getJumpItemsFromBundle(Bundle bundle) {
		// Returns an empty array only for a null bundle. A missing key returns null.
		return bundle == null ? new String[] {} :  bundle.getStringArray(BUNDLE_JUMP_ITEM);
	}

	public static Bundle addBooleanArrayToBundle(Bundle bundle, boolean[] booleans) {
		bundle.putBooleanArray(BUNDLE_BOOLEAN_ARRAY,booleans);
		return bundle;
	}

	public static boolean[] getBooleanArrayFromBundle(Bundle bundle) {
		// As with the jump items, a null bundle gives an empty array and a missing key gives null.
		return bundle == null ? new boolean[0] : bundle.getBooleanArray(BUNDLE_BOOLEAN_ARRAY);
	}

	public static Bundle addBooleanToBundle(Bundle bundle, boolean bool) {
		bundle.putBoolean(BUNDLE_BOOLEAN,bool);
		return bundle;
	}

	public static boolean getBooleanFromBundle(Bundle bundle) {
		// A missing key and a null bundle both read as false.
		return bundle == null ? false : bundle.getBoolean(BUNDLE_BOOLEAN);
	}

	public static List<Integer> getXYCoords(Bundle extras) {
		// Returns null when no coordinates were stored. A null bundle throws.
		return extras.getIntegerArrayList(BUNDLE_XYCOORDS);
	}

	/**
	 * Each int is boxed into the list in argument order. For example, (bundle, 10, 20) stores [10,
	 * 20]. With no ints, an empty list is stored.
	 */
	public static Bundle addXYCoordsToBundle(final Bundle bundle,int... xyCoords) {
		ArrayList<Integer> list = new ArrayList<>();
		for(int i : xyCoords){
			list.add(i);
		}
		bundle.putIntegerArrayList(BUNDLE_XYCOORDS,list);
		return bundle;
	}

	public static String getStringFromBundle(Bundle bundle) {
		// A missing key gives null. The bundle must not be null.
		return bundle.getString(BUNDLE_STRING,null);
	}

	public static Bundle addStringToBundle(Bundle bundle, String string) {
		bundle.putString(BUNDLE_STRING,string);
		return bundle;
	}

	public static String[] getStringArrayFromBundle(Bundle bundle) {
		return bundle.getStringArray(BUNDLE_STRING_ARRAY);
	}

	public static Bundle addStringArrayToBundle(Bundle bundle,String[] string) {
		bundle.putStringArray(BUNDLE_STRING_ARRAY,string);
		return bundle;
	}

	public static Bitmap getBitmap(final Bundle bundle){
		// Returns the parcelled bitmap, or null if none was stored under the key.
		return bundle.getParcelable(BUNDLE_BITMAP);
	}

	public static Bundle addBitmapToBundle(Bundle bundle, Bitmap bitmap) {
		bundle.putParcelable(BUNDLE_BITMAP,bitmap);
		return bundle;
	}

	public static Bundle addProductToBundle(Bundle bundle, Product product) {
		// These four getter calls run before parcelling and their results are not kept. Whatever
		// they do to the product happens before putParcelable writes it.
		product.getBasketList();
		product.getOptionValueList();
		product.getChildList();
		product.getInstalmentList();

		bundle.putParcelable(BUNDLE_PRODUCT,product);
		return bundle;
	}

	public static Product getProductFromBundle(Bundle bundle) {
		return bundle == null ? null : bundle.getParcelable(BUNDLE_PRODUCT);
	}

	/**
	 * Creates a fresh Bundle holding only the generic int, readable with getIntFromBundle.
	 */
	public static Bundle getBundleFromInt(int valueToBundle) {
		return addIntToBundle(new Bundle(),valueToBundle);
	}

	public static Bundle addParcelListToBundle(Bundle bundle, ArrayList<PaymentMethodResponse> objects) {
		// The key is the generic parcelable key, so only one such list fits per bundle.
		// getPaymentMethodListFromBundle reads it back.
		bundle.putParcelableArrayList(BUNDLE_PARCELABLE,objects);
		return bundle;
	}

	public static ArrayList<PaymentMethodResponse> getPaymentMethodListFromBundle(Bundle bundle){
		return bundle.getParcelableArrayList(BUNDLE_PARCELABLE);
	}

	public static Bundle addBarcodeToBundle(Bundle bundle, String barcode) {
		bundle.putString(BUNDLE_BARCODE,barcode );
		return bundle;
	}

	public static String getBarcodeFromBundle(Bundle bundle) {
		// Returns null when no barcode was stored.
		return bundle.getString(BUNDLE_BARCODE);
	}

	public static Bundle addWidthAndHeightToBundle(Bundle bundle, int width, int height) {
	    // Stored as {width, height}, so index 0 is width and index 1 is height.
	    bundle.putIntArray(BUNDLE_WIDTH_HEIGHT, new int[]{width, height});
        return bundle;
    }

	/**
	 *
	 * @param bundle bundle to read from
	 * @return width and height as an int array, or null if missing
     */
    public static int[] getWidthAndHeightFromBundle(Bundle bundle) {
		return bundle.getIntArray(BUNDLE_WIDTH_HEIGHT);
    }

	public static void addOptionToBundle(Bundle outState, ProductOptionValue selectedOption) {
		// Returns nothing, so the caller keeps using its own outState. A null outState throws.
		outState.putParcelable(BUNDLE_SELECTED_OPTION,selectedOption);
	}

	public static ProductOptionValue getProductOptionFromBundle(Bundle bundle) {
		return bundle == null ? null : bundle.getParcelable(BUNDLE_SELECTED_OPTION);
	}

	public static void addStudentToBundle(Bundle bundle, ProductChildren student) {
		// A null bundle is skipped without any effect.
		if(bundle != null)
			bundle.putParcelable(BUNDLE_SELECTED_STUDENT,student);
	}

	public static ProductChildren getProductStudentFromBundle(Bundle bundle) {
		return bundle == null ? null :  bundle.getParcelable(BUNDLE_SELECTED_STUDENT);
	}

	public static Bundle addPaymentConsentAndGiftAidToBundle(Bundle bundle, PaymentConsentAndGiftAid model) {

		if(bundle != null){
			// Consent is always written. The ticked flag records whether gift aid is present and
			// decides which constructor the reader uses.
			bundle.putBoolean(BUNDLE_CAGA_CONSENT,model.isParentalConsent());
			bundle.putBoolean(BUNDLE_CAGA_TICKED,model.getGiftAid() != null ? true : false );
			// The gift aid fields and the payment method are written only when gift aid exists.
			// Without it, the payment method is not stored at all.
			if(model.getGiftAid() != null){
				bundle.putString(BUNDLE_CAGA_NAME,model.getGiftAid().getName());
				bundle.putString(BUNDLE_CAGA_ADDRESS,model.getGiftAid().getAddress());
				bundle.putString(BUNDLE_CAGA_POSTCODE,model.getGiftAid().getPostcode());
				bundle.putBoolean(BUNDLE_CAGA_HASUKTAX,model.getGiftAid().isHasUKTaxStatus());
				bundle.putString(BUNDLE_CAGA_PAYMENTMETHOD,model.getPaymentMethod());
			}
		}

		return bundle;
	}

	public static PaymentConsentAndGiftAid getConsentAndGiftAidFromBundle(Bundle bundle) {
		// When ticked is true, builds the four-argument model from an empty first string, the
		// stored payment method or a fixed default, the consent flag, and a GiftAid from name,
		// address, postcode and tax status, each defaulting to empty or false. Otherwise only
		// consent is restored. For example, a model saved with consent true and no gift aid comes
		// back through the one-argument constructor with consent true. A null bundle gives null.
		return bundle == null ? null : bundle.getBoolean(BUNDLE_CAGA_TICKED,false) ?
				new PaymentConsentAndGiftAid("",bundle.getString(BUNDLE_CAGA_PAYMENTMETHOD,"PAYPAL_EXPRESS"),
						bundle.getBoolean(BUNDLE_CAGA_CONSENT,false),
						new GiftAid(bundle.getString(BUNDLE_CAGA_NAME,""),bundle.getString(BUNDLE_CAGA_ADDRESS,""),bundle.getString(BUNDLE_CAGA_POSTCODE,""),bundle.getBoolean(BUNDLE_CAGA_HASUKTAX,false))) :
				new PaymentConsentAndGiftAid(bundle.getBoolean(BUNDLE_CAGA_CONSENT,false));
	}

	/**
	 * There is one key per response field, and the add and get methods below must use the same
	 * five.
	 */
	private static final String BUNDLE_PAYPALPAYCASH_TOKEN = "bundlePaymentPayPalPayCashToken";
	private static final String BUNDLE_PAYPALPAYCASH_ORDERID = "bundlePaymentPayPalPayCashOrderId";
	private static final String BUNDLE_PAYPALPAYCASH_TRANSACTIONID = "bundlePaymentPayPalPayCashTransactionId";
	private static final String BUNDLE_PAYPALPAYCASH_URL = "bundlePaymentPayPalPayCashUrl";
	private static final String BUNDLE_PAYPALPAYCASH_BARCODE = "bundlePaymentPayPalPayCashBarcode";

	public static PaymentPayPalPayCashResponse getPaymentPayPalPayCashResponseFromBundle(Bundle bundle) {
		// Always returns a new response. Each missing or null field reads as an empty string
		// through the getString default. A null bundle throws.
		PaymentPayPalPayCashResponse response = new PaymentPayPalPayCashResponse();
		response.setToken(bundle.getString(BUNDLE_PAYPALPAYCASH_TOKEN,""));
		response.setOrderId(bundle.getString(BUNDLE_PAYPALPAYCASH_ORDERID,""));
		response.setTransactionId(bundle.getString(BUNDLE_PAYPALPAYCASH_TRANSACTIONID,""));
		response.setUrl(bundle.getString(BUNDLE_PAYPALPAYCASH_URL,""));
		response.setBarcode(bundle.getString(BUNDLE_PAYPALPAYCASH_BARCODE,""));

		return response;
	}

	public static Bundle addPaymentPayPalPayCashResponseToBundle(Bundle bundle, PaymentPayPalPayCashResponse paymentPayPalPayCashResponse) {
		// Fields are written as given, so a null field is stored and later comes back as an empty
		// string from the reader.
		bundle.putString(BUNDLE_PAYPALPAYCASH_TOKEN,paymentPayPalPayCashResponse.getToken());
				bundle.putString(BUNDLE_PAYPALPAYCASH_ORDERID,paymentPayPalPayCashResponse.getOrderId());
		bundle.putString(BUNDLE_PAYPALPAYCASH_TRANSACTIONID,paymentPayPalPayCashResponse.getTransactionId());
		bundle.putString(BUNDLE_PAYPALPAYCASH_URL,paymentPayPalPayCashResponse.getUrl());
		bundle.putString(BUNDLE_PAYPALPAYCASH_BARCODE,paymentPayPalPayCashResponse.getBarcode());

		return bundle;
	}

	public static String getTitleFromBundle(Bundle bundle) {
		// A missing title reads as an empty string. The bundle must not be null.
		return bundle.getString(BUNDLE_TITLE,"");
	}
	public static Bundle addTitleToBundle(Bundle bundle,String title) {
		// A null bundle is replaced by a new one, so callers must use the returned bundle rather
		// than their original reference.
		if(bundle == null){
			bundle = new Bundle();
		}
		bundle.putString(BUNDLE_TITLE,title);

		return bundle;
	}

	public static String getCategoryIdFromBundle(Bundle bundle) {
		// A null bundle gives null, while a missing key gives an empty string.
		return bundle == null ? null : bundle.getString(BUNDLE_CATEGORY_ID,"");
	}
	public static Bundle addCategoryIdToBundle(Bundle bundle,String categoryId) {
		bundle.putString(BUNDLE_CATEGORY_ID,categoryId);

		return bundle;
	}

	public static Bundle addAccountToBundle(Bundle bundle, UserAccount account) {
		// A null bundle is returned unchanged without storing the account.
		if(bundle != null){
			bundle.putParcelable(BUNDLE_USERACCOUNT,account);
		}
		return bundle;
	}

	public static UserAccount getUserAccountFromBundle(Bundle bundle) {
		return bundle == null ? null : bundle.getParcelable(BUNDLE_USERACCOUNT);
	}

	@Data
	@AllArgsConstructor
	public static class PemSessionLite{
		String contentId;
		String sessionId;
		String date;
		String time;
		String organisationId;
	}

	/**
	 * CONTENT_ID and SESSION_ID are shared with addPemSubjectToBundle, so calling both on one
	 * bundle overwrites those two values.
	 */
	public static Bundle addPemSessionToBundle(Bundle bundle, String contentId,String sessionId,String date,String time,String organisationId ) {
		bundle.putString(CONTENT_ID,contentId);
		bundle.putString(SESSION_ID,sessionId);
		bundle.putString(DATE,date);
		bundle.putString(TIME,time);
		bundle.putString(ORGANISATION_ID,organisationId);
		return bundle;
	}

	public static PemSessionLite getPemSessionFromBundle(Bundle bundle) {
		// The argument order must match the field order of PemSessionLite. Each missing or null
		// value becomes an empty string, and a null bundle throws.
		return new PemSessionLite(bundle.getString(CONTENT_ID,""),bundle.getString(SESSION_ID,""),
				bundle.getString(DATE,""),bundle.getString(TIME,""),
				bundle.getString(ORGANISATION_ID,""));
	}

	/**
	 * Uses the same Lombok pattern. The constructor takes six strings in field order, and
	 * teacherId is filled from the TEACHER key.
	 */
	@Data
	@AllArgsConstructor
	public static class PemTeacherLite{
		String contentId;
		String sessionId;
		String teacherId;
		String subject;
		String name;
		String header;
	}

	/**
	 * Shares CONTENT_ID and SESSION_ID with addPemSessionToBundle. A null bundle throws.
	 */
	public static Bundle addPemSubjectToBundle(Bundle bundle, String contentId,String sessionId,String teacher,String subject, String name,String header) {
		bundle.putString(CONTENT_ID,contentId);
		bundle.putString(SESSION_ID,sessionId);
		bundle.putString(TEACHER,teacher);
		bundle.putString(SUBJECT,subject);
		bundle.putString(NAME,name);
		bundle.putString(HEADER,header);
		return bundle;
	}
	/**
	 * Reads the six keys into the constructor in field order, defaulting each to an empty string.
	 * A null bundle throws.
	 */
	public static PemTeacherLite getPemTeacherFromBundle(Bundle bundle) {
		return new PemTeacherLite(bundle.getString(CONTENT_ID,""),bundle.getString(SESSION_ID,""),
				bundle.getString(TEACHER,""),bundle.getString(SUBJECT,""),
				bundle.getString(NAME,""),bundle.getString(HEADER,""));
	}

    public static HashMap<String,String> getHashMapFromBundle(Bundle bundle){
        HashMap<String,String> toReturn;
        // A null bundle yields an empty map rather than null.
        if(bundle == null){
            toReturn = new HashMap<>();
        }else{
            List<String> keys = bundle.getStringArrayList(BUNDLE_KEYS);
            List<String> values = bundle.getStringArrayList(BUNDLE_VALUES);

            // The lists are paired only when both exist and have equal length. Otherwise an empty
            // map is returned rather than a partial one.
            if(keys != null && values != null && keys.size() == values.size()){
				toReturn = new HashMap<>();

                // Index i of keys pairs with index i of values. A repeated key keeps the later
                // value.
                for (int i = 0; i < keys.size(); i++) {
                    toReturn.put(keys.get(i), values.get(i));
                }
            }else{
                toReturn = new HashMap<>();
            }
        }

        return toReturn;
    }

    /**
     * A null bundle is returned as null unchanged. With a non-null bundle, a null map throws when
     * its keySet is read.
     */
    public static Bundle addHashMapToBundle(Bundle bundle, Map<String,String> values){
        if(bundle != null){
            ArrayList<String> keys = new ArrayList<>();
            ArrayList<String> v = new ArrayList<>();

            // Keys and values are appended in the same keySet loop, so their indices stay aligned.
            // For example, {a=1, b=2} stores [a, b] and [1, 2] in whatever order the map iterates.
            for (String key : values.keySet()) {
                keys.add(key);
                v.add(values.get(key));
            }

            // Existing lists under these keys are replaced, so a second call does not merge maps.
            bundle.putStringArrayList(BUNDLE_KEYS, keys);
            bundle.putStringArrayList(BUNDLE_VALUES, v);
        }

        return bundle;
    }
}
