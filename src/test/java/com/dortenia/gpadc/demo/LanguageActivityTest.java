/*
 * Clicks the four language cards of LanguageActivity in turn. After each click it checks that
 * LocaleHelper reports the matching tag, that only that card's check mark is visible, and that the
 * configuration locale ends as zh-HK. A SettingsActivity built afterwards picks up the same
 * locale, and choosing the system card again makes the default locale match the system's again.
 */
package com.dortenia.gpadc.demo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.view.View;

import com.example.displaydemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {

    @Test
    public void eachCardStoresAppliesAndMarksItsLanguageForEveryScreen() {
        ActivityController<LanguageActivity> c = Robolectric.buildActivity(LanguageActivity.class).setup();
        int[] cards = {R.id.card_lang_system, R.id.card_lang_en, R.id.card_lang_zh, R.id.card_lang_zh_tw};
        int[] checks = {R.id.check_lang_system, R.id.check_lang_en, R.id.check_lang_zh, R.id.check_lang_zh_tw};
        // Same order as cards and checks; the empty tag stands for following the system.
        String[] tags = {"", "en", "zh", "zh-HK"};
        for (int i = 0; i < cards.length; i++) {
            LanguageActivity before = c.get();
            before.findViewById(cards[i]).performClick();
            // Idling the main looper runs the work a card click posts. The next line then takes
            // c.get() again so the asserts read the activity the controller now holds.
            shadowOf(Looper.getMainLooper()).idle();
            LanguageActivity a = c.get();
            assertEquals(tags[i], LocaleHelper.getLanguage(a));
            for (int check : checks) {
                // For each choice, exactly the matching check is VISIBLE and the other three are
                // GONE.
                assertEquals(check == checks[i] ? View.VISIBLE : View.GONE, a.findViewById(check).getVisibility());
            }
        }
        Locale hk = new Locale("zh", "HK");
        assertEquals(hk, c.get().getResources().getConfiguration().getLocales().get(0));
        // Another screen takes the choice through BaseActivity.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(hk, settings.getResources().getConfiguration().getLocales().get(0));

        // Back to following the system: the process default is the system's language again.
        c.get().findViewById(R.id.card_lang_system).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Compared with Resources.getSystem(), which does not take the app's chosen locale.
        assertEquals(Resources.getSystem().getConfiguration().getLocales().get(0), Locale.getDefault());
    }
}
