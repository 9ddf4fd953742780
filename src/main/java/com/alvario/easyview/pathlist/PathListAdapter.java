/*
 * RecyclerView adapter that shows one row per stored path string, with a display name resolved
 * through CacheFileHelper and PathUtil. PathListController fills the public paths list and calls
 * notifyDataSetChanged. Each bind parses the entry, sets the row's name, shows the divider only
 * when more than one item exists, and colours the row from the viewer's black-and-white mode. Each
 * ViewHolder wires clicks and long clicks on its main layout to the adapter's two listeners,
 * passing the position and the path stored there.
 */
package com.alvario.easyview.pathlist;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.settings.ColorPalette;
import com.alvario.easyview.settings.PathUtil;
import com.alvario.easyview.settings.ButtonStyler;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class PathListAdapter extends RecyclerView.Adapter<PathListAdapter.PathViewHolder>
{
    /**
     * Public and changed directly by PathListController.setPaths, which clears it and copies new
     * entries in.
     */
    public final List<String> paths = new ArrayList<>();

    /**
     * Either listener may be null: a click is then ignored and a long click reports that it was
     * not handled.
     */
    public ItemClickListener clickListener;
    public ItemClickListener longClickListener;

    public PathListAdapter()
    {
        this.paths.clear();
    }

    @Override
    public int getItemCount()
    {
        return this.paths.size();
    }

    /**
     * Out-of-range ids give an empty string, which also covers the -1 (NO_POSITION) that
     * getBindingAdapterPosition returns while a holder is not bound.
     */
    public String getPath(int id)
    {
        if (id < 0 || id >= this.paths.size()) return "";

        return this.paths.get(id);
    }

    @Override
    public void onBindViewHolder(final PathViewHolder holder, int position)
    {
        LinearLayout layer = holder.getLayer();
        LinearLayout layerMain = holder.getLayerMain();
        TextView TextView_Path = holder.getPathText();
        TextView TextView_Divider = holder.getDividerText();
        ImageView ImageView_Path = holder.getPathImage();

        // If the inflated layout lacks any of these views, the row is left as inflated and nothing
        // is bound.
        if (layer==null) return;
        if (layerMain==null) return;
        if (TextView_Path==null) return;
        if (TextView_Divider==null) return;
        if (ImageView_Path==null) return;

        // An entry that CacheFileHelper cannot parse leaves the row unbound.
        CacheFileHelper cfp = CacheFileHelper.parse(paths.get(position));
        if (cfp==null) return;

        ButtonStyler.setBackground(layer.getContext(), "btn_rect_gray", false, TextView_Path);
        ButtonStyler.setBackground(layer.getContext(), "btn_rect_trans2", true, TextView_Divider);

        // The parsed path is resolved through PathUtil and cut to its last name segment for
        // display; an empty result leaves the text as it was.
        String filename = cfp.getPath();
        String image = PathUtil.resolvePath(layer.getContext(), filename);
        String title = CommonUtils.getFileName(CommonUtils.normalizePath(image));

        if (!title.isEmpty()) {
            TextView_Path.setText(CommonUtils.normalizePath(title));
        }

        // The divider appears only when several entries are listed; with one or zero items it is
        // hidden.
        if (getItemCount()<=1) {
            CommonUtils.hideView(TextView_Divider);
        } else {
            CommonUtils.showView(TextView_Divider);
        }

        //색상: bg=txBack
        String txBack = ColorPalette.colorBlack;
        String txText = ColorPalette.colorWhite;
        try
        {
            //텍스트 색상 보정
            int mode = ViewerFacade.getModeBw();
            // Mode 1 dims the white text, mode 2 inverts both colours, and any other mode keeps
            // white text on black; an exception here keeps those defaults.
            switch (mode) {
                case 1:
                    txText = CommonUtils.dimColor(txText, false);
                    break;
                case 2:
                    txBack = CommonUtils.invertColor(txBack);
                    txText = CommonUtils.invertColor(txText);
                    break;
            }
        } catch (Exception ignored) {}

        try
        {
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse; that
            // is swallowed and the row keeps its previous colours.
            int backColor = Color.parseColor(txBack);
            int textColor = Color.parseColor(txText);
            layer.setBackgroundColor(backColor);
            TextView_Path.setTextColor(textColor);
        } catch (Exception ignored) {}
    }

    @Override
    public PathViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated with attachToRoot false because RecyclerView attaches item views itself.
        View view = inflater.inflate(R.layout.lv_path, parent, false);

        return new PathViewHolder(view);
    }

    public void setItemClickListener(ItemClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    /**
     * An inner, non-static class, so its handlers can reach the adapter's listeners and getPath.
     */
    public class PathViewHolder extends RecyclerView.ViewHolder
    {
        private final LinearLayout layer;
        private final LinearLayout layerMain;
        private final TextView pathText;
        private final TextView dividerText;
        private final ImageView pathImage;

        public PathViewHolder(View view)
        {
            super(view);

            layer = (LinearLayout) view.findViewById(R.id.layerPath);
            layerMain = (LinearLayout) view.findViewById(R.id.layerPathMain);
            pathText = (TextView) view.findViewById(R.id.txtPath);
            dividerText = (TextView) view.findViewById(R.id.txtPath_Divider);
            pathImage = (ImageView) view.findViewById(R.id.imgPath);

            // The listeners are set on layerMain, so only taps on that inner layout reach the item
            // listeners.
            layerMain.setOnClickListener(v -> onItemClick(v));
            layerMain.setOnLongClickListener(v -> onItemLongClick(v));
        }

        private void onItemClick(View view)
        {
            if (clickListener != null) {
                // The position is read at click time rather than at bind time, so it reflects
                // items inserted or removed since the bind.
                int position = getBindingAdapterPosition();
                clickListener.onItemClick(view, position, getPath(position));
            }
        }

        private boolean onItemLongClick(View view)
        {
            if (longClickListener != null) {
                int position = getBindingAdapterPosition();
                // The long-click listener's return value decides whether the long press is
                // consumed.
                return longClickListener.onItemClick(view, position, getPath(position));
            }
            return false;
        }
        public ImageView getPathImage() {
            return pathImage;
        }

        public LinearLayout getLayer() {
            return layer;
        }
        public LinearLayout getLayerMain() {
            return layerMain;
        }
        public TextView getDividerText() {
            return dividerText;
        }
        public TextView getPathText() {
            return pathText;
        }

    }
}
