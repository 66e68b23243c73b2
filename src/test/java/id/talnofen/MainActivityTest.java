package id.talnofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static boolean shows(View v, String text) {
    if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
        if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
    return false;
  }

  @Test public void homeShowsTodaysPrayerTimes() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("sholat", a.tab);
    View root = a.getWindow().getDecorView();
    for (String name : Prayer.NAMES) assertTrue(name, shows(root, name));
    assertTrue(shows(root, " H"));
  }
}
