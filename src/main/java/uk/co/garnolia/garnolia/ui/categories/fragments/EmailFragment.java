/*
 * Displays one email-style feed item and lets the user open its attachments. The item id comes
 * from the fragment arguments; onStart asks the local database for it, and the result arrives as
 * an event. That handler shows any cached copy and then asks the server, whose success or error
 * event redraws the screen or closes it. Attachment buttons store the tapped feed and attachment
 * in fields, check the storage permission, and then either open a saved file or download it with a
 * background task. The task reports progress in a notification and, when done, posts
 * DownloadCompleteEvent so the screen redraws.
 */
package uk.co.garnolia.garnolia.ui.categories.fragments;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.Feed;
import uk.co.garnolia.garnolia.data.orm.models.FeedAttachment;
import uk.co.garnolia.garnolia.interactors.common.DatabaseQueryRunnable;
import uk.co.garnolia.garnolia.interactors.local.CategoryQueryInteractor;
import uk.co.garnolia.garnolia.interactors.server.CategoryInteractor;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.ActivityUtils;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.DateUtils;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.ToastUtils;

/**
 * mFeedItem, setStarred, setArchived and setRead are not declared here, so they come from
 * FeedActionFragment. The onEventMainThread methods follow the EventBus naming convention, so
 * events are delivered to them on the main thread.
 */
public class EmailFragment extends FeedActionFragment {

