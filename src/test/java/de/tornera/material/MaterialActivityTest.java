package de.tornera.material;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaterialActivityTest {
    @Test
    public void startsAtTheLoginForm() {
        MaterialActivity activity = Robolectric.buildActivity(MaterialActivity.class).setup().get();
        EditText company = (EditText) activity.supplyBody().getChildAt(0);
        assertEquals("Firmencode", company.getHint().toString());
        assertEquals("Anmelden", ((TextView) activity.supplyBody().getChildAt(4)).getText().toString());
    }
}
