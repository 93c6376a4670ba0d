/*
 * Shows a full-screen, swipeable preview of images whose URLs come from the "imgs" argument,
 * opening at index "pos" with a 1-based "n/total" counter. Arguments are turned into ImageItems in
 * onCreate, which onCreateView hands to a state pager adapter. That adapter builds a
 * SinglePreviewFragment for each page; each one loads its URL with Glide and goes back when
 * tapped.
 */
package com.cn.zenvalio.ntzy.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.models.ImageItem;
import com.bumptech.glide.Glide;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

import java.util.ArrayList;

public class ImgViewFragment extends BaseFragment {
    private ArrayList<ImageItem> items = new ArrayList<>();
    private int position = 0;

    /**
     * Switches the status bar to dark mode and reads the arguments once; without arguments, the
     * list stays empty and the start position stays 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QMUIStatusBarHelper.setStatusBarDarkMode(getActivity());
        if (getArguments() != null) {
            for (String str : getArguments().getStringArrayList("imgs")) {
                ImageItem item = new ImageItem();
                item.url = str;
                items.add(item);
            }
            position = getArguments().getInt("pos");
        }
    }

    @Override
    protected View onCreateView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.img_pager, null);
        ViewPager pager = root.findViewById(R.id.pager);
        TextView text = root.findViewById(R.id.text);
        ImagePagerAdapter adapter = new ImagePagerAdapter(getChildFragmentManager(), items);
        pager.setAdapter(adapter);
        // Keeps one page on each side of the current page alive.
        pager.setOffscreenPageLimit(1);
        // Jumps straight to the starting page without animating.
        pager.setCurrentItem(position, false);
        // The counter is 1-based, e.g. pos 2 with five images shows "3/5"; onPageSelected keeps it
        // updated.
        text.setText(String.format("%s/%s", position + 1, items.size()));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                text.setText(String.format("%s/%s", position + 1, items.size()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }
        });
        return root;

    }

    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<ImageItem> items;

        ImagePagerAdapter(FragmentManager fm, ArrayList<ImageItem> infos) {
            // Only the visible page's fragment is resumed, and off-screen pages stay in the
            // started state.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            items = infos;
            // A null list is replaced by an empty one, so getCount returns 0 instead of throwing.
            if (items == null)
                items = new ArrayList<ImageItem>();
        }

        @Override
        public int getCount() {
            return items.size();
        }


        @Override
        public Fragment getItem(int position) {
            // A new fragment is built for each position; tapping its page goes back.
            return SinglePreviewFragment.newInstance(items.get(position), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

    }

    /**
     * Public, static and with a no-argument constructor, so the framework can recreate it; the
     * item is kept in the argument bundle, but the click listener is held only in a field.
     */
    public static class SinglePreviewFragment extends Fragment {
        private ImageItem item;
        private View.OnClickListener listener;

        public SinglePreviewFragment() {
        }

        static SinglePreviewFragment newInstance(ImageItem item, View.OnClickListener listener) {
            SinglePreviewFragment fragment = new SinglePreviewFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("key_url", item);
            fragment.setArguments(bundle);
            fragment.listener = listener;
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle arg = getArguments();
            if (arg == null) {
                return;
            }
            // Restores the item from the bundle under "key_url"; without arguments, item stays
            // null.
            item = (ImageItem) arg.getSerializable("key_url");
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // With no item, a blank view is returned and no image is loaded.
            if (item == null) {
                return new View(getContext());
            }

            RelativeLayout view = new RelativeLayout(getContext());
            ImageView imageView = new ImageView(getContext());
            view.addView(imageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Glide.with(this).load(item.url).into(imageView);
            // The click listener goes on the container that wraps the image view.
            view.setOnClickListener(listener);
            return view;

        }
    }

}