    /**
     * Every event handler compares incoming ids against this value, so events for other items are
     * ignored.
     */
    private String mContentId;
    ImageView mIcon;
    WebView mMessage;
    TextView mAuthor, mPubDate, mTitle, mRegarding;
    ProgressBar mProgressBar;
    /**
     * Last tapped attachment, kept in a field so onItemClicked can be re-run after the permission
     * dialog returns.
     */
    FeedAttachment mAttachment;
    LinearLayout mAttachedHolder;
    /**
     * Request code sent with the permission request and checked again in
     * onRequestPermissionsResult; the two must match.
     */
    private int MY_PERMISSIONS_REQUEST_STORAGE = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email, container, false);

        mIcon = (ImageView) view.findViewById(R.id.icon);
        mAuthor = (TextView) view.findViewById(R.id.author);
        mPubDate = (TextView) view.findViewById(R.id.pubDate);
        mTitle = (TextView) view.findViewById(R.id.title);
        mRegarding = (TextView) view.findViewById(R.id.regarding);
        mAttachedHolder = (LinearLayout) view.findViewById(R.id.attachedHolder);
        mMessage = (WebView) view.findViewById(R.id.webview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Only the first jump item is used as the content id. finish() does not end this method,
        // so the view is still returned and mContentId stays null in that branch.
        String[] jumpItems = BundleUtils.getJumpItemsFromBundle(getArguments());
        if (jumpItems == null || jumpItems.length < 1) {
            getActivity().finish();
        } else {
            mContentId = jumpItems[0];
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen repeats the local lookup and server
        // refresh.
        CategoryQueryInteractor.queryForFeedById(mContentId);
    }

    /**
     * A cached copy is shown at once if present, and the server fetch always follows with the
     * spinner visible. Old content stays on screen until fresh data arrives.
     */
    public void onEventMainThread(CategoryQueryInteractor.QueryForFeedByIdEvent event) {
        if (event.getId().equals(mContentId)) {
            if (event.getFeed() != null) {
                displayContent(event.getFeed());
            }
            showProgress(true);
            CategoryInteractor.fetchFeedById(mContentId);
        }
    }

    /**
     * The server returns a list; displayContent(List) uses only the first element.
     */
    public void onEventMainThread(CategoryInteractor.FetchFeedByIdSuccessEvent event) {
        if (event.getFeedId().equals(mContentId)) {
            showProgress(false);
            displayContent(event.getFeeds());
        }
    }

    /**
     * A failed fetch ends the screen even if a cached copy is already shown.
     */
    public void onEventMainThread(CategoryInteractor.FetchFeedByIdErrorEvent event) {
        if (event.getFeedId().equals(mContentId)) {
            showProgress(false);
            onItemNotFound();
        }
    }

    /**
     * The feed here is the one captured when the download started. Redisplaying it rebuilds the
     * attachment buttons.
     */
    public void onEventMainThread(DownloadCompleteEvent event) {
        if (mContentId.equals(event.getFeed().getId())) {
            ToastUtils.makeText(R.string.downloadComplete, Toast.LENGTH_SHORT);
            displayContent(event.getFeed());
        }
    }

    @Override
    @MainThread
    public void showProgress(boolean show) {
        // Null check because this can run before the view is inflated.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the item as mFeedItem so the inherited actions work on it. Flags are stored as ints,
     * and only the value 1 counts as set.
     */
    @MainThread
    private void displayContent(Feed feedItem) {
        mFeedItem = feedItem;
        setStarred(feedItem.getStarred() == 1);
        setArchived(feedItem.getArchived() == 1);
        setRead(feedItem.getRead() == 1);
        setViewContent(feedItem);
    }


    /**
     * An empty list, such as a server reply with no rows, is treated as not found: a toast is
     * shown and the activity finishes.
     */
    @MainThread
    private void displayContent(List<Feed> feeds) {
        if (feeds.size() >= 1) {
            showProgress(false);
            displayContent(feeds.get(0));
        } else {
            onItemNotFound();
        }
    }

    /**
     * Closes the host activity, not just this fragment.
     */
    @MainThread
    private void onItemNotFound() {
        showProgress(false);
        Toast.makeText(getActivity(), "Item not found", Toast.LENGTH_SHORT).show();
        getActivity().finish();
    }

    /**
     * Fills the views with the content of the given feed item.
     */
    public void setViewContent(final Feed feedItem) {
        // Each view is written only when its value is non-null, so a later copy missing a field
        // keeps the earlier text.
        String author = feedItem.getAuthorName();
        String pubDate = feedItem.getCreatedTs();
        String title = feedItem.getSubject();
        String regarding = feedItem.getRegarding();
        ForeignCollection<FeedAttachment> attachments = feedItem.getLocalAttachments();
        String message = feedItem.getMsg();
        String imageUrl = feedItem.getAuthorImg();

        if (author != null) {
            mAuthor.setText(author);
        }
        if (pubDate != null) {
            mPubDate.setText(DateUtils.formatDateTimeString(getContext(), pubDate));
        }
        if (title != null) {
            mTitle.setText(title);
        }
        if (regarding != null) {
            mRegarding.setText(regarding);
        }
        // The holder is cleared first because this method runs twice per load, once for the cache
        // and once for the server. Without the clear, buttons would be duplicated. When there are
        // no attachments the holder is hidden.
        if (attachments != null && attachments.size() > 0 && mAttachedHolder != null) {
            mAttachedHolder.removeAllViews();
            // ORMLite foreign collections read lazily from the database, so iteration uses a
            // closeable iterator that is closed after the loop.
            CloseableIterator<FeedAttachment> iterator = attachments.closeableIterator();
            try {
                while (iterator.hasNext()) {
                    final FeedAttachment attachment = iterator.next();
                    Button attachmentButton = new Button(getContext());
                    attachmentButton.setText(attachment.getName());
                    attachmentButton.setTextSize(11);
                    attachmentButton.setHeight(10);
                    Drawable attachmentIcon = getContext().getResources().getDrawable(R.drawable.ic_grey_light_attachment_48dp);
                    attachmentButton.setCompoundDrawablesWithIntrinsicBounds(attachmentIcon, null, null, null);
                    attachmentButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The click stores both the feed and the attachment because
                            // onItemClicked reads them from fields rather than parameters.
                            mFeedItem = feedItem;
                            mAttachment = attachment;
                            onItemClicked();
                        }
                    });
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Margins are raw pixels: 15 on the left and 5 on top.
                    params.setMargins(15, 5, 0, 0);
                    mAttachedHolder.addView(attachmentButton, params);
                }
                iterator.close();
                mAttachedHolder.setVisibility(View.VISIBLE);
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        } else if (mAttachedHolder != null) {
            mAttachedHolder.setVisibility(View.GONE);
        }
        if (message != null) {
            mMessage.getSettings().setJavaScriptEnabled(true);
            // The message fragment is wrapped in html and body tags and loaded with an empty base
            // URL.
            mMessage.loadDataWithBaseURL("", "<html><body>" + message + "</body></html>", "text/html", "UTF-8", "");
        }
        if (imageUrl != null && mIcon != null) {
            // The author image is fetched asynchronously, resized to 100x100 and centre-cropped,
            // with the launcher icon as a placeholder.
            Picasso.with(getContext()).load(imageUrl).placeholder(R.drawable.ic_launcher).resize(100, 100).centerCrop().into(mIcon);
        }

        // Set starred, archived and read status
        setStarred(feedItem.getStarred() == 1);
        setArchived(feedItem.getArchived() == 1);
        setRead(feedItem.getRead() == 1);
    }

    /**
     * Returns without action unless both a feed and an attachment were chosen. Without the
     * permission it only sends a request; the result callback calls this method again.
     */
    private void onItemClicked() {
        if (mFeedItem == null || mAttachment == null) {
            return;
        }
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            downloadAndOpenInExternalApp(mFeedItem, mAttachment);
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first result is checked because one permission is requested. A denial does
        // nothing.
        if (requestCode == MY_PERMISSIONS_REQUEST_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onItemClicked();
        }
    }

    /**
     * If a local path was recorded, the file under the app directory is opened directly. Otherwise
     * a toast and a notification are shown and a download starts.
     */
    private void downloadAndOpenInExternalApp(final Feed feed, FeedAttachment attachment) {
        File file;
        if (attachment.getLocalPath() != null) {
            file = new File(ActivityUtils.getGarnoLiaDirectory(), attachment.getLocalPath());
            openInExternalApp(file);
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.downloadingFile) + " " + attachment.getName(), Toast.LENGTH_SHORT).show();
            NotificationManager mNotifyManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getContext());
            mBuilder.setContentTitle(attachment.getName())
                    .setContentText("Download in progress")
                    .setSmallIcon(R.drawable.ic_notification);

            try {
                // Notification id 1 is fixed. The Handler is created on the calling thread, so
                // handleMessage runs there, and what == 1 becomes a DownloadCompleteEvent for this
                // feed.
                new Downloader(mNotifyManager, ContextService.getInstance(), mBuilder, 1, new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        if (message.what == 1) {
                            EventBus.getDefault().post(new DownloadCompleteEvent(feed));
                        }
                    }
                }).execute(attachment);
            } catch (ContextService.ServiceMissingException e) {
                Log.e(e);
            }
        }
    }

    /**
     * The order is: onPreExecute shows 0% in the notification, doInBackground copies the stream to
     * a file while publishing percentages, onProgressUpdate redraws the bar, and onPostExecute
     * attaches an open-file intent and signals the handler. Being static, it holds no reference to
     * the fragment, only the objects passed in.
     */
    private static class Downloader extends AsyncTask<FeedAttachment, Integer, Integer> {

        NotificationManager mNotifyManager;
        Context mContext;
        NotificationCompat.Builder mBuilder;
        int mId;
        Handler mainUIHandler;
        /**
         * Set only after the whole stream is copied, so null tells onPostExecute that the download
         * failed.
         */
        File downloadedFile;

        public Downloader(NotificationManager notifyManager, Context context, NotificationCompat.Builder builder, int id, Handler mainUIHandler) {
            this.mainUIHandler = mainUIHandler;
            this.mNotifyManager = notifyManager;
            this.mContext = context;
            this.mBuilder = builder;
            this.mId = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBuilder.setProgress(100, 0, false);
            mNotifyManager.notify(mId, mBuilder.build());
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Values outside 0..100 switch the bar to indeterminate. For example, -1 for an
            // unknown length gives a spinning bar.
            int percentage = progress[0];
            if (percentage >= 0 && percentage <= 100) {
                mBuilder.setProgress(100, percentage, false);
            } else {
                mBuilder.setProgress(100, percentage, true);
            }
            mNotifyManager.notify(mId, mBuilder.build());
            super.onProgressUpdate(progress);
        }

        @Override
        protected Integer doInBackground(FeedAttachment... params) {
            final FeedAttachment attachment = params[0];
            try {
                URL url = new URL(attachment.getLink());
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                File SDCardRoot = ActivityUtils.getGarnoLiaDirectory();
                // The saved name comes from getFilePathFromName. The same mapping is what safeRun
                // records as the local path, which lets downloadAndOpenInExternalApp find the file
                // later.
                File file = new File(SDCardRoot, ActivityUtils.getFilePathFromName(attachment.getName()));
                FileOutputStream fileOutput = new FileOutputStream(file);
                InputStream inputStream = urlConnection.getInputStream();
                // HttpURLConnection returns -1 when the server sends no length.
                final int totalSize = urlConnection.getContentLength();
                int downloadedSize = 0;

                byte[] buffer = new byte[1024];
                int bufferLength = 0;

                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // bytes actually read.
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutput.write(buffer, 0, bufferLength);
                    downloadedSize += bufferLength;
                    // Unknown content length gives an out-of-range value, shown as indeterminate progress
                    int downloadPercent = totalSize > 0 ? (downloadedSize * 100 / totalSize) : -1;
                    // Example: after 512 of 2048 bytes, 512*100/2048 = 25, so the bar shows 25%.
                    // An update is published for each chunk.
                    publishProgress(downloadPercent);
                }
                fileOutput.close();

                downloadedFile = file;
            } catch (Exception e) {
                Log.e(e);
            }
            // On success a DatabaseQueryRunnable is built whose safeRun stores the relative path
            // on the attachment and updates its row.
            if (downloadedFile != null) {
                new DatabaseQueryRunnable(null) {
                    @Override
                    public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                        attachment.setLocalPath(ActivityUtils.getFilePathFromName(attachment.getName()));
                        attachment.update();
                    }
                };
            }
            // The result value is not used by onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // This runs on the main thread. The MIME type comes from the extension; for example,
            // ".../Report.PDF" gives ".pdf" and then "pdf". With no extension, the toast replaces
            // the completion signal and no event is posted.
            if (downloadedFile != null) {
                MimeTypeMap myMime = MimeTypeMap.getSingleton();
                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                String extension = fileExt(downloadedFile.toString());
                if (extension == null || extension.equals("")) {
                    ToastUtils.makeText("No app found for this type of file.", Toast.LENGTH_SHORT);
                } else {
                    String mimeType = myMime.getMimeTypeFromExtension(extension.substring(1));
                    newIntent.setDataAndType(Uri.fromFile(downloadedFile), mimeType);
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Tapping the notification opens the file. setProgress(0, 0, false) removes
                    // the bar, and FLAG_AUTO_CANCEL dismisses the notification on tap.
                    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0 /* Request code */, newIntent, 0);
                    mBuilder.setContentIntent(pendingIntent);
                    mBuilder.setContentText("Download complete");
                    mBuilder.setProgress(0, 0, false);
                    Notification notification = mBuilder.build();
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    mNotifyManager.notify(mId, notification);
                    // what = 1 matches the check in the Handler created in
                    // downloadAndOpenInExternalApp.
                    Message msg = Message.obtain();
                    msg.what = 1;
                    mainUIHandler.sendMessage(msg);
                }
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.errorDownloadingFile), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uses the same extension-to-MIME steps as the download path. If no installed app handles the
     * type, ActivityNotFoundException is caught and a toast is shown.
     */
    private void openInExternalApp(File file) {
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        String extension = fileExt(file.toString());
        if (extension == null || extension.equals("")) {
            Toast.makeText(getContext(), "No app found for this type of file.", Toast.LENGTH_SHORT).show();
            return;
        }
        String mimeType = myMime.getMimeTypeFromExtension(extension.substring(1));
        newIntent.setDataAndType(Uri.fromFile(file), mimeType);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(newIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "No app found for this type of file.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Drops any query string, keeps the text from the last dot, cuts at the first % or /, and
     * lowercases the result, keeping the leading dot. Examples: "a/b.Tar.GZ?x=1" gives ".gz", and
     * "dir.v2/file" gives ".v2". Without a dot it returns null.
     */
    private static String fileExt(String url) {
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf("."));
            if (ext.contains("%")) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.contains("/")) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();
        }
    }

    @Data
    public static class DownloadCompleteEvent {
        Feed feed;

        public DownloadCompleteEvent(Feed feed) {
            this.feed = feed;
        }
    }
}
