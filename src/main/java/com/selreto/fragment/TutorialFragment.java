/*
 * Shows a tutorial as a swipeable pager with one child fragment per page and a progress bar that
 * follows the scroll. On the last page the bar is replaced by a button, which reports the tutorial
 * finished to the TutorialManager and closes the activity with RESULT_OK. Each page fragment gets
 * its page and whether its previous and next arrows show. Its arrows call back into the parent
 * TutorialFragment, which moves the pager only within range.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.TutorialManager;

public class TutorialFragment extends SelretoFragment {
    private TutorialManager.Tutorial tutorial;

    private ProgressBar progressView;
    private ViewPager pagerView;
    private Button buttonView;


    public static Bundle createArguments(TutorialManager.Tutorial tutorial) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("data", tutorial);
        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must come from createArguments; without them getArguments() returns null.
        tutorial = (TutorialManager.Tutorial) getArguments().getSerializable("data");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pagerView = (ViewPager) view.findViewById(R.id.pager);
        pagerView.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                TutorialFragment.this.onPageScrolled(position, positionOffset);
            }
        });
        pagerView.setAdapter(new TutorialAdapter());

        progressView = (ProgressBar) view.findViewById(R.id.progress);
        // Each page takes 100 progress units, so the bar can track fractional scroll positions.
        progressView.setMax(tutorial.pages.size() * 100);

        buttonView = (Button) view.findViewById(R.id.button);
        buttonView.setText(tutorial.buttonResId);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private void onPageScrolled(int position, float positionOffset) {
        // The progress counts pages up to and including the one in view. For example, with 4 pages
        // the max is 400; resting on page 0 gives 100, halfway from page 1 to page 2 gives (1 +
        // 0.5 + 1) * 100 = 250, and resting on the last page gives 400.
        progressView.setProgress((int) ((position + positionOffset + 1) * 100));

        // While scrolling back from the last page, position is already the one before it, so the
        // button hides as soon as the drag starts.
        boolean lastPage = position == tutorial.pages.size() - 1;
        progressView.setVisibility(lastPage ? View.INVISIBLE : View.VISIBLE);
        buttonView.setVisibility(lastPage ? View.VISIBLE : View.INVISIBLE);
    }

    private void onPreviousClick() {
        changePage(-1);
    }

    private void onNextClick() {
        changePage(1);
    }

    private void changePage(int offset) {
        // For example, pressing previous on page 0 gives -1, which the range check ignores.
        int index = pagerView.getCurrentItem() + offset;

        if (index < 0 || index >= tutorial.pages.size())
            return;
        pagerView.setCurrentItem(index);
    }

    private void onButtonClick() {
        getSelreto().getTutorialManager().notifyFinish(tutorial);
        Activity activity = getActivity();
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }


    /**
     * The child fragment manager nests the pages in this fragment, so getParentFragment in
     * PageFragment returns it.
     */
    private class TutorialAdapter extends FragmentStatePagerAdapter {
        public TutorialAdapter() {
            super(getChildFragmentManager());
        }

        @Override
        public int getCount() {
            return tutorial.pages.size();
        }

        @Override
        public Fragment getItem(int index) {
            PageFragment fragment = new PageFragment();
            // The first page hides its previous arrow and the last hides its next arrow; a
            // single-page tutorial shows neither.
            fragment.setArguments(PageFragment.createArguments((tutorial.pages.get(index)), index > 0, index < getCount() - 1));
            return fragment;
        }
    }


    public static class PageFragment extends SelretoFragment {
        private TutorialManager.Page page;

        private TextView titleView;
        private ImageView imageView;
        private TextView messageView;


        public static Bundle createArguments(TutorialManager.Page page, boolean previousVisible, boolean nextVisible) {
            Bundle arguments = new Bundle();
            arguments.putSerializable("page", page);
            arguments.putBoolean("show_previous", previousVisible);
            arguments.putBoolean("show_next", nextVisible);
            return arguments;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            page = (TutorialManager.Page) getArguments().getSerializable("page");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_tutorial_page, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            titleView = (TextView) view.findViewById(R.id.title);

            imageView = (ImageView) view.findViewById(R.id.image);

            messageView = (TextView) view.findViewById(R.id.message);

            View previousView = view.findViewById(R.id.previous);
            // The arrow is made invisible rather than gone, so the layout keeps its space.
            previousView.setVisibility(getArguments().getBoolean("show_previous") ? View.VISIBLE : View.INVISIBLE);
            previousView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TutorialFragment) getParentFragment()).onPreviousClick();
                }
            });

            View nextView = view.findViewById(R.id.next);
            nextView.setVisibility(getArguments().getBoolean("show_next") ? View.VISIBLE : View.INVISIBLE);
            nextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TutorialFragment) getParentFragment()).onNextClick();
                }
            });

            update();
        }


        private void update() {
            titleView.setText(page.titleResId);
            imageView.setImageResource(page.imageResId);
            messageView.setText(page.messageResId);
        }
    }
}
