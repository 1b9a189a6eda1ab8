/*
 * Robolectric tests that drive MainAct through its buttons and check three things: which screen
 * each button opens, the order in which runtime permissions are requested before Measure opens,
 * and how a pressure unit chosen in Settings shows up in Measure. The click helper presses a
 * button by its exact caption. The Host helpers grant permissions, start MainAct, follow the
 * activity it started and return to it, so each test runs through those calls in the order a user
 * would.
 */
package cz.peltetix.android.T650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActTest {

    /**
     * Presses the first Button whose whole text equals caption and fails the test when none does.
     */
    static void click(Activity activity, String caption) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches case-insensitively on a substring, so "Records" also
        // collects the "Database of quick records" button.
        activity.getWindow().getDecorView().findViewsWithText(found, caption, View.FIND_VIEWS_WITH_TEXT);
        // The exact, case-sensitive comparison keeps only the button meant, so a caption that
        // merely contains another one is never clicked by mistake.
        for (View v : found)
            if (v instanceof Button && ((Button) v).getText().toString().equals(caption)) {
                v.performClick();
                return;
            }
        throw new AssertionError("no button " + caption);
    }

    @Test
    public void startsWithVersionAndEachButtonOpensItsScreen() {
        Host.grantAll();
        MainAct main = Host.startMain();
        assertEquals("Version 1.0", Host.text(main, R.id.textVersion));
        // Captions and activity classes are paired by index, so both lists must stay in the same
        // order and have the same length.
        String[] buttons = {"Projects", "Records", "Measure", "Calculations", "Database of quick records", "Settings"};
        List<Class<? extends Activity>> screens = List.of(ProjectsAct.class, RecordsAct.class, MeasureAct.class, CalculationsAct.class,
                QuickRecordsDatabaseAct.class, PreferenceAct.class);
        for (int i = 0; i < buttons.length; i++) {
            click(main, buttons[i]);
            // A screen that is already finishing would mean it closed itself at once instead of
            // staying open.
            assertFalse(Host.next(main, screens.get(i)).isFinishing());
        }
    }

    @Test
    public void permissionsAskedInTurnAndRefusalStaysOnMain() {
        // grantAll is not called here, so MainAct has to request permissions and storage comes
        // first.
        MainAct main = Host.startMain();
        click(main, "Measure");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        Host.answerPermissions(main, false);
        // A refused request leaves MainAct without starting any activity.
        assertNull(Host.started(main));

        // storage granted: location is asked next, then Measure opens
        click(main, "Measure");
        Host.answerPermissions(main, true);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        Host.answerPermissions(main, true);
        assertEquals(MeasureAct.class.getName(), Host.started(main));
    }

    @Test
    public void pressureUnitChosenInSettingsShowsInMeasure() {
        Host.grantAll();
        MainAct main = Host.startMain();
        main.cmSettings(null);
        PreferenceAct settings = Host.next(main, PreferenceAct.class);
        ListPreference unit = (ListPreference) settings.findPreference("pressure_unit");
        // "5" is the stored list value; the test checks both its shown entry and the string
        // written to the default preferences.
        unit.setValue("5");
        assertEquals("bar", unit.getEntry().toString());
        assertEquals("5", PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("pressure_unit", null));
        settings.finish();
        // Settings is finished first so that MainAct is back in front before Measure is opened
        // from it.
        Host.back(settings, main);

        main.cmMeasure(null);
        MeasureAct measure = Host.next(main, MeasureAct.class);
        String caption = Host.text(measure, R.id.textViewPressureCaption);
        // The caption is passed as the failure message, so a wrong unit shows the actual text.
        assertTrue(caption, caption.contains("[bar]"));
    }
}
