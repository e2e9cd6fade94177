/*
 * Subclasses supply the model through createWizardModel and handle completion in onFinish.
 * onCreate builds the model, merges saved page data into it, registers this activity as its
 * listener, and wires up the pager and buttons. After that, the model's onPageTreeChanged and
 * onPageDataChanged recompute the cut-off page, which limits the adapter's count, and refresh the
 * bottom bar. Page data is saved in onSaveInstanceState, and the activity unregisters from the
 * model in onDestroy.
 */
package org.bellalia.commontools.ui.wizard;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bellalia.commons.tools.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.commontools.ui.wizard.model.AbstractWizardModel;
import org.bellalia.commontools.ui.wizard.model.ModelCallbacks;
import org.bellalia.commontools.ui.wizard.model.Page;

/**
 * Shows the pages of the wizard model one at a time, with Back and Next. The pager reaches no
 * further than the first required page that is not completed, and Next stays disabled there.
 * Next on the last page calls onFinish.
 */
public abstract class WizardMainActivityBase extends AppCompatActivity implements PageFragmentCallbacks, ModelCallbacks {
    static Logger log = LoggerFactory.getLogger(WizardMainActivityBase.class);
    private static final String STATE_MODEL = "model";

    private AbstractWizardModel mWizardModel;
    private List<Page> mCurrentPageSequence;
    private ViewPager mPager;
    private WizardPagerAdapter mPagerAdapter;
    private Button mNextButton;
    private Button mPrevButton;

    public abstract AbstractWizardModel createWizardModel();

    public abstract void onFinish();

    public AbstractWizardModel getmWizardModel() {
        return mWizardModel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_activity_main);

        mWizardModel = createWizardModel();
        // Saved data is merged into the new model's pages before the listener is attached and
        // before the page sequence is read.
        if (savedInstanceState != null && savedInstanceState.getBundle(STATE_MODEL) != null) {
            mWizardModel.load(savedInstanceState.getBundle(STATE_MODEL));
        }
        mWizardModel.registerListener(this);
        // The sequence must be set before the adapter exists, because getCount and getItem read
        // it.
        mCurrentPageSequence = mWizardModel.getCurrentPageSequence();

        mPagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());
        mPager = findViewById(R.id.wizard_pager);
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateBottomBar();
            }
        });

        mNextButton = findViewById(R.id.wizard_next_button);
        mPrevButton = findViewById(R.id.wizard_prev_button);
        mNextButton.setOnClickListener(v -> {
            int current = mPager.getCurrentItem();
            // A page can refuse to advance, and the wizard then stays where it is.
            if (!mCurrentPageSequence.get(current).onNextClicked())
                return;
            // Compares with the whole sequence, not the adapter's count. Finishing happens only
            // when the pager can reach the true last page.
            if (current == mCurrentPageSequence.size() - 1) {
                onFinish();
            } else {
                mPager.setCurrentItem(current + 1);
            }
        });
        // Back is disabled on the first page, so through the button this never asks for position
        // -1.
        mPrevButton.setOnClickListener(v -> mPager.setCurrentItem(mPager.getCurrentItem() - 1));

        // The first call sets the cut-off. Until then mCutOffPage is 0 and the adapter shows a
        // single page.
        onPageTreeChanged();
    }

    @Override
    public void onPageTreeChanged() {
        mCurrentPageSequence = mWizardModel.getCurrentPageSequence();
        mPagerAdapter.setCutOffPage(cutOffPage());
        mPagerAdapter.notifyDataSetChanged();
        updateBottomBar();
    }

    @Override
    public void onPageDataChanged(Page page) {
        int cutOffPage = cutOffPage();
        // Notifying only when the cut-off moves keeps ordinary edits from recreating the fragments
        // that are not on screen.
        if (cutOffPage != mPagerAdapter.getCutOffPage()) {
            mPagerAdapter.setCutOffPage(cutOffPage);
            mPagerAdapter.notifyDataSetChanged();
        }
        updateBottomBar();
    }

    @Override
    public Page onGetPage(String key) {
        return mWizardModel.findByKey(key);
    }

    /** Index of the first required page not yet completed, or of the last page. */
    private int cutOffPage() {
        for (int i = 0; i < mCurrentPageSequence.size(); i++) {
            Page page = mCurrentPageSequence.get(i);
            // Sequence [A optional, B required and incomplete, C] gives 1, so the pager offers A
            // and B only.
            if (page.isRequired() && !page.isCompleted())
                return i;
        }
        // An empty sequence gives -1. setCutOffPage raises this to 0, and getCount then returns
        // min(1, 0) = 0.
        return mCurrentPageSequence.size() - 1;
    }

    private void updateBottomBar() {
        int position = mPager.getCurrentItem();
        boolean last = position == mCurrentPageSequence.size() - 1;
        mNextButton.setText(last ? R.string.wizard_finish : R.string.wizard_next);
        Page page = mCurrentPageSequence.get(position);
        // Uses the same rule as cutOffPage, so Next is disabled exactly on the page where the
        // pager stops.
        mNextButton.setEnabled(!page.isRequired() || page.isCompleted());
        mPrevButton.setEnabled(position > 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(STATE_MODEL, mWizardModel.save());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWizardModel.unregisterListener(this);
    }

    private class WizardPagerAdapter extends FragmentStatePagerAdapter {
        private int mCutOffPage;
        private Object mPrimaryItem;

        WizardPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            return mCurrentPageSequence.get(position).createFragment();
        }

        @Override
        public int getItemPosition(Object object) {
            // The page on screen stays; the others are created again, as the sequence may have changed.
            return object == mPrimaryItem ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            mPrimaryItem = object;
        }

        @Override
        public int getCount() {
            // With a cut-off of 1 and three pages the count is 2. The min keeps it within the
            // sequence after pages are removed.
            return Math.min(mCutOffPage + 1, mCurrentPageSequence.size());
        }

        int getCutOffPage() {
            return mCutOffPage;
        }

        void setCutOffPage(int cutOffPage) {
            // Clamped so that an empty sequence's -1 still leaves getCount no higher than the
            // sequence size.
            mCutOffPage = Math.max(cutOffPage, 0);
        }
    }
}
