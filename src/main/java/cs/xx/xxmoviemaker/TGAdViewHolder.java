/*
 * Holds the views of one promoted-app grid cell: icon, name text and card layout. The name is
 * selected and set to marquee, so a name too long for its cell scrolls instead of being cut off.
 */
package cs.xx.xxmoviemaker;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TGAdViewHolder extends RecyclerView.ViewHolder {
    public ImageView appIcon;
    public RelativeLayout rel_cardList;
    public TextView txt_appname;

    public TGAdViewHolder(View itemView) {
        super(itemView);
        this.appIcon = itemView.findViewById(R.id.appicon);
        this.txt_appname = itemView.findViewById(R.id.appname);
        this.rel_cardList = itemView.findViewById(R.id.rel_cardList);
        this.txt_appname.setSelected(true);
        this.txt_appname.setEllipsize(TextUtils.TruncateAt.MARQUEE);
    }
}
