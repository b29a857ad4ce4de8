/*
 * Checks the app's compiled resources and manifest under Robolectric. A stored numeric id must
 * still name a drawable that decodes, and ids held in app.resid classes must find their views,
 * menu items and preference keys. String format arguments must survive, intents must resolve to
 * the expected activities, and both FileProvider authorities must serve the cache dir. The
 * manifest's onboarding list must have no duplicate entry and must point at existing source files.
 * Each test gets the application context with the app theme applied through context().
 */
package res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceTableTest {
    /**
     * Namespace of android: attributes, used to read the key attribute of preference tags.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private Context context() {
        Context context = RuntimeEnvironment.getApplication();
        // The theme is applied before any inflation so that layouts and menus can resolve theme
        // attributes.
        context.setTheme(com.solrozo.qcm.R.style.AppTheme);
        return context;
    }

    @Test
    public void storedIconIdIsTheRatingPolicyBitmap() {
        Context context = context();
        // The id is parsed from text, its stored form. Its type and entry names are asserted
        // before decoding, so a renumbered resource table fails here.
        int id = Integer.parseInt("2131231022");
        assertEquals("drawable", context.getResources().getResourceTypeName(id));
        assertEquals("rating_policy_icon", context.getResources().getResourceEntryName(id));
        assertNotNull(BitmapFactory.decodeResource(context.getResources(), id));
    }

    @Test
    public void holderIdsFindTheViewsOfTheirLayout() {
        // Inflating with a null parent still builds the full view tree that the held ids are
        // looked up in.
        View view = LayoutInflater.from(context()).inflate(app.resid.MenuIds.packageItem, null);
        assertTrue(view.findViewById(app.resid.StringIds.textDescription) instanceof TextView);
        assertTrue(view.findViewById(app.resid.StringIds.imageIcon) instanceof ImageView);
    }

    @Test
    public void homeDrawerHoldsTheItemsItsActivityToggles() {
        Context context = context();
        // A PopupMenu supplies a Menu to inflate the drawer menu into without an activity.
        android.view.Menu menu = new android.widget.PopupMenu(context, new View(context)).getMenu();
        new android.view.MenuInflater(context).inflate(com.solrozo.qcm.R.menu.home_drawer, menu);
        assertNotNull(menu.findItem(app.resid.StringIds.navRate));
        assertNotNull(menu.findItem(app.resid.StringIds.navShareApk));
        // The subjects item must carry a submenu, not merely exist.
        assertNotNull(menu.findItem(app.resid.StringIds.navSubjectsMenu).getSubMenu());
        View header = LayoutInflater.from(context).inflate(com.solrozo.qcm.R.layout.nav_header, null);
        assertTrue(header.findViewById(app.resid.StringIds.headerAvatar) instanceof ImageView);
    }

    @Test
    public void formatArgumentsAreKept() {
        // Both arguments are checked by content, so a string that lost either placeholder fails;
        // the text itself serves as the assertion message.
        String text = context().getString(com.solrozo.qcm.R.string.message_file_delete, "one", "two");
        assertTrue(text, text.contains("one") && text.contains("two"));
    }

    @Test
    public void playerSettingsHoldTheKeysThePageReads() throws Exception {
        XmlPullParser parser = context().getResources().getXml(app.resid.PluralsIds.playerSettings);
        Set<String> keys = new HashSet<>();
        // Every event of the preferences XML is walked. Each start tag with an android:key is
        // recorded as tag name, colon, key, so each check covers the preference's type as well as
        // its key.
        for (int e = parser.next(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
            if (e == XmlPullParser.START_TAG && parser.getAttributeValue(ANDROID, "key") != null) {
                keys.add(parser.getName() + ":" + parser.getAttributeValue(ANDROID, "key"));
            }
        }
        assertTrue(keys.contains("ListPreference:player_default_play_mode"));
        assertTrue(keys.contains("SwitchPreference:player_sound_auto_play"));
        assertTrue(keys.contains("CheckBoxPreference:replay_handler_advanced"));
        assertTrue(keys.contains("SeekBarPreference:player_max_question_label_text_size"));
    }

    @Test
    public void routesResolveToTheirActivities() {
        PackageManager pm = context().getPackageManager();
        // resolve gives the class name of the activity the package manager picks with no flags, or
        // null when nothing matches.
        assertEquals("com.solrozo.qcm.activities.UriRoutingActivity",
                resolve(pm, new Intent(Intent.ACTION_VIEW, Uri.parse("qcmplayer://exam/quiz.qcm"))));
        assertEquals("com.solrozo.qcm.activities.UriRoutingActivity",
                resolve(pm, new Intent(Intent.ACTION_VIEW, Uri.parse("qcmmakerpro://activities/MarkdownActivity"))));
        // setDataAndType sets the URI and the MIME type together; setting them with separate
        // setData and setType calls would clear whichever came first.
        Intent cpsx = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://x/sheet"), "application/cpsx");
        assertEquals("com.solrozo.qcm.activities.CPSXReaderActivity", resolve(pm, cpsx));
        // An ACTION_EDIT on a file URI is expected to reach the routing activity as well.
        assertEquals("com.solrozo.qcm.activities.UriRoutingActivity",
                resolve(pm, new Intent(Intent.ACTION_EDIT, Uri.parse("file:///sdcard/quiz.qcm"))));
        // A custom action with no data resolves straight to the reader activity.
        assertEquals("com.solrozo.qcm.activities.ReaderActivity",
                resolve(pm, new Intent("com.solrozo.qcm.activity.READER")));
    }

    private static String resolve(PackageManager pm, Intent intent) {
        ResolveInfo info = pm.resolveActivity(intent, 0);
        return info == null ? null : info.activityInfo.name;
    }

    @Test
    public void fileProvidersServeBothAuthorities() throws Exception {
        Context context = context();
        File file = new File(context.getCacheDir(), "shared.qcm");
        // createNewFile returns false when the file already exists, so exists is accepted too.
        assertTrue(file.createNewFile() || file.exists());
        // The same file is offered through both authorities, and each URI must carry the authority
        // it was asked for.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider.file", file);
        assertEquals("com.solrozo.qcm.provider.file", uri.getAuthority());
        Uri other = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        assertEquals("com.solrozo.qcm.provider", other.getAuthority());
    }

    @Test
    public void onboardingsMetaDataListsEachTourOnce() throws Exception {
        Context context = context();
        ApplicationInfo ai = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        // The meta-data entry named after the package plus .ONBOARDINGS holds the resource id of
        // an XML list, which is parsed tag by tag.
        XmlPullParser parser = context.getResources().getXml(ai.metaData.getInt(context.getPackageName() + ".ONBOARDINGS"));
        Set<String> keys = new HashSet<>();
        int count = 0;
        for (int e = parser.next(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
            if (e == XmlPullParser.START_TAG && parser.getName().equals("onboarding")) {
                count++;
                keys.add(parser.getAttributeValue(null, "group") + "/" + parser.getAttributeValue(null, "name"));
                // Each class attribute is turned from a dotted name into a path under
                // ../src/main/java and must exist as a source file, so this check depends on the
                // test's working directory.
                assertTrue(new File("../src/main/java/" + parser.getAttributeValue(null, "class").replace('.', '/') + ".java").exists());
            }
        }
        // Duplicates collapse in the set, so equal counts mean no group/name pair repeats.
        assertEquals(count, keys.size());
        assertTrue(keys.contains("home/welcome"));
        assertTrue(keys.contains("preview/network_open"));
    }
}
