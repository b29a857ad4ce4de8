package app.dialogs;

import android.net.Uri;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import app.events2.LinkHandler;

import com.solrozo.qcm.utils.UriHelper;

class OpenLinkListener implements LinkHandler.LinkClickListener {
    final FragmentActivity host;
    final Pair pair;

    OpenLinkListener(FragmentActivity host, Pair pair) {
        this.host = host;
        this.pair = pair;
    }

    @Override
    public void onLinkClicked(String linkText, LinkHandler.LinkInfo linkInfo, String url) {
        // The link text and url are ignored. The folder always comes from the pair's second element,
        // parsed as a URI.
        UriHelper.openContainingFolder(host, Uri.parse((String) pair.second));
    }

    @Override
    public void onLongClick(String href) {
    }
}
