package com.cn.zenvalio.ntzy;

import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.cn.zenvalio.ntzy.fragment.SearchFragment;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    /** The start: MainActivity opens the search screen, with its input and back button. */
    @Test
    public void startShowsSearchScreen() {
        // current() must be a SearchFragment or the cast throws. The print only logs the texts for
        // a reader.
        start();
        SearchFragment search = (SearchFragment) current();
        EditText input = search.getView().findViewById(R.id.input);
        assertNotNull(input);
        assertNotNull(search.getView().findViewById(R.id.back));
        System.out.println("First screen: " + texts(search.getView()));
    }
}
