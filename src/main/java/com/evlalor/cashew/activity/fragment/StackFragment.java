/*
 * Holds a single child fragment in its fragment_container and stands in for it toward the options
 * menu. setChildFragment can be called before the view exists; in that case the fragment is only
 * remembered, and onActivityCreated installs it once the container is there. Menu creation and
 * item selection are handed to the child, and selection returns false when there is no child.
 */
package com.evlalor.cashew.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.evlalor.cashew.R;

/**
 * This fragment is just a container for a child fragment.
 */
public final class StackFragment extends SherlockFragment {
    /**
     * The child to show and to receive menu calls; cleared in onDestroy.
     */
    private SherlockFragment childFragment = null;

    public StackFragment() {}

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tell the fragment that we want to participate in populating the options menu
        setHasOptionsMenu(true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stack_fragment, container,false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Installs a child that was set before the view was created.
        if (childFragment != null) {
            setChildFragment(childFragment);
        }

    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Releases the reference, so a later onActivityCreated without a new setChildFragment
        // leaves the container empty.
        childFragment = null;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (childFragment != null) {
            childFragment.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (childFragment != null) {
            return childFragment.onOptionsItemSelected(item);
        }
        return false;
    }

    public final void setChildFragment(SherlockFragment fragment) {
        // Without a view or an activity, the transaction is skipped and only the reference is
        // kept; commitAllowingStateLoss lets the change run after state is saved, though such a
        // change can be lost if the activity is restored.
        if (getView() != null && getActivity() != null) {
            final FragmentManager fm = getChildFragmentManager();
            final FragmentTransaction trans = fm.beginTransaction();
            // replace removes whatever child the container held and adds this one under the tag
            // TAG.
            trans.replace(R.id.fragment_container, fragment, "TAG");
            trans.commitAllowingStateLoss();
        }
        childFragment= fragment;
    }
}
