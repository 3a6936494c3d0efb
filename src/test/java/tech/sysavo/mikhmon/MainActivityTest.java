package tech.sysavo.mikhmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listeLesRouteursEnregistres() {
        RuntimeEnvironment.getApplication().getSharedPreferences("mikhmon", Context.MODE_PRIVATE).edit()
                .putString("ajoutes", "[{\"nom\":\"Bureau\",\"hote\":\"127.0.0.1\",\"port\":8728,"
                        + "\"utilisateur\":\"admin\",\"motdepasse\":\"\"}]").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Mikhmon", ((TextView) a.findViewById(R.id.titre)).getText().toString());
        assertTrue(Ecran.textes(a.findViewById(R.id.zone)).contains("Bureau"));
    }
}
