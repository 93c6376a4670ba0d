// Stand-in for QMUI's arch module QMUIFragmentActivity (com.qmuiteam:arch, not served here): an
// AppCompatActivity that keeps its QMUIFragments in the fragment back stack of one container it
// creates in code. Transactions are committed (run on the next main-looper pass); the back key goes
// to the top fragment's onBackPressed(), and popping the last fragment finishes the activity.
package com.qmuiteam.qmui.arch;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class QMUIFragmentActivity extends AppCompatActivity {
    private static final int CONTAINER_ID = View.generateViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
    }

    public void startFragment(QMUIFragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.isStateSaved()) {
            return;
        }
        String tag = fragment.getClass().getSimpleName();
        manager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(CONTAINER_ID, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /** Pops the current fragment and opens the given one in its place. */
    public void startFragmentAndDestroyCurrent(QMUIFragment fragment) {
        if (getSupportFragmentManager().isStateSaved()) {
            return;
        }
        getSupportFragmentManager().popBackStack();
        startFragment(fragment);
    }

    public void popBackStack() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() <= 1) {
            finish();
        } else if (!manager.isStateSaved()) {
            manager.popBackStack();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(CONTAINER_ID);
        if (current instanceof QMUIFragment) {
            ((QMUIFragment) current).onBackPressed();
        } else {
            popBackStack();
        }
    }
}
