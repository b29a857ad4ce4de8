/*
 * Shows a package's authors with each one's share of the contributions. The static show method
 * builds the dialog around a package and an image loader. onRefresh then fills a header for the
 * main author and a list built by getContributions, which turns per-author counts into
 * percentages. Tapping the header or a list row leads to showAuthorDetailDialog, and author
 * pictures load through a round-image callback that calls back into this dialog's load hooks.
 * qPackage must be set before onRefresh runs, because every step reads its summary.
 */
package com.solrozo.qcm.dialogs;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.uis.dialogs.Dialog;
import com.android.qmaker.core.uis.utils.DividerItemDecoration;
import com.android.qmaker.core.utils.RoundImageLoadCallback;
import com.solrozo.qcm.R;
import com.solrozo.qcm.adapters.ContributionAdapter;
import com.solrozo.qcm.entities.Contribution;
import com.solrozo.qcm.utils.Analytics;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;

import istat.android.base.tools.TextUtils;
import istat.android.base.utils.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AuthorContributionDialog extends Dialog implements ContributionAdapter.ItemEventListener, View.OnClickListener, ImageLoader.LoadCallback {
    QPackage qPackage;
    public static final String TAG = "AuthorContributionDialog";


    /**
     * Assigns the package and image loader before calling show, so that they are in place when the
     * base dialog calls onRefresh.
     */
    public static AuthorContributionDialog show(FragmentActivity activity, ImageLoader imageLoader, QPackage qPackage) {

        AuthorContributionDialog dialog = new AuthorContributionDialog();
        dialog.qPackage = qPackage;
        dialog.setImageLoader(imageLoader);
        dialog.setLayout(R.layout.layout_dialog_author_contribution);
        dialog.setTitle(activity.getString(R.string.title_dialog_authors_and_contributions));
        dialog.setMessage(activity.getString(R.string.message_dialog_authors_and_contributions));
        dialog.setIcon(R.drawable.ic_action_white_group_person);
        dialog.show(activity.getSupportFragmentManager(), "AuthorContributionDialog");
        return dialog;
    }

    @Override
    protected void onRefresh(View rootView) {
        super.onRefresh(rootView);
        rootView.findViewById(R.id.buttonClose).setOnClickListener(this);

        RecyclerView mContributorList = rootView.findViewById(R.id.contributorRecyclerView);
        LinearLayoutManager mRecipientLayoutManager = new LinearLayoutManager(getActivity());
        mContributorList.setLayoutManager(mRecipientLayoutManager);
        mContributorList.setScrollBarSize(8);

        // When there are entries the label shows the list size in brackets, for example the
        // contributions title followed by " (3)" for three authors.
        final List<Contribution> entries = getContributions();
        if (entries != null && !entries.isEmpty()) {
            TextView contributorTextView = rootView.findViewById(R.id.textViewContributors);
            String title = getString(R.string.title_contributions) + " (" + entries.size() + ")";
            contributorTextView.setText(title);
        }
        Author author = qPackage.getSummary().getAuthor();
        Contribution contribution = null;
        // The entries are not sorted yet at this point, so index 0 is still the first author from
        // the summary's list, the one given the extra count in getContributions.
        if (author != null && entries != null && !entries.isEmpty()) {
            contribution = entries.get(0);
        }

        TextView displayName = rootView.findViewById(R.id.textViewDisplayName);
        TextView percentage = rootView.findViewById(R.id.textViewPercentage);
        ImageView mImageViewPicture = rootView.findViewById(R.id.imageViewPicture);
        rootView.findViewById(R.id.layout_clickable).setOnClickListener(this);

        if (author != null) {
            displayName.setText(author.getDisplayName());
            // A percentage of 0 hides the line, including the all-zero fallback from
            // getContributions. A value of -1 or below shows the calculating text. Any other value
            // is shown as, for example, the contribution label followed by " 40.0%".
            if (contribution == null || contribution.getPercentage() == 0) {
                percentage.setVisibility(View.GONE);
            } else if (contribution.getPercentage() <= -1) {
                percentage.setText(percentage.getContext().getString(R.string.txt_contribution_calculating));
            } else {
                percentage.setVisibility(View.VISIBLE);
                String contributionText = percentage.getContext().getString(R.string.txt_contribution) + " " + contribution.getPercentage() + "%";
                percentage.setText(contributionText);
            }

            if (!TextUtils.isEmpty(author.photoUri)) {
                getImageLoader().displayImage(author.photoUri, mImageViewPicture, createAuthorPictureImageLoader());
            } else {
                mImageViewPicture.setImageResource(R.drawable.ic_action_dark_person);
            }

        } else {
            displayName.setText(getContext().getString(R.string.txt_anonymous_author));
            percentage.setVisibility(View.GONE);
            mImageViewPicture.setImageResource(R.drawable.ic_action_dark_person);
        }
        // Sorts in descending order of percentage, so 20, 60, 20 becomes 60, 20, 20.
        // Collections.sort is stable, so authors with equal shares keep their order from the
        // summary.
        Collections.sort(entries, new Comparator<Contribution>() {
            @Override
            public int compare(Contribution lhs, Contribution rhs) {
                return lhs.getPercentage() > rhs.getPercentage() ? -1 : (lhs.getPercentage() < rhs.getPercentage() ? 1 : 0);
            }
        });
        final ContributionAdapter adapter = new ContributionAdapter(entries);
        adapter.setImageLoader(getImageLoader());
        adapter.setItemEventListener(this);
        adapter.setImageLoadCallback(createAuthorPictureImageLoader());
        mContributorList.setAdapter(adapter);
        mContributorList.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.divider_1dp, 1));
    }


    @Override
    public void onItemEventClicked(View view, Contribution item, int position) {
        // A row starts the detail flow only when the click came from its clickable layout; clicks
        // on other views in the row are ignored.
        if (view.getId() == R.id.layout_clickable) {
            showAuthorDetailDialog(item.getAuthor());
        }
    }

    /**
     * Builds one entry per author in the summary's order. The denominator is the total
     * contribution count plus one. For example, a total of 9 gives 10; a first author with 3
     * counts gets (3+1)/10*100 = 40, and a second author with 6 gets 60.
     */
    public List<Contribution> getContributions() {
        List<Contribution> contributions = new ArrayList<>();
        List<Author> authors = qPackage.getSummary().getAuthors();
        try {
            QSummary.ContributionSummary summary = qPackage.getSummary().getContributionSummary();
            // Uses the questionnaire's own contribution summary when the package summary holds
            // nothing.
            if (summary.isEmpty()) {
                summary = qPackage.getQuestionnaire().getContributionSummary();
            }
            // one extra contribution is counted for the first author
            double totalContribution = summary.getContributionCount() + 1;

            int i = 0;
            for (Author author : authors) {
                double nbrAuthorContribution = summary.getAuthorContributionCount(author);
                if (i == 0) {
                    nbrAuthorContribution = nbrAuthorContribution + 1;
                }
                double percentage = nbrAuthorContribution / totalContribution * 100;
                percentage = doubleAfterDot(percentage, 2);
                contributions.add(new Contribution(author, (float) percentage));
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            contributions.clear();
            for (Author author : authors) {
                contributions.add(new Contribution(author, 0f));
            }
        }
        return contributions;
    }

    /**
     * Truncates rather than rounds to the given number of decimals. For example, 66.6666 with 2
     * becomes 6666.66, which the int cast makes 6666, giving 66.66.
     */
    private double doubleAfterDot(double value, int nbrDecimal) {
        double pow10 = Math.pow(10.0, nbrDecimal);
        return (int) (value * pow10) / pow10;
    }


    @Override
    public void onClick(View v) {
        // The header area always refers to the package summary's main author, not to a list entry.
        if (v.getId() == R.id.layout_clickable) {
            showAuthorDetailDialog(qPackage.getSummary().getAuthor());
        } else if (v.getId() == R.id.buttonClose) {
            // Sends the positive-button event through the base dialog before dismissing, so the
            // close button behaves like a positive click.
            onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
            dismiss();
        }
    }

    private void showAuthorDetailDialog(Author author) {
        FragmentActivity activity = getActivity();
        // The analytics event is logged before the null check, so taps on an anonymous author are
        // counted too.
        Analytics.getInstance(activity).logShowAuthorInfo("contribution", this.qPackage);
        if (author == null) {
            DialogFactory.showAnonymousAuthorDialog(activity);
            return;
        }
        AuthorDialog authorDialog = AuthorDialog.show(activity, getImageLoader(), author);
        authorDialog.setCancelableOnTouchOutSide(false);
    }

    private ImageLoader.LoadCallback createAuthorPictureImageLoader() {

        // Divides the pixel dimension by the screen density and subtracts 8. For example, 96 px at
        // density 2 gives 48 - 8 = 40, which is the size handed to RoundImageLoadCallback.
        int imgSize = (int) (getResources().getDimensionPixelSize(R.dimen.img_size_item_author_picture) / getResources().getDisplayMetrics().density) - 8;
        return new RoundImageLoadCallback(imgSize, this);
    }


    @Override
    public boolean onLoad(ImageLoader.PhotoToLoad photoToLoad) {
        return false;
    }

    @Override
    public boolean onLoadSucceed(ImageLoader.PhotoToLoad photoToLoad, Bitmap responseBitmap) {
        // Once the bitmap arrives, any background resource on the target view is removed.
        if (photoToLoad.imageView != null) {
            photoToLoad.imageView.setBackgroundResource(0);
        }
        return false;
    }

    @Override
    public void onLoadCompleted(ImageLoader.PhotoToLoad photoToLoad, boolean success) {
    }

    @Override
    public boolean onLoadError(ImageLoader.PhotoToLoad photoToLoad, Throwable responseException) {
        return false;
    }

}
