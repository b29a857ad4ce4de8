/*
 * Shows a dialog that lists each author of a package with a percentage share of its contributions,
 * plus a header panel for the package's main author. computeContributions works out the shares
 * from the package summary's contribution counts and falls back to the questionnaire's counts when
 * the summary has none. If anything throws, it gives every author a zero share instead.
 * onDialogReady fills the header from the first computed entry, then sorts the list by descending
 * share and hands it to a ContributionAdapter. Clicks on the header panel or on a row's author
 * panel open author details, and the positive button forwards a positive click and dismisses.
 */
package app.dialogs;

import app.dialog.MessageDialog;

import app.events2.ImageLoader;

import app.resid.DrawableIds;
import app.resid.LayoutIds;
import app.resid.MenuIds;
import app.resid.StringIds;
import app.resid.ViewIds;

import app.util.ScaledImageListener;

import app.util2.StringUtils;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrozo.qcm.entities.Contribution;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;

import ui.decor.DividerItemDecoration;
import ui.lists.ContributionAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AuthorContributionDialog extends MessageDialog implements ContributionAdapter.OnContributionClickListener,View.OnClickListener,ImageLoader.ImageLoadListener {



    /**
     * Package that supplies the authors, counts and header author; only newInstance sets it, and
     * every other method reads it.
     */
    QPackage qPackage;

    /**
     * Converts the photo size dimension from pixels back to density-independent units and
     * subtracts 8, e.g. 96 px at density 2.0 gives 48 - 8 = 40, then wraps this dialog, itself an
     * ImageLoadListener, in a ScaledImageListener of that size.
     */
    private ImageLoader.ImageLoadListener createImageListener() {
        int size = (int) (getResources().getDimensionPixelSize(DrawableIds.author_photo_size)/getResources().getDisplayMetrics().density)-8;
        return new ScaledImageListener(size, AuthorContributionDialog.this);
    }

    /**
     * Truncates toward zero rather than rounding: with c = 2, 66.6666 becomes 6666.66, the int
     * cast makes it 6666, and dividing gives 66.66.
     */
    private double roundToDecimals(double d, int c) {
        double temp = Math.pow(10.0, (double) c);
        return ((double) (int) (d * temp)) / temp;
    }

    /**
     * Sets layout, title, message and icon, then shows the dialog at once under the tag
     * "AuthorContributionDialog", so the returned instance is already handed to the fragment
     * manager.
     */
    public static AuthorContributionDialog newInstance(FragmentActivity context, ImageLoader imageLoader, QPackage qPackage) {
        AuthorContributionDialog dialog=new AuthorContributionDialog();
        dialog.qPackage=qPackage;
        dialog.setImageLoader(imageLoader);
        dialog.setLayoutResId(MenuIds.author_contribution_dialog);
        dialog.setTitle3(context.getString(StringIds.contributions_title));
        dialog.setMessage(context.getString(StringIds.contributions_message));
        dialog.setIconResource(LayoutIds.contributions_icon);
        dialog.show(context.getSupportFragmentManager(),"AuthorContributionDialog");
        return dialog;

    }

    /**
     * The analytics event is logged before the null check, so it is recorded even when only the
     * no-author dialog appears.
     */
    private void showAuthorDetail(Author author) {
        FragmentActivity activity=getActivity();
        AnalyticsTracker.getInstance(activity).logAuthorInfo("contribution",qPackage);
        if(author==null)
            QcmDialogs.showNoAuthorDialog(activity);
        else
            AuthorDialog.newInstance(activity,getImageLoader(),author).setCanceledOnTouchOutside2(false);
    }

    @Override
    public boolean onLoadFailed(ImageLoader.ImageLoadTarget target, Throwable error) {
        return false;
    }

    /**
     * Worked example: with a contribution count of 9 the divisor is 10; a first author with 4
     * counted contributions gets (4+1)/10*100 = 50.0 and a second with 3 gets 30.0. Entries follow
     * the order of the summary's author list, one per author.
     */
    public List computeContributions(){
        List<Contribution> contributions=new ArrayList<>();
        List<Author> authors=qPackage.getSummary().getAuthors();
        try {

            QSummary.ContributionSummary contributionSummary=qPackage.getSummary().getContributionSummary();
            if(contributionSummary.isEmpty())
                contributionSummary=qPackage.getQuestionnaire().getContributionSummary();
            // The extra 1 in the divisor matches the extra contribution credited to the first
            // author below.
            double total=contributionSummary.getContributionCount()+1;
            int i=0;
            for(Author author: authors){
                double adCount= contributionSummary.getAuthorContributionCount(author);
                // the first author is credited with one extra contribution
                if(i++==0) adCount++;
                double p=roundToDecimals(adCount/total*100,2);
                contributions.add(new Contribution(author,(float) p));
            }
            return contributions;
        }catch (Exception e){
            // Any failure, such as a null contribution summary, discards partial results and falls
            // through to listing every author with a zero share.
            e.printStackTrace();
            contributions.clear();
        }
        for(Author author:authors){
            contributions.add(new Contribution(author,0f));
        }
        return contributions;
    }

    /**
     * Background resource 0 removes the view's background once its image has arrived.
     */
    @Override
    public boolean onLoadSucceeded(ImageLoader.ImageLoadTarget target, Bitmap bitmap) {
        if (target.view != null) target.view.setBackgroundResource(0);
        return false;
    }

    @Override
    public boolean onLoadStarted(ImageLoader.ImageLoadTarget target) {
        return false;
    }

    protected void onDialogReady(View root){
        super.onDialogReady(root);
        root.findViewById(ViewIds.positive_button).setOnClickListener(this);
        RecyclerView recyclerView=root.findViewById(ViewIds.contribution_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setScrollBarSize(8);
        List<Contribution> contributions=computeContributions();
        if(contributions!=null&&!contributions.isEmpty())
            ((TextView)root.findViewById(ViewIds.contributors_title)).setText(getString(StringIds.contributors_label)+" ("+contributions.size()+")");
        Author author=qPackage.getSummary().getAuthor();

        // The header share comes from the first entry before the sort below, which is the entry
        // for the first author in the summary's author list, and is used only when the summary
        // names an author.
        Contribution current=null;
        if(author!=null&&contributions!=null&&!contributions.isEmpty())
            current=contributions.get(0);
        TextView name=root.findViewById(ViewIds.author_name);
        TextView percentage=root.findViewById(ViewIds.author_percentage);
        ImageView imageView=root.findViewById(ViewIds.author_photo);
        View contributionPanel=root.findViewById(ViewIds.author_panel);
        contributionPanel.setOnClickListener(this);
        if(author!=null){
            name.setText(author.getDisplayName());
            // A share of exactly 0, as the failure fallback gives, hides the percentage; a share
            // of -1 or less shows the unknown-contribution text instead.
            if(current==null||current.getPercentage()==0)
                percentage.setVisibility(View.GONE);
            else if(current.getPercentage()<=-1)
                percentage.setText(percentage.getContext().getString(StringIds.contribution_unknown));
            else{
                percentage.setVisibility(View.VISIBLE);
                percentage.setText(percentage.getContext().getString(StringIds.contribution_label)+" "+current.getPercentage()+"%");
            }
            if(!StringUtils.isEmpty(author.photoUri))
                this.getImageLoader().load(author.photoUri,imageView,createImageListener());
            else {
                imageView.setImageResource(LayoutIds.default_author_photo);
            }
        }else {
            name.setText(getContext().getString(StringIds.unknown_author));
            percentage.setVisibility(View.GONE);
imageView.setImageResource(LayoutIds.default_author_photo);        }
        // Sorts by descending percentage; Collections.sort is stable, so authors with equal shares
        // keep their author-list order.
        Collections.sort(contributions, new Comparator() {
            public int compareContributions(Contribution c1, Contribution c2) {

                return c1.getPercentage()>c2.getPercentage()?-1:(c1.getPercentage()<c2.getPercentage()?1:0);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareContributions((Contribution) o1,(Contribution) o2);

            }

        });
        // The adapter reports row clicks back through onContributionClick and loads photos with
        // the same scaled listener as the header.
        ContributionAdapter contributionAdapter=new ContributionAdapter(contributions);
        contributionAdapter.setImageLoader(AuthorContributionDialog.this.getImageLoader());
        contributionAdapter.setClickListener(AuthorContributionDialog.this);
        contributionAdapter.setImageListener(createImageListener());
        recyclerView.setAdapter(contributionAdapter);
        RecyclerView.ItemDecoration decoration = new DividerItemDecoration(getActivity(), LayoutIds.list_divider, 1);
        recyclerView.addItemDecoration(decoration);

    }

    @Override
    public void onClick(View v) {
        // The header panel opens the summary's main author, not any row's author.
        if(v.getId()== ViewIds.author_panel){
            showAuthorDetail(qPackage.getSummary().getAuthor());
        }
        else if(v.getId()== ViewIds.positive_button){
            // Lets the MessageDialog base handle the click as if the dialog's positive button had
            // been pressed, then closes the dialog.
            onClick(getDialog(),DialogInterface.BUTTON_POSITIVE);
            dismiss();
        }
    }

    @Override
    public void onLoadProgress(ImageLoader.ImageLoadTarget target, boolean loading) {

    }

    @Override
    public void onContributionClick(View v, Contribution contribution, int position) {
        // Only clicks on a row's author panel open author details; other views in the row are
        // ignored here.
        if(v.getId()==ViewIds.author_panel){
            showAuthorDetail(contribution.getAuthor());
        }
    }
}
