/*
 * Asks for confirmation before packages are played. showForPackage wraps one package in a list and
 * hands it to showForPackages. showForPackages collects the packages and joins their titles into a
 * bulleted message. Its play button passes only the first collected package to the player.
 */
package app.dialogs;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.io.QPackage;
import com.solrozo.qcm.R;
import com.solrozo.qcm.utils.PackagePlayer;

import app.dialog.AlertDialogs;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks before playing packages in the player.
 */
public abstract class PlayDialogs {

    public static AlertDialogs showForPackage(FragmentActivity activity, QPackage qPackage) {
        List<QPackage> packages = new ArrayList<>();
        packages.add(qPackage);
        return showForPackages(activity, packages);
    }

    /**
     * Lists the packages by title; the play button starts the first of them. Items that are not
     * packages are skipped.
     */
    public static AlertDialogs showForPackages(final FragmentActivity activity, List<?> items) {
        final List<QPackage> packages = new ArrayList<>();
        StringBuilder titles = new StringBuilder();
        for (Object item : items)
            if (item instanceof QPackage) {
                packages.add((QPackage) item);
                // A newline goes only between entries, so two packages give "• A\n• B" with no
                // trailing newline.
                if (titles.length() > 0)
                    titles.append('\n');
                titles.append("• ").append(StringUtils.replaceNewlines(((QPackage) item).getSummary().getTitle()));
            }
        return AlertDialogs.create(activity, R.drawable.ic_play, activity.getString(R.string.action_play), titles.toString(),
                new String[]{activity.getString(R.string.action_play), activity.getString(R.string.action_cancel)},
                which -> {
                    // When no item was a package, the dialog still shows with an empty message,
                    // and play does nothing because of the emptiness check.
                    if (((Integer) which) == DialogInterface.BUTTON_POSITIVE && !packages.isEmpty())
                        PackagePlayer.playDefault(activity, packages.get(0), "play_dialogs");
                });
    }
}
