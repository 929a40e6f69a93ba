/*
 * Runs a small group screen. Two buttons open dialogs, one for applying to a group and one for
 * finding groups, and a single onClick handles clicks from the fragment's own buttons and from
 * views inside those dialogs. In the find dialog, btn_find reveals the found-group row; tapping
 * that row replaces the host's R.id.layout container with GroupsListFragment and dismisses the
 * dialog.
 */
package com.melridor.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melridor.run.general.R;
import com.melridor.ui.util.AppUtils;

public class GroupsFragment extends Fragment implements View.OnClickListener {

    View applyView;
    View findGroupsView;
    /**
     * Each show method overwrites this field, so close and a found-group tap can only dismiss the
     * dialog shown last.
     */
    Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_groups, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getView().findViewById(R.id.btn_request).setOnClickListener(this);
        getView().findViewById(R.id.btn_add).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_request://申请加入团号
                showApplyDialog();
                break;
            case R.id.btn_add://添加团
                showFindGroupsDialog();
                break;
            // Both dialogs register their close view here, so this one case serves either dialog.
            case R.id.close:
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            case R.id.btn_find:
                showFoundGroups();
                break;
            case R.id.finded_groups:
                // The replace is committed without addToBackStack, so no back-stack entry is added
                // for this screen.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.layout, new GroupsListFragment()).commit();
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
        }
    }

    public void showFindGroupsDialog() {
        findGroupsView = View.inflate(getActivity(), R.layout.groups_find_groups, null);
        findGroupsView.findViewById(R.id.close).setOnClickListener(this);
        findGroupsView.findViewById(R.id.btn_find).setOnClickListener(this);
        dialog = AppUtils.showDialog(findGroupsView, false);
    }

    public void showApplyDialog() {
        applyView = View.inflate(getActivity(), R.layout.groups_apply, null);
        applyView.findViewById(R.id.close).setOnClickListener(this);
        dialog = AppUtils.showDialog(applyView, false);
    }

    public void showFoundGroups() {
        // findGroupsView is null until the find dialog has been shown at least once.
        if (findGroupsView != null) {
            LinearLayout linearLayout = (LinearLayout) findGroupsView.findViewById(R.id.finded_groups);
            linearLayout.setVisibility(View.VISIBLE);
            linearLayout.setOnClickListener(this);
        }
    }

}
