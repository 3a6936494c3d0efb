package tech.sysavo.mikhmon;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MikhmonApiTest {

    @Test
    public void ecrireOffreReecritLeScriptDeProfilAvecUnSeulGuillemetFermant() {
        // the script enregistrerProfil writes for a new profile, then an edit of its price
        assertEquals(":put (\",0,600,1d,500,,\");",
                MikhmonApi.ecrireOffre(":put (\",0,500,1d,500,,\");", "600", "1d", "500"));
    }
}
