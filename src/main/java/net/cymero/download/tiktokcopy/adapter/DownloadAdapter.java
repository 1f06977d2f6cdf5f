/*
 * Binds DownloadVideo items to rows of the given layout, filling the author and description text
 * and loading a thumbnail with Glide from its online link.
 */
package net.cymero.download.tiktokcopy.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

import net.cymero.download.tiktokcopy.R;
import net.cymero.download.tiktokcopy.entity.DownloadVideo;

public class DownloadAdapter extends BaseQuickAdapter<DownloadVideo, BaseViewHolder> {
    Context adapterContext;

    public DownloadAdapter(Context c, int layoutResId, List<DownloadVideo> data) {
        super(layoutResId, data);
        adapterContext=c;
        // Clicks on more_iv go to the adapter's child-click listener rather than the row click.
        addChildClickViewIds(R.id.more_iv);
    }



    @Override
    protected void convert(BaseViewHolder helper, DownloadVideo item) {
        // Author and description must be non-null, because both are trimmed before display.
        helper.setText(R.id.video_author_tv, item.getAuthor().trim());
        helper.setText(R.id.video_descpition_tv, item.getDescription().trim());


        // Glide is tied to the context passed in, so each load follows that context's lifecycle.
        Glide.with(adapterContext)
                .load(item.getOnlineThumbnailLink())
                .into((ImageView) helper.getView(R.id.thumbnial_iv));
    }
}
