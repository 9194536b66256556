/*
 * Fills the ViewPager with the home feed at position 0 and one CategoryFragment per entry of
 * R.array.categories after it. Each category page is told its category through the id_category
 * argument.
 */
package com.jalvovex.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalvovex.R;

/** The start: the home feed, then a page per category id of R.array.categories. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final String[] categories = getResources().getStringArray(R.array.categories);
        ViewPager viewPager = findViewById(R.id.view_pager);

        // With BEHAVIOR_SET_USER_VISIBLE_HINT, the pages beside the current one are created ahead
        // of time, and setUserVisibleHint tells each fragment whether the user sees it.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public int getCount() {
                // Home takes one extra page: with three categories the count is 4, and positions 1
                // to 3 map to categories[0] to categories[2].
                return categories.length + 1;
            }

            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return new HomeFragment();
                }

                Bundle arguments = new Bundle();
                arguments.putString("id_category", categories[position - 1]);

                Fragment fragment = new CategoryFragment();
                fragment.setArguments(arguments);
                return fragment;
            }
        });
    }
}
