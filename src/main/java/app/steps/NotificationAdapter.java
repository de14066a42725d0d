/*
 * Drives the notification feed list. Each visible position maps through visiblePositions to a
 * ServiceMessage. Tapping a row marks the message read, rebinds that row and opens the detail
 * screen with the formatted fields. The remove button takes the row out of visiblePositions and
 * hands both indexes to the UndoListener. The load-more row asks the listener for the next page at
 * shownCount, and addVisiblePosition appends each index that is paged in.
 */
package app.steps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.banner.ServiceMessage;
import app.common.AppUtils;

import com.rensatix.android.activities.NotificationFeedDetailActivity;
import com.rensatix.android.umn_transit.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Rows of the notification feed. visiblePositions (shared with the activity) holds the indices into
 * notifications that are shown, in order; a "load more" row follows them while more pages exist.
 */
public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Told when a row is removed, so the removal can be undone, and when the next page is asked for.
     */
    public interface UndoListener {
        void onItemRemoved(int visibleIndex, int notificationIndex);

        void loadMore(int currentPosition);
    }

    /**
     * A message row sits at every index below visiblePositions.size(); the load-more row uses the
     * index right after them.
     */
    private static final int TYPE_MESSAGE = 0;
    private static final int TYPE_LOAD_MORE = 1;

    private final Context context;
    /**
     * Not copied: the remove button and addVisiblePosition change the caller's list directly.
     */
    private final List<Integer> visiblePositions;
    private final List<ServiceMessage> notifications;
    private UndoListener undoListener;
    private boolean hasMore;
    /**
     * How many notifications have been paged in, removed ones included: the index of the next page.
     */
    private int shownCount;

    public NotificationAdapter(Context context, int pageSize, List<Integer> visiblePositions,
                               List<ServiceMessage> notifications) {
        this.context = context;
        this.visiblePositions = visiblePositions;
        this.notifications = notifications;
        // The first page, capped by what exists; e.g. pageSize 20 with 7 positions gives 7.
        shownCount = Math.min(pageSize, visiblePositions.size());
    }

    public void setUndoListener(UndoListener listener) {
        undoListener = listener;
    }

    public void setHasMore(boolean more) {
        hasMore = more;
        // A full refresh, because the load-more row appears or disappears with this flag.
        notifyDataSetChanged();
    }

    /**
     * Sends no notify call, so the new row appears only after one is made.
     */
    public void addVisiblePosition(Integer position) {
        visiblePositions.add(position);
        // Removals never lower this count, so paging continues from the total paged in so far.
        shownCount++;
    }

    public int getShownCount() {
        return shownCount;
    }

    @Override
    public int getItemViewType(int position) {
        return position < visiblePositions.size() ? TYPE_MESSAGE : TYPE_LOAD_MORE;
    }

    @Override
    public int getItemCount() {
        // Example: 5 visible messages and more pages give 6 rows, the last being load-more.
        return visiblePositions.size() + (hasMore ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_LOAD_MORE) {
            return new LoadMoreViewHolder(inflater.inflate(R.layout.notification_load_more, parent, false));
        }
        return new MessageViewHolder(inflater.inflate(R.layout.notification_feed_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LoadMoreViewHolder) {
            ((LoadMoreViewHolder) holder).loadMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (undoListener != null) {
                        // shownCount is passed as the offset of the next page.
                        undoListener.loadMore(shownCount);
                    }
                }
            });
            return;
        }

        MessageViewHolder messageHolder = (MessageViewHolder) holder;
        final ServiceMessage message = notifications.get(visiblePositions.get(position));
        // Medium date and short time in the default locale; the same string is sent to the detail
        // screen.
        final String time = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(message.getCreated()));
        messageHolder.titleView.setText(message.getTitle());
        // Unread messages get a bold title, and setting read here makes the rebind show it normal.
        messageHolder.titleView.setTypeface(null, message.isRead() ? Typeface.NORMAL : Typeface.BOLD);
        messageHolder.bodyView.setText(message.getBody());
        messageHolder.timeView.setText(time);
        messageHolder.topicView.setText(message.getTopic());

        messageHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                message.setRead(true);
                // Uses the holder's position at tap time, since removals may have moved the row
                // since it was bound.
                notifyItemChanged(holder.getAdapterPosition());
                Intent intent = new Intent(context, NotificationFeedDetailActivity.class);
                intent.putExtra("NotificationTitle", message.getTitle());
                intent.putExtra("NotificationBody", message.getBody());
                intent.putExtra("NotificationTimestamp", time);
                intent.putExtra("NotificationTopic", message.getTopic());
                intent.putExtra("primaryColor", AppUtils.getPrimaryColor(context));
                context.startActivity(intent);
            }
        });
        messageHolder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int visibleIndex = holder.getAdapterPosition();
                // NO_POSITION means the row is already being removed or not laid out, so the tap
                // is ignored.
                if (visibleIndex == RecyclerView.NO_POSITION) {
                    return;
                }
                // visiblePositions holds Integers, but an int argument picks remove(int index),
                // which returns the stored notification index.
                int notificationIndex = visiblePositions.remove(visibleIndex);
                notifyItemRemoved(visibleIndex);
                if (undoListener != null) {
                    // Both indexes are passed, so the listener can reinsert notificationIndex at
                    // visibleIndex to undo.
                    undoListener.onItemRemoved(visibleIndex, notificationIndex);
                }
            }
        });
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView bodyView;
        final TextView timeView;
        final TextView topicView;
        final ImageButton removeButton;

        MessageViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.notificationTitle);
            bodyView = itemView.findViewById(R.id.notificationBody);
            timeView = itemView.findViewById(R.id.notificationTime);
            topicView = itemView.findViewById(R.id.notificationTopic);
            removeButton = itemView.findViewById(R.id.notificationRemoveButton);
        }
    }

    static class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        final Button loadMoreButton;

        LoadMoreViewHolder(View itemView) {
            super(itemView);
            loadMoreButton = itemView.findViewById(R.id.loadMoreButton);
        }
    }
}
