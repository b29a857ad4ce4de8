package app.dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

public abstract class DialogFinder {
    /**
     * 在 Activity 的 FragmentManager 中查找第一个 {@link DialogFragment}。
     *
     * @param manager 所属的 FragmentActivity
     * @return 找到的 DialogFragment，如果没有则返回 null
     */
    public static DialogFragment findDialogFragment(final FragmentActivity manager) {
        // Only fragments added directly to the activity's own manager are searched; child
        // fragments are not. The first match in list order wins, and the result is null if there
        // is none.
        List<Fragment> fragments = manager.getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof DialogFragment) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }
}
