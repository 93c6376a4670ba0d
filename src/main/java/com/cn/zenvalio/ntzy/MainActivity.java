/*
 * Starts the app on the fragment whose class name arrives in the intent, building it by reflection
 * and giving it the Bundle extra as arguments; other code calls newFragment to create fragments
 * the same way.
 */
package com.cn.zenvalio.ntzy;

import android.os.Bundle;

import com.cn.zenvalio.ntzy.fragment.SearchFragment;
import com.qmuiteam.qmui.arch.QMUIFragment;
import com.qmuiteam.qmui.arch.QMUIFragmentActivity;

/**
 * The launcher: opens the fragment class named by the "fragment" extra (with the "args" Bundle
 * extra as its arguments), or SearchFragment, the first screen.
 */
public class MainActivity extends QMUIFragmentActivity {
    public static final String EXTRA_FRAGMENT = "fragment";
    public static final String EXTRA_ARGS = "args";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after a restore the framework has already brought back the
        // fragments, so starting one here would add a second copy.
        if (savedInstanceState == null) {
            String name = getIntent().getStringExtra(EXTRA_FRAGMENT);
            startFragment(newFragment(name == null ? SearchFragment.class.getName() : name,
                    getIntent().getBundleExtra(EXTRA_ARGS)));
        }
    }

    public static QMUIFragment newFragment(String className, Bundle args) {
        try {
            // The class needs a no-argument constructor, and a missing class or inaccessible
            // constructor becomes IllegalArgumentException carrying the class name.
            QMUIFragment fragment = (QMUIFragment) Class.forName(className).getDeclaredConstructor().newInstance();
            fragment.setArguments(args);
            return fragment;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(className, e);
        }
    }
}
