/*
 * Full-screen view that shows a title, a barcode number and a barcode image drawn from that
 * number, all read from the launching intent's extras. Tapping the background closes it the same
 * way as the back button.
 */
package uk.co.garnolia.garnolia.ui.payments.history;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;
import uk.co.garnolia.garnolia.utils.ActivityUtils;
import uk.co.garnolia.garnolia.utils.Barcode;
import uk.co.garnolia.garnolia.utils.BundleUtils;

public class BarcodeActivity extends CommonActivityParent {

    ImageView mBarcodeImage;
    String mBarcodeNumber;
    Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode);
        TextView titleTextView = (TextView) findViewById(R.id.title);
        mBarcodeImage = (ImageView) findViewById(R.id.barcode);
        TextView barcodeText = (TextView) findViewById(R.id.barcodeText);
        View background = findViewById(R.id.background);
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        String title = BundleUtils.getStringFromBundle(getIntent().getExtras());
        this.mBarcodeNumber = BundleUtils.getBarcodeFromBundle(getIntent().getExtras());
        titleTextView.setText(title);
        int width = ActivityUtils.getScreenWidth(this);
        barcodeText.setText(mBarcodeNumber);
        // The image spans the screen width less 64 dp and is half as tall; if the screen is 1080
        // px and the margin converts to 192 px, the bitmap is 888 by 444.
        width = (int) (width - ActivityUtils.getPixelsFromDP(this, 64));
        mBitmap = Barcode.getBitmap(mBarcodeNumber, width, (int) (width * 0.5));
        mBarcodeImage.setImageBitmap(mBitmap);
    }
}
