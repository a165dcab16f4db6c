package uk.co.garnolia.garnolia.ui.payments.results;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;

import uk.co.garnolia.garnolia.R;

/**
 * More information on a product: its name and its description (which may be HTML), in an alert.
 */
public class MoreInformationDialog {

    private Context mContext;
    private String mTitle;
    private String mText;

    public MoreInformationDialog(Context context, String title, String text) {
        mContext = context;
        mTitle = title;
        mText = text;
    }

    /**
     * The text is rendered as HTML, so markup in a description is shown formatted. The null
     * listener means OK only closes the alert.
     */
    public void showDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle(mTitle)
                .setMessage(Html.fromHtml(mText))
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
