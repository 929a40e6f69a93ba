/*
 * Lists past login accounts, each row showing an avatar loaded by URL through xUtils with rounded
 * corners, the user name and a delete image. The adapter never changes its list itself: a delete
 * tap only reports the row's position to the OnItemDeleteListener given at construction. That
 * listener must remove the entry and refresh the list if the row is to disappear.
 */
package com.melridor.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridor.health.AccountHistory;
import com.melridor.run.general.R;
import com.melridor.ui.util.AppUtils;

import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class LoginHistoryAdapter extends BaseAdapter {

    private final List<AccountHistory> userList;
    private final Context mContext;
    private final OnItemDeleteListener onItemDeleteListener;

    public LoginHistoryAdapter(List<AccountHistory> userList, Context context, OnItemDeleteListener deleteListener) {
        this.userList = userList;
        this.mContext = context;
        this.onItemDeleteListener = deleteListener;
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    @Override
    public Object getItem(int i) {
        return userList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        LoginHistoryViewHolder viewHolder;
        if (view == null) {
            viewHolder = new LoginHistoryViewHolder();
            view = View.inflate(mContext, R.layout.listview_login_history, null);
            viewHolder.headImage = (ImageView) view.findViewById(R.id.head);
            viewHolder.deleteButton = (ImageView) view.findViewById(R.id.img_delete);
            viewHolder.usernameView = (TextView) view.findViewById(R.id.username);
            view.setTag(viewHolder);
        } else {
            viewHolder = (LoginHistoryViewHolder) view.getTag();
        }

        // Avatars are cropped to fill the view from the center, with corners rounded at a 20 dp
        // radius converted to pixels; the options are rebuilt on every bind.
        ImageOptions imageOptions = new ImageOptions.Builder()
                .setRadius(AppUtils.dpToPx(mContext, 20.0F))
                .setCrop(true)
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                .build();

        // The avatar is bound on every call, not only on inflate, because a recycled row's
        // ImageView may still hold the previous account's picture.
        x.image().bind(viewHolder.headImage, userList.get(position).getAvatarURL(), imageOptions);
        viewHolder.usernameView.setText(userList.get(position).getUserName());
        // The listener is replaced on each bind so it reports the position this row shows now, not
        // the one it was inflated for.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemDeleteListener.onItemDelete(position);
            }
        });
        return view;
    }

    private static class LoginHistoryViewHolder {
        private ImageView headImage;
        private ImageView deleteButton;
        private TextView usernameView;
    }

    /**
     * Implemented by the owner of the list; position is the row index in the list passed to this
     * adapter.
     */
    public interface OnItemDeleteListener {
        void onItemDelete(int position);
    }
}
