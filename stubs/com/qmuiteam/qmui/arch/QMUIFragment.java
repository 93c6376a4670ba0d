// Stand-in for QMUI's arch module QMUIFragment (com.qmuiteam:arch, not served here): an androidx
// Fragment whose view comes from onCreateView() and that is stacked by QMUIFragmentActivity. The
// view is built once and kept while another fragment covers this one, so coming back shows the same
// view; onViewCreated(View) runs once per built view. No swipe-back or transition animations.
package com.qmuiteam.qmui.arch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class QMUIFragment extends Fragment {
    private View baseView;
    private boolean viewBuilt;

    protected abstract View onCreateView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (baseView == null) {
            baseView = onCreateView();
            viewBuilt = true;
        } else if (baseView.getParent() instanceof ViewGroup) {
            ((ViewGroup) baseView.getParent()).removeView(baseView);
        }
        return baseView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (viewBuilt) {
            viewBuilt = false;
            onViewCreated(view);
        }
    }

    protected void onViewCreated(View rootView) {
    }

    private QMUIFragmentActivity getBaseFragmentActivity() {
        return (QMUIFragmentActivity) getActivity();
    }

    protected void startFragment(QMUIFragment fragment) {
        getBaseFragmentActivity().startFragment(fragment);
    }

    /** Opens the fragment in place of this one, so going back skips this one. */
    protected void startFragmentAndDestroyCurrent(QMUIFragment fragment) {
        getBaseFragmentActivity().startFragmentAndDestroyCurrent(fragment);
    }

    protected void popBackStack() {
        getBaseFragmentActivity().popBackStack();
    }

    /** Called by the activity on the back key; pops this fragment. */
    protected void onBackPressed() {
        popBackStack();
    }

    /** Offset of the view below while swiping back (the stand-in has no swipe-back). */
    protected int backViewInitOffset() {
        return 0;
    }

    /** Whether a swipe from the edge goes back (the stand-in has no swipe-back). */
    protected boolean canDragBack() {
        return true;
    }
}
