/*
 * Shows a list of school connections as RecyclerView rows, each with a logo, the school name, a
 * status line and icon, and accept and reject buttons. The caller supplies the list through
 * setConnections and a listener at construction. Tapping a button marks the connection as
 * accepting or rejecting and hands it to the listener. Each bind builds the row from the
 * connection's flags. While a request is in progress it starts a looping rotation on the status
 * icon and keeps that animator in the icon's tag, so a later bind of the same recycled row can
 * stop it.
 */
package uk.co.garnolia.garnolia.ui.connections;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.Connection;

public class ConnectionsAdapter extends RecyclerView.Adapter<ConnectionsAdapter.ViewHolder> {
    private Context mContext;
    /**
     * Receives taps from every row and is called directly in the click handlers, so it must be
     * non-null for a tap not to throw.
     */
    OnConnectionAcceptedListener mConnectionListener;
    /**
     * Starts empty so getItemCount is 0 before setConnections, which replaces this reference with
     * the caller's list instead of copying it.
     */
    List<Connection> mConnections = new ArrayList<>();

    public ConnectionsAdapter(Context context, OnConnectionAcceptedListener listener) {
        super();
        this.mContext = context;

        this.mConnectionListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row gets the normal connection layout, whatever viewType is.
        return new ViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // A holder built around a footer view has none of the row's child views, so binding stops
        // before touching them.
        if (viewHolder.getFooterView() != null) {
            return;
        }

        // Guards against a position past the list, leaving the row as it was instead of throwing.
        if (mConnections.size() > i) {
            final Connection connection = mConnections.get(i);

            viewHolder.getTitle().setText(connection.getSchoolName());

            // Falls back to the bundled header image when there is no logo object or it has no
            // large bitmap.
            if (connection.getSchoolLogoObject() != null && connection.getSchoolLogoObject().getLargeBitmap() != null) {
                viewHolder.icon.setImageBitmap(connection.getSchoolLogoObject().getLargeBitmap());
            } else {
                viewHolder.icon.setImageResource(R.drawable.ic_app_header_vector);
            }

            // A recycled holder may still carry the animator started when it last showed an
            // in-progress connection. Resetting rotation to 0 and cancelling it keeps the icon
            // from spinning or staying tilted under the new data.
            ObjectAnimator anim = (ObjectAnimator) viewHolder.getStatusIcon().getTag();
            if (anim != null) {
                viewHolder.getStatusIcon().setRotation(0f);
                anim.cancel();
            }
            // the buttons as for the connection's status, also while it is being accepted or rejected
            viewHolder.getAccept().setEnabled(!connection.isConnected());
            viewHolder.getReject().setEnabled(!connection.isRejected());

            // Rejecting is checked before accepting, so a connection with both flags shows as
            // rejecting.
            if (connection.isRejecting()) {
                viewHolder.getProgressBar().setVisibility(View.VISIBLE);
                viewHolder.getStatus().setText(mContext.getResources().getText(R.string.rejecting));

                viewHolder.getStatusIcon().setBackgroundResource(R.drawable.shape_circle_negative);
                viewHolder.getStatusIcon().setImageResource(R.drawable.ic_white_cancel_48dp);

                // Rotates the icon towards 360 degrees once per second, repeating without end and
                // easing in and out on each turn; only the cancel at the top of a later bind stops
                // it.
                anim = ObjectAnimator.ofFloat(viewHolder.getStatusIcon(), "rotation", 360);
                anim.setRepeatCount(ObjectAnimator.INFINITE);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.setDuration(1 * 1000);
                anim.start();

                // Stored on the view so the next bind of this holder can find and cancel it.
                viewHolder.getStatusIcon().setTag(anim);
            } else if (connection.isAccepting()) {
                viewHolder.getProgressBar().setVisibility(View.VISIBLE);
                viewHolder.getStatus().setText(mContext.getResources().getText(R.string.approving));

                viewHolder.getStatusIcon().setBackgroundResource(R.drawable.shape_circle_positive);
                viewHolder.getStatusIcon().setImageResource(R.drawable.ic_white_done_48dp);

                anim = ObjectAnimator.ofFloat(viewHolder.getStatusIcon(), "rotation", 360);
                anim.setRepeatCount(ObjectAnimator.INFINITE);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.setDuration(1 * 1000);
                anim.start();


                viewHolder.getStatusIcon().setTag(anim);

            } else {
                // With no request in flight, each settled state sets both buttons explicitly,
                // overriding the values set above.
                viewHolder.getProgressBar().setVisibility(View.GONE);

                // Connected is checked before rejected, so it wins if both are set. Connected
                // allows only reject, rejected allows only accept, and pending allows both.
                if (connection.isConnected()) {
                    viewHolder.getStatus().setText(mContext.getResources().getString(R.string.connected));

                    viewHolder.getAccept().setEnabled(false);
                    viewHolder.getReject().setEnabled(true);

                    viewHolder.getStatusIcon().setBackgroundResource(R.drawable.shape_circle_positive);
                    viewHolder.getStatusIcon().setImageResource(R.drawable.ic_white_done_48dp);

                } else if (connection.isRejected()) {
                    viewHolder.getStatus().setText(mContext.getResources().getString(R.string.rejected));

                    viewHolder.getAccept().setEnabled(true);
                    viewHolder.getReject().setEnabled(false);

                    viewHolder.getStatusIcon().setBackgroundResource(R.drawable.shape_circle_negative);
                    viewHolder.getStatusIcon().setImageResource(R.drawable.ic_white_cancel_48dp);

                } else {
                    viewHolder.getStatus().setText(mContext.getResources().getString(R.string.pending));

                    viewHolder.getReject().setEnabled(true);
                    viewHolder.getAccept().setEnabled(true);

                    viewHolder.getStatusIcon().setBackgroundResource(android.R.color.transparent);
                    viewHolder.getStatusIcon().setImageResource(R.drawable.ic_grey_dark_question_48dp);

                }
            }

            // Listeners are reassigned on every bind so a recycled holder acts on the connection
            // it now shows, captured as final above.
            viewHolder.getAccept().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is set before the listener runs, so any rebind of this row from
                    // then on shows the spinning in-progress state.
                    connection.setIsAccepting();

                    mConnectionListener.acceptConnection(connection);
                }
            });

            viewHolder.getReject().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    connection.setIsRejecting();

                    mConnectionListener.rejectConnection(connection);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mConnections.size();
    }

    /**
     * getItemViewType reports VIEW_FOOTER only where isFooter is true, and isFooter returns false
     * for every position, so each row is VIEW_NORMAL.
     */
    public static final int VIEW_NORMAL = 0;
    public static final int VIEW_FOOTER = 1;

    public int getItemViewType(int position) {
        return isFooter(position) ? VIEW_FOOTER : VIEW_NORMAL;
    }

    /**
     * A null list leaves the current list in place. No change notification is sent here, so the
     * caller must refresh the RecyclerView.
     */
    public void setConnections(List<Connection> connections, int load) {
        if (connections != null) {
            mConnections = connections;
        }
    }

    public boolean isFooter(int i) {
        return false;
    }

    public List<Connection> getConnections() {
        return mConnections;
    }

    public interface OnConnectionAcceptedListener {
        void acceptConnection(Connection connection);

        void rejectConnection(Connection connection);
    }

    /**
     * Lombok generates getters for the annotated fields, setters for all fields, and equals,
     * hashCode and toString from the fields.
     */
    @ToString
    @EqualsAndHashCode
    @Setter
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Null for a normal row and the row view itself for a footer; onBindViewHolder checks this
         * to tell them apart.
         */
        @Getter
        View footerView;
        @Getter
        ImageView icon;
        @Getter
        TextView title;
        @Getter
        TextView status;
        @Getter
        View accept;
        @Getter
        View reject;
        @Getter
        View progressBar;
        @Getter
        ImageView statusIcon;

        public ViewHolder(ViewGroup parent) {
            // Inflates without attaching to parent, since the RecyclerView adds the item view
            // itself.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.lisitem_connection, parent, false));
            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            accept = itemView.findViewById(R.id.accept);
            status = (TextView) itemView.findViewById(R.id.status);
            reject = itemView.findViewById(R.id.reject);
            progressBar = itemView.findViewById(R.id.progress);
            statusIcon = (ImageView) itemView.findViewById(R.id.statusIcon);

            footerView = null;
        }

        /**
         * Wraps an already built view as a footer. The child view fields stay null, so only the
         * early return in onBindViewHolder keeps them from being used.
         */
        public ViewHolder(int type, View itemView) {
            super(itemView);
            footerView = itemView;
        }
    }
}
