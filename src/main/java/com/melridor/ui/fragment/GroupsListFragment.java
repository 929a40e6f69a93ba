/*
 * Inflates the fragment_groups_exist layout with no further setup; GroupsFragment swaps it into
 * the host container after a found group is tapped.
 */
package com.melridor.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melridor.run.general.R;

public class GroupsListFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_groups_exist, container, false);
    }
}
