/*
 * Shows one row per VodOptions entry: a text label for a "More" entry, otherwise the host's icon.
 * The icon comes from VodLauncher.getProvider, and its image name is turned into a drawable of the
 * app package each time a row is bound. The adapter keeps its own copy of the entries, which
 * updateHosts replaces as a whole before asking the list to redraw.
 */
package com.allefen.ui.showdetail;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allefen.epg.model.VodOptions;
import com.allefen.ui.ResourceIds;
import com.allefen.ui.showdetail.recording.VodLauncher;
import com.allefen.util.Logger2;
import com.allefen.util.model.VodProvider;

import java.util.ArrayList;

public class OnDemandHostAdapter extends BaseAdapter {

    private Context context;
    private static final String logTag = OnDemandHostAdapter.class.getName();

    /**
     * Owned copy filled by the constructor and updateHosts, so later changes to the caller's list
     * don't reach the rows until updateHosts is called again.
     */
    private ArrayList<VodOptions> hosts = new ArrayList<>();

    public OnDemandHostAdapter(Context context, ArrayList<VodOptions> hosts) {
        this.context = context;

        if (hosts != null) {
            this.hosts.addAll(hosts);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HostViewHolder holder;
        if (convertView == null) {
            holder = new HostViewHolder();
        } else {
            holder = (HostViewHolder) convertView.getTag();
        }
        // Only freshly inflated rows look up the icon view and store the holder as the tag;
        // recycled rows get both back through the tag.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(ResourceIds.LayoutIds.ondemandvideo_layout, null);

            holder.icon = (ImageView) convertView.findViewById(ResourceIds.ResIds.ondemand_video_host_icon);
            convertView.setTag(holder);
        }

        String host = hosts.get(position).getHost();
        Logger2.debug(logTag, "getView host="+host);

        // The match ignores case, so "more" or "MORE" also gets the text row.
        if (host.equalsIgnoreCase("More")) {
            holder.text = (TextView) convertView.findViewById(ResourceIds.ResIds.ondemand_video_host_text);
            holder.text.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.GONE);
        } else {
            VodProvider vodProvider = VodLauncher.getProvider(host);
            String imgName = vodProvider.getImg();
            Logger2.debug(logTag, "getView imgName=" + imgName);

            // An empty image name leaves the icon view as it is.
            if (!TextUtils.isEmpty(imgName)) {
                // Finds a drawable by name in this package; getIdentifier returns 0 when no
                // drawable has that name.
                int imgResId = context.getResources().getIdentifier(imgName, "drawable", context.getPackageName());
                holder.icon.setImageResource(imgResId);
            }
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return hosts == null ? 0 : hosts.size();
    }

    @Override
    public Object getItem(int position) {
        return hosts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids can't tell rows apart.
        return 0;
    }

    public void updateHosts(ArrayList<VodOptions> hosts) {
        if (this.hosts != null) {
            this.hosts.clear();
            if (hosts != null) {
                this.hosts.addAll(hosts);
            }
            notifyDataSetChanged();
        }
    }

    private static class HostViewHolder {
        ImageView icon;
        TextView text;
    }
}
