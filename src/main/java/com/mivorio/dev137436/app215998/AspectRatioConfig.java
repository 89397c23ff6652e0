/*
 * Shows one cursor row per list position. changeCursor swaps in a cursor and closes the one it
 * replaces. onCreateViewHolder sizes each thumbnail from its layout width and the parsed ratio,
 * and attaches the tap handler. onBindViewHolder reads the row's columns into the holder. The
 * holder's videoId carries the bound row's id from binding to the tap.
 */
package com.mivorio.dev137436.app215998;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Date;

/**
 * The video list's adapter over a cursor of feed entries: each row shows the thumbnail at the
 * given aspect ratio ("width:height"), the title and the date; a tap opens the video.
 */
public class AspectRatioConfig extends RecyclerView.Adapter<AspectRatioConfig.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView title;
        final TextView date;
        /**
         * Set on each bind and read by the tap handler; while it is null, a tap does nothing.
         */
        String videoId;

        ViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.youtube_item_thumb);
            title = (TextView) itemView.findViewById(R.id.youtube_item_title);
            date = (TextView) itemView.findViewById(R.id.youtube_item_date);
        }
    }

    private final Context context;
    /**
     * The height of the thumbnail per unit of width: "16:9" gives 9 / 16 = 0.5625. A ratio without
     * ':' throws ArrayIndexOutOfBoundsException, and a part that is not a number throws
     * NumberFormatException.
     */
    private final float heightPerWidth;
    private Cursor cursor;

    public AspectRatioConfig(Context context, String ratio) {
        this.context = context;
        String[] parts = ratio.split(":");
        heightPerWidth = Float.parseFloat(parts[1]) / Float.parseFloat(parts[0]);
    }

    /**
     * Shows the new cursor's rows and closes the old cursor.
     */
    public void changeCursor(Cursor newCursor) {
        // Passing the shown cursor again returns early, so it is not closed while still in use.
        if (newCursor == cursor) {
            return;
        }
        // The field points at the new cursor before the old one is closed, so the adapter never
        // holds a closed cursor; passing null empties the list.
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        if (old != null) {
            old.close();
        }
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.youtube_list_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        ViewGroup.LayoutParams params = holder.thumb.getLayoutParams();
        // Derived from the layout's width value: a width of 320 at "16:9" gives Math.round(320 *
        // 0.5625) = 180.
        params.height = Math.round(params.width * heightPerWidth);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.videoId != null) {
                    // The watch address is built from the bound row's id.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + holder.videoId));
                    context.startActivity(intent);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Columns are looked up by name on every bind; a missing column throws
        // IllegalArgumentException.
        cursor.moveToPosition(position);
        holder.videoId = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        Date date = DateUtils.parse(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        // A pubdate that DateUtils cannot parse leaves the date text empty; otherwise it is shown
        // in the device's date format.
        holder.date.setText(date == null ? "" : android.text.format.DateFormat.getDateFormat(context).format(date));
        String thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
        // An empty thumb is passed as null, so no image URL is loaded for the row; fit and
        // centerCrop scale the image to the thumbnail's size and crop what overflows.
        Picasso.with(context).load(TextUtils.isEmpty(thumb) ? null : thumb).fit().centerCrop().into(holder.thumb);
    }
}
