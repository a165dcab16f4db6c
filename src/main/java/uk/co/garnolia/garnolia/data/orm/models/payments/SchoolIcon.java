/*
 * Stores a school logo, keyed by its URL, as a database row holding a small and a full-size PNG,
 * and serves decoded bitmaps from in-memory caches. createOrUpdate inserts a new row, or hands off
 * to updateFromServer on the stored copy, which refreshes only when the last download is over a
 * day old. Both paths stamp downloadDate and save the row before starting a background thread.
 * That thread fetches the URL, rescales and re-encodes the image, then hands the row update and a
 * SchoolIconUpdatedEvent to DatabaseQueryRunnable. getSmallBitmap and getLargeBitmap decode the
 * stored bytes once per id into static maps that all instances share.
 */
package uk.co.garnolia.garnolia.data.orm.models.payments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.WorkerThread;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.interactors.common.DatabaseQueryRunnable;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;

public class SchoolIcon {

    public static final String schoolForeignId = "schoolicon_id";
    /**
     * Decoded small bitmaps keyed by id and shared by every instance; nothing here removes
     * entries, so an id keeps the first bitmap decoded for it.
     */
    private static final HashMap<String, Bitmap> smallBitmaps = new HashMap<>();
    private static final HashMap<String, Bitmap> largeBitmaps = new HashMap<>();
    /**
     * The logo URL doubles as the primary key, so there is one row per distinct URL.
     */
    @DatabaseField(id = true)
    protected String id;
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    protected byte[] image;
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    protected byte[] largeImage;
    /**
     * Milliseconds since the epoch of the last download attempt. It is set before the fetch, so a
     * failed fetch still waits a full day before the next try.
     */
    @DatabaseField
    protected long downloadDate;
    /**
     * 1000*60*60*24 = 86,400,000 ms, which fits in an int before it is widened to long.
     */
    private final static long HOW_OFTEN_TO_REFRESH_SCHOOL_ICON = 1000*60*60*24; // 24 hours.

    public SchoolIcon() {}

    public SchoolIcon(String schoolLogoUrl) {
        id = schoolLogoUrl;
    }

    @WorkerThread
    public void createOrUpdate() throws SQLException, ContextService.ServiceMissingException {
        final Dao<SchoolIcon, String> schoolIconDao = ContextService.getSchoolIconDao();
        // Looks up an existing row by URL to choose between inserting and refreshing.
        SchoolIcon icon = schoolIconDao.queryForId(id);

        // We haven't got the icon at all, so get it!
        if (icon == null) {
            downloadDate = new Date().getTime();
            // The row is inserted first, with no image bytes, so the background thread's later
            // update has a row to write to.
            schoolIconDao.create(this);
            downloadAndUpdateImage(schoolIconDao);
        }
        else { // We have the school icon, but we may want to update.
           // The refresh runs on the stored instance, whose downloadDate comes from the database,
           // not on this new object.
           icon.updateFromServer();
        }
    }

    @WorkerThread
    public void updateFromServer() throws ContextService.ServiceMissingException, SQLException {
        final Dao<SchoolIcon, String> schoolIconDao = ContextService.getSchoolIconDao();

        // Locking on the shared DAO makes the age check and the new timestamp a single step for
        // all callers that use that DAO.
        synchronized (schoolIconDao) {
            // However, we may want to refresh it too!
            if (downloadDate < (new Date().getTime()) - HOW_OFTEN_TO_REFRESH_SCHOOL_ICON) {
                downloadDate = new Date().getTime();
                schoolIconDao.update(this);
                downloadAndUpdateImage(schoolIconDao);
            }
        }
    }

    /**
     * A thread to download and update the image in the background.
     */
    private void downloadAndUpdateImage(final Dao<SchoolIcon, String> schoolIconDao) {

        Thread thread = new Thread() {

            @Override
            public void run() {
                try {
                    // Edge length in pixels of the square small image, read from the dimension
                    // resource.
                    int size = (int)ContextService.getInstance().getResources().getDimension(R.dimen.schoolIconSize);
                    byte[] downloaded = getImageFromUrl(id);
                    // Null or empty downloads skip decoding, and decodeByteArray itself returns
                    // null for bytes it cannot read.
                    Bitmap bitmapImage = downloaded != null && downloaded.length > 0 ? BitmapFactory.decodeByteArray(downloaded, 0, downloaded.length) : null;

                    // a failed download or an undecodable reply keeps the stored image
                    if (bitmapImage != null) {
                        // Scales to size by size whatever the original aspect ratio, with
                        // filtering on.
                        Bitmap smallBitmapImage = Bitmap.createScaledBitmap(bitmapImage, size, size, true);

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        smallBitmapImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        image = stream.toByteArray();

                        ByteArrayOutputStream largeStream = new ByteArrayOutputStream();
                        // The large copy is the downloaded bitmap re-encoded as PNG at its
                        // original size; PNG is lossless, so the quality value of 100 has no
                        // effect.
                        bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, largeStream);
                        largeImage = largeStream.toByteArray();
                    }

                    // This is reached whether or not decoding succeeded, so the row update and the
                    // event follow every attempt.
                    new DatabaseQueryRunnable(null) {

                        @Override
                        public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                            schoolIconDao.update(SchoolIcon.this);
                            EventBus.getDefault().post(new SchoolIconUpdatedEvent());
                        }
                    };
                } catch (ContextService.ServiceMissingException e) {
                    Log.e(e);
                }
            }
        };

        thread.start();
    }

    public Bitmap getSmallBitmap() {
        Bitmap bitmap = null;

        // A null or empty id skips the cache and returns null.
        if (id != null && !id.equals("")) {
            if (!smallBitmaps.containsKey(id)) {
                // With no stored bytes nothing is cached, so a later call made after a download
                // can still decode and cache the image.
                if (image != null && image.length > 0) {
                    Bitmap bitmapImage = BitmapFactory.decodeByteArray(image, 0, image.length);
                    smallBitmaps.put(id, bitmapImage);
                }
            }

            // Also null when nothing was ever cached for this id.
            bitmap = smallBitmaps.get(id);
        }

        return bitmap;
    }

    public Bitmap getLargeBitmap() {
        Bitmap bitmap = null;

        if (id != null && !id.equals("")) {
            if (!largeBitmaps.containsKey(id)) {
                if (largeImage != null && largeImage.length > 0) {
                    Bitmap bitmapImage = BitmapFactory.decodeByteArray(largeImage, 0, largeImage.length);
                    largeBitmaps.put(id, bitmapImage);
                }
            }

            bitmap = largeBitmaps.get(id);
        }

        return bitmap;
    }

    /**
     * Reads the whole response into memory in 64-byte chunks and returns it. Returns null if the
     * URL is malformed or any I/O error occurs, and any bytes read before the error are dropped.
     */
    protected static byte[] getImageFromUrl(String myurl) {
        URL url;
        byte[] imgbytes = null;

        try {
            url = new URL(myurl);
            InputStream is = (InputStream) url.getContent();
            byte[] buffer = new byte[64];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            while ((bytesRead = is.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }

            imgbytes = output.toByteArray();
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return imgbytes;
    }

    /**
     * Empty marker posted on the default EventBus after each background download attempt.
     */
    public static class SchoolIconUpdatedEvent {}
}
